/*
 * Sends info-level messages to Android's log under the fixed tag TAG.
 */
package com.aldatra.weex.uitil;

import android.util.Log;

/************
 * 方法描述：日志工具类
 * ************
 */

public class LogUtil {
	private static final String TAG = "TAG";

	public static void i(String content) {
		Log.i(TAG, content);
	}

}
