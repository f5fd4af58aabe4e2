/*
 * Wraps one public string field, PhoneNumChange, in a serializable holder.
 */
package com.bm.nfccitycard.bean;

import java.io.Serializable;

public class ChangPhoneAttach implements Serializable {
	public String PhoneNumChange;
}
