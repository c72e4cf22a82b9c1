/*
 * Makes one pooled client straight from the factory against a server started in mode 1, and checks
 * that validateObject accepts it while connected and refuses it once its socket is closed.
 */
package com.ralvalor.pushmanagerclient.rpcstubpool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.pushmanager.stub.PushManagerStub.Client;
import com.ralvalor.pushmanagerclient.start.PMClientTest;

import org.apache.commons.pool2.PooledObject;
import org.junit.Test;

import pushmanagerserver.PushManagerServer;

public class RpcStubPushManagerFactoryTest {
    @Test
    public void validateObjectRefusesAStubWhoseSocketIsClosed() throws Exception {
        int port = PMClientTest.freePort();
        PushManagerServer server = PushManagerServer.start(port, 1);
        try {
            RpcStubPushManagerFactory factory = new RpcStubPushManagerFactory("localhost", port, 1, 2000);
            PooledObject<RpcClientInfo<Client>> stub = factory.makeObject();
            assertTrue(factory.validateObject(stub));
            // Only the java.net.Socket beneath the TSocket is closed; the server stays up.
            stub.getObject().getTSocket().getSocket().close();
            assertFalse(factory.validateObject(stub));
        } finally {
            server.stop();
        }
    }
}
