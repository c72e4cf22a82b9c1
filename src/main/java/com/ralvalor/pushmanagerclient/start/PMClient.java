/*
 * Wraps a pool of Thrift PushManagerStub clients so that each remote push-manager operation looks
 * like one blocking local method call. These operations send, fetch and delete messages, check
 * online status, bind or unbind connections, and add or list app ids and device info. A caller
 * builds the client, calls init once to fill the shared reason table and create the pool, runs
 * operations, and finally calls shutDown to destroy the pool. Each operation borrows a stub
 * through getServiceClient and makes one RPC. It then hands the stub back with returnResource
 * after a reply, or with returnBrokenResource after an exception, and turns failures into a null,
 * a sentinel, or an INNER_ERROR Result. Most operations also read the server's request id from the
 * JSON in the reply's ext string for logging, and the Message overloads turn the message into a
 * JSON string before sending it.
 */
package com.ralvalor.pushmanagerclient.start;

import com.alibaba.fastjson.JSONObject;
import com.ralvalor.pushmanager.stub.PushManagerStub;
import com.ralvalor.pushmanager.thrift.datatype.ResBool;
import com.ralvalor.pushmanager.thrift.datatype.ResInt;
import com.ralvalor.pushmanager.thrift.datatype.ResListStr;
import com.ralvalor.pushmanager.thrift.datatype.ResLong;
import com.ralvalor.pushmanager.thrift.datatype.ResMapStrStr;
import com.ralvalor.pushmanager.thrift.datatype.ResStr;
import com.ralvalor.pushmanagerclient.common.DefaultValues;
import com.ralvalor.pushmanagerclient.common.ReturnValues;
import com.ralvalor.pushmanagerclient.common.Utils;
import com.ralvalor.pushmanagerclient.rpcstubpool.RpcClientInfo;
import com.ralvalor.pushmanagerclient.rpcstubpool.RpcStubPool;
import com.ralvalor.pushmanagerclient.rpcstubpool.RpcStubPoolConfig;
import com.ralvalor.pushmanagerclient.rpcstubpool.RpcStubPushManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns one stub pool, which init creates and shutDown destroys, and every operation
 * method draws from that pool. The reason table is static, so all instances share it. Only the
 * constructors set the host, port, server mode and timeout, and these are read only when init
 * builds the factory. Once the pool exists, its connection settings are fixed.
 */
public class PMClient {

	private static Logger logger = LoggerFactory.getLogger(PMClient.class);
	
    /**
     * The field is null until init assigns it, and shutDown sets it back to null after a
     * successful destroy. Every operation reaches it through getServiceClient and the return
     * calls, so init has to run before any operation.
     */
    private RpcStubPool<RpcClientInfo<PushManagerStub.Client>> rpcstubpool = null;

    /**
     * Pool settings consumed by init. The two-argument constructor tunes this default instance,
     * while the five-argument constructor replaces it with the caller's object as given.
     */
    private RpcStubPoolConfig config = new RpcStubPoolConfig();

    /**
     * Passed unchanged to RpcStubPushManagerFactory in init. It stays 2000 unless the
     * five-argument constructor supplies another value.
     */
    private int timeout = 2000;

    /**
     * Handed to the stub factory together with host and port. It defaults to
     * DefaultValues.SERVER_MODE_THREADEDSELECTOR unless the five-argument constructor overrides
     * it.
     */
    private int serverMode = DefaultValues.SERVER_MODE_THREADEDSELECTOR;

    private String sHost;

    private int sPort;

    /**
     * Maps ReturnValues codes to the reason text placed in each Result. Because the map is static,
     * all instances share one table, and it stays empty until some instance runs init. A code that
     * was never put in, or any lookup before init, yields null as the reason. For example,
     * REQUEST_TOOFAST gets DefaultValues.RES_NETWORK_BUSY.
     */
    private static Map<Integer, String> err2reason = new HashMap<>();

    /**
     * Keeps the default timeout and server mode and tunes the default pool config below. No
     * connection or pool exists until init is called.
     */
    public PMClient(String serverHost, int serverPort) {
        this.sHost = serverHost;
        this.sPort = serverPort;

        // Total and idle limits are both 100, and a borrower waits at most 3000 ms for a stub
        // before getResource fails. getServiceClient turns that failure into null.
        config.setMaxTotal(100);
        config.setMaxIdle(100);
        config.setMaxWaitMillis(3000);
        config.setTestWhileIdle(false);
        // 60 * 60 * 1000 = 3,600,000 ms, so the minimum evictable idle time is one hour.
        config.setMinEvictableIdleTimeMillis(60 * 60 * 1000);
        config.setTestOnBorrow(true);
        config.setTestOnReturn(false);
    }

    /**
     * Uses the caller's config object as it is, without the tuning the two-argument constructor
     * applies. The config, mode and timeout take effect only when init builds the factory and
     * pool.
     */
    public PMClient(String serverHost, int serverPort, int serverMode, RpcStubPoolConfig config, int timeout) {
        this.timeout = timeout;
        this.config = config;
        this.serverMode = serverMode;
        this.sHost = serverHost;
        this.sPort = serverPort;
        
    }
    /**
     * Must run before any operation. It fills the static reason table, builds a factory from the
     * stored host, port, mode and timeout, and initialises a new pool with the stored config. It
     * returns false when the pool reports an init failure, and rpcstubpool still holds that new
     * pool afterwards. Calling init again builds and assigns another new pool.
     */
    public boolean init(long reqId) {
        String logFlag = "PMClient.init";
        logger.info("[lid:{}][{}] serverHost:{} serverPort:{} serverMode:{}", reqId, logFlag, sHost, sPort, serverMode);

        // A later init, from this instance or another, puts the same keys with the same texts
        // again, so repeated calls leave the table unchanged.
        err2reason.put(ReturnValues.SUCCESS, DefaultValues.RES_SUCCESS);
        err2reason.put(ReturnValues.SUC_PARTIAL, DefaultValues.RES_SUCCESS_PARTIAL);
        err2reason.put(ReturnValues.SERVER_UNWORKING, DefaultValues.RES_SERVER_UNWORKING);
        err2reason.put(ReturnValues.NO_CONTENT, DefaultValues.RES_NO_CONTENT);
        err2reason.put(ReturnValues.PARAMETER_ERROR, DefaultValues.RES_PARAMETER_ERROR);
        err2reason.put(ReturnValues.INNER_ERROR, DefaultValues.RES_INNER_ERROR);
        // A REQUEST_TOOFAST reply therefore carries the network-busy reason text in any Result
        // built from it.
        err2reason.put(ReturnValues.REQUEST_TOOFAST, DefaultValues.RES_NETWORK_BUSY);
        err2reason.put(ReturnValues.USERNUM_OVERFLOW, DefaultValues.RES_USERNUM_OVERFLOW);
        err2reason.put(ReturnValues.MSG_OVERLEANGTH, DefaultValues.RES_MSG_OVERLEANGTH);

        // Connection settings go to the factory and sizing settings go to the pool, so the two are
        // configured independently.
        RpcStubPushManagerFactory rpcfactory = new RpcStubPushManagerFactory(sHost, sPort, serverMode, timeout);

        rpcstubpool = new RpcStubPool<>();

        if (!rpcstubpool.init(reqId, config, rpcfactory)) {
            logger.warn("[lid:{}]  rpcpool init failed!", reqId);
            return false;
        }
        return true;
    }

