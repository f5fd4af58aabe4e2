/*
 * Carries one page of OrderQuery results as the list ordlist.
 */
package com.bm.nfccitycard.entity;

import java.util.List;

/**
 * OrderQuery reply.
 */
public class OrderBean extends BaseEntity {
	public List<Order> ordlist;
}
