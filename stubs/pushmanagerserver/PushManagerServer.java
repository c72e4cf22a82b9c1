/*
 * Stand-in for the push manager server, which can't be had here. A small working replacement:
 * it implements the generated PushManagerStub.Iface in memory, so what one call stores the next
 * call reads back. Used by the tests and the README's example; not part of the library's jar.
 */
package pushmanagerserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.pushmanager.stub.PushManagerStub;
import com.ralvalor.pushmanager.thrift.datatype.ResBool;
import com.ralvalor.pushmanager.thrift.datatype.ResInt;
import com.ralvalor.pushmanager.thrift.datatype.ResListStr;
import com.ralvalor.pushmanager.thrift.datatype.ResLong;
import com.ralvalor.pushmanager.thrift.datatype.ResMapStrStr;
import com.ralvalor.pushmanager.thrift.datatype.ResStr;
import com.ralvalor.pushmanagerclient.bean.ConnInfo;
import com.ralvalor.pushmanagerclient.bean.DevConnInfo;
import com.ralvalor.pushmanagerclient.common.DefaultValues;
import com.ralvalor.pushmanagerclient.common.ReturnValues;
import com.ralvalor.pushmanagerclient.common.Utils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class PushManagerServer implements PushManagerStub.Iface {
    private static final String HOST = "localhost";

    private static class Conn {
        final ConnInfo info = new ConnInfo();
        String appId;
        String userId;
        String devType;
    }

    private final int port;
    private final TServer server;
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    /** Mailboxes: [user] for the user calls, [appId, topic, devType] for the by-user calls. */
    private final Map<List<String>, TreeMap<Long, String>> boxes = new LinkedHashMap<>();
    private final TreeMap<String, JSONObject> appIds = new TreeMap<>();
    private final TreeSet<String> devices = new TreeSet<>();
    private long connSeq;
    private long msgSeq;

    /** Binds localhost:port with the transport of the given DefaultValues server mode. */
    private PushManagerServer(int port, int mode) throws TTransportException {
        this.port = port;
        InetSocketAddress addr = new InetSocketAddress(HOST, port);
        PushManagerStub.Processor<PushManagerServer> processor = new PushManagerStub.Processor<>(this);
        TBinaryProtocol.Factory binary = new TBinaryProtocol.Factory();
        if (mode == DefaultValues.SERVER_MODE_THREAD_POOL) {
            server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(addr))
                    .processor(processor).protocolFactory(binary));
        } else if (mode == DefaultValues.SERVER_MODE_NONBLOCK) {
            server = new TNonblockingServer(new TNonblockingServer.Args(new TNonblockingServerSocket(addr))
                    .processor(processor).protocolFactory(binary));
        } else if (mode == DefaultValues.SERVER_MODE_THREADEDSELECTOR) {
            server = new TThreadedSelectorServer(new TThreadedSelectorServer.Args(new TNonblockingServerSocket(addr))
                    .processor(processor).protocolFactory(binary));
        } else {
            throw new IllegalArgumentException("unknown server mode " + mode);
        }
    }

    /** Arguments: port (9090) and server mode (3). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        int mode = args.length > 1 ? Integer.parseInt(args[1]) : DefaultValues.SERVER_MODE_THREADEDSELECTOR;
        System.out.println("push manager stand-in listening on " + HOST + ":" + port + ", mode " + mode);
        new PushManagerServer(port, mode).server.serve();
    }

    /** Starts serving on a background thread and returns once it serves. */
    public static PushManagerServer start(int port, int mode) throws Exception {
        PushManagerServer s = new PushManagerServer(port, mode);
        Thread thread = new Thread(s.server::serve, "push-manager-stand-in");
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 500 && !s.server.isServing(); i++) {
            Thread.sleep(10);
        }
        return s;
    }

    public void stop() {
        server.stop();
    }

    private static String ext(long reqId, long msgId) {
        JSONObject ext = new JSONObject(true);
        ext.put("reqid", reqId);
        if (msgId > 0) {
            ext.put("msgid", msgId);
        }
        return ext.toJSONString();
    }

    private static String ext(long reqId) {
        return ext(reqId, 0);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The non-empty ids, in the order given. */
    private static List<String> usable(Collection<String> ids) {
        return ids == null ? Collections.emptyList()
                : ids.stream().filter(id -> !empty(id)).collect(Collectors.toList());
    }

    private static List<List<String>> names(String appId, List<String> topics, List<String> devTypes) {
        List<String> types = devTypes == null || devTypes.isEmpty() ? Collections.singletonList("") : devTypes;
        List<List<String>> names = new ArrayList<>();
        for (String topic : topics) {
            for (String type : types) {
                names.add(Arrays.asList(appId, topic, type));
            }
        }
        return names;
    }

    private static List<List<String>> names(List<String> users) {
        return users.stream().map(Collections::singletonList).collect(Collectors.toList());
    }

    /** Stores msg under a new msgid in each mailbox named; -1 when msg is empty or none is named. */
    private long store(String msg, Collection<List<String>> names) {
        if (empty(msg) || names.isEmpty()) {
            return -1;
        }
        long msgId = ++msgSeq;
        JSONObject stored = new JSONObject(true);
        stored.put("msgid", msgId);
        stored.put("msg", msg);
        for (List<String> name : names) {
            boxes.computeIfAbsent(name, k -> new TreeMap<>()).put(msgId, stored.toJSONString());
        }
        return msgId;
    }

    private static ResListStr sent(long reqId, long msgId, List<String> users, Collection<String> given) {
        if (msgId < 0) {
            return new ResListStr(ReturnValues.PARAMETER_ERROR, null, ext(reqId));
        }
        int code = users.size() < given.size() ? ReturnValues.SUC_PARTIAL : ReturnValues.SUCCESS;
        return new ResListStr(code, users, ext(reqId, msgId));
    }

    private static ResLong sent(long reqId, long msgId) {
        int code = msgId < 0 ? ReturnValues.PARAMETER_ERROR : ReturnValues.SUCCESS;
        return new ResLong(code, msgId, ext(reqId, msgId));
    }

    /** The messages with msgid >= startId (all for an empty one), at most quantity; null for a bad startId. */
    private TreeMap<Long, String> select(List<String> name, String startId, int quantity) {
        long from;
        try {
            from = empty(startId) ? Long.MIN_VALUE : Long.parseLong(startId);
        } catch (NumberFormatException e) {
            return null;
        }
        TreeMap<Long, String> picked = new TreeMap<>();
        TreeMap<Long, String> box = boxes.getOrDefault(name, new TreeMap<>());
        for (Map.Entry<Long, String> e : box.tailMap(from).entrySet()) {
            if (picked.size() >= quantity) {
                break;
            }
            picked.put(e.getKey(), e.getValue());
        }
        return picked;
    }

    private ResListStr fetch(long reqId, List<String> name, String startId, int quantity) {
        TreeMap<Long, String> picked = select(name, startId, quantity);
        if (picked == null) {
            return new ResListStr(ReturnValues.PARAMETER_ERROR, null, ext(reqId));
        }
        int code = picked.isEmpty() ? ReturnValues.NO_CONTENT : ReturnValues.SUCCESS;
        return new ResListStr(code, new ArrayList<>(picked.values()), ext(reqId));
    }

    private ResInt delete(long reqId, List<String> name, String startId, int quantity) {
        TreeMap<Long, String> picked = select(name, startId, quantity);
        if (picked == null) {
            return new ResInt(ReturnValues.PARAMETER_ERROR, DefaultValues.DELMSG_ERR_RETURNVALUE, ext(reqId));
        }
        if (!picked.isEmpty()) {
            boxes.get(name).keySet().removeAll(picked.keySet());
        }
        return new ResInt(ReturnValues.SUCCESS, picked.size(), ext(reqId));
    }

    /** Connections bound to userId, under appId (any when null) and of devType (any when empty). */
    private List<Conn> bound(String appId, String userId, String devType) {
        return conns.values().stream()
                .filter(c -> c.userId != null && c.userId.equals(userId)
                        && (appId == null || appId.equals(c.appId))
                        && (empty(devType) || devType.equals(c.devType)))
                .collect(Collectors.toList());
    }

    private ResInt bind(long reqId, String appId, String userId, String devType, String connId, boolean force) {
        Conn c = conns.get(connId);
        if (c == null || (c.userId != null && !c.userId.equals(userId) && !force)) {
            return new ResInt(ReturnValues.PARAMETER_ERROR, -1, ext(reqId));
        }
        c.appId = appId;
        c.userId = userId;
        c.devType = devType;
        c.info.setSt(DefaultValues.USER_STATE_ONLINE);
        return new ResInt(ReturnValues.SUCCESS, bound(appId, userId, null).size(), ext(reqId));
    }

    @Override
    public synchronized ResStr echo(long reqId, String caller, String srcStr, String ext) {
        return new ResStr(ReturnValues.SUCCESS, srcStr, ext(reqId));
    }

    @Override
    public synchronized ResStr getServer(long reqId, String caller, String clientId, String ext) {
        if (!conns.containsKey(clientId)) {
            return new ResStr(ReturnValues.PARAMETER_ERROR, null, ext(reqId));
        }
        return new ResStr(ReturnValues.SUCCESS, HOST + ":" + port, ext(reqId));
    }

    @Override
    public synchronized ResInt checkOnlineStatus(long reqId, String caller, String clientId, String ext) {
        Conn c = conns.get(clientId);
        int state = c == null ? DefaultValues.USER_CLIENTID_ERROR
                : c.userId != null ? DefaultValues.USER_STATE_ONLINE : DefaultValues.USER_STATE_OFFLINE;
        return new ResInt(ReturnValues.SUCCESS, state, ext(reqId));
    }

    @Override
    public synchronized ResListStr getMsg(long reqId, String caller, String user, String startId, int quantity, String ext) {
        return fetch(reqId, Collections.singletonList(user), startId, quantity);
    }

    @Override
    public synchronized ResInt delMsg(long reqId, String caller, String user, String startId, int quantity, String ext) {
        return delete(reqId, Collections.singletonList(user), startId, quantity);
    }

    @Override
    public synchronized ResListStr sendMsg(long reqId, String caller, String msg, List<String> dstUsers, int sendMode, String ext) {
        List<String> users = usable(dstUsers);
        return sent(reqId, store(msg, names(users)), users, dstUsers);
    }

    @Override
    public synchronized ResLong sendAMsg(long reqId, String caller, String msg, String dstUser, int sendMode, String ext) {
        return sent(reqId, store(msg, names(usable(Collections.singletonList(dstUser)))));
    }

    @Override
    public synchronized ResLong asyncSendMsg(long reqId, String caller, String msg, Set<String> dstUsers, int sendMode, String ext) {
        return sent(reqId, store(msg, names(usable(dstUsers))));
    }

    @Override
    public synchronized ResMapStrStr checkBatchOnlineStatus(long reqId, String caller, List<String> dstUsers, String ext) {
        Map<String, String> states = new HashMap<>();
        for (String user : dstUsers) {
            boolean online = !bound(null, user, null).isEmpty();
            states.put(user, String.valueOf(online ? DefaultValues.USER_STATE_ONLINE : DefaultValues.USER_STATE_OFFLINE));
        }
        return new ResMapStrStr(ReturnValues.SUCCESS, states, ext(reqId));
    }

    @Override
    public synchronized ResListStr getBatchOnlineStatus(long reqId, String caller, String appId, List<String> dstUsers, String ext) {
        List<String> online = dstUsers.stream().filter(u -> !bound(appId, u, null).isEmpty()).collect(Collectors.toList());
        return new ResListStr(ReturnValues.SUCCESS, online, ext(reqId));
    }

    @Override
    public synchronized ResInt getOnlineStatus(long reqId, String caller, String appId, String userId, String devType, String ext) {
        boolean online = !bound(appId, userId, devType).isEmpty();
        return new ResInt(ReturnValues.SUCCESS, online ? DefaultValues.USER_STATE_ONLINE : DefaultValues.USER_STATE_OFFLINE, ext(reqId));
    }

    @Override
    public synchronized ResStr getMosInfo(long reqId, String caller, String appId, String userId, String ext) {
        List<DevConnInfo> infos = new ArrayList<>();
        for (Conn c : bound(appId, userId, null)) {
            DevConnInfo info = new DevConnInfo();
            info.setType(c.devType);
            info.setcInfo(c.info);
            infos.add(info);
        }
        if (infos.isEmpty()) {
            return new ResStr(ReturnValues.NO_CONTENT, null, ext(reqId));
        }
        return new ResStr(ReturnValues.SUCCESS, JSON.toJSONString(infos), ext(reqId));
    }

    @Override
    public synchronized ResStr getConnection(long reqId, String caller, String appId, String ext) {
        if (empty(appId)) {
            return new ResStr(ReturnValues.PARAMETER_ERROR, null, ext(reqId));
        }
        Conn c = new Conn();
        c.info.setCid(String.valueOf(++connSeq));
        c.info.setK(UUID.randomUUID().toString().replace("-", ""));
        c.info.setSt(DefaultValues.USER_STATE_OFFLINE);
        c.info.setHi(HOST);
        c.info.setPi(port);
        conns.put(c.info.getCid(), c);
        return new ResStr(ReturnValues.SUCCESS, JSON.toJSONString(c.info), ext(reqId));
    }

    @Override
    public synchronized ResInt bindConnection(long reqId, String caller, String appId, String userId, String devType, String connId, String ext) {
        return bind(reqId, appId, userId, devType, connId, false);
    }

    @Override
    public synchronized ResBool unbindConnection(long reqId, String caller, String appId, String userId, String devType, String connId, String ext) {
        Conn c = conns.get(connId);
        boolean match = c != null && c.userId != null && c.userId.equals(userId)
                && Objects.equals(appId, c.appId) && Objects.equals(devType, c.devType);
        if (match) {
            c.userId = null;
            c.appId = null;
            c.devType = null;
            c.info.setSt(DefaultValues.USER_STATE_OFFLINE);
        }
        return new ResBool(ReturnValues.SUCCESS, match, ext(reqId));
    }

    @Override
    public synchronized ResInt forceBindConnection(long reqId, String caller, String appId, String userId, String devType, String connId, String ext) {
        return bind(reqId, appId, userId, devType, connId, true);
    }

    @Override
    public synchronized ResBool sendGroupMsg(long reqId, String caller, String appId, String group, String msg, String ext) {
        long msgId = store(msg, Collections.singletonList(Arrays.asList(appId, group, "")));
        return new ResBool(msgId < 0 ? ReturnValues.PARAMETER_ERROR : ReturnValues.SUCCESS, msgId > 0, ext(reqId, msgId));
    }

    @Override
    public synchronized ResBool sendBroadcast(long reqId, String caller, String appId, String msg, String ext) {
        List<List<String>> names = boxes.keySet().stream()
                .filter(n -> n.size() == 3 && n.get(0).equals(appId)).collect(Collectors.toList());
        long msgId = store(msg, names);
        return new ResBool(msgId < 0 ? ReturnValues.NO_CONTENT : ReturnValues.SUCCESS, msgId > 0, ext(reqId, msgId));
    }

    @Override
    public synchronized ResLong sendAMsgByUser(long reqId, String caller, String appId, String msg, String topic, int sendMode, List<String> devTypes, String ext) {
        return sent(reqId, store(msg, names(appId, usable(Collections.singletonList(topic)), devTypes)));
    }

    @Override
    public synchronized ResListStr sendMsgByUser(long reqId, String caller, String appId, String msg, List<String> dstUsers, int sendMode, List<String> devTypes, String ext) {
        List<String> users = usable(dstUsers);
        return sent(reqId, store(msg, names(appId, users, devTypes)), users, dstUsers);
    }

    @Override
    public synchronized ResListStr sendMsgByMultiplatform(long reqId, String caller, String appId, String msg, List<String> dstUsers, int sendMode, List<String> devTypes, String ext) {
        return sendMsgByUser(reqId, caller, appId, msg, dstUsers, sendMode, devTypes, ext);
    }

    @Override
    public synchronized ResLong asyncSendMsgByUser(long reqId, String caller, String appId, String msg, Set<String> dstUsers, int sendMode, List<String> devTypes, String ext) {
        return sent(reqId, store(msg, names(appId, usable(dstUsers), devTypes)));
    }

    @Override
    public synchronized ResListStr getMsgByUser(long reqId, String caller, String appId, String topic, String devType, String startId, int quantity, String ext) {
        return fetch(reqId, Arrays.asList(appId, topic, devType), startId, quantity);
    }

    @Override
    public synchronized ResInt delMsgByUser(long reqId, String caller, String appId, String topic, String devType, String startId, int quantity, String ext) {
        return delete(reqId, Arrays.asList(appId, topic, devType), startId, quantity);
    }

    @Override
    public synchronized ResStr getAllAppIds(long reqId, String caller, int page, int rows, String ext) {
        if (rows < 1) {
            return new ResStr(ReturnValues.PARAMETER_ERROR, null, ext(reqId));
        }
        List<JSONObject> all = new ArrayList<>(appIds.values());
        long from = Math.max(page - 1, 0) * (long) rows;
        int start = (int) Math.min(from, all.size());
        int end = (int) Math.min(from + rows, all.size());
        return new ResStr(ReturnValues.SUCCESS, JSON.toJSONString(all.subList(start, end)), ext(reqId));
    }

    @Override
    public synchronized ResBool addAppId(long reqId, String caller, String appIdInfo, boolean overwrite, String ext) {
        JSONObject info = Utils.str2Json(reqId, appIdInfo);
        String appId = info == null ? null : info.getString("appid");
        if (empty(appId)) {
            return new ResBool(ReturnValues.PARAMETER_ERROR, false, ext(reqId));
        }
        boolean added = overwrite || !appIds.containsKey(appId);
        if (added) {
            appIds.put(appId, info);
        }
        return new ResBool(ReturnValues.SUCCESS, added, ext(reqId));
    }

    @Override
    public synchronized ResBool delAppId(long reqId, String caller, String appId, String ext) {
        return new ResBool(ReturnValues.SUCCESS, appIds.remove(appId) != null, ext(reqId));
    }

    @Override
    public synchronized ResBool addDeviceInfo(long reqId, String caller, String deviceInfo, String ext) {
        JSONObject info = Utils.str2Json(reqId, deviceInfo);
        String name = info == null ? null : info.getString("name");
        if (empty(name)) {
            return new ResBool(ReturnValues.PARAMETER_ERROR, false, ext(reqId));
        }
        devices.add(name);
        return new ResBool(ReturnValues.SUCCESS, true, ext(reqId));
    }

    @Override
    public synchronized ResStr getAllDeviceInfos(long reqId, String caller, String ext) {
        return new ResStr(ReturnValues.SUCCESS, JSON.toJSONString(devices), ext(reqId));
    }
}
