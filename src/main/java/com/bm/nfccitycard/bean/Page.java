/*
 * Plain mutable holder for three paging numbers set together; nothing ties pageNo to pageCount.
 */
package com.bm.nfccitycard.bean;

/**
 * 分页信息：页码、每页条数、总页数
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
