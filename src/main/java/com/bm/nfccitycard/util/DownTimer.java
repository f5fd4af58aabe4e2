/*
 * setButton must come before start, because onTick and onFinish use the button without a null
 * check. The button's text is saved at setButton and put back by onFinish, which also enables the
 * button again.
 */
package com.bm.nfccitycard.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Count-down of an SMS-code button: the button is disabled and shows the seconds left, then gets
 * its own text back.
 */
public class DownTimer extends CountDownTimer {

	private Button button;
	private CharSequence text;

	public DownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void setButton(Button button) {
		// A timer moved to another button stops and gives the first one back.
		if (this.button != null) {
			cancel();
			onFinish();
		}
		this.button = button;
		this.text = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		// Whole seconds left, rounded down: 59999 ms shows 59.
		button.setText(millisUntilFinished / 1000 + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		button.setEnabled(true);
		button.setText(text);
	}
}
