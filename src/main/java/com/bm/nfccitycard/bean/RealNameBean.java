package com.bm.nfccitycard.bean;

import com.bm.nfccitycard.entity.BaseEntity;

/**
 * 实名认证信息
 * 
 * 
 */
public class RealNameBean extends BaseEntity {
	/**
	 * 附带信息
	 */
	public String attach;
}
