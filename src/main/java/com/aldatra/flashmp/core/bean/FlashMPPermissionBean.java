/*
 * Serializable set of five yes/no switches for one light app: NFC, location, camera, system
 * settings and media. They are fixed at construction and exposed only through getters.
 */
package com.aldatra.flashmp.core.bean;

import java.io.Serializable;

/**
 * 轻应用权限对象
 */
public final class FlashMPPermissionBean implements Serializable {
    /**
     * FlashMPSDK sets each flag only from an exact "Y" in the matching list field, so an absent
     * field means false.
     */
    private boolean nfcEnable;
    private boolean locationEnable;
    private boolean cameraEnable;
    private boolean sysSettingEnable;
    private boolean mediaEnable;

    /**
     * All five arguments are plain booleans in the order nfc, location, camera, sysSetting, media,
     * so swapped arguments still compile.
     */
    public FlashMPPermissionBean(boolean nfcEnable, boolean locationEnable, boolean cameraEnable, boolean sysSettingEnable, boolean mediaEnable) {
        this.nfcEnable = nfcEnable;
        this.locationEnable = locationEnable;
        this.cameraEnable = cameraEnable;
        this.sysSettingEnable = sysSettingEnable;
        this.mediaEnable = mediaEnable;
    }

    public boolean isNfcEnable() {
        return nfcEnable;
    }

    public boolean isLocationEnable() {
        return locationEnable;
    }

    public boolean isCameraEnable() {
        return cameraEnable;
    }

    public boolean isSysSettingEnable() {
        return sysSettingEnable;
    }

    public boolean isMediaEnable() {
        return mediaEnable;
    }

    @Override
    public String toString() {
        return "FlashMPPermissionBean{" +
                "nfcEnable=" + nfcEnable +
                ", locationEnable=" + locationEnable +
                ", cameraEnable=" + cameraEnable +
                ", sysSettingEnable=" + sysSettingEnable +
                ", mediaEnable=" + mediaEnable +
                '}';
    }
}
