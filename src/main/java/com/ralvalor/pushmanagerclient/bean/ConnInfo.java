/*
 * Mutable bean holding one device's connection details: the client ID, key, receiving host, status
 * sync address, sync host, and several further string and int settings. Each field has a plain
 * getter and setter and no validation. toString prints every field in declaration order, including
 * the key k.
 */
package com.ralvalor.pushmanagerclient.bean;

/**
 * 文件描述  设备链接信息
 *
 */
public class ConnInfo {
    /**
     * 客户端ID
     */
    private String cid;
    /**
     * 秘钥
     */
    private String k;

    private String ent;

    /**
     * The int fields st, pi and po read as 0 until their setters are called.
     */
    private int st;
    /**
     * 收信主机
     */
    private String hi;

    private int pi;

    private String ho;

    private int po;
    /**
     * 状态同步地址
     */
    private String ss;
    /**
     * 同步主机
     */
    private String mf;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getEnt() {
        return ent;
    }

    public void setEnt(String ent) {
        this.ent = ent;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public String getHi() {
        return hi;
    }

    public void setHi(String hi) {
        this.hi = hi;
    }

    public int getPi() {
        return pi;
    }

    public void setPi(int pi) {
        this.pi = pi;
    }

    public String getHo() {
        return ho;
    }

    public void setHo(String ho) {
        this.ho = ho;
    }

    public int getPo() {
        return po;
    }

    public void setPo(int po) {
        this.po = po;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public String getMf() {
        return mf;
    }

    public void setMf(String mf) {
        this.mf = mf;
    }

    @Override
    public String toString() {
        // Null string fields appear as the text "null" rather than being skipped.
        return "ConnInfo {"
                + "cid=" + cid
                + ", k=" + k
                + ", ent=" + ent
                + ", st=" + st
                + ", hi=" + hi
                + ", pi=" + pi
                + ", ho=" + ho
                + ", po=" + po
                + ", ss=" + ss
                + ", mf=" + mf + "}";
    }
}
