/*
 * Only onErrorResponse gets a default, which forwards to onFailure; implementors still write
 * Volley's onResponse, and one object serves as both Volley listeners.
 */
package com.bm.corelibs.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Holds the server callback with the onFailure / onResponse pair.
 */
public class NetRequest {
	/** Gets the reply of a {@code ServerRequester} call, or the network error. */
	public interface ResponseCallback<T> extends Response.Listener<T>, Response.ErrorListener {
		void onFailure(VolleyError error);

		@Override
		default void onErrorResponse(VolleyError error) {
			onFailure(error);
		}
	}
}
