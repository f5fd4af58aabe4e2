/*
 * Stand-in for the Baidu location SDK's client (the positioning device and service are not
 * rebuilt): once started, it hands the position of the settings latitude/longitude (bd09ll) to its
 * listeners on the main thread, as a fix from the device would arrive.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    /** The device's position. */
    public static double latitude = 45.756;
    public static double longitude = 126.642;

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Each start call gives one fix, whatever the scan span; with the Baidu SDK a span of 1000 ms
     * or more repeats fixes until stop.
     */
    public void start() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    if (started) {
                        listener.onReceiveLocation(new BDLocation(latitude, longitude));
                    }
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
