/*
 * Empty serializable generic holder; no field uses the type T.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 服务器返回的基本数据格式
 * 
 * 
 */
public class GenericMapData<T> implements Serializable {
	
	private static final long serialVersionUID = 2L;

}
