/*
 * Coupon-list reply holding a response code, a description and the list of MyCouponBean coupons.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 服务器返回的基本数据格式
 * 
 * 
 */
public class MapData implements Serializable {
	
	private static final long serialVersionUID = 2L;
	public String responsecode;
	public String responsedesc;
	/**
	 * 优惠券列表集合
	 */
	public List<MyCouponBean> couponlist;

}
