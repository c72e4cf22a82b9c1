/*
 * Push message made up of an id, a send time, an expiry and the content. The nested Builder fills
 * defaults: the send time is the clock reading when the Builder is created, and expiry is -1.
 * build copies the Builder's values into a new Message, and the setters still allow later changes.
 */
package com.ralvalor.pushmanagerclient.start;

/**
 * 文件描述 消息类
 */
public class Message {

    /**
     * 消息SID
     */
    private String sid;

    /**
     * 消息发送的具体时间(以毫秒为单位)
     */
    private long st;

    /**
     * 消息的过期时间(以毫秒为单位,缺省为-1)
     */
    private long exp;

    /**
     * 消息内容
     */
    private String con;


    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public long getSt() {
        return st;
    }

    public void setSt(long st) {
        this.st = st;
    }

    public long getExp() {
        return exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public String getCon() {
        return con;
    }

    public void setCon(String con) {
        this.con = con;
    }

    public static class Builder {
        private String sid = null;

        /**
         * The time is taken when the Builder is constructed, not when build runs. Call st() to set
         * another value.
         */
        private long st = System.currentTimeMillis();

        private long exp = -1;

        private String con = null;


        public Builder sid(String val) {
            this.sid = val;
            return this;
        }

        public Builder st(long val) {
            this.st = val;
            return this;
        }

        public Builder exp(long val) {
            this.exp = val;
            return this;
        }

        public Builder con(String val) {
            this.con = val;
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }


    /**
     * The constructor copies the Builder's fields, so one Builder can produce several messages
     * with the same values.
     */
    public Message(Builder b) {
        this.sid = b.sid;
        this.st = b.st;
        this.exp = b.exp;
        this.con = b.con;
    }

    @Override
    public String toString() {
        return "Message{"
                + "sid='" + sid + '\''
                + ", st=" + st
                + ", exp=" + exp
                + ", con='" + con + '\''
                + '}';
    }

}
