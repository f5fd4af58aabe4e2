package com.bm.nfccitycard.bean;

/**
 * app绑定卡信息
 * 
 * 
 */
public class CardBindBean extends ResCommonBean {
	/**
	 * 客户号
	 */
	public String customerno;
	/**
	 * 手机号码
	 */
	public String mobileno;
}
