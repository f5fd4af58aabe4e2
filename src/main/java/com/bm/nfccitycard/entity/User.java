/*
 * Holds the profile fields of a UserLogin reply exactly as the backend sent them, all as strings.
 */
package com.bm.nfccitycard.entity;

/**
 * UserLogin reply: the user's profile; ifcert "1" means the real name is certified.
 */
public class User extends BaseEntity {
	public String attach;
	public String customerno;
	public String ifcert;
	public String idno;
	public String mobileno;
	public String nickname;
	public String username;
	public String mailbox;
	public String picurl;
}
