/*
 * Every request of the native screens ends here. The caller's parameter map becomes the form field
 * data and is posted with Volley to the backend, and the UTF-8 JSON reply is parsed by
 * GsonParseUtil into a BaseData before the callback sees it. All instances share one static queue
 * tied to the application context. Requests go out once, with a 15-second timeout and no cache.
 * requestBean is the one GET, to the token URL, and it parses into any type.
 */
package com.bm.nfccitycard.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.http.RequestDataBuilder;
import com.bm.nfccitycard.util.GsonParseUtil;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The native screens' one way to the backend: posts a txncode request (form field {@code data},
 * see {@link RequestDataBuilder}) to {@link AppConfig#serverUrl} and hands the reply, a
 * {@link BaseData}, to the callback on the main thread. The screens call it under several names.
 */
public class ServerRequester {
	/**
	 * Shared by all instances and touched only inside the synchronized queue(); queueContext
	 * records which application context built the current queue.
	 */
	private static RequestQueue queue;
	private static Context queueContext;

	private final Context context;

	public ServerRequester(Context context) {
		this.context = context;
	}

	/** The one request queue, made anew when the app (application context) changes. */
	public static synchronized RequestQueue queue(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity: the first call, or a call with a different application context,
		// builds a new queue.
		if (queue == null || queueContext != app) {
			if (queue != null) {
				// Stopping halts the old queue's dispatchers, so requests still waiting on it are
				// not sent.
				queue.stop();
			}
			queue = Volley.newRequestQueue(app);
			queueContext = app;
		}
		return queue;
	}

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void sendRequest(
			HashMap<String, String> params, boolean withSerial, L callback) throws JSONException {
		final Map<String, String> form = new HashMap<>();
		// The body is built before queuing, so a JSONException reaches the caller and nothing is
		// sent.
		form.put("data", new RequestDataBuilder().build(context, params, withSerial));
		// The callback serves as both listener and error listener, which is why every caller's
		// type must implement both interfaces.
		add(new JsonRequest<BaseData>(Request.Method.POST, AppConfig.serverUrl, BaseData.class, callback, callback) {
			@Override
			protected Map<String, String> getParams() {
				// Volley form-encodes this map as the POST body, so the JSON travels URL-encoded
				// in the single field data.
				return form;
			}
		});
	}

	/**
	 * send, request, post and postRequest are plain aliases of sendRequest with identical
	 * behaviour.
	 */
	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void send(
			HashMap<String, String> params, boolean withSerial, L callback) throws JSONException {
		sendRequest(params, withSerial, callback);
	}

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void request(
			HashMap<String, String> params, boolean withSerial, L callback) throws JSONException {
		sendRequest(params, withSerial, callback);
	}

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void post(
			HashMap<String, String> params, boolean withSerial, L callback) throws JSONException {
		sendRequest(params, withSerial, callback);
	}

	public <L extends Response.Listener<BaseData> & Response.ErrorListener> void postRequest(
			HashMap<String, String> params, boolean withSerial, L callback) throws JSONException {
		sendRequest(params, withSerial, callback);
	}

	/** Gets {@link AppConfig#weixinTokenUrl} with the params as its query and parses the JSON reply into a T. */
	public <T, L extends Response.Listener<T> & Response.ErrorListener> void requestBean(
			HashMap<String, String> params, Class<T> type, L callback) {
		StringBuilder url = new StringBuilder(AppConfig.weixinTokenUrl);
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Adds ? before the first parameter and & before the rest, unless the base URL
				// already has a ?. Keys are not encoded, values are encoded as UTF-8, and a null
				// value is sent as the text null. For example a=1 and b=x y give ?a=1&b=x+y, in
				// HashMap order.
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
		add(new JsonRequest<>(Request.Method.GET, url.toString(), type, callback, callback));
	}

	private void add(Request<?> request) {
		// A POST must not be sent twice (a retried registration or payment would run twice).
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
		// Replies are never taken from Volley's cache, so each call reaches the server.
		request.setShouldCache(false);
		// Queued on the shared queue of this instance's application context, which is rebuilt if
		// that context differs.
		queue(context).add(request);
	}

	/** A request whose UTF-8 JSON reply is parsed into a T. */
	private static class JsonRequest<T> extends Request<T> {
		private final Class<T> type;
		private final Response.Listener<T> listener;

		JsonRequest(int method, String url, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
			super(method, url, errorListener);
			this.type = type;
			this.listener = listener;
		}

		@Override
		protected Response<T> parseNetworkResponse(NetworkResponse response) {
			// The bytes are always read as UTF-8, whatever charset the response headers name.
			String body = new String(response.data, StandardCharsets.UTF_8);
			// A null cache entry keeps the parsed reply out of Volley's cache.
			return Response.success(GsonParseUtil.getInstance().parseToBean(body, type), null);
		}

		@Override
		protected void deliverResponse(T response) {
			// Runs where Volley delivers results, the main thread by default; failures go to the
			// error listener given to the superclass instead.
			listener.onResponse(response);
		}
	}
}
