/*
 * Rejects a whole inserted chunk of text when any character in it is a surrogate or an
 * OTHER_SYMBOL.
 */
package com.bm.nfccitycard.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that refuses emoji (surrogate pairs and symbol characters).
 */
public class ContainsEmojiEditText extends EditText {

	public ContainsEmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setFilters replaces any filters from XML, such as a maxLength limit.
		setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// One such character drops the whole chunk: pasting "ok😀" inserts nothing, while
				// returning null keeps the input as typed.
				for (int i = start; i < end; i++) {
					int type = Character.getType(source.charAt(i));
					if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
						return "";
					}
				}
				return null;
			}
		}});
	}
}
