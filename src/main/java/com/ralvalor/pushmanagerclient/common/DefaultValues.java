/*
 * Shared constants for the push manager client: the charset, Thrift thread counts, server mode
 * numbers, user state codes, error sentinels and the reason texts that match the codes in
 * ReturnValues.
 */
package com.ralvalor.pushmanagerclient.common;

public class DefaultValues {
    public static final String CHARSET = "UTF-8";
    public static final int THRIFT_THREAD_NUM_LISTENER = 10;
    public static final int THRIFT_THREAD_NUM_WORKER = 50;
    /**
     * RpcStubPushManagerFactory selects its transport by these numbers: a plain socket for mode 1
     * and a framed transport for modes 2 and 3.
     */
    public static final int SERVER_MODE_THREAD_POOL = 1;
    public static final int SERVER_MODE_NONBLOCK = 2;
    public static final int SERVER_MODE_THREADEDSELECTOR = 3;

    /**
     * Online and offline are positive; the negative values mark a state error or a bad client ID.
     */
    public static final int USER_STATE_ONLINE = 1;
    public static final int USER_STATE_OFFLINE = 2;
    public static final int USER_STATE_ERROR = -1;
    public static final int USER_CLIENTID_ERROR = -2;

    public static final String GETMSG_ERR_RETURNVALUE = "SERVER_UNWORKING";
    public static final int DELMSG_ERR_RETURNVALUE = -1;

    public static final long ERR_VALUE = -1;

    public static final String RES_SUCCESS = "Success";
    public static final String RES_SUCCESS_PARTIAL = "Paritial success";
    public static final String RES_SERVER_UNWORKING = " Server unworking";
    public static final String RES_NO_CONTENT = "no content";
    public static final String RES_PARAMETER_ERROR = "Parameter error";
    public static final String RES_INNER_ERROR = "Inner error";
    public static final String RES_NETWORK_BUSY = "Network busy";
    public static final String RES_USERNUM_OVERFLOW = "Dst user number exceed limit";
    public static final String RES_MSG_OVERLEANGTH = "Msg overlength";
}
