/*
 * Request bean holding aliAppId and scheme beside the inherited callId. As in the base class, its
 * getters and setters map null to an empty string.
 */
package com.aldatra.flashmp.core.bean;

/**
 * Method请求-获取AliAuth的业务对象
 */
public class MethodAliAuthBean extends BaseMethodBean {
    private String aliAppId;
    private String scheme;

    public String getAliAppId() {
        return aliAppId == null ? "" : aliAppId;
    }

    public String getScheme() {
        return scheme == null ? "" : scheme;
    }

    public void setAliAppId(String aliAppId) {
        this.aliAppId = aliAppId == null ? "" : aliAppId;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme == null ? "" : scheme;
    }

    @Override
    public String toString() {
        // Leaves out callId, which lives in the base class.
        return "MethodAliAuthBean{" +
                "aliAppId='" + aliAppId + '\'' +
                ", scheme='" + scheme + '\'' +
                '}';
    }
}
