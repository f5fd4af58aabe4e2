/*
 * Stand-in for the CMB pay SDK's constants (a payment service, not rebuilt).
 */
package cmbapi;

public class CMBConstants {
    public static final String TAG = "CMBSDK";
}
