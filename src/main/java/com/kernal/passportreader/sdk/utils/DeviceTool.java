package com.kernal.passportreader.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facts about the device: its addresses, whether it is an emulator or rooted, and its names.
 */
public class DeviceTool {
    /** The service that answers the caller's outside (public) IP address in its reply's text. */
    public static String netIpUrl = "http://ip.example/";

    /** The device's own IPv4 address on its network, or null. */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The MAC address (aa:bb:...) of the first network interface that has one; tries times. */
    public static String getMacFromDevice(int tries, Context context) {
        for (int i = 0; i < tries; i++) {
            try {
                for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = face.getHardwareAddress();
                    if (mac != null && mac.length > 0) {
                        StringBuilder text = new StringBuilder();
                        for (byte b : mac) {
                            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
                        }
                        return text.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** The outside IP address that netIpUrl sees, or null; runs the request on this thread. */
    public static String getNetIp() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(netIpUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            Matcher ip = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}").matcher(reply);
            return ip.find() ? ip.group() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    /** A su program on the usual paths means the device is rooted. */
    public static boolean isRoot() {
        for (String folder : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"}) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneBrand(Context context) {
        return Build.BRAND;
    }

    public static String getPhoneModel(Context context) {
        return Build.MODEL;
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
