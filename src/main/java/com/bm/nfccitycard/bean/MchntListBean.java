/*
 * One access-party entry in a nearby list: business type, id, name, picture, address, phone,
 * introduction and location. Longitude, latitude and distance in metres are strings, so they must
 * be parsed before any arithmetic.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

public class MchntListBean implements Serializable {
	private static final long serialVersionUID = -4478436983675350877L;
	/**
	 * 行业类型
	 */
	public String biztype;
	/**
	 * 接入方代码
	 */
	public String mchntid;
	/**
	 * 接入方名
	 */
	public String mchntname;
	/**
	 * 接入方图片
	 */
	public String mchntpicurl;
	/**
	 * 接入方地址
	 */
	public String address;
	/**
	 * 电话
	 */
	public String mobile;
	/**
	 * 接入方描述，比如特殊行业扣款规则说明
	 */
	public String introduce;
	/**
	 * 接入方经度
	 */
	public String longitude;
	/**
	 * 接入方纬度
	 */
	public String latitude;
	/**
	 * 距离此点距离，单位为米
	 */
	public String distance;
}
