/*
 * Request bean with a single autoOpenNFC flag next to the inherited callId; an unset flag reads as
 * false.
 */
package com.aldatra.flashmp.core.bean;

/**
 * Method请求-MethodInitNFCBean的业务对象
 */
public class MethodInitNFCBean extends BaseMethodBean{
    private boolean autoOpenNFC;

    public boolean isAutoOpenNFC() {
        return autoOpenNFC;
    }

    public void setAutoOpenNFC(boolean autoOpenNFC) {
        this.autoOpenNFC = autoOpenNFC;
    }

    @Override
    public String toString() {
        return "MethodInitNFCBean{" +
                "autoOpenNFC=" + autoOpenNFC +
                '}';
    }
}
