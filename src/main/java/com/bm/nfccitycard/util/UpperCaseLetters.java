/*
 * Changes only what the field displays: lower-case ASCII letters appear in upper case while the
 * stored text keeps what was typed.
 */
package com.bm.nfccitycard.util;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the letters of a field in upper case (an ID number's X).
 */
public class UpperCaseLetters extends ReplacementTransformationMethod {

	/**
	 * The arrays pair index by index, a with A through z with Z; all other characters, including
	 * accented ones, stay as they are.
	 */
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
