/*
 * Supplies commons-pool with pooled PushManagerStub clients. makeObject builds a socket transport
 * for the configured server mode, opens it and raises the shared RpcStubPool.iNum counter;
 * destroyObject closes the transport and lowers that counter. validateObject first checks the raw
 * socket state, then sends an echo call that must return "OK". Activation and passivation do
 * nothing, so every health check happens in validateObject. The public logId counter is shared
 * across these calls and supplies the log and request id.
 */
package com.ralvalor.pushmanagerclient.rpcstubpool;

import com.ralvalor.pushmanager.stub.PushManagerStub.Client;
import com.ralvalor.pushmanager.thrift.datatype.ResStr;
import com.ralvalor.pushmanagerclient.common.DefaultValues;
import com.ralvalor.pushmanagerclient.common.ReturnValues;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcStubPushManagerFactory implements
        PooledObjectFactory<RpcClientInfo<Client>> {
    /**
     * These are fixed at construction and reused for every stub; the timeout goes to TSocket, in
     * milliseconds.
     */
    private final String host;
    private final int port;
    private final int serverMode;
    private final int timeout;

    /**
     * It starts at -1. validateObject increments it before each check, so the first validation
     * logs and echoes with id 0. The failure logs in makeObject and destroyObject decrement it
     * after use.
     */
    public AtomicInteger logId = new AtomicInteger(-1);

    private static Logger logger = LoggerFactory
            .getLogger(RpcStubPushManagerFactory.class);

    private String getClassName() {
        return "RpcStubPushManagerFactory";
    }

    public RpcStubPushManagerFactory(final String host, final int port, int mode, int timeout) {
        super();
        this.host = host;
        this.port = port;
        this.serverMode = mode;
        this.timeout = timeout;
    }

    @Override
    public PooledObject<RpcClientInfo<Client>> makeObject() throws Exception {
        String logFlag = getClassName() + ".makeObject";
        TTransport transport = null;
        TProtocol protocol = null;
        TSocket tsocket = null;

        // Mode 1 writes straight to the socket. Modes 2 and 3 wrap it in TFramedTransport, because
        // Thrift's non-blocking servers read length-prefixed frames.
        if (this.serverMode == DefaultValues.SERVER_MODE_THREAD_POOL) {
            tsocket = new TSocket(this.host, this.port, timeout);
            transport = tsocket;
            protocol = new TBinaryProtocol(transport);
        } else if (this.serverMode == DefaultValues.SERVER_MODE_NONBLOCK
                || this.serverMode == DefaultValues.SERVER_MODE_THREADEDSELECTOR) {
            tsocket = new TSocket(this.host, this.port, timeout);
            transport = new TFramedTransport(tsocket);
            protocol = new TBinaryProtocol(transport);
        }

        // The raw TSocket is kept next to the transport so validation can inspect the socket
        // beneath any framing layer.
        RpcClientInfo<Client> rpcClientInfo = new RpcClientInfo<Client>(new Client(
                protocol), transport, tsocket);
        try {
            // iNum rises only after open succeeds. A failed open rethrows, so no pooled object
            // exists whose later destruction would lower the count.
            rpcClientInfo.getTTransport().open();
            RpcStubPool.iNum.incrementAndGet();
            return new DefaultPooledObject<RpcClientInfo<Client>>(rpcClientInfo);
        } catch (TTransportException e) {
            // The exception is logged and rethrown so the pool sees that creation failed.
            logger.warn("[lid:{}][{}] getTTransport failed! TTransportException detail:{}", logId.getAndDecrement(), logFlag, e);
            throw e;
        }
    }

    @Override
    public void destroyObject(PooledObject<RpcClientInfo<Client>> pooledObject)
            throws Exception {
        String logFlag = getClassName() + ".destroyObject";
        // A null object is logged and ignored, and iNum is left unchanged.
        if (null == pooledObject) {
            logger.warn("[lid:{}][{}] Object is empty!", logId.getAndDecrement(), logFlag);
            return;
        }

        RpcClientInfo<Client> rpcClientInfo = pooledObject.getObject();
        // The connection is closed before the counter drops, so iNum falls only after close
        // returns without throwing.
        rpcClientInfo.getTTransport().close();
        RpcStubPool.iNum.decrementAndGet();
    }

    @Override
    public boolean validateObject(PooledObject<RpcClientInfo<Client>> pooledObject) {
        String logFlag = getClassName() + ".validateObject";
        logId.getAndIncrement();
        if (null == pooledObject) {
            logger.warn("[lid:{}][{}] Object is empty!", logId.get(), logFlag);
            return false;
        }

        try {
            RpcClientInfo<Client> rpcClientInfo = pooledObject.getObject();
            //check sockect
            if (!checkSocket(rpcClientInfo.getTSocket().getSocket())) {
                logger.warn("[lid:{}][{}] checkSocket fail!", logId.get(), logFlag);
                return false;
            }

            //check result
            ResStr resStr = rpcClientInfo.getClient().echo(logId.get(), logFlag, "OK", null);
            if (resStr.res == ReturnValues.SUCCESS) {
                return "OK".equals(resStr.value);
            } else {
                logger.warn("[lid:{}][{}] err result!", logId.get(), logFlag);
                return false;
            }
        } catch (Exception e) {
            logger.warn("[lid:{}][{}] validateObject fail! Exception detail:{}", logId.get(), logFlag, e);
            return false;
        }
    }

    @Override
    public void activateObject(PooledObject<RpcClientInfo<Client>> pooledObject)
            throws Exception {
    }

    @Override
    public void passivateObject(PooledObject<RpcClientInfo<Client>> pooledObject)
            throws Exception {
    }

    /**
     * The socket must be non-null, bound, connected and open, with input and output both still
     * active. For example, a connected socket whose output was shut down returns false.
     */
    public boolean checkSocket(Socket socket) {
        return socket != null && socket.isBound() && !socket.isClosed()
                && socket.isConnected() && !socket.isInputShutdown()
                && !socket.isOutputShutdown();
    }
}
