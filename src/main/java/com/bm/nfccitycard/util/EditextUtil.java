/*
 * Returns masked text and leaves the field as it is: 12345678901 gives 123****8901, and text of
 * seven characters or fewer comes back unmasked.
 */
package com.bm.nfccitycard.util;

import android.widget.EditText;

/**
 * Masks the middle of a field's text (phone or ID number), keeping the first 3 and last 4
 * characters.
 */
public class EditextUtil {

	public static CharSequence setMiddleHide(EditText editText) {
		String text = editText.getText().toString();
		if (text.length() <= 7) {
			return text;
		}
		StringBuilder masked = new StringBuilder(text.substring(0, 3));
		for (int i = 3; i < text.length() - 4; i++) {
			masked.append('*');
		}
		return masked.append(text.substring(text.length() - 4));
	}
}
