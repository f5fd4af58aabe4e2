/*
 * Shared reply header extended by several beans such as OrderBean and RechargeBean. It holds
 * transaction identifiers, dates and times, serial and reference numbers, and the response code
 * and description.
 */
package com.bm.nfccitycard.bean;

public class ResCommonBean {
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
	
	public String refnum;
	
	public String responsecode;
	
	public String responsedesc;
}
