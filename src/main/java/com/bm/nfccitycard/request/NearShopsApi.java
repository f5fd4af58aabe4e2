/*
 * Builds one page of the nearby-merchant search from the map position and the screen's filters,
 * and sends it stamped through one ServerRequester; the callback gets the parsed reply or the
 * error.
 */
package com.bm.nfccitycard.request;

import com.android.volley.Response;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.bean.BaseData;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Finds merchants near a place (PersonBizMchntQueryNearby) through {@link ServerRequester}.
 */
public class NearShopsApi {
	private final ServerRequester requester = new ServerRequester(HRBCSTApplication.getInstance());

	/**
	 * @param condition  the business filter ("A|B"), or null
	 * @param radius     the distance in metres
	 * @param filterType the order: 1 distance, 2 business, 3 none
	 */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void getNearShops(String keyword,
			String condition, String radius, String phone, int pageNo, int pageSize, int filterType, String longitude,
			String latitude, L callback) throws JSONException {
		HashMap<String, String> params = new HashMap<>();
		params.put("txncode", "PersonBizMchntQueryNearby");
		params.put("pageseq", String.valueOf(pageNo));
		params.put("pagerecnum", String.valueOf(pageSize));
		// filterType goes out unchecked as orderby, so a value outside 1 to 3 reaches the backend
		// as it is.
		params.put("orderby", String.valueOf(filterType));
		params.put("longitude", longitude);
		params.put("latitude", latitude);
		params.put("distance", radius);
		params.put("voucherno", phone);
		// Null and empty filters are both left out, so an empty search box or business filter
		// sends no field rather than an empty one.
		if (condition != null && !condition.isEmpty()) {
			params.put("orderparam", condition);
		}
		if (keyword != null && !keyword.isEmpty()) {
			params.put("merchntname", keyword);
		}
		requester.sendRequest(params, true, callback);
	}
}
