/*
 * Sends one stamped CardBind request that ties a card number to the user's phone after an SMS
 * check; the callback gets the parsed reply or the network error.
 */
package com.bm.nfccitycard.request;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Binds a card to the user (CardBind) through {@link ServerRequester}.
 */
public class CardQueryRequest {
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void bindCard(String cardno, String optype,
			String phone, String messagecheck, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "CardBind");
		params.put("cardno", cardno);
		params.put("optype", optype);
		// The phone goes out as voucherno, the field the other requests also use for the user's
		// number.
		params.put("voucherno", phone);
		params.put("messagecheck", messagecheck);
		requester.sendRequest(params, true, callback);
	}
}
