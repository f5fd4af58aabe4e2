package com.bm.nfccitycard.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bm.nfccitycard.R;

/**
 * Bottom sheet: take a photo, pick one from the gallery, or cancel.
 */
public class PhotoPickDialog extends Dialog {

	public PhotoPickDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_photo_pick);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setTakePhotoListener(View.OnClickListener listener) {
		findViewById(R.id.btn_takephoto1).setOnClickListener(listener);
	}

	public void setPickPhotoListener(View.OnClickListener listener) {
		findViewById(R.id.btn_takephoto2).setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		findViewById(R.id.btn_takephoto_cancel).setOnClickListener(listener);
	}

	public void setTakePhotoClickListener(View.OnClickListener listener) {
		setTakePhotoListener(listener);
	}

	public void setPickPhotoClickListener(View.OnClickListener listener) {
		setPickPhotoListener(listener);
	}

	public void setCancelClickListener(View.OnClickListener listener) {
		setCancelListener(listener);
	}
}
