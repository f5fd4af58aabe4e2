/*
 * Stand-in for the CMB pay SDK's request (a payment service, not rebuilt).
 */
package cmbapi;

public class CMBRequest {
    public String requestData;
    public String CMBJumpAppUrl;
    public String CMBH5Url;
    public String method;
    public boolean isShowNavigationBar;
}
