package com.bm.corelibs.http.listener;

import com.android.volley.Response;

/**
 * The server callback with Volley's own onErrorResponse / onResponse pair: gets the reply of a
 * {@code ServerRequester} call, or the network error.
 */
public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
