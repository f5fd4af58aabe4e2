/*
 * Stand-in for the CMB pay SDK's result listener (a payment service, not rebuilt).
 */
package cmbapi;

public interface CMBEventHandler {
    void onResp(CMBResponse response);
}