    /**
     * Borrows one stub for a single call. Any exception from the pool is logged and becomes null.
     * Before that, the pool is told about a broken resource with no stub attached, because none
     * was obtained. Every caller checks for this null and returns its own failure value without
     * touching the network.
     */
    private RpcClientInfo<PushManagerStub.Client> getServiceClient(long reqId) {
        String logFlag = "PMClient.getServiceClient";
        try {
            return rpcstubpool.getResource(reqId);
        } catch (Exception e) {
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}",reqId, logFlag, e);
            // return the broken resource when an exception happened
            rpcstubpool.returnBrokenResource(reqId, null); 
            return null;
        }
    }

    /**
     * Passes clientId and ext to the server's getServer and returns the reply value whatever the
     * result code, so a non-success reply can still yield a non-null string. Null means no stub
     * was available or a TException occurred. Only TException is caught here, so other runtime
     * exceptions reach the caller.
     */
    public String getserver(long reqId, String caller, String clientId, String ext) {
        String logFlag = "PMClient.getserver";
        logger.info("[lid:{}][{}] >> user:{}", reqId, logFlag, clientId);

        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.error("[lid:{}][{}]getServiceClient is null while getServer(user:{}) ",reqId, logFlag,clientId);
                return null;
            }

            // This is a single blocking RPC on the borrowed stub. The reply carries a result code
            // in res, a value, and an ext string.
            ResStr res = ci.getClient().getServer(reqId, caller, clientId, ext);
            // The reply's ext is parsed only to extract the server's "reqid" for the log line. If
            // parsing yields null, the id is logged as null and the value is still returned.
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId= null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            // The three branches differ only in log level and text. The same res.value is returned
            // for every code.
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] clientId:{}, result:{}, value:{}, request id:{}", reqId, logFlag,clientId, res.res,res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy!, clientId:{}, result:{}, request id:{}", reqId, logFlag, clientId, res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}]getServer failed!, clientId:{}, result:{}, request id:{}", reqId, logFlag, clientId, res.value,resReqId);
            }

            // On a completed RPC the stub goes back with returnResource before returning. The
            // TException path below uses returnBrokenResource with the same stub instead.
            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (TException e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while getServer(clientId:{}) exception detailed:{}...", reqId, logFlag, clientId, e);
            return null;
        }
    }

    /**
     * Returns the server's status value for any server reply, or -1 when no stub is available or
     * on a TException.
     */
    public int checkOnlineStatus(long reqId, String caller, String clientId, String ext) {

        // DefaultValues.USER_STATE_ERROR marks both the no-stub path and the TException path. Any
        // reply code, REQUEST_TOOFAST included, passes the server's int straight through.
        String logFlag = "PMClient.checkOnlineStatus";
        logger.info("[lid:{}][{}] >> user:{}, ext:{}", reqId, logFlag,clientId,ext);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (ci == null) {
                logger.warn("[lid:{}][{}] id:{} cann't get pushmanager Client", reqId, logFlag);
                return DefaultValues.USER_STATE_ERROR;
            }
            // ext here is the caller's request-side string, while res.ext on the next line is the
            // server's reply string. These are two separate values.
            ResInt res = ci.getClient().checkOnlineStatus(reqId, caller, clientId, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sucess! clientId:{}, result:{}, value:{}, request id:{}", reqId, logFlag, clientId,res.res,res.value,resReqId);
            }else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! clientId:{}, result:{}, request id:{}", reqId, logFlag, clientId, res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] failed! clientId:{}, result:{}, value:{}, request id:{}", reqId, logFlag, clientId,res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (TException e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened! detail:\n{}",reqId, logFlag, e);
            return DefaultValues.USER_STATE_ERROR;
        }

    }

    /**
     * Forwards user, startId, quantity and ext to the server's getMsg and returns the reply list
     * for any result code. Null means no stub or a TException, and other exception types propagate
     * to the caller.
     */
    public List<String> getMsg(long reqId, String caller, String user, String startId, int quantity, String ext) {
        String logFlag = "PMClient.getMsg";
        logger.info("[lid:{}][{}] >> user:{}", reqId, logFlag, user);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while getMsg(quantity:{}, startId:{}, user:{})  ",
                        reqId, logFlag, quantity, startId, user);
                return null;
            }

            ResListStr res = ci.getClient().getMsg(reqId, caller, user, startId, quantity, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            // NO_CONTENT gets its own branch so that this result is logged at info level instead
            // of warn. The returned value is still res.value.
            if (ReturnValues.SUCCESS == res.res) {
                logger.debug("[lid:{}][{}] sucess! user:{}, result:{}, value:{}, request id:{}", reqId, logFlag, user, res.res,res.value,resReqId);
            } else if (ReturnValues.NO_CONTENT == res.res) {
                logger.info("[lid:{}][{}] no content! , user:{}, result:{}, value:{}, request id:{}", reqId, logFlag, user, res.res,res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! user:{}, result:{}, request id:{}", reqId, logFlag, user, res.res,resReqId);
            } else {
                logger.warn("[lid:{}][{}] can't get msg, user:{}, result:{}, value:{}, request id:{}", reqId, logFlag, user, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (TException e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while getMsg(quantity:{}, startId:{}, user:{})  exception detailed:{}...", reqId, logFlag, quantity, startId, user, e);
            return null;
        }
    }

    /**
     * Deprecated overload that sends a caller-built message string unchanged. The Message overload
     * below builds that string itself. The Result carries the reply code, the request and message
     * ids from ext, the list value and the reason text. A missing stub or any exception gives
     * INNER_ERROR with a null list.
     */
    @Deprecated
    public Result<List<String>> sendMsg(long reqId, String caller, String msg, List<String> dstUsers, int sendMode, String ext) {
        String logFlag = "PMClient.sendMsg";
        logger.info("[lid:{}][{}] >> msg:{}, dstUsers:{}, sendMode:{}", reqId, logFlag, msg, dstUsers, sendMode);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        // Both ids start at -1 and keep that value when no stub is found, when ext does not parse,
        // or when the exception comes before they are read. For example, ext
        // {"reqid":42,"msgid":7} gives 42 and 7, but a parsed ext without "msgid" gives 0 from
        // getLongValue, not -1.
        long resReqId = -1;
        long resMsgId = -1;
        

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsg msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
            }
            ResListStr res = ci.getClient().sendMsg(reqId, caller, msg, dstUsers, sendMode, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                // These two assignments are the only place the ids leave their -1 default.
                // getLongValue converts the JSON value to a long.
                resReqId = jExt.getLongValue("reqid");
                resMsgId = jExt.getLongValue("msgid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sendMsg success! result:{}, request id:{}", reqId, logFlag, res.res, resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendMsg failed! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            // err2reason.get(res.res) supplies the text for registered codes and null for any code
            // init did not put in the table.
            return new Result<List<String>>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            // This method catches every Exception, not just TException. Any failure after the stub
            // is borrowed therefore reports the stub as broken and returns INNER_ERROR.
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendMsg exception detailed:{}...", reqId, logFlag, e);
            return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }

    /**
     * Current sendMsg overload. It turns the Message into a JSON string, then handles the reply
     * and builds the Result exactly as the string version does.
     */
    public Result<List<String>> sendMsg(long reqId, String caller, Message msg, List<String> dstUsers, int sendMode, String ext) {
        String logFlag = "PMClient.sendMsg";
        logger.info("[lid:{}][{}] >> msg:{}, dstUsers:{}, sendMode:{}", reqId, logFlag, msg, dstUsers, sendMode);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;
        
        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsg msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
            }
            // Puts the four Message getters under the keys sid, con, exp and st, and the server
            // receives joMsg.toJSONString() as the message string. A null msg raises a
            // NullPointerException here, which the catch turns into INNER_ERROR after reporting
            // the stub as broken.
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            ResListStr res = ci.getClient().sendMsg(reqId, caller, joMsg.toJSONString(), dstUsers, sendMode, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                resReqId = jExt.getLongValue("reqid");
                resMsgId = jExt.getLongValue("msgid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sendMsg success! result:{}, request id:{}", reqId, logFlag, res.res, resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendMsg failed! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            // Code, ids and list all come from this reply, and the reason text comes from the
            // static table.
            return new Result<List<String>>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendMsg exception detailed:{}...", reqId, logFlag, e);
            return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }

    /**
     * Deprecated single-recipient send taking a caller-built string. It returns a plain long: the
     * reply value only when the code is SUCCESS, and DefaultValues.ERR_VALUE for every other code,
     * for no stub, and for any exception.
     */
    @Deprecated
    public long sendAMsg(long reqId, String caller, String msg, String dstUser, int sendMode, String ext) {
        String logFlag = "PMClient.sendAMsg";
        logger.info("[lid:{}][{}] >> msg:{}, dstUsers:{}, sendMode:{}", reqId, logFlag,msg,dstUser,sendMode);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsg msg:{},user:{}", reqId, logFlag, msg, dstUser);
                return DefaultValues.ERR_VALUE;
            }
            ResLong res = ci.getClient().sendAMsg(reqId, caller, msg, dstUser, sendMode, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            // SUCCESS returns early after handing the stub back, so the shared return below is
            // reached only by non-success replies. For example, SUCCESS with value 123 yields 123,
            // while REQUEST_TOOFAST with value 123 yields ERR_VALUE.
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendAMsg failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            // The RPC completed, so the stub is handed back with returnResource even though the
            // call did not succeed.
            return DefaultValues.ERR_VALUE; 
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendMsg exception detailed:{}...", reqId, logFlag, e);
            return DefaultValues.ERR_VALUE;
        }
    }

    /**
     * Message-based sendAMsg. It builds the same four-key JSON string as sendMsg and keeps the
     * same success-only return rule, falling back to ERR_VALUE otherwise.
     */
    public long sendAMsg(long reqId, String caller, Message msg, String dstUser, int sendMode, String ext) {
        String logFlag = "PMClient.sendAMsg";
        logger.info("[lid:{}][{}] >> msg:{}, dstUsers:{}, sendMode:{}", reqId, logFlag, msg, dstUser, sendMode);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsg msg:{},user:{}", reqId, logFlag, msg, dstUser);
                return DefaultValues.ERR_VALUE;
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            ResLong res = ci.getClient().sendAMsg(reqId, caller, joMsg.toJSONString(), dstUser, sendMode, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendAMsg failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return DefaultValues.ERR_VALUE; 
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendMsg exception detailed:{}...", reqId, logFlag, e);
            return DefaultValues.ERR_VALUE;
        }
    }

    /**
     * Forwards user, startId, quantity and ext to the server's delMsg and returns the reply int
     * for any result code. DefaultValues.DELMSG_ERR_RETURNVALUE marks no stub or any exception.
     */
    public int delMsg(long reqId, String caller, String user, String startId, int quantity, String ext) {
        String logFlag = "PMClient.delMsg";
        logger.info("[lid:{}][{}] >> caller:{}, user:{}", reqId, logFlag, caller,user);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while delMsg(quantity:{}, startId:{}, user:{})",
                        reqId, logFlag, quantity, startId, user);
                return DefaultValues.DELMSG_ERR_RETURNVALUE;
            }

            // Only the log level depends on res.res. The value returned below is res.value for
            // every code.
            ResInt res = ci.getClient().delMsg(reqId, caller, user, startId, quantity, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sucess! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] delete message failed! result:{},value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while delMsg(quantity:{}, startId:{}, user:{})  exception detailed:{}...", reqId, logFlag, quantity, startId, user, e);
            return DefaultValues.DELMSG_ERR_RETURNVALUE;
        }
    }

    /**
     * Sends srcStr through the server's echo call and returns the reply value for any code, or
     * null for no stub or any exception. Unlike the other operations, it writes no entry log line.
     */
    public String echo(long reqId, String caller, String srcStr, String ext) {
        String logFlag = "PMClient.echo";
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while echo(caller:{}, srcStr:{})",
                        reqId, logFlag, caller, srcStr);
                return null;
            }
            ResStr res = ci.getClient().echo(reqId, caller, srcStr, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sucess! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}]get echo failed! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while echo(caller:{}, srcStr:{}})  exception detailed:{}...", reqId, logFlag, caller, srcStr, e);
            return null;
        }
    }

    /**
     * Sends the dstUsers list to checkBatchOnlineStatus and returns the reply's map for any result
     * code. The no-stub and TException paths return an empty HashMap rather than null. Other
     * exception types propagate to the caller.
     */
    public Map<String,String> checkBatchOnlineStatus(long reqId, String caller, List<String> dstUsers, String ext) {
        String logFlag = "PMClient.checkBatchOnlineStatus";
        RpcClientInfo<PushManagerStub.Client> ci = null;
        logger.debug("[lid:{}][{}] >> dstUsers:{}", reqId, logFlag, dstUsers);
        Map<String,String> map = null;
        try {
        	// The map is created before borrowing so both failure paths return the same empty map.
        	// A capacity of 1 is enough because nothing is ever added to it.
        	map = new HashMap<>(1);
            ci = getServiceClient(reqId);
            if (ci == null) {
                logger.warn("[lid:{}][{}] id:{} cann't get pushmanager Client", reqId, logFlag);
                return map;
            }
            // On a reply, the map returned is res.value from the server, not the local empty one.
            ResMapStrStr res = ci.getClient().checkBatchOnlineStatus(reqId, caller, dstUsers, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sucess! result:{}, request id:{}", reqId, logFlag, res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] fail, result:{} value:{}, request id:{}", reqId, logFlag, res.res, res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return res.value;
        } catch (TException e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened! detail:{}", reqId, logFlag, e);
            return map;
        }
    }

    /**
     * Deprecated async send with a caller-built string and a Set of recipients. The Result value
     * is the reply's long. Only the request id is read from ext, so the Result's message id is -1
     * on every path. No stub or any exception gives INNER_ERROR with DefaultValues.ERR_VALUE as
     * the value.
     */
    @Deprecated
    public Result<Long> asyncSendMsg(long reqId, String caller, String msg, Set<String> dstUsers, int sendMode, String ext) {
        String logFlag = "PMClient.asyncSendMsg";
        logger.info("[lid:{}][{}] >> msg:{}, dstUsers:{}, sendMode:{}", reqId, logFlag, msg, dstUsers, sendMode);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;
        

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when asyncSendMsg msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, DefaultValues.ERR_VALUE, err2reason.get(ReturnValues.INNER_ERROR));
            }
            ResLong res = ci.getClient().asyncSendMsg(reqId, caller, msg, dstUsers, sendMode, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                // Only "reqid" is read; resMsgId is never assigned anywhere in this method.
                resReqId = jExt.getLongValue("reqid");
            }
            if (ReturnValues.SUCCESS == res.res) {
                logger.debug("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
            	logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
        	} else {
                logger.warn("[lid:{}][{}] asyncSendMsg failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            // The reply's long value goes into the Result with the code and its reason text. The
            // message id field is still -1 at this point.
            return new Result<Long>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while asyncSendMsg exception detailed:{}...", reqId, logFlag, e);
            return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, DefaultValues.ERR_VALUE, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }

    /**
     * Message overload of asyncSendMsg. It uses the same JSON packing and the same Result rules,
     * including the message id fixed at -1.
     */
    public Result<Long> asyncSendMsg(long reqId, String caller, Message msg, Set<String> dstUsers, int sendMode, String ext) {
        String logFlag = "PMClient.asyncSendMsg";
        logger.info("[lid:{}][{}] >> msg:{}, dstUsers:{}, sendMode:{}", reqId, logFlag, msg, dstUsers, sendMode);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;
        

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when asyncSendMsg msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, DefaultValues.ERR_VALUE, err2reason.get(ReturnValues.INNER_ERROR));
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            ResLong res = ci.getClient().asyncSendMsg(reqId, caller,  joMsg.toJSONString(), dstUsers, sendMode, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                resReqId = jExt.getLongValue("reqid");
            }
            if (ReturnValues.SUCCESS == res.res) {
                logger.debug("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
            	logger.warn("[lid:{}][{}]network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
        	} else {
                logger.warn("[lid:{}][{}] asyncSendMsg failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return new Result<Long>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while asyncSendMsg exception detailed:{}...", reqId, logFlag, e);
            return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, DefaultValues.ERR_VALUE, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }
    
    /**
     * Passes appId, userId and ext to the server's getMosInfo and returns the reply string only on
     * SUCCESS. Every other code, no stub, or any exception gives null, so a null does not reveal
     * which failure happened.
     */
    public String getMosInfo(long reqId, String caller, String appId, String userId, String ext) {
        String logFlag = "PMClient.getMosInfo";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, userId:{}", reqId, logFlag, caller, appId, userId);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when getMosInfo appId:{}, userId:{}", reqId, logFlag, appId, userId);
                return null;
            }
            ResStr res = ci.getClient().getMosInfo(reqId, caller, appId, userId, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId= null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}",reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] getMosInfo failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return null;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while getMosInfo exception detailed:{}...", reqId, logFlag, e);
            return null;
        }
    }

    /**
     * Passes appId and ext to the server's getConnection and returns the reply string only on
     * SUCCESS. Every other code, no stub, or any exception gives null.
     */
    public String getConnection(long reqId, String caller, String appId, String ext) {
        String logFlag = "PMClient.getConnection";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}", reqId, logFlag, caller, appId);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when getConnection appId:{}", reqId, logFlag, appId);
                return null;
            }
            ResStr res = ci.getClient().getConnection(reqId, caller, appId, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] getConnection failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return null;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while queryMsgStatus exception detailed:{}...", reqId, logFlag, e);
            return null;
        }
    }
    
    /**
     * Sends appId, userId, devType, connId and ext to bindConnection. It returns the reply int on
     * SUCCESS and -1 for any other code, for no stub, or for any exception.
     */
    public int bindConnection(long reqId, String caller, String appId, String userId, String devType, String connId, String ext) {
        String logFlag = "PMClient.bindConnection";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, userId:{}, devType:{}, connId:{}", reqId, logFlag, caller, appId, userId, devType, connId);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when bindConnection", reqId, logFlag);
                return -1;
            }
            // The bind, unbind and force-bind calls share this request shape: caller, appId,
            // userId, devType, connId, then ext.
            ResInt res = ci.getClient().bindConnection(reqId, caller, appId, userId, devType, connId, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }

            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] bind connection failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return -1;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while bind connection exception detailed:{}...", reqId, logFlag, e);
            return -1;
        }
    }
    /**
     * Follows the bindConnection pattern with a boolean result: the reply value on SUCCESS, false
     * otherwise. A SUCCESS reply whose value is false also returns false, so false alone does not
     * show whether the RPC succeeded.
     */
    public boolean unbindConnection(long reqId, String caller, String appId, String userId, String devType, String connId, String ext) {
        String logFlag = "PMClient.unbindConnection";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, userId:{}, devType:{}, connId:{}", reqId, logFlag, caller, appId, userId, devType, connId);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when unbindConnection", reqId, logFlag);
                return false;
            }
            ResBool res = ci.getClient().unbindConnection(reqId, caller, appId, userId, devType, connId, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }

            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] unbind connection failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return false;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while unbind connection exception detailed:{}...", reqId, logFlag, e);
            return false;
        }
    }
    
    /**
     * Same arguments and return rules as bindConnection, but calls the server's
     * forceBindConnection. A value of -1 covers every non-success outcome.
     */
    public int forceBindConnection(long reqId, String caller, String appId, String userId, String devType, String connId, String ext) {
        String logFlag = "PMClient.forceBindConnection";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, userId:{}, devType:{}, connId:{}", reqId, logFlag, caller, appId, userId, devType, connId);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when forceBindConnection", reqId, logFlag);
                return -1;
            }
            ResInt res = ci.getClient().forceBindConnection(reqId, caller, appId, userId, devType, connId, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }

            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] force bind connection failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return -1;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while bind connection exception detailed:{}...", reqId, logFlag, e);
            return -1;
        }
    }
    
    /**
     * Turns the Message into the four-key JSON and sends it with appId and topic. It returns the
     * reply boolean on SUCCESS and false for any other code, for no stub, or for any exception.
     */
    public boolean sendDirectMsgByGroup(long reqId, String caller, String appId, String topic, Message msg, String ext) {
        String logFlag = "PMClient.sendDirectMsgByGroup";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, topic:{}, msg:{}", reqId, logFlag, caller, appId, topic, msg);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendDirectMsgByGroup", reqId, logFlag);
                return false;
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            
            // The RPC invoked is sendGroupMsg, with appId and topic placed before the JSON message
            // string.
            ResBool res = ci.getClient().sendGroupMsg(reqId, caller, appId, topic, joMsg.toJSONString(), ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }

            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] send direct group msg failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return false;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while sendDirectMsgByGroup exception detailed:{}...", reqId, logFlag, e);
            return false;
        }
    }
    
    /**
     * Sends the JSON message for one app id through the server's sendBroadcast, with no topic or
     * recipient list. Only a SUCCESS reply can make this method return true.
     */
    public boolean sendMsgByBroadCast(long reqId, String caller, String appId, Message msg, String ext) {
        String logFlag = "PMClient.sendMsgByBroadCast";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, content:{}", reqId, logFlag, caller, appId, msg);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsgByBroadCast", reqId, logFlag);
                return false;
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            
            ResBool res = ci.getClient().sendBroadcast(reqId, caller, appId, joMsg.toJSONString(), ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }

            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] send broadcast msg failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return false;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while sendMsgByBroadCast exception detailed:{}...", reqId, logFlag, e);
            return false;
        }
    }
    
    /**
     * Sends appId, userId and devType to getOnlineStatus and returns the reply int only on
     * SUCCESS. Any other code, no stub, or any exception gives DefaultValues.USER_STATE_ERROR.
     * checkOnlineStatus, by contrast, passes the server value through for every code.
     */
    public int getOnlineStatus(long reqId, String caller, String appId, String userId, String devType, String ext) {
        String logFlag = "PMClient.getOnlineStatus";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, userId:{}, devType:{}", reqId, logFlag, caller, appId, userId, devType);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when getOnlineStatus", reqId, logFlag);
                return DefaultValues.USER_STATE_ERROR;
            }
            ResInt res = ci.getClient().getOnlineStatus(reqId, caller, appId,userId,devType, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }

            if (ReturnValues.SUCCESS == res.res) {
                logger.info("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
                rpcstubpool.returnResource(reqId, ci);
                return res.value;
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] get onlinet status failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }
            rpcstubpool.returnResource(reqId, ci);
            return DefaultValues.USER_STATE_ERROR;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while sendMsgByBroadCast exception detailed:{}...", reqId, logFlag, e);
            return DefaultValues.USER_STATE_ERROR;
        }
    }
    
    /**
     * Sends the JSON message with topic, sendMode and devTypes through sendAMsgByUser and wraps
     * the reply in a Result with both ids taken from ext. On no stub or an exception the Result
     * value is null, not DefaultValues.ERR_VALUE as in the async methods. Callers that unbox the
     * Long should check the code first.
     */
    public Result<Long> sendAMsgByUser(long reqId, String caller, String appId, Message msg, String topic, int sendMode, List<String> devTypes, String ext) {
        String logFlag = "PMClient.sendAMsgByUser";
        logger.info("[lid:{}][{}] >> msg:{}, topic:{}, sendMode:{}, devTypes:{}", reqId, logFlag, msg, topic, sendMode, devTypes);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;
        

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null! appId:{}, msg:{}, topic:{}", reqId, logFlag, appId, msg, topic);
                return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            // topic, sendMode and devTypes pass through unchanged, in that order, after the JSON
            // message string.
            ResLong res = ci.getClient().sendAMsgByUser(reqId, caller, appId, joMsg.toJSONString(), topic, sendMode,devTypes, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                resReqId = jExt.getLongValue("reqid");
                resMsgId = jExt.getLongValue("msgid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.info("[lid:{}][{}] sendAMsgByUser success! result:{}, request id:{}", reqId, logFlag, res.res, resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendAMsgByUser failed! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return new Result<Long>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendAMsgByUser exception detailed:{}...", reqId, logFlag, e);
            return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }
    
    /**
     * List-of-recipients variant. It uses the same JSON packing and id extraction as
     * sendAMsgByUser and returns the reply's string list in the Result. No stub or any exception
     * gives a null list with INNER_ERROR.
     */
    public Result<List<String>> sendMsgByUser(long reqId, String caller, String appId, Message msg, List<String> dstUsers, int sendMode, List<String> devTypes, String ext) {
        String logFlag = "PMClient.sendMsgByUser";
        logger.info("[lid:{}][{}] >> appId:{}, msg:{}, dstUsers:{}, sendMode:{}, devTypes:{}", reqId, logFlag, appId, msg, dstUsers, sendMode, devTypes);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;
        
        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsgByUser msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            ResListStr res = ci.getClient().sendMsgByUser(reqId, caller, appId, joMsg.toJSONString(), dstUsers, sendMode, devTypes,ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                resReqId = jExt.getLongValue("reqid");
                resMsgId = jExt.getLongValue("msgid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sendMsgByUser success! result:{}, request id:{}", reqId, logFlag, res.res, resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendMsgByUser failed! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return new Result<List<String>>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendMsgByUser exception detailed:{}...", reqId, logFlag, e);
            return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }
    
    /**
     * Async per-user send with a Set of recipients and a list of device types. As in asyncSendMsg,
     * only "reqid" is read from ext, so the Result's message id stays -1. Failures give
     * INNER_ERROR with DefaultValues.ERR_VALUE.
     */
    public Result<Long> asyncSendMsgByUser(long reqId, String caller, String appId, Message msg,
    					Set<String> dstUsers, int sendMode, List<String> devTypes, String ext) {
    	String logFlag = "PMClient.asyncSendMsgByUser";
        logger.info("[lid:{}][{}] >> appId:{}, msg:{}, dstUsers:{}, sendMode:{}, devTypes:{}", reqId, logFlag, appId, msg, dstUsers, sendMode, devTypes);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when asyncSendMsgByUser msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, DefaultValues.ERR_VALUE, err2reason.get(ReturnValues.INNER_ERROR));
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            ResLong res = ci.getClient().asyncSendMsgByUser(reqId, caller, appId, joMsg.toJSONString(), dstUsers, sendMode, devTypes, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                resReqId = jExt.getLongValue("reqid");
            }
            if (ReturnValues.SUCCESS == res.res) {
                logger.debug("[lid:{}][{}] result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else if (ReturnValues.REQUEST_TOOFAST == res.res) {
            	logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
        	} else {
                logger.warn("[lid:{}][{}] asyncSendMsgByUser failed!, result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return new Result<Long>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while asyncSendMsgByUser exception detailed:{}...", reqId, logFlag, e);
            return new Result<Long>(ReturnValues.INNER_ERROR, resReqId, resMsgId, DefaultValues.ERR_VALUE, err2reason.get(ReturnValues.INNER_ERROR));
        }
    	
    }
    
    /**
     * Forwards appId, topic, devType, startId, quantity and ext to getMsgByUser and returns the
     * reply list for any code, with NO_CONTENT logged at info. Null means no stub or a TException,
     * and other exception types reach the caller.
     */
    public List<String> getMsgByUser(long reqId, String caller, String appId, String topic, String devType, String startId, int quantity, String ext) {
        String logFlag = "PMClient.getMsgByUser";
        logger.info("[lid:{}][{}] >> appId:{}, topic:{}, devType:{}", reqId, logFlag, topic);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null while getMsgByUser(quantity:{}, startId:{}, topic:{})  ",
                        reqId, logFlag, quantity, startId, topic);
                return null;
            }

            ResListStr res = ci.getClient().getMsgByUser(reqId, caller,appId,topic, devType,startId, quantity, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (ReturnValues.SUCCESS == res.res) {
                logger.debug("[lid:{}][{}] sucess! topic:{}, result:{}, value:{}, request id:{}", reqId, logFlag, topic, res.res,res.value,resReqId);
            } else if (ReturnValues.NO_CONTENT == res.res) {
                logger.info("[lid:{}][{}] no content! , topic:{}, result:{}, value:{}, request id:{}", reqId, logFlag, topic, res.res,res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}] network busy! topic:{}, result:{}, request id:{}", reqId, logFlag, topic, res.res,resReqId);
            } else {
                logger.warn("[lid:{}][{}] can't get msg, topic:{}, result:{}, value:{}, request id:{}", reqId, logFlag, topic, res.res,res.value,resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (TException e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while getMsgByUser(quantity:{}, startId:{}, topic:{})  exception detailed:{}...", reqId, logFlag, quantity, startId, topic, e);
            return null;
        }
    }

    /**
     * Counterpart of getMsgByUser that calls delMsgByUser with the same arguments. It returns the
     * reply int for any code, and DefaultValues.DELMSG_ERR_RETURNVALUE for no stub or any
     * exception.
     */
    public int delMsgByUser(long reqId, String caller, String appId, String topic,String devType, String startId, int quantity, String ext) {
        String logFlag = "PMClient.delMsgByUser";
        logger.info("[lid:{}][{}] >> caller:{}, appId:{}, topic:{}, devType:{}, startId:{}, quantity:{}", reqId, logFlag, caller,appId, topic, devType, startId, quantity);
        RpcClientInfo<PushManagerStub.Client> ci = null;

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while delMsgByUser(quantity:{}, startId:{}, topic:{})",
                        reqId, logFlag, quantity, startId, topic);
                return DefaultValues.DELMSG_ERR_RETURNVALUE;
            }

            ResInt res = ci.getClient().delMsgByUser(reqId, caller, appId, topic, devType,startId, quantity, ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            String resReqId = null;
            if (jExt != null) {
                resReqId = jExt.getString("reqid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sucess! result:{}, value:{}, request id:{}", reqId, logFlag, res.res,res.value,resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] delete message failed! result:{},value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return res.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}] exception happened while delMsgByUser(quantity:{}, startId:{}, topic:{})  exception detailed:{}...", reqId, logFlag, quantity, startId, topic, e);
            return DefaultValues.DELMSG_ERR_RETURNVALUE;
        }
    }
    
    /**
     * Takes logIndex where other methods take reqId and uses it the same way, as the log id and
     * the RPC's first argument. It returns the reply string for any code and logs only success,
     * without parsing ext. Null means no stub or any exception.
     */
    public String getAllAppIdInfo(long logIndex, String caller,int page, int rows) {
        String logFlag = "PMClient.getAllAppIdInfo";
        logger.info("[lid:{}][{}] >> caller:{}, page:{}, rows:{}", logIndex, logFlag,caller,page,rows);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(logIndex);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while getAllAppIdInfo(page:{}, rows:{})",
                		logIndex, logFlag,caller,page,rows);
                return null;
            }

            // page and rows go to getAllAppIds as given, and ext is sent as null.
            ResStr result = ci.getClient().getAllAppIds(logIndex, caller, page, rows, null);
            if (result.res == ReturnValues.SUCCESS) {
                logger.info("[lid:{}][{}] getappid success! ", logIndex, logFlag);
            } 

            rpcstubpool.returnResource(logIndex, ci);
            return result.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(logIndex, ci);
            logger.warn("[lid:{}][{}] exception happened while getAllAppIdInfo(page:{}, rows:{})  exception detailed:{}...", logIndex, logFlag,page,rows, e);
            return null;
        }
    }
    
    /**
     * Sends appIdInfo through the server's addAppId and returns a boxed Boolean: the reply value
     * for any code, or null when no stub is available or an exception occurs. Callers should
     * null-check the result before unboxing it.
     */
    public Boolean addAppId(long logIndex, String caller, String appIdInfo) {
        String logFlag = "PMClient.addAppId";
        logger.info("[lid:{}][{}] >> caller:{},appIdInfo:{}", logIndex, logFlag,caller,appIdInfo);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(logIndex);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while addAppId(addIdinfo:{})",
                		logIndex, logFlag,caller,appIdInfo);
                return null;
            }

            // The fourth argument is always true and ext is always null for calls made from this
            // client.
            ResBool result = ci.getClient().addAppId(logIndex, caller, appIdInfo, true,null);
            if (result.res == ReturnValues.SUCCESS) {
                logger.info("[lid:{}][{}] addappid success! ", logIndex, logFlag);
            } 

            rpcstubpool.returnResource(logIndex, ci);
            return result.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(logIndex, ci);
            logger.warn("[lid:{}][{}] exception happened while addAppId(addIdinfo:{})  exception detailed:{}...", logIndex, logFlag,appIdInfo,e);
            return null;
        }
    }
    
    /**
     * Same shape as addAppId, but calls delAppId for one app id. A null return again signals no
     * stub or an exception, which is distinct from a false reply.
     */
    public Boolean delAppId(long logIndex, String caller, String appId) {
        String logFlag = "PMClient.delAppId";
        logger.info("[lid:{}][{}] >> caller:{},appIdInfo:{}", logIndex, logFlag,caller,appId);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(logIndex);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while delAppId(appId:{})",
                		logIndex, logFlag,caller,appId);
                return null;
            }

            ResBool result = ci.getClient().delAppId(logIndex, caller, appId,null);
            if (result.res == ReturnValues.SUCCESS) {
                logger.info("[lid:{}][{}] delappid : {} success! ", logIndex, logFlag,appId);
            } 

            rpcstubpool.returnResource(logIndex, ci);
            return result.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(logIndex, ci);
            logger.warn("[lid:{}][{}] exception happened while delAppId(appId:{})  exception detailed:{}...", logIndex, logFlag,appId,e);
            return null;
        }
    }
    
    /**
     * Same shape as addAppId, sending deviceInfo through addDeviceInfo with a null ext. It returns
     * the reply value for any code, or null on failure.
     */
    public Boolean addDeviceInfo(long logIndex, String caller, String deviceInfo) {
        String logFlag = "PMClient.addDeviceInfo";
        logger.info("[lid:{}][{}] >> caller:{},deviceInfo:{}", logIndex, logFlag,caller, deviceInfo);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(logIndex);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while addDeviceInfo(deviceInfo:{})",
                		logIndex, logFlag,caller,deviceInfo);
                return null;
            }

            ResBool result = ci.getClient().addDeviceInfo(logIndex, caller, deviceInfo,null);
            if (result.res == ReturnValues.SUCCESS) {
                logger.info("[lid:{}][{}] addDeviceInfo : {} success! ", logIndex, logFlag,deviceInfo);
            } 

            rpcstubpool.returnResource(logIndex, ci);
            return result.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(logIndex, ci);
            logger.warn("[lid:{}][{}] exception happened while addDeviceInfo:{}  exception detailed:{}...", logIndex, logFlag,deviceInfo,e);
            return null;
        }
    }
    
    /**
     * Calls getAllDeviceInfos and returns its reply string for any code, or null for no stub or
     * any exception. Its log lines carry the tag PMClient.getAllAppIdInfo.
     */
    public String getAllDeviceName(long logIndex, String caller) {
        String logFlag = "PMClient.getAllAppIdInfo";
        logger.info("[lid:{}][{}] >> caller:{}", logIndex, logFlag,caller);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(logIndex);
            if (null == ci) {
                logger.warn("[lid:{}][{}]getServiceClient is null while getAllAppIdInfo(page:{}, rows:{})",
                		logIndex, logFlag,caller);
                return null;
            }

            ResStr result = ci.getClient().getAllDeviceInfos(logIndex, caller, null);
            if (result.res == ReturnValues.SUCCESS) {
                logger.info("[lid:{}][{}] getAllDeviceName success! ", logIndex, logFlag);
            } 

            rpcstubpool.returnResource(logIndex, ci);
            return result.value;

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(logIndex, ci);
            logger.warn("[lid:{}][{}] exception happened while getAllDeviceName exception detailed:{}...", logIndex, logFlag,e);
            return null;
        }
    }
    
    /**
     * Multi-device variant of sendMsgByUser. It uses the same JSON packing, id extraction and
     * Result building, but calls the server's sendMsgByMultiplatform.
     */
    public Result<List<String>> sendMsgByMultiplatform(long reqId, String caller, String appId, Message msg, List<String> dstUsers, int sendMode, List<String> devTypes, String ext) {
        String logFlag = "PMClient.sendMsgByMultiplatform";
        logger.info("[lid:{}][{}] >> appId:{}, msg:{}, dstUsers:{}, sendMode:{}, devTypes:{}", reqId, logFlag, appId, msg, dstUsers, sendMode, devTypes);
        RpcClientInfo<PushManagerStub.Client> ci = null;
        long resReqId = -1;
        long resMsgId = -1;
        

        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when sendMsgByMultiplatform msg:{},user:{}", reqId, logFlag, msg, dstUsers);
                return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
            }
            JSONObject joMsg = new JSONObject();
            joMsg.put("sid", msg.getSid());
            joMsg.put("con", msg.getCon());
            joMsg.put("exp", msg.getExp());
            joMsg.put("st", msg.getSt());
            ResListStr res = ci.getClient().sendMsgByMultiplatform(reqId, caller, appId, joMsg.toJSONString(), dstUsers, sendMode, devTypes,ext);
            JSONObject jExt = Utils.str2Json(reqId, res.ext);
            if (jExt != null) {
                resReqId = jExt.getLongValue("reqid");
                resMsgId = jExt.getLongValue("msgid");
            }
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] sendMsgByMultiplatform success! result:{}, request id:{}", reqId, logFlag, res.res, resReqId);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}] network busy! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            } else {
                logger.warn("[lid:{}][{}] sendMsgByMultiplatform failed! result:{}, value:{}, request id:{}", reqId, logFlag, res.res, res.value, resReqId);
            }

            rpcstubpool.returnResource(reqId, ci);
            return new Result<List<String>>(res.res, resReqId, resMsgId, res.value, err2reason.get(res.res));

        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while sendMsgByMultiplatform exception detailed:{}...", reqId, logFlag, e);
            return new Result<List<String>>(ReturnValues.INNER_ERROR, resReqId, resMsgId, null, err2reason.get(ReturnValues.INNER_ERROR));
        }
    }
    
    /**
     * Sends appId and the dstUsers list to getBatchOnlineStatus and returns the reply list for any
     * code, or null for no stub or any exception. Unlike checkBatchOnlineStatus it returns a list
     * rather than a map and never parses ext.
     */
    public List<String> getBatchOnlineStatus(long reqId, String caller, String appId, List<String> dstUsers, String ext) {
        String logFlag = "PMClient.getBatchOnlineStatus";
        logger.info("[lid:{}][{}] appId:{}, dstUsers:{}", reqId, logFlag, appId, dstUsers);

        RpcClientInfo<PushManagerStub.Client> ci = null;
        try {
            ci = getServiceClient(reqId);
            if (null == ci) {
                logger.warn("[lid:{}][{}] getServiceClient is null when getBatchOnlineStatus.", reqId, logFlag);
                return null;
            }
            // Only the code and value of this reply are used, so no request id appears in the logs
            // for this call.
            ResListStr res = ci.getClient().getBatchOnlineStatus(reqId, caller, appId, dstUsers, ext);
            if (res.res == ReturnValues.SUCCESS) {
                logger.debug("[lid:{}][{}] getBatchOnlineStatus success! res:{}, value:{}", reqId, logFlag, res.res, res.value);
            } else if (res.res == ReturnValues.REQUEST_TOOFAST) {
                logger.warn("[lid:{}][{}] network busy! res:{}, value:{}", reqId, logFlag, res.res, res.value);
            } else {
                logger.warn("[lid:{}][{}] getBatchOnlineStatus failed! res:{}, value:{}", reqId, logFlag, res.res, res.value);
            }
            rpcstubpool.returnResource(reqId, ci);
            return res.value;
        } catch (Exception e) {
            rpcstubpool.returnBrokenResource(reqId, ci);
            logger.warn("[lid:{}][{}]exception happened while getBatchOnlineStatus exception detailed:{}...", reqId, logFlag, e);
            return null;
        }
    }
    
    /**
     * Destroys the pool and clears the field, so a second call returns immediately. If destroy
     * throws, the error is logged, the field keeps the pool, and a later call tries the destroy
     * again. After a completed shutDown the pool field stays null until init runs again.
     */
    public void shutDown(long reqId) {
        String logFlag = "PMClient.shutDown";
        if (rpcstubpool == null) {
            return;
        }

        try {
            rpcstubpool.destroy(reqId);
            // The field is cleared only after destroy returns normally.
            rpcstubpool = null;
        } catch (Exception ex) {
            logger.error("[lid:{}][{}]exception happened while shutting down rpcstubpool...", reqId, logFlag);
        }
    }

}
