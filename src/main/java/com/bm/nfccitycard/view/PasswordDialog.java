package com.bm.nfccitycard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.bm.nfccitycard.R;

/**
 * Asks for the trade password.
 */
public class PasswordDialog extends Dialog {

	private final EditText passwordEdit;

	public PasswordDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_password);
		passwordEdit = (EditText) findViewById(R.id.et_password);
	}

	public void setOnConfirmListener(View.OnClickListener listener) {
		findViewById(R.id.btn_password_confirm).setOnClickListener(listener);
	}

	public String getPassword() {
		return passwordEdit.getText().toString();
	}

	public void setPassword(String password) {
		passwordEdit.setText(password);
	}
}
