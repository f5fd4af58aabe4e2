/*
 * Serializable, so its subclasses can be put into an Intent or Bundle as extras.
 */
package com.bm.nfccitycard.entity;

import java.io.Serializable;

/**
 * The answer code of every server reply ("000000" is success) and its text.
 */
public class BaseEntity implements Serializable {
	public String responsecode;
	public String responsedesc;
}
