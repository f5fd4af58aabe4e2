/*
 * Phone-number change reply. It carries transaction header fields (code, institution, access
 * party, date, time, serial and reference numbers), the response code and description, and an
 * attach string.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 换手机号信息
 * 
 * 
 */
public class ChangPhoneBean implements Serializable {
	private static final long serialVersionUID = -3862281329479866465L;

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
	 * 流水号
	 */
	public String syssesq;
	/**
	 * 参考号
	 */
	public String refnum;
	/**
	 * 响应代码
	 */
	public String responsecode;
	/**
	 * 响应描述
	 */
	public String responsedesc;
	/**
	 * 附带信息
	 */
	public String attach;
}
