package com.ralvalor.pushmanagerclient.rpcstubpool;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A commons-pool2 pool of stubs made by the given factory.
 */
public class RpcStubPool<T> {
    private static Logger logger = LoggerFactory.getLogger(RpcStubPool.class);

    /**
     * Live stub count, raised by the factory's makeObject and lowered by its destroyObject.
     */
    public static AtomicInteger iNum = new AtomicInteger(0);

    private GenericObjectPool<T> pool;

    @SuppressWarnings("unchecked")
    public boolean init(long reqId, GenericObjectPoolConfig config, PooledObjectFactory<T> factory) {
        try {
            // Until this succeeds, pool stays null and every other method here depends on it.
            pool = new GenericObjectPool<T>(factory, config);
            return true;
        } catch (Exception e) {
            logger.warn("[lid:{}][RpcStubPool.init] pool init failed! detail:{}", reqId, e);
            return false;
        }
    }

    public T getResource(long reqId) throws Exception {
        // Each borrowed stub must go back through exactly one of returnResource or
        // returnBrokenResource; commons-pool refuses a second return of the same object.
        return pool.borrowObject();
    }

    public void returnResource(long reqId, T resource) {
        pool.returnObject(resource);
    }

    /**
     * Invalidates the stub so the pool destroys it; null is ignored and nothing is thrown.
     */
    public void returnBrokenResource(long reqId, T resource) {
        if (null == resource) {
            return;
        }
        try {
            pool.invalidateObject(resource);
        } catch (Exception e) {
            logger.warn("[lid:{}][RpcStubPool.returnBrokenResource] invalidate failed! detail:{}", reqId, e);
        }
    }

    public void destroy(long reqId) {
        // Idle stubs are destroyed now; stubs still borrowed are destroyed when they are returned.
        pool.close();
    }
}
