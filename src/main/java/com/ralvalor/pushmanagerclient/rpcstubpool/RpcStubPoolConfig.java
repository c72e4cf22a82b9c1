/*
 * Commons-pool settings for RPC stub pools: every 30 s an eviction run checks all idle stubs (-1
 * means all), evicts those idle over 5 s and validates the rest.
 */
package com.ralvalor.pushmanagerclient.rpcstubpool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class RpcStubPoolConfig extends GenericObjectPoolConfig {
    public RpcStubPoolConfig() {
        setTestWhileIdle(true);
        setMinEvictableIdleTimeMillis(5000);
        setTimeBetweenEvictionRunsMillis(30000);
        setNumTestsPerEvictionRun(-1);
    }
}
