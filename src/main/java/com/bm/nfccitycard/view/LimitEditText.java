/*
 * Adds nothing beyond the constructor used for inflation, so it behaves as a plain EditText.
 */
package com.bm.nfccitycard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The account and nickname field of the login and register forms.
 */
public class LimitEditText extends EditText {

	public LimitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
