package com.bm.nfccitycard.bean;

/**
 * 订单信息
 * 
 * 
 */
public class OrderBean extends ResCommonBean {

	/**
	 * 本系统生成订单号
	 */
	public String ordid;
	/**
	 * 充值到账户的金额
	 */
	public String chargeamt;
	/**
	 * 充值到卡的标识(卡加密后uid)
	 */
	public String cardno;
	/**
	 * 交易金额 单位：元
	 */
	public String txmamt;
	/**
	 * 预支付交易的prepayid
	 */
	public String prepayid;
	/**
	 * 服务器当前用户所在城市
	 */
	public String city;
}
