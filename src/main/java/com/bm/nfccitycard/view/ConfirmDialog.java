/*
 * Binds the four views of dialog_confirm once in the constructor, and every setter writes straight
 * to one of them. Many setters are aliases: the button, positive and onConfirm forms all reach the
 * confirm button, and the negative forms reach the cancel button, so screens using different names
 * behave the same. Nothing here dismisses the dialog on a tap, so each listener must call dismiss
 * itself when that is wanted.
 */
package com.bm.nfccitycard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.nfccitycard.R;

/**
 * Title, text and a confirm button; the cancel button shows once its text or listener is set.
 * Its setters work before and after show().
 */
public class ConfirmDialog extends Dialog {

	private final TextView titleText;
	private final TextView contentText;
	private final Button confirmButton;
	private final Button cancelButton;

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		// The layout must be set before the lookups below, or all four fields would be null.
		setContentView(R.layout.dialog_confirm);
		titleText = (TextView) findViewById(R.id.tv_confirm_title);
		contentText = (TextView) findViewById(R.id.tv_confirm_content);
		confirmButton = (Button) findViewById(R.id.btn_confirm_ok);
		cancelButton = (Button) findViewById(R.id.btn_confirm_cancel);
	}

	public void setTitleText(String text) {
		titleText.setText(text);
	}

	public void setContentText(String text) {
		contentText.setText(text);
		// Null or empty hides the text row so the title stands alone; a later non-empty text shows
		// it again.
		contentText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setMessageText(String text) {
		setContentText(text);
	}

	public void setConfirmText(String text) {
		confirmButton.setText(text);
	}

	public void setConfirmListener(View.OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	/** Shows the confirm button in the warning colour. */
	public void setConfirmStyle() {
		// Only the text colour changes, and no method here sets it back.
		confirmButton.setTextColor(getContext().getResources().getColor(R.color.dialog_button_strong));
	}

	public void setCancelText(String text) {
		cancelButton.setText(text);
		// Either setter makes the cancel button visible; nothing here hides it again.
		cancelButton.setVisibility(View.VISIBLE);
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
		// Even a null listener makes the button visible.
		cancelButton.setVisibility(View.VISIBLE);
	}

	public void setButtonText(String text) {
		setConfirmText(text);
	}

	public void setOnButtonClickListener(View.OnClickListener listener) {
		setConfirmListener(listener);
	}

	public void setOnConfirmListener(View.OnClickListener listener) {
		setConfirmListener(listener);
	}

	public void setPositiveText(String text) {
		setConfirmText(text);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		setConfirmListener(listener);
	}

	public void setNegativeText(String text) {
		setCancelText(text);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		setCancelListener(listener);
	}
}
