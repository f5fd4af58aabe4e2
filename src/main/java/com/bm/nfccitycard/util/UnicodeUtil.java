/*
 * Both methods test only the CJK range U+4E00 to U+9FA5; Chinese characters outside it are treated
 * as any other character.
 */
package com.bm.nfccitycard.util;

import java.util.regex.Pattern;

/**
 * Chinese characters in names: a Chinese character counts as two in a length check.
 */
public class UnicodeUtil {

	private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

	public static boolean isContainChinese(String text) {
		return CHINESE.matcher(text).find();
	}

	/** Puts two placeholder characters in place of each Chinese character. */
	public static String chinese2occupy(String text) {
		// Example: "张三ab" becomes "****ab" of length 6, so a length check counts each Chinese
		// character as two.
		return CHINESE.matcher(text).replaceAll("**");
	}
}
