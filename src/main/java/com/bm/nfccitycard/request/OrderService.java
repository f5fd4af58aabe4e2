/*
 * Builds the top-up requests: ordering a top-up, the step-by-step card write after payment, and
 * the order list, each sent stamped through one ServerRequester. The card write is a loop the
 * caller drives. Each ChargeNew reply carries APDUs for the card, the card's answers go back in
 * the next call, and the Recharge reply's chargeresult tells when the card has been written.
 * apduStep is also what CardManageApi uses to finish an interrupted write.
 */
package com.bm.nfccitycard.request;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;

import org.json.JSONException;

import java.util.HashMap;

/**
 * The older screens' card top-up order requests, sent as txncode requests through
 * {@link ServerRequester}. Amounts are in fen.
 */
public class OrderService {
	/**
	 * Built from the application instance; every ServerRequester shares one static queue.
	 */
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	/** Orders a top-up of the card (OrderReqNew). */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void requestChargeOrder(String cardbal,
			String txmamt, String city, String cardno, String paytype, String couponno, String phone, String userId,
			L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "OrderReqNew");
		params.put("city", city);
		params.put("cardbal", cardbal);
		params.put("txmamt", txmamt);
		params.put("cardno", cardno);
		// A new top-up order always goes as transtype 00, while CardManageApi sends 11 for a
		// completion.
		params.put("transtype", "00");
		params.put("paytype", paytype);
		// A coupon is sent only when one is chosen; null and empty both leave couponno out.
		if (couponno != null && !couponno.isEmpty()) {
			params.put("couponno", couponno);
		}
		params.put("voucherno", phone);
		params.put("customerno", userId);
		requester.sendRequest(params, true, callback);
	}

	/**
	 * One step of writing a paid top-up to the card (ChargeNew): sends the card's answers to the
	 * last APDUs (none at step 0) and gets the next ones.
	 */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void requestWriteCard(String city,
			String cardno, int reqseq, int lstapdunum, String lstapdulist, String chargetype, String ordid,
			String txmamt, String phone, String userId, L callback) throws JSONException {
		// The shared card, order and user fields come from apduStep, and only the code and
		// chargetype are added here.
		HashMap<String, String> params = apduStep(city, cardno, reqseq, lstapdunum, lstapdulist, ordid, txmamt, phone, userId);
		params.put("txncode", "ChargeNew");
		params.put("chargetype", chargetype);
		requester.sendRequest(params, true, callback);
	}

	/** The same APDU exchange for a card top-up that has to be completed (CardManage). */
	static HashMap<String, String> apduStep(String city, String cardno, int reqseq, int lstapdunum, String lstapdulist,
			String ordid, String txmamt, String phone, String userId) {
		HashMap<String, String> params = new HashMap<>();
		params.put("city", city);
		params.put("cardno", cardno);
		params.put("reqseq", String.valueOf(reqseq));
		// At step 0 nothing has reached the card yet, so the answer fields are left out; from step
		// 1 on both are always added.
		if (reqseq > 0) {
			params.put("lstapdunum", String.valueOf(lstapdunum));
			params.put("lstapdulist", lstapdulist);
		}
		params.put("ordid", ordid);
		params.put("txmamt", txmamt);
		params.put("voucherno", phone);
		params.put("customerno", userId);
		return params;
	}

	/** One page of the user's orders (OrderQuery), or the one order ordid. */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void queryOrderList(String city, String ordid,
			String ordstate, int pageNo, int pageSize, String phone, String userId, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "OrderQuery");
		params.put("city", city);
		// ordid and ordstate are each sent only when non-null; an empty string is still sent as a
		// value.
		if (ordid != null) {
			params.put("ordid", ordid);
		}
		if (ordstate != null) {
			params.put("ordstate", ordstate);
		}
		params.put("pageseq", String.valueOf(pageNo));
		params.put("pagerecnum", String.valueOf(pageSize));
		params.put("voucherno", phone);
		params.put("customerno", userId);
		requester.sendRequest(params, true, callback);
	}
}
