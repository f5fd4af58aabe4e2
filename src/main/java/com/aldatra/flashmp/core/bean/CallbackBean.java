/*
 * Immutable reply for a call: a code, a message and a data map. The getters replace null with ""
 * or a new empty map.
 */
package com.aldatra.flashmp.core.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 回调模型
 */
public final class CallbackBean {
    private String code;
    private String msg;
    private Map<String, Object> data;

    public CallbackBean(String code, String msg, Map<String, Object> data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public String getMsg() {
        return msg == null ? "" : msg;
    }

    public Map<String, Object> getData() {
        return data == null ? new HashMap<String, Object>() : data;
    }

    @Override
    public String toString() {
        return "CallbackBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    //构建失败对象
    public static CallbackBean buildError(String code, String msg) {
        return new CallbackBean(code, msg, null);
    }

    //构建成功对象
    public static CallbackBean buildSuccess(Map<String, Object> data) {
        // Success always uses code "200" and message "success". buildError leaves data null, so
        // getData returns a fresh empty map each time and any writes to it are lost.
        return new CallbackBean("200", "success", data);
    }
}
