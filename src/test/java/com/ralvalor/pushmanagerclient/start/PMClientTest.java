/*
 * Runs PMClient against an in-memory PushManagerServer on a free local port, started once for the
 * class in mode 3, with a fresh client initialised before each test and shut down after it. The
 * server keeps its connections, mailboxes, app ids and devices for the whole class, and its
 * message ids count up across all tests. Each test therefore uses its own app, user and topic
 * names and compares message ids only with ids it got back. Two tests start their own servers: one
 * per server mode, and one that is stopped to check what calls give when the server is gone.
 */
package com.ralvalor.pushmanagerclient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.pushmanagerclient.bean.ConnInfo;
import com.ralvalor.pushmanagerclient.bean.DevConnInfo;
import com.ralvalor.pushmanagerclient.rpcstubpool.RpcStubPoolConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pushmanagerserver.PushManagerServer;

public class PMClientTest {
    private static int port;
    private static PushManagerServer server;
    private PMClient client;

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
     * that port.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        server = PushManagerServer.start(port, 3);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initClient() {
        // init must succeed here or every test fails before it starts.
        client = new PMClient("localhost", port);
        assertTrue(client.init(1));
    }

    @After
    public void shutDownClient() {
        client.shutDown(2);
    }

    private static Message msg(String con) {
        return new Message.Builder().sid("s-" + con).con(con).build();
    }

    /**
     * The cid returned is the id the bind, status and getserver calls take.
     */
    private String connect(String appId) {
        return JSON.parseObject(client.getConnection(3, "t", appId, null), ConnInfo.class).getCid();
    }

    /** The msgid of each stored message. */
    private static List<Long> ids(List<String> stored) {
        List<Long> ids = new ArrayList<>();
        for (String s : stored) {
            // Each stored entry is a JSON object with msgid and msg, and a mailbox returns them
            // ordered by msgid.
            ids.add(JSON.parseObject(s).getLong("msgid"));
        }
        return ids;
    }

    @Test
    public void connectsInEveryServerMode() throws Exception {
        // Each mode goes to both server and client, so both use the same transport.
        for (int mode = 1; mode <= 3; mode++) {
            int p = freePort();
            PushManagerServer s = PushManagerServer.start(p, mode);
            PMClient c = new PMClient("localhost", p, mode, new RpcStubPoolConfig(), 2000);
            assertTrue(c.init(10));
            assertEquals("mode " + mode, c.echo(11, "t", "mode " + mode, null));
            c.shutDown(12);
            // A second shutDown must not throw.
            c.shutDown(13);
            s.stop();
        }
    }

    @Test
    public void echoes() {
        assertEquals("hello", client.echo(20, "t", "hello", null));
    }

    @Test
    public void findsTheServerOfAnIssuedClientId() {
        // The server answers with host:port only for a cid it issued.
        assertEquals("localhost:" + port, client.getserver(30, "t", connect("app3"), null));
    }

    @Test
    public void bindsForceBindsAndUnbindsConnections() {
        String cid = connect("app4");
        // A bind returns how many connections this user holds under app4, here 1.
        assertEquals(1, client.bindConnection(40, "t", "app4", "u4a", "ios", cid, null));
        // The cid already belongs to u4a, so a plain bind for u4b gives -1, while forceBind takes
        // the cid over and returns 1.
        assertEquals(-1, client.bindConnection(41, "t", "app4", "u4b", "ios", cid, null));
        assertEquals(1, client.forceBindConnection(42, "t", "app4", "u4b", "ios", cid, null));
        // Unbind must name the user, app id and device type the cid is bound to: u4a no longer
        // holds it, so false; u4b does, so true, which frees the cid for the last bind.
        assertFalse(client.unbindConnection(43, "t", "app4", "u4a", "ios", cid, null));
        assertTrue(client.unbindConnection(44, "t", "app4", "u4b", "ios", cid, null));
        assertEquals(1, client.bindConnection(45, "t", "app4", "u4a", "ios", cid, null));
    }

