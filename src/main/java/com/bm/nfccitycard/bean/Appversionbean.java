/*
 * Version-update reply layered on the common fields of ResCommonBean. It adds a current version, a
 * download address and an update-prompt flag. Each of the three private fields has one getter and
 * one setter, which store or return the value unchanged.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

/**
 * 版本更新信息
 * 
 * 
 */
public class Appversionbean extends ResCommonBean implements Serializable {
	
	/**
     * 版本 
     */
    private String curversion;
    
    /**
     * 下载地址
     */
    private String downurl;
    
    /**
     * 提示更新标志 
     */
    private String validflag;

	public String getCurversion() {
		return curversion;
	}

	public String getDownurl() {
		return downurl;
	}

	public String getValidflag() {
		return validflag;
	}

	public void setCurversion(String curversion) {
		this.curversion = curversion;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public void setValidflag(String validflag) {
		this.validflag = validflag;
	}
    
    
}
