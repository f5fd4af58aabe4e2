/*
 * An immutable pair of tag and value hex strings, as TlvUtils cuts them from a reply, without
 * further checks.
 */
package com.bm.nfccitycard.tools;

/**
 * One BER-TLV item of a card reply: its tag, and its value, both as hex text.
 */
public class Tlv {

	private final String tag;

	private final String value;

	public Tlv(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

}
