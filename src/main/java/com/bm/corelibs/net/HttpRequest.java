/*
 * Only onErrorResponse gets a default, which forwards to onError; implementors still write
 * Volley's onResponse, and one object serves as both Volley listeners.
 */
package com.bm.corelibs.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Holds the server callback with the onError / onResponse pair.
 */
public class HttpRequest {
	/** Gets the reply of a {@code ServerRequester} call, or the network error. */
	public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
		void onError(VolleyError error);

		@Override
		default void onErrorResponse(VolleyError error) {
			onError(error);
		}
	}
}
