/*
 * Pairs a type string with a ConnInfo. toString nests ConnInfo's own string, or prints "null" when
 * no ConnInfo is set.
 */
package com.ralvalor.pushmanagerclient.bean;

public class DevConnInfo {
    private String type;

    private ConnInfo cInfo;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ConnInfo getcInfo() {
        return cInfo;
    }

    public void setcInfo(ConnInfo cInfo) {
        this.cInfo = cInfo;
    }

    @Override
    public String toString() {
        return "DevConnInfo {"
                + "type=" + type
                + ", cInfo=" + cInfo + "}";
    }
}
