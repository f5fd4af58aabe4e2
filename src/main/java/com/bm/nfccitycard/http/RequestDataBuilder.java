/*
 * Turns a request's parameter map into the single JSON text the backend takes: the parameters,
 * optionally stamped, go into an inner object, and that object's text is put under txninfo of an
 * outer object.
 */
package com.bm.nfccitycard.http;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Builds the form field {@code data} of a backend request: {"txninfo": "<the request as JSON>"}.
 */
public class RequestDataBuilder {

	/**
	 * @param withSerial also stamps the request with its date, time and a serial number
	 *                   (txndate, txntime, syssesq), which the backend echoes in its reply
	 */
	public String build(Context context, HashMap<String, String> params, boolean withSerial) throws JSONException {
		JSONObject txninfo = new JSONObject();
		if (withSerial) {
			// One clock reading feeds all three stamps, so date, time and serial agree: the first
			// 8 characters become txndate and the last 6 txntime.
			String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
			txninfo.put("txndate", now.substring(0, 8));
			txninfo.put("txntime", now.substring(8));
			// The serial is the 14-character stamp plus an unpadded random number from 0 to 999,
			// so it is 15 to 17 characters long.
			txninfo.put("syssesq", now + new Random().nextInt(1000));
		}
		// Params are put after the stamps, so a caller's own txndate, txntime or syssesq replaces
		// the generated one.
		for (Map.Entry<String, String> param : params.entrySet()) {
			txninfo.put(param.getKey(), param.getValue());
		}
		// The inner object is put in as a string, so its JSON travels escaped inside the outer
		// object rather than nested in it.
		return new JSONObject().put("txninfo", txninfo.toString()).toString();
	}
}
