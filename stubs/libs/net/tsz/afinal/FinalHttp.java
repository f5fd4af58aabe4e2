/*
 * Replacement for afinal's FinalHttp (net.tsz.afinal), with the members the app calls: a form POST
 * whose text reply goes to an AjaxCallBack. It runs on Volley.
 */
package net.tsz.afinal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.util.Map;

public class FinalHttp {
    private static RequestQueue queue;
    private int timeout = 15000;

    /** The queue that every FinalHttp request runs on. */
    public static synchronized RequestQueue queue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    /** Sets the timeout in milliseconds. */
    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    @SuppressWarnings("unchecked")
    public <T> void post(String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
        callBack.onStart();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callBack.onSuccess((T) response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.onFailure(error, error.networkResponse == null ? 0 : error.networkResponse.statusCode, String.valueOf(error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params.getFields();
            }
        };
        // afinal retries a failed request several times; with zero retries here each request gets
        // one attempt limited by the timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
        queue().add(request);
    }
}
