package com.ralvalor.pushmanagerclient.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers shared by the client classes.
 */
public class Utils {
    private static Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Parses a JSON object text. Null or empty text, and text that is not a JSON object, give null;
     * it never throws.
     */
    public static JSONObject str2Json(long reqId, String str) {
        String logFlag = "Utils.str2Json";
        if (null == str || str.isEmpty()) {
            return null;
        }
        try {
            Object obj = JSON.parse(str);
            // JSON.parse also accepts arrays and plain values, so "[1,2]" parses without error and
            // still gives null here.
            if (obj instanceof JSONObject) {
                return (JSONObject) obj;
            }
            logger.warn("[lid:{}][{}] not a json object:{}", reqId, logFlag, str);
        } catch (Exception e) {
            logger.warn("[lid:{}][{}] parse failed:{} detail:{}", reqId, logFlag, str, e);
        }
        return null;
    }
}
