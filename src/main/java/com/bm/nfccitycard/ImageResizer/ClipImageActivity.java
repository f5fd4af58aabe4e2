/*
 * Callers launch the screen through startClipForResult, which puts the source and output paths in
 * the intent as extras. onCreate decodes the source and cuts the largest centred square into
 * clipped, which the image view then shows. If the file cannot be decoded, it shows a toast and
 * finishes at once. The confirm button writes clipped to outPath as a JPEG at quality 90 and
 * returns RESULT_OK. On a write error it shows a toast and stays open.
 */
package com.bm.nfccitycard.ImageResizer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片：显示图片中间的正方形，确定后写入 outPath（JPEG）并返回 RESULT_OK。
 */
public class ClipImageActivity extends BaseActivity {

	private Bitmap clipped;

	public static void startClipForResult(Activity activity, String srcPath, int requestCode, String outPath) {
		Intent intent = new Intent(activity, ClipImageActivity.class);
		intent.putExtra("srcPath", srcPath);
		intent.putExtra("outPath", outPath);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_image);
		((TextView) findViewById(R.id.tv_titlebar_title)).setText("裁剪图片");
		Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra("srcPath"));
		// decodeFile returns null for a missing or unreadable file; returning right after finish
		// stops the code below from using a null bitmap.
		if (source == null) {
			showToast("图片读取失败");
			finish();
			return;
		}
		int size = Math.min(source.getWidth(), source.getHeight());
		// For a 400x300 source, size is 300, the x offset is (400-300)/2 = 50 and the y offset is
		// 0.
		clipped = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		((ImageView) findViewById(R.id.iv_clip_image)).setImageBitmap(clipped);
		findViewById(R.id.btn_clip_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					File outFile = new File(getIntent().getStringExtra("outPath"));
					// If the folders cannot be created, the FileOutputStream below throws and the
					// failure toast is shown.
					outFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(outFile);
					clipped.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					// The result carries no data; the caller reads the file at the outPath it
					// passed in.
					setResult(RESULT_OK);
					finish();
				} catch (IOException e) {
					showToast("图片保存失败");
				}
			}
		});
	}
}
