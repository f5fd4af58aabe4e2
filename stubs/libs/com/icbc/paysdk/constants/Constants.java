/*
 * Stand-in for the ICBC pay SDK's endpoint settings (a payment service, not rebuilt). The
 * stand-in calls none of them; a test may point them at 127.0.0.1.
 */
package com.icbc.paysdk.constants;

public class Constants {

    public static String SERVER_URL = "https://icbc-pay.example/";

    public static String PAY_LIST_IP = SERVER_URL;

    public static String Start_B2C_IP = SERVER_URL;
}
