package com.ralvalor.pushmanagerclient.rpcstubpool;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * One pooled stub: the Thrift client with the transport it talks over and the socket beneath it.
 */
public class RpcClientInfo<T> {
    private final T client;
    private final TTransport transport;
    /**
     * The raw socket is kept beside the transport so that a closed connection can be seen on the
     * socket itself.
     */
    private final TSocket tSocket;

    public RpcClientInfo(T client, TTransport transport, TSocket tSocket) {
        this.client = client;
        this.transport = transport;
        this.tSocket = tSocket;
    }

    public T getClient() {
        return client;
    }

    public TTransport getTTransport() {
        return transport;
    }

    public TSocket getTSocket() {
        return tSocket;
    }
}
