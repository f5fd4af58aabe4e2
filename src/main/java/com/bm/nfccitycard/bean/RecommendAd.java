/*
 * Recommendation ad entry with an id, image, count, type and link.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

public class RecommendAd implements Serializable {
	private static final long serialVersionUID = 8858419971049276426L;
	public int id;
	public String image;
	public int count;
	public int type;
	public String linkSrc;
	
	public RecommendAd() {
		
	}

	/**
	 * Sets only id, image and count, so type stays 0 and linkSrc stays null.
	 */
	public RecommendAd(int id, String image, int count) {
		this.id = id;
		this.image = image;
		this.count = count;
	}
	
}
