/*
 * Order-list reply holding a response code and description, integer page and record totals, and
 * the list of OrderListBean orders.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;
import java.util.List;

public class MyOrderBean implements Serializable{
	
	private static final long serialVersionUID = 5775558027467160009L;
	/**
	 * 响应码
	 */
	public String responsecode;
	/**
	 * 响应描述
	 */
	public String responsedesc;
	
	/**
	 * 共几页
	 */
	public int pagetotal;
	/**
	 * 共多少条
	 */
	public int rectotal;
	
	/**
	 * 订单列表
	 */
	public List<OrderListBean> ordlist;
	
}
