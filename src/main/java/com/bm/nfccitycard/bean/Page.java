package com.bm.nfccitycard.bean;

/**
 * Paging state of a list screen: the page to load next, rows per page and the number of pages.
 */
public class Page {
	public int pageNo;
	public int pageSize;
	public int pageCount;

	public Page(int pageNo, int pageSize, int pageCount) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.pageCount = pageCount;
	}
}