    @Test
    public void reportsOnlineStatusBeforeAndAfterBinding() {
        String cid = connect("app5");
        List<String> users = Collections.singletonList("u5");
        // Values here: -2 for an unknown cid, 2 offline, 1 online; checkBatchOnlineStatus maps
        // users to these as strings, while getBatchOnlineStatus lists only the users online under
        // the app.
        assertEquals(-2, client.checkOnlineStatus(50, "t", "no such id", null));
        assertEquals(2, client.checkOnlineStatus(51, "t", cid, null));
        assertEquals(2, client.getOnlineStatus(52, "t", "app5", "u5", "ios", null));
        assertEquals("2", client.checkBatchOnlineStatus(53, "t", users, null).get("u5"));
        assertEquals(Collections.emptyList(), client.getBatchOnlineStatus(54, "t", "app5", users, null));

        client.bindConnection(55, "t", "app5", "u5", "ios", cid, null);
        assertEquals(1, client.checkOnlineStatus(56, "t", cid, null));
        assertEquals(1, client.getOnlineStatus(57, "t", "app5", "u5", "ios", null));
        // The binding is for ios, so android finds no connection and reads offline.
        assertEquals(2, client.getOnlineStatus(58, "t", "app5", "u5", "android", null));
        assertEquals("1", client.checkBatchOnlineStatus(59, "t", users, null).get("u5"));
        assertEquals(users, client.getBatchOnlineStatus(60, "t", "app5", users, null));
    }

    @Test
    public void listsTheBoundConnectionsOfAUser() {
        String cid = connect("app6");
        client.bindConnection(61, "t", "app6", "u6", "android", cid, null);
        // getMosInfo returns a JSON array with one entry per bound connection, holding its device
        // type and connection info; a user with none gives null.
        List<DevConnInfo> infos = JSON.parseArray(client.getMosInfo(62, "t", "app6", "u6", null), DevConnInfo.class);
        assertEquals(1, infos.size());
        assertEquals("android", infos.get(0).getType());
        assertEquals(cid, infos.get(0).getcInfo().getCid());
        assertNull(client.getMosInfo(63, "t", "app6", "nobody", null));
    }

    @Test
    public void sendsToUsersAndReadsBack() {
        Result<List<String>> sent = client.sendMsg(70, "t", msg("one"), Arrays.asList("u7a", "u7b"), 0, null);
        // Every user given was usable, so 200 and Success; the request id and the new message id
        // come back beside the user list.
        assertEquals(200, sent.getErrcode());
        assertEquals("Success", sent.getReason());
        assertEquals(70, sent.getReqId());
        assertTrue(sent.getMsgId() > 0);
        assertEquals(Arrays.asList("u7a", "u7b"), sent.getValue());

        long second = client.sendAMsg(71, "t", msg("two"), "u7a", 0, null);
        Result<Long> third = client.asyncSendMsg(72, "t", msg("three"), new HashSet<>(Arrays.asList("u7a")), 0, null);
        assertEquals(200, third.getErrcode());
        assertEquals(72, third.getReqId());
        // The String overload stores the text as given; it follows third, so its id is second + 2.
        client.sendMsg(73, "t", "plain text", Arrays.asList("u7a"), 0, null);

        List<String> stored = client.getMsg(74, "t", "u7a", "", 10, null);
        assertEquals(Arrays.asList(sent.getMsgId(), second, third.getValue(), second + 2), ids(stored));
        // A Message is stored as JSON text inside msg, hence the two parses; exp is expected as -1
        // since the builder set none.
        JSONObject first = JSON.parseObject(JSON.parseObject(stored.get(0)).getString("msg"));
        assertEquals("one", first.getString("con"));
        assertEquals("s-one", first.getString("sid"));
        assertEquals(-1L, first.getLongValue("exp"));
        assertEquals("plain text", JSON.parseObject(stored.get(3)).getString("msg"));
        // Only the first send named u7b.
        assertEquals(1, client.getMsg(75, "t", "u7b", "", 10, null).size());
    }

    @Test
    public void sendsByAppUserAndDeviceType() {
        List<String> topics = Collections.singletonList("t8");
        // By-user mailboxes are keyed by app, topic and device type: this send fills the ios and
        // android boxes of t8, and the result lists the topics.
        Result<List<String>> byUser = client.sendMsgByUser(80, "t", "app8", msg("a"), topics, 0, Arrays.asList("ios", "android"), null);
        assertEquals(200, byUser.getErrcode());
        assertEquals(topics, byUser.getValue());
        Result<Long> one = client.sendAMsgByUser(81, "t", "app8", msg("b"), "t8", 0, Arrays.asList("ios"), null);
        assertEquals(200, one.getErrcode());
        // An empty device type list stores into the box whose device type is empty.
        client.asyncSendMsgByUser(82, "t", "app8", msg("c"), new HashSet<>(topics), 0, Collections.<String>emptyList(), null);
        client.sendMsgByMultiplatform(83, "t", "app8", msg("d"), topics, 0, Arrays.asList("ios"), null);

        // ios got a, b and d, whose ids are byUser's, one's and one + 2, since c took one + 1;
        // android got only a, and the empty device type only c.
        List<Long> ios = ids(client.getMsgByUser(84, "t", "app8", "t8", "ios", "", 10, null));
        assertEquals(Arrays.asList(byUser.getMsgId(), one.getValue(), one.getValue() + 2), ios);
        assertEquals(Arrays.asList(byUser.getMsgId()), ids(client.getMsgByUser(85, "t", "app8", "t8", "android", "", 10, null)));
        assertEquals(Arrays.asList(one.getValue() + 1), ids(client.getMsgByUser(86, "t", "app8", "t8", "", "", 10, null)));
    }

