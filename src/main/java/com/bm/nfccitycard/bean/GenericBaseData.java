/*
 * Generic reply wrapper with an integer status, a message and a GenericMapData payload typed by T.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/***
 * 带泛型的BaseData
 * 
 * 
 * @param <T> 数据类型
 */
public class GenericBaseData<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	public GenericMapData<T> data;
	public int status;
	public String msg;
}
