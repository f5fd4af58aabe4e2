/*
 * readPictureDegree turns a file's EXIF orientation tag into 0, 90, 180 or 270 degrees, and
 * rotaingImageView turns a bitmap clockwise by that angle, so a caller reads the angle first and
 * then rotates.
 */
package com.bm.nfccitycard.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns a camera picture upright from its EXIF orientation.
 */
public class ImageDispose {

	public static int readPictureDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				// Flipped and transposed orientations also count as upright here, as does a file
				// whose EXIF data cannot be read.
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// Angle 0 or a null bitmap returns the same object, so the result is a new bitmap only
		// when a rotation was done.
		if (angle == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
