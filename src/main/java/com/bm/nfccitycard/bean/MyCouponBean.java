/*
 * One coupon as returned in MapData's list. It holds an id, name, face value, status code,
 * validity dates, the allowed transaction type and a minimum amount. The constructor sets all
 * eight fields in one call.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 我的优惠券实体
 */
public class MyCouponBean implements Serializable {
	/**
	 * Takes the fields in declaration order. Status is an int code, for example 1 for valid, while
	 * amounts and dates stay strings.
	 */
	public MyCouponBean(int couponid, String couponname, String couponamt,
			int couponstatus, String startvaliddate, String endvaliddate,
			String supporttxntype, String supporttxntypelimitamt) {
		super();
		this.couponid = couponid;
		this.couponname = couponname;
		this.couponamt = couponamt;
		this.couponstatus = couponstatus;
		this.startvaliddate = startvaliddate;
		this.endvaliddate = endvaliddate;
		this.supporttxntype = supporttxntype;
		this.supporttxntypelimitamt = supporttxntypelimitamt;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * 优惠券ID
	 */
	public int couponid;

	/**
	 * 优惠券名称
	 */
	public String couponname;

	/**
	 * 优惠券面值
	 */
	public String couponamt;

	/**
	 * 优惠券状态（0 未生效 1 有效 9 余额已用完 5 已过期）
	 */
	public int couponstatus;

	/**
	 * 优惠券开始生效时间
	 */
	public String startvaliddate;

	/**
	 * 优惠券结束生效日期
	 */
	public String endvaliddate;

	/**
	 * 允许消费的交易类型,
	 * N-无限制
	 * C-消费/转账
	 * D-撤销
	 * J-缴费
	 */
	public String  supporttxntype;

	/**
	 * 允许消费交易最低限额,为0则不限制其他类型的交易最低限额
	 */
	public String  supporttxntypelimitamt;
}
