/*
 * Reads the clock on each call, so separate day and time calls around midnight can come from
 * different days.
 */
package com.bm.nfccitycard.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date (yyyyMMdd) and the time of day (HHmmss), the forms of txndate and txntime.
 */
public class DateTimeUtil {

	public static String getMCurrentDay() {
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
	}

	public static String getMCurrentTime() {
		return new SimpleDateFormat("HHmmss", Locale.CHINA).format(new Date());
	}
}
