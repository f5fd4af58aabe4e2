/*
 * One entry in MessageBean's list: an integer id, title and content, with date and time kept as
 * separate strings.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 消息列表
 * 
 * 
 */
public class MyNewsBean implements Serializable {

	private static final long serialVersionUID = -1171950461433789955L;
	/** 消息id */
	public int id;

	/** 消息标题 */
	public String meassgetitle;

	/** 消息内容 */
	public String meassgecontent;

	/** 消息日期 */
	public String meassgedate;

	/** 消息时间 */
	public String meassgetime;
}
