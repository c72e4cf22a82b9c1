/*
 * Wraps a call's error code, request id, message id, typed value and reason text. Every field is
 * set once in the constructor and, with no setters, only read afterward.
 */
package com.ralvalor.pushmanagerclient.start;

/**
 * 封装返回结果
 *
 */
public class Result<T> {
    /**
     * 错误码
     */
    private int errcode;

    /**
     * 返回值
     */
    private T value;

    /**
     * 返回消息
     */
    private String reason;

    /**
     * 请求id
     */
    private long reqId;

    /**
     * 消息id
     */
    private long msgId;

    /**
     * The argument order differs from the field order: errcode, reqId, msgId, then value and
     * reason.
     */
    public Result(int errcode, long reqId, long msgId, T value, String reason) {
        super();
        this.errcode = errcode;
        this.reqId = reqId;
        this.msgId = msgId;
        this.value = value;
        this.reason = reason;
    }

    public int getErrcode() {
        return errcode;
    }

    public T getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }

    public long getReqId() {
        return reqId;
    }

    public long getMsgId() {
        return msgId;
    }
}
