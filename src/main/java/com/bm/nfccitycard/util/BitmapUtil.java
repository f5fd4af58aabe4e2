/*
 * Decodes a picture file in two passes: first only its size, then its pixels at a power-of-two
 * sample rate chosen so the longer side fits the limit.
 */
package com.bm.nfccitycard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads a picture file scaled down for upload.
 */
public class BitmapUtil {

	/** The picture with its longer side at most 800 pixels. */
	public static Bitmap getimage(String path) {
		return decode(path, 800);
	}

	/** The picture with its longer side at most 340 pixels (the cropped avatar). */
	public static Bitmap getSmallimage(String path) {
		return decode(path, 340);
	}

	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	private static Bitmap decode(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// For example a 4000x3000 photo with limit 800 is over it at rates 1, 2 and 4, and 4000/8
		// = 500 fits, so it decodes at about 500x375.
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
