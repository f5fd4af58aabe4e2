/*
 * Read-only request of a proxied call: target url, timeout, string headers and a body map whose
 * values may be any object. No method here assigns the fields.
 */
package com.aldatra.flashmp.core.bean;

import java.util.Map;

/**
 * Method请求-代理请求的业务对象
 */
public class MethodRequestBean extends BaseMethodBean {
    private String url;
    private long timeout;
    private Map<String, String> header;
    private Map<String, Object> data;

    public String getUrl() {
        return url;
    }

    public long getTimeout() {
        return timeout;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