    @Test
    public void sendsToAGroupAndBroadcasts() {
        // The group message lands in the app9/g9 box with empty device type; the broadcast reaches
        // each box held for app9, here only that one, so it ends with two messages.
        assertTrue(client.sendDirectMsgByGroup(90, "t", "app9", "g9", msg("group"), null));
        assertTrue(client.sendMsgByBroadCast(91, "t", "app9", msg("all"), null));
        List<String> stored = client.getMsgByUser(92, "t", "app9", "g9", "", "", 10, null);
        assertEquals(2, stored.size());
        // An app id with no mailbox leaves the broadcast nowhere to store, so false.
        assertFalse(client.sendMsgByBroadCast(93, "t", "app9 has no mailbox", msg("none"), null));
    }

    @Test
    public void fetchesFromStartIdUpToQuantity() {
        long id1 = client.sendAMsg(100, "t", msg("1"), "u10", 0, null);
        long id2 = client.sendAMsg(101, "t", msg("2"), "u10", 0, null);
        long id3 = client.sendAMsg(102, "t", msg("3"), "u10", 0, null);
        // Quantity caps the count from the oldest; a start id is inclusive, so id2 gives id2 and
        // id3 though 5 were allowed; a user without a mailbox gives an empty list, not null.
        assertEquals(Arrays.asList(id1, id2), ids(client.getMsg(103, "t", "u10", "", 2, null)));
        assertEquals(Arrays.asList(id2, id3), ids(client.getMsg(104, "t", "u10", String.valueOf(id2), 5, null)));
        assertEquals(Collections.emptyList(), client.getMsg(105, "t", "nobody", "", 5, null));

        client.sendMsgByUser(106, "t", "app10", msg("x"), Arrays.asList("t10"), 0, null, null);
        long id5 = client.sendAMsgByUser(107, "t", "app10", msg("y"), "t10", 0, null, null).getValue();
        // A null device type list also uses the empty device type box, where start id5 with
        // quantity 1 picks only the second message.
        assertEquals(Arrays.asList(id5), ids(client.getMsgByUser(108, "t", "app10", "t10", "", String.valueOf(id5), 1, null)));
    }

    @Test
    public void deletesAndKeepsTheRest() {
        long id1 = client.sendAMsg(110, "t", msg("1"), "u11", 0, null);
        long id2 = client.sendAMsg(111, "t", msg("2"), "u11", 0, null);
        long id3 = client.sendAMsg(112, "t", msg("3"), "u11", 0, null);
        // The count removed comes back, and id1 and id3 stay in order.
        assertEquals(1, client.delMsg(113, "t", "u11", String.valueOf(id2), 1, null));
        assertEquals(Arrays.asList(id1, id3), ids(client.getMsg(114, "t", "u11", "", 10, null)));

        client.sendDirectMsgByGroup(115, "t", "app11", "t11", msg("a"), null);
        client.sendDirectMsgByGroup(116, "t", "app11", "t11", msg("b"), null);
        // An empty start id with quantity 10 deletes both group messages.
        assertEquals(2, client.delMsgByUser(117, "t", "app11", "t11", "", "", 10, null));
        assertEquals(Collections.emptyList(), client.getMsgByUser(118, "t", "app11", "t11", "", "", 10, null));
    }

    @Test
    public void addsPagesAndDeletesAppIds() {
        for (String id : Arrays.asList("b", "a", "c")) {
            assertTrue(client.addAppId(120, "t", "{\"appid\":\"" + id + "\"}"));
        }
        // App ids come back sorted by appid whatever the order added: page 1 of 2 rows gives a and
        // b, page 2 gives c.
        assertEquals("[{\"appid\":\"a\"},{\"appid\":\"b\"}]", client.getAllAppIdInfo(121, "t", 1, 2));
        assertEquals("[{\"appid\":\"c\"}]", client.getAllAppIdInfo(122, "t", 2, 2));
        assertTrue(client.delAppId(123, "t", "b"));
        // Deleting an app id already gone gives false.
        assertFalse(client.delAppId(124, "t", "b"));
        assertEquals("[{\"appid\":\"a\"},{\"appid\":\"c\"}]", client.getAllAppIdInfo(125, "t", 1, 2));
        assertFalse(client.addAppId(126, "t", "{\"name\":\"no appid\"}"));
    }

