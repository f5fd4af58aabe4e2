/*
 * Shows the update dialog and, on its confirm button, hands the package URL to the system download
 * service, which fetches it in the background and notifies the user. The given activity supplies
 * the dialog, the download's title and the service lookup, so it must still be showing when
 * showUpdateNoticeDialog is called.
 */
package com.bm.nfccitycard.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;

/**
 * Offers the new version and downloads its package with the system's DownloadManager. A forced
 * update has no "later" button and can't be dismissed.
 */
public class AppDownLoadUtil {

	private final Activity activity;
	private final String url;
	private final boolean force;

	public AppDownLoadUtil(Activity activity, String url, boolean force) {
		this.activity = activity;
		this.url = url;
		this.force = force;
	}

	/**
	 * The type argument is accepted and ignored, so this behaves exactly like the three-argument
	 * constructor.
	 */
	public AppDownLoadUtil(Activity activity, String url, boolean force, int type) {
		this(activity, url, force);
	}

	public void showUpdateNoticeDialog(String message) {
		// With force set, the dialog can't be cancelled by back or outside taps, and only the
		// confirm button is added.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("版本更新")
				.setMessage(message)
				.setCancelable(!force)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button also closes the dialog, so even a forced update dialog is
						// gone once the download is queued.
						download();
					}
				});
		if (!force) {
			builder.setNegativeButton("以后再说", null);
		}
		builder.show();
	}

	private void download() {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// The activity's title labels the download in the notification.
		request.setTitle(activity.getTitle());
		// Saved in the public Downloads folder under the URL's last path segment; a path ending in
		// /v2/app.apk is saved as app.apk.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				Uri.parse(url).getLastPathSegment());
		// The notification stays visible during the download and after it completes.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
