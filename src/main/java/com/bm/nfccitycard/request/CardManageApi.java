/*
 * Re-runs the card-writing APDU exchange for an order whose earlier write did not finish, reusing
 * OrderService's parameter builder and adding only the CardManage code and transaction type. The
 * caller drives the loop: the APDUs of each reply go to the card, and the card's answers come back
 * in the next call with the next reqseq.
 */
package com.bm.nfccitycard.request;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Completes a card top-up whose write failed (CardManage, transtype 11), one APDU exchange per
 * request, through {@link ServerRequester}.
 */
public class CardManageApi {
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void cardManage(String city, String cardno,
			int reqseq, int lstapdunum, String lstapdulist, String ordid, String txmamt, String phone, String userId,
			L callback) throws JSONException {
		// Shares apduStep with ChargeNew, so both exchanges send the same card, order and user
		// fields, and at reqseq 0 no answer fields are sent.
		HashMap<String, String> params = OrderService.apduStep(city, cardno, reqseq, lstapdunum, lstapdulist, ordid, txmamt, phone, userId);
		params.put("txncode", "CardManage");
		params.put("transtype", "11");
		requester.sendRequest(params, true, callback);
	}

	/**
	 * Another name for cardManage, with the same parameters and behaviour.
	 */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void requestCardManage(String city,
			String cardno, int reqseq, int lstapdunum, String lstapdulist, String ordid, String txmamt, String phone,
			String userId, L callback) throws JSONException {
		cardManage(city, cardno, reqseq, lstapdunum, lstapdulist, ordid, txmamt, phone, userId, callback);
	}
}
