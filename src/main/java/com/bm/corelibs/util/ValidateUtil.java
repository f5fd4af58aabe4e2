/*
 * Static format checks: each public check goes through matches, which rejects null before matching
 * the whole string. The is*No, is*Code and isValid* names are aliases.
 */
package com.bm.corelibs.util;

import java.util.regex.Pattern;

/**
 * Format checks for the forms. Null or empty input fails every check.
 */
public class ValidateUtil {

	/**
	 * Matches 1 followed by exactly ten digits, 11 digits in all; ten or twelve digits fail.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern ID_CARD = Pattern.compile("^\\d{15}$|^\\d{17}[\\dX]$");
	private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String ID_CHECK_CODES = "10X98765432";

	private static boolean matches(Pattern pattern, String text) {
		return text != null && pattern.matcher(text).matches();
	}

	public static boolean isMobileNumber(String text) {
		return matches(MOBILE, text);
	}

	public static boolean isMobileNo(String text) {
		return isMobileNumber(text);
	}

	public static boolean isEmail(String text) {
		return matches(EMAIL, text);
	}

	/** A 15-digit number, or 18 characters whose last one is the GB 11643 check code. */
	public static boolean isIdCard(String text) {
		if (!matches(ID_CARD, text)) {
			return false;
		}
		if (text.length() == 15) {
			return true;
		}
		int sum = 0;
		// The pattern has already ensured that the first 17 characters are digits, so charAt minus
		// '0' is always 0 to 9.
		for (int i = 0; i < 17; i++) {
			sum += (text.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		// sum % 11 is 0 to 10 and indexes ID_CHECK_CODES: remainder 0 expects '1', remainder 2
		// expects 'X'. A lowercase 'x' was already rejected by the pattern.
		return ID_CHECK_CODES.charAt(sum % 11) == text.charAt(17);
	}

	public static boolean isIdCardNo(String text) {
		return isIdCard(text);
	}

	public static boolean isIDCardCode(String text) {
		return isIdCard(text);
	}

	public static boolean isValidIdCard(String text) {
		return isIdCard(text);
	}
}
