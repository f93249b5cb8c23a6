/*
 * Builds immutable code and message pairs, either from a ResultCode or from any code and text, and
 * serializes them with fastjson. The JSON's "code" and "msg" fields come from the getters, which
 * fastjson reads.
 */
package com.rentaren.util;

import com.alibaba.fastjson.JSON;

/**
 * The driver's answer to its host: a code and a message, as JSON.
 */
public class ResultInfo {
    private final int code;
    private final String msg;

    private ResultInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static ResultInfo success() {
        return done(ResultCode.SUCCESS);
    }

    public static ResultInfo done(ResultCode resultCode) {
        return new ResultInfo(resultCode.getCode(), resultCode.getMsg());
    }

    public static ResultInfo error(int code, String msg) {
        return new ResultInfo(code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
