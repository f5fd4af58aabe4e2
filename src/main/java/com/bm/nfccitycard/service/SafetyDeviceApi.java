/*
 * Sends one stamped PersonBizApplySecurityEquipment request with the city, mobile number and SMS
 * code through a shared ServerRequester. The callback gets the parsed reply or the network error,
 * and a JSONException means nothing was sent.
 */
package com.bm.nfccitycard.service;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Registers this phone as the user's safety device after an SMS check
 * (PersonBizApplySecurityEquipment) through {@link ServerRequester}.
 */
public class SafetyDeviceApi {
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void verifySafetyDevice(String city,
			String mobileno, String messagecheck, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "PersonBizApplySecurityEquipment");
		params.put("city", city);
		params.put("mobileno", mobileno);
		params.put("messagecheck", messagecheck);
		requester.sendRequest(params, true, callback);
	}
}
