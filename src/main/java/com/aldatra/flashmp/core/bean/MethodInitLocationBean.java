/*
 * Request bean with one flag, watchLocationChange, beside the inherited callId. The flag reads
 * false when never set.
 */
package com.aldatra.flashmp.core.bean;

/**
 * Method请求-MethodInitLocationBean的业务对象
 */
public class MethodInitLocationBean extends BaseMethodBean {
    private boolean watchLocationChange;

    public boolean isWatchLocationChange() {
        return watchLocationChange;
    }

    public void setWatchLocationChange(boolean watchLocationChange) {
        this.watchLocationChange = watchLocationChange;
    }

    @Override
    public String toString() {
        // Shows only the flag, not callId.
        return "MethodInitLocationBean{" +
                "watchLocationChange=" + watchLocationChange +
                '}';
    }
}
