/*
 * Holds a WeChat OAuth access-token reply: the token, its lifetime in seconds, the refresh token,
 * openid, scope and unionid.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 微信授权信息
 * 
 * 
 */
public class WeiXinAccessToken implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * access_token 接口调用凭证
	 */
	public String access_token;
	
	/**
	 * access_token 接口调用凭证超时时间，单位（秒）
	 */
	public int expires_in;
	
	/**refresh_token 用户刷新access_token */
	public String refresh_token;
	
	/**openid 授权用户唯一标识 */
	public String openid;
	
	/**
	 * scope 用户授权的作用域，使用逗号（,）分隔
	 */
	public String scope;
	
	/**unionID */
	public String unionid;

	/**
	 * Joins all six fields into name:value lines separated by newlines. An unset expires_in shows
	 * as 0 and unset strings show as null.
	 */
	@Override
	public String toString() {
		return "access_token:" + access_token +
				"\nexpires_in:" + expires_in +
				"\nrefresh_token:" + refresh_token +
				"\nopenid:" + openid +
				"\nscope:" + scope +
				"\nunionid:" + unionid;
	}
	
	
}
