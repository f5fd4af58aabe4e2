/*
 * Each method renames one AlertDialog.Builder call and returns this subclass type, so the renamed
 * calls can be chained together.
 */
package com.bm.nfccitycard.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Holder of the alert builder that the screens use under its several method names.
 */
public class CustomDialog {

	public static class AlertDialogBuilder extends AlertDialog.Builder {

		public AlertDialogBuilder(Context context) {
			super(context);
		}

		public AlertDialogBuilder setTitleText(String title) {
			setTitle(title);
			return this;
		}

		public AlertDialogBuilder setMessageText(String message) {
			setMessage(message);
			return this;
		}

		public AlertDialogBuilder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
			setPositiveButton(text, listener);
			return this;
		}

		public AlertDialogBuilder setCancelButton(String text, DialogInterface.OnClickListener listener) {
			setNegativeButton(text, listener);
			return this;
		}

		/** A list with no action of its own. */
		public AlertDialogBuilder setItems(String[] items) {
			// The second argument selects the platform setItems(CharSequence[], listener), not
			// this method.
			setItems(items, null);
			return this;
		}

		public AlertDialog build() {
			// Creates the dialog without showing it.
			return create();
		}
	}
}
