/*
 * Runs one session against a server at the given host and port: it initialises the client, echoes,
 * opens a connection and binds its cid to a user, checks that user's status, sends to two users,
 * then reads and deletes one user's messages and shuts down. The first argument of each call is a
 * request id, which results such as sendMsg's give back.
 */
import com.alibaba.fastjson.JSON;
import com.ralvalor.pushmanagerclient.bean.ConnInfo;
import com.ralvalor.pushmanagerclient.rpcstubpool.RpcStubPoolConfig;
import com.ralvalor.pushmanagerclient.start.Message;
import com.ralvalor.pushmanagerclient.start.PMClient;
import com.ralvalor.pushmanagerclient.start.Result;

import java.util.Arrays;
import java.util.List;

/**
 * One short path through the library against a running push manager server.
 * Arguments: host, port and, optionally, the server mode (1, 2 or 3).
 */
public class PMClientExample {
    public static void main(String[] args) {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        // With a mode argument, client and server can be given the same mode; the two-argument
        // form is the one the tests use against a server in mode 3.
        PMClient client = args.length > 2
                ? new PMClient(host, port, Integer.parseInt(args[2]), new RpcStubPoolConfig(), 2000)
                : new PMClient(host, port);
        if (!client.init(1)) {
            System.out.println("init failed");
            return;
        }

        System.out.println("echo: " + client.echo(2, "example", "hello", null));

        // getConnection returns the connection as JSON text, and its cid is what bindConnection
        // then attaches to alice on android.
        ConnInfo conn = JSON.parseObject(client.getConnection(3, "example", "demoApp", null), ConnInfo.class);
        System.out.println("connection: " + conn);
        System.out.println("bound connections: "
                + client.bindConnection(4, "example", "demoApp", "alice", "android", conn.getCid(), null));
        System.out.println("online status: " + client.getOnlineStatus(5, "example", "demoApp", "alice", "android", null));

        Message msg = new Message.Builder().sid("s1").con("Hello, Alice and Bob").build();
        Result<List<String>> sent = client.sendMsg(6, "example", msg, Arrays.asList("alice", "bob"), 0, null);
        System.out.println("sendMsg: code " + sent.getErrcode() + ", reason " + sent.getReason()
                + ", reqId " + sent.getReqId() + ", msgId " + sent.getMsgId() + ", users " + sent.getValue());

        // An empty start id reads from the oldest message, with 10 as the cap; delMsg takes the
        // same range.
        System.out.println("alice's messages: " + client.getMsg(7, "example", "alice", "", 10, null));
        System.out.println("deleted: " + client.delMsg(8, "example", "alice", "", 10, null));

        client.shutDown(9);
    }
}
