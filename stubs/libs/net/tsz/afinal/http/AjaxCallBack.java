/*
 * Replacement for afinal's AjaxCallBack (net.tsz.afinal): what a FinalHttp request reports, on the
 * main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /** The reply body. */
    public void onSuccess(T t) {
    }

    /** errorNo is the HTTP status, or 0 when no reply came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
