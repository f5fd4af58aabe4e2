/*
 * The present moment as text in the device's default time zone.
 */
package com.aldatra.weex.uitil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current time as text, for the serial numbers and the date/time fields of the signed
 * server calls.
 */
public class DateTimeUtils {
    /** yyyyMMddHHmmssSSS */
    public static String getCurrentTime24SSS() {
        // A fresh SimpleDateFormat on each call, since that class is not thread-safe; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** yyyyMMddHHmmss: characters 0 to 8 are the date, 8 to 14 the time. */
    public static String getCurrentTime24() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
