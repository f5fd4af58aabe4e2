/*
 * Sets the fixed texts of the prompt to rewrite an unfinished top-up and makes cancel simply
 * dismiss, leaving only the confirm action to the caller; back and outside taps cannot close it.
 */
package com.bm.nfccitycard.view;

import android.content.Context;
import android.view.View;

import com.bm.nfccitycard.R;

/**
 * Asks to finish an interrupted card top-up by rewriting the card. The confirm listener may be
 * set through the Builder after create().
 */
public class ConfirmDialog2 extends ConfirmDialog {

	public ConfirmDialog2(Context context) {
		super(context, R.style.customDialog);
		setCancelable(false);
		setTitleText("充值未完成");
		setContentText("卡片写入未完成，是否补写？");
		setConfirmText("补写");
		setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public static class Builder {
		private final ConfirmDialog2 dialog;

		public Builder(Context context) {
			// The dialog is built with the Builder, so setConfirmListener works before or after
			// create, and create returns the same instance every time.
			dialog = new ConfirmDialog2(context);
		}

		public ConfirmDialog2 create() {
			return dialog;
		}

		public void setConfirmListener(View.OnClickListener listener) {
			dialog.setConfirmListener(listener);
		}
	}
}
