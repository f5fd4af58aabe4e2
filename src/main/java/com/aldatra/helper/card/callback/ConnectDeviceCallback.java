package com.aldatra.helper.card.callback;

/** Told when a device connected in the background is ready. */
public interface ConnectDeviceCallback {
}
