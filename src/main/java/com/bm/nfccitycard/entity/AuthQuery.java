/*
 * Reply that carries BaseEntity's answer code plus the authorisation status and id.
 */
package com.bm.nfccitycard.entity;

/**
 * payAuthQuery reply: authstatus "0" means the bank payment is authorised, under authid.
 */
public class AuthQuery extends BaseEntity {
	public String authstatus;
	public String authid;
}
