/*
 * Stand-in for the CMB pay SDK's H5 page listener (a payment service, not rebuilt).
 */
package cmbapi;

public interface CMBWebViewListener {

    void onClosed(int respCode, String message);

    void onTitleChanged(String title);
}
