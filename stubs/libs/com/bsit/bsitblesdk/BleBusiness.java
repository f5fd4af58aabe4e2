/*
 * Stand-in for the BSIT Bluetooth (BLE) card reader SDK, a device: a reader is reached by its MAC
 * address when Bluetooth is on and a reader of that address is in range ({@link #inRange}, where a
 * test or StartApp puts one with the card that lies on it); it passes each command to that card.
 */
package com.bsit.bsitblesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleBusiness {
    /** A reader with a card on it: answers one command (status word included). */
    public interface Reader {
        byte[] transmit(byte[] command);
    }

    /** The readers in range, by MAC address. */
    public static final Map<String, Reader> inRange = new ConcurrentHashMap<String, Reader>();

    private Reader connected;

    public BleBusiness(Context context) {
    }

    /** Connects to the reader of this address; false when Bluetooth is off or no such reader is in range. */
    public synchronized boolean connect(String macAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connected = adapter != null && adapter.isEnabled() && macAddress != null ? inRange.get(macAddress) : null;
        return connected != null;
    }

    /** Sends a command to the card on the connected reader; null when no reader is connected. */
    public synchronized byte[] transmit(byte[] command) {
        return connected == null ? null : connected.transmit(command);
    }

    public synchronized void disconnect() {
        connected = null;
    }
}
