/*
 * Serializable description of one light app as the list fetch builds it: id, name, icon,
 * permission flags and a launch url.
 */
package com.aldatra.flashmp.core.bean;

import java.io.Serializable;

/**
 * 轻应用业务对象
 */
public final class FlashMPBean implements Serializable {
    private String id;
    private String name;
    private String url;
    /**
     * Keeps the constructor's url so setGetParam can rebuild url from it, instead of appending to
     * an earlier result.
     */
    private String originUrl;
    private String icon;
    private FlashMPPermissionBean permission;

    public FlashMPBean(String id, String name, String url, String icon, FlashMPPermissionBean permission) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.originUrl = url;
        this.icon = icon;
        this.permission = permission;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    //设置跳转轻应用后的附加参数
    public void setGetParam(String getParam) {
        // Replaces rather than stacks. With originUrl "u", setGetParam("?a=1") then
        // setGetParam("?b=2") leaves url as "u?b=2". The text is appended raw, so it must carry
        // its own separator.
        this.url = originUrl + getParam;
    }

    public FlashMPPermissionBean getPermission() {
        return permission;
    }

    @Override
    public String toString() {
        return "FlashMPBean{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", icon='" + icon + '\'' +
                ", permission=" + permission +
                '}';
    }
}
