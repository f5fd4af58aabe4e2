/*
 * Basic server reply with four string fields and a flag. The flag is a boxed Boolean, so it stays
 * null until set.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 服务器返回的基本数据格式
 * 
 * 
 */
public class BaseData implements Serializable {
	private static final long serialVersionUID = 1L;
	public String message;
	public String txninfo;
	public String data;
	public String signcode;
	public Boolean flag;
}
