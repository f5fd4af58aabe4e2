/*
 * Extends BaseEntity, so an order reply also carries responsecode and responsedesc; every field is
 * a string, including both amounts.
 */
package com.bm.nfccitycard.entity;

/**
 * An order (OrderReqNew reply, OrderQuery row). Amounts are in fen; attach1 holds the limit of a
 * refused amount.
 */
public class Order extends BaseEntity {
	public String ordid;
	public String txmamt;
	public String txnamt;
	public String attach1;
	public String ordstate;
	public String ordtype;
	public String cardno;
	public String txndate;
	public String txntime;
	public String payordid;
}
