package com.bm.nfccitycard.bean;

/**
 * ifcert is a primitive int, so it reads 0, meaning not certified, until assigned.
 */
public class LoginRegisterBean extends ResCommonBean {

	/**
	 * 客户号
	 */
	public String customerno;
	/**
	 * 账户号
	 */
	public String accountno;
	/**
	 * 手机号
	 */
	public String mobileno;
	/**
	 * 身份证号
	 */
	public String idno;
	/**
	 * 用户姓名
	 */
	public String username;
	/**
	 * 用户昵称
	 */
	public String nickname;
	/**
	 * 头像地址
	 */
	public String picurl;
	/**
	 * 邮箱地址
	 */
	public String mailbox;
	/**
	 * 是否认证客户(0 未认证；1 认证)
	 */
	public int ifcert;
	/**
	 * 证件类型 00：身份证01：军人证02：护照03：港澳通行证04：台湾通行证
	 */
	public String idtype;
}
