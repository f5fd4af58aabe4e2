/*
 * Stand-in for the ICBC pay SDK's request error (a payment service, not rebuilt).
 */
package com.icbc.paysdk.model;

public class ReqErr {
}
