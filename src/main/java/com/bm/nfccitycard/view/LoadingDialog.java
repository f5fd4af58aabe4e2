/*
 * All three text setters end in the overridden setTitle, which writes to the layout's text view,
 * so the dialog shows no window title of its own.
 */
package com.bm.nfccitycard.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bm.nfccitycard.R;

/**
 * Spinner with a line of text, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

	private final TextView loadingText;

	public LoadingDialog(Context context) {
		super(context, R.style.customDialog);
		setContentView(R.layout.dialog_loading);
		// Must be bound right after setContentView, since every setter writes through this field.
		loadingText = (TextView) findViewById(R.id.tv_loading_text);
	}

	@Override
	public void setTitle(CharSequence title) {
		loadingText.setText(title);
	}

	public void setLoadingText(String text) {
		setTitle(text);
	}

	public void setMessage(String text) {
		setTitle(text);
	}
}