    @Test
    public void addsAndListsDevices() {
        assertTrue(client.addDeviceInfo(130, "t", "{\"name\":\"ios\"}"));
        assertTrue(client.addDeviceInfo(131, "t", "{\"name\":\"android\"}"));
        assertEquals("[\"android\",\"ios\"]", client.getAllDeviceName(132, "t"));
    }

    @Test
    public void refusedAppIdAndDeviceCallsAreNotLoggedAsSuccess() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer to catch log output from three refused calls (no
        // appid, no device name, rows 0) and restored in finally for later tests.
        System.setErr(new PrintStream(log, true));
        try {
            assertFalse(client.addAppId(135, "t", "{}"));
            assertFalse(client.addDeviceInfo(136, "t", "{}"));
            assertNull(client.getAllAppIdInfo(137, "t", 1, 0));
        } finally {
            System.setErr(err);
        }
        // The captured text is the failure message, to show what was logged.
        assertFalse(log.toString(), log.toString().contains("success"));
    }

    @Test
    public void nullMessageGivesInnerErrorAndTheClientGoesOn() {
        // The cast selects the Message overload; a null message gives 553 Inner error, and the
        // echo after it shows the client still works.
        Result<List<String>> res = client.sendMsg(140, "t", (Message) null, Arrays.asList("u14"), 0, null);
        assertEquals(553, res.getErrcode());
        assertEquals("Inner error", res.getReason());
        assertEquals("still here", client.echo(141, "t", "still here", null));
    }

    @Test
    public void serverErrorCodesReachTheCaller() {
        // An empty message is refused by the server: 552 Parameter error, with the request id but
        // no value.
        Result<List<String>> empty = client.sendMsg(150, "t", "", Arrays.asList("u15"), 0, null);
        assertEquals(552, empty.getErrcode());
        assertEquals("Parameter error", empty.getReason());
        assertEquals(150, empty.getReqId());
        assertNull(empty.getValue());

        // The empty user name is dropped, so one of two users is served and the code is 201.
        Result<List<String>> partial = client.sendMsg(151, "t", "x", Arrays.asList("u15", ""), 0, null);
        assertEquals(201, partial.getErrcode());
        assertEquals("Paritial success", partial.getReason());
        // sendAMsg returns the message id, so a refused send gives -1.
        assertEquals(-1, client.sendAMsg(152, "t", "", "u15", 0, null));
    }

    @Test
    public void stoppedServerGivesFailureValues() throws Exception {
        // A server of its own, so stopping it leaves the shared one running.
        int p = freePort();
        PushManagerServer s = PushManagerServer.start(p, 3);
        PMClient c = new PMClient("localhost", p);
        assertTrue(c.init(160));
        assertEquals("up", c.echo(161, "t", "up", null));
        s.stop();
        // Gives the server time to stop before the calls.
        Thread.sleep(200);

        List<String> users = Arrays.asList("u16");
        // With the server gone each call gives its failure value: null for text, lists and
        // Boolean, -1 for counts and states, an empty map, false for broadcast, 553 Inner error
        // for sendMsg, and -1 or null as the value of the Long results.
        assertNull(c.echo(162, "t", "down", null));
        assertNull(c.getserver(163, "t", "1", null));
        assertEquals(-1, c.checkOnlineStatus(164, "t", "1", null));
        assertNull(c.getMsg(165, "t", "u16", "", 1, null));
        assertEquals(-1, c.delMsg(166, "t", "u16", "", 1, null));
        assertEquals(Collections.emptyMap(), c.checkBatchOnlineStatus(167, "t", users, null));
        assertEquals(-1, c.bindConnection(168, "t", "a", "u16", "ios", "1", null));
        assertFalse(c.sendMsgByBroadCast(169, "t", "a", msg("x"), null));
        assertNull(c.addAppId(170, "t", "{\"appid\":\"a\"}"));
        Result<List<String>> sent = c.sendMsg(171, "t", msg("x"), users, 0, null);
        assertEquals(553, sent.getErrcode());
        assertEquals("Inner error", sent.getReason());
        assertEquals(Long.valueOf(-1), c.asyncSendMsg(172, "t", msg("x"), new HashSet<>(users), 0, null).getValue());
        assertNull(c.sendAMsgByUser(173, "t", "a", msg("x"), "u16", 0, null, null).getValue());
        c.shutDown(174);
    }
}
