/*
 * Integer result codes of the push service: 200 and 201 mean full and partial success, and 550 to
 * 557 mean failures. RpcStubPushManagerFactory treats an echo as healthy only on SUCCESS.
 */
package com.ralvalor.pushmanagerclient.common;

public class ReturnValues {
    public static final int SUCCESS = 200;
    public static final int SUC_PARTIAL = 201;
    public static final int SERVER_UNWORKING = 550;
    public static final int NO_CONTENT = 551;
    public static final int PARAMETER_ERROR = 552;
    public static final int INNER_ERROR = 553;
    public static final int REQUEST_TOOFAST = 554;
    public static final int SERVICE_UNSUPPORTED = 555;

    /**
     * 推送用户数超过限制
     */
    public static final int USERNUM_OVERFLOW = 556;
    /**
     * 推送消息太长
     */
    public static final int MSG_OVERLEANGTH = 557;
}
