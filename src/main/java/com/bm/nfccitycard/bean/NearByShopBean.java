/*
 * Nearby-merchant reply carrying the common header and response fields, the user's city, paging
 * totals, a linked card number, an attach string and the list of MchntListBean entries. Unlike
 * MessageBean, both pagetotal and rectotal are strings here, so they need parsing before numeric
 * use.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 返回信息列表
 * 
 * 
 */
public class NearByShopBean implements Serializable {
	private static final long serialVersionUID = -7591953052103050149L;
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
	 * 服务器当前用户所在城市
	 */
	public String city;
	/**
	 * 总页数
	 */
	public String pagetotal;
	/**
	 * 所有数据记录数
	 */
	public String rectotal;
	/**
	 * 关联卡识别号
	 */
	public String cardno;
	/**
	 * 地理坐标列表
	 */
	public List<MchntListBean> mchntlist;
	/**
	 * 附带信息
	 */
	public String attach;
}
