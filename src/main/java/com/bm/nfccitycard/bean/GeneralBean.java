/*
 * Transfer reply carrying the same header fields as the other reply beans. It adds order id,
 * settlement date, transaction amount, account state description and card balance, all kept as
 * strings. Callers must parse the amounts and balance before doing arithmetic.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 转账信息
 * 
 * 
 */
public class GeneralBean implements Serializable {

	private static final long serialVersionUID = 26629235485413598L;

	/**
	 * 交易代码
	 */
	public String txncode;
	/**
	 * 机构标识号
	 */
	public String instid;

	/**
	 * 接入方代码(临时定义)
	 */
	public String mchntid;
	/**
	 * 订单号
	 */
	public String ordid;
	/**
	 * 交易日期
	 */
	public String txndate;
	/**
	 * 交易时间
	 */
	public String txntime;
	/**
	 * 清算日期
	 */
	public String settdate;
	/**
	 * 流水号
	 */
	public String syssesq;
	/**
	 * 参考号
	 */
	public String refnum;
	/**
	 * 交易金额
	 */
	public String txmamt;
	/**
	 * 响应代码
	 */
	public String responsecode;
	/**
	 * 响应描述
	 */
	public String responsedesc;
	/**
	 * 账户状态描述见附录
	 */
	public String accstatedesc;
	/**
	 * 卡余额
	 */
	public String accbalance;
	
	
}
