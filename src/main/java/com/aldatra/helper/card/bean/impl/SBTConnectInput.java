/*
 * Mutable connect parameters; the address is set after construction.
 */
package com.aldatra.helper.card.bean.impl;

import com.aldatra.helper.card.bean.Input;

/** The Bluetooth card reader to connect to, by the MAC address its QR code gives. */
public class SBTConnectInput implements Input {
    /**
     * Null until setDeviceMacAddress is called; ScanBTCardHelper hands it unchanged to the
     * Bluetooth connect call.
     */
    private String deviceMacAddress;

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }
}
