/*
 * Adapts Volley's listener pair to onSuccess and onError: the default onResponse and
 * onErrorResponse only forward, so an implementor writes just those two methods.
 */
package com.bm.corelibs.http.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The server callback with the onError / onSuccess pair: gets the reply of a
 * {@code ServerRequester} call, or the network error.
 */
public interface RequestCallback<T> extends Response.Listener<T>, Response.ErrorListener {
	void onError(VolleyError error);

	void onSuccess(T response);

	@Override
	default void onResponse(T response) {
		onSuccess(response);
	}

	@Override
	default void onErrorResponse(VolleyError error) {
		onError(error);
	}
}
