/*
 * Base for request beans, carrying a callId whose getter and setter both turn null into an empty
 * string.
 */
package com.aldatra.flashmp.core.bean;

import java.io.Serializable;

/**
 * Method交互业务对象基类
 */
public class BaseMethodBean implements Serializable {
    private String callId;

    public String getCallId() {
        return callId == null ? "" : callId;
    }

    public void setCallId(String callId) {
        this.callId = callId == null ? "" : callId;
    }
}
