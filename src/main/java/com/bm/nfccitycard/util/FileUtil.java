/*
 * Resolves picture URIs to file paths and points camera intents at a file of the app. getFilePath
 * returns the path of a file URI directly and otherwise asks the content resolver for the media
 * data column.
 */
package com.bm.nfccitycard.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The file path behind a file or media content URI, and the content URI that a camera writes a file through.
 */
public class FileUtil {

	public static String getFilePath(Uri uri, Activity activity) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		// Null comes back when the resolver returns no cursor or the cursor has no row; the cursor
		// is always closed.
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Has the camera request write its picture to the file, through the app's FileProvider (declared in the manifest). */
	public static void putCameraOutput(Intent intent, File file, Activity activity) {
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
		// Lets the camera app write through the content URI without storage permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
}
