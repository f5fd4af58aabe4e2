/*
 * One order in MyOrderBean's list: id, order amount, date and time, card number, transaction
 * amount and an integer state code.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

public class OrderListBean implements Serializable{
	
	private static final long serialVersionUID = -1137004883962555629L;
	/**
	 * 订单号
	 */
	public String ordid;
	
	/**
	 * 订单金额
	 */
	public String ordamt;
	
	/**
	 * 订单日期
	 */
	public String ordtxndate;
	
	/**
	 * 订单时间
	 */
	public String ordtxntime;
	
	/**
	 * 卡号
	 */
	public String cardno;
	
	/**
	 * 交易金额
	 */
	public String txnamt;
	
	/**
	 * 当前订单状态 0：申请，1：处理中，2：成功，3：失败
	 */
	public int ordstate;
	
}
