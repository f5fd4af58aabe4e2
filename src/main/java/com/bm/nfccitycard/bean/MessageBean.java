/*
 * Message-list reply carrying the common transaction header and response fields, an attach string,
 * paging totals and the list of MyNewsBean messages. Here pagetotal is an int while rectotal is a
 * String, so the two totals are read differently.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 返回信息列表
 * 
 * 
 */
public class MessageBean implements Serializable {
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
	/**
	 * 总页数
	 */
	public int pagetotal;
	/**
	 * 总记录数
	 */
	public String rectotal;
	/**
	 * 消息列表
	 */
	public List<MyNewsBean> messagelist;

}
