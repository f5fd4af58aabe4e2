package com.bm.nfccitycard.bean;

/**
 * 账户充值信息
 * 
 * 
 */
public class RechargeBean extends ResCommonBean {

	/**
	 * 卡识别号
	 */
	public String cardno;

	/**
	 * 返回应用交易数据链表数
	 */
	public int apdunum;

	/**
	 * apdu内容编码成base64
	 */
	public String apdulist;

	/**
	 * 充值结果通知 1：充值成功 2：充值失败
	 */
	public int chargeresult;

	/**
	 * 余额查询标志 0：不查询 1：查询 P 卡片电量查询
	 */
	public String balflag;
	
	/**
	 * chargeresult reads 0 until set, which is neither listed result, 1 nor 2.
	 */
	public String reqseq;
	
	/**
	 * 服务器当前用户所在城市
	 */
	public String city;

}
