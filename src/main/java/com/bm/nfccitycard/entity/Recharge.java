/*
 * Holds one reply of the card-writing exchange: the trade's date and time and the next APDUs.
 */
package com.bm.nfccitycard.entity;

/**
 * ChargeNew / CardManage reply: the APDUs to send to the card, comma-separated; chargeresult "0"
 * means the card was written.
 */
public class Recharge extends BaseEntity {
	public String txndate;
	public String txntime;
	public int apdunum;
	public String apdulist;
	public String chargeresult;
}
