/*
 * Turns bitmaps into scaled JPEG files (compressBitmap, then bitmapTofile) and sends a map of
 * files, keyed by form field name, in a single POST through the shared Volley queue. The whole
 * body is built in memory before the request is queued, so it costs as much heap as the files
 * together. The listener must be set before a reply or error arrives; both reach it with request
 * code 0.
 */
package com.bm.nfccitycard.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.request.ServerRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads pictures to the backend ({@link AppConfig#serverUrl} + "upload") as a multipart form,
 * one part per map entry, and hands the backend's JSON reply ({@code bean.ImageUploadBean}) to the
 * listener.
 */
public class ImageUploader {
	/** The longer side of a picture after {@link #compressBitmap}. */
	private static final int MAX_SIDE = 800;

	/**
	 * statusCode is -1 when there is no HTTP status, as for a local file error or a failed
	 * connection.
	 */
	public interface OnResultListener {
		void onResultOk(int requestCode, int statusCode, String result);

		void onResultErr(int requestCode, int statusCode, String errStr);
	}

	private final Activity activity;
	/**
	 * Read when a reply or error is delivered, not when post runs, so setting or clearing it later
	 * still affects an upload in progress.
	 */
	private OnResultListener listener;

	public ImageUploader(Activity activity) {
		this.activity = activity;
	}

	public void setOnResultListener(OnResultListener listener) {
		this.listener = listener;
	}

	/** Scales the picture down so that its longer side is at most 800 px. */
	public Bitmap compressBitmap(Bitmap bitmap) {
		// Example: 1600×1200 gives scale 0.5 and a 800×600 result; 640×480 gives a scale above 1
		// and the same bitmap back. A 0×0 bitmap gives an infinite scale and is returned
		// unchanged.
		float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}

	/** Writes the picture as a JPEG file in the cache folder. */
	public File bitmapTofile(Bitmap bitmap) throws IOException {
		// createTempFile always makes a new file with a unique name, so repeated calls never
		// overwrite each other; nothing here deletes the files.
		File file = File.createTempFile("upload", ".jpg", activity.getCacheDir());
		try (OutputStream out = new FileOutputStream(file)) {
			// JPEG quality 85 of 100; the stream is closed when the block ends, even if an
			// exception is thrown.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
		return file;
	}

	public void post(HashMap<String, File> files) {
		// The boundary must not occur inside the file bytes; the current time also makes it differ
		// from one upload to the next.
		final String boundary = "----upload" + System.currentTimeMillis();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, File> part : files.entrySet()) {
				// One null file aborts the whole upload with an error to the listener, so no body
				// with a missing part is sent.
				if (part.getValue() == null) throw new FileNotFoundException("no file for " + part.getKey());
				// Each part is a boundary line, headers naming the form field and the file's own
				// name, a blank line, then the raw bytes; every part is labelled image/jpeg
				// whatever the file holds.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
						+ "\"; filename=\"" + part.getValue().getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				try (InputStream in = new FileInputStream(part.getValue())) {
					byte[] buffer = new byte[8192];
					// Copies the file in 8 KB blocks until read reports the end of the stream.
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
				}
				// CRLF ends the part's data before the next boundary line.
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The boundary with a trailing -- closes the form; with an empty map the body is only
			// this line.
			body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			// The error reaches the listener through the main looper, as a reply does.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Posting instead of calling directly also means the listener never runs
					// before post has returned.
					deliverError(-1, e.toString());
				}
			});
			// Nothing is queued after a failure while building the body.
			return;
		}
		Request<String> request = new Request<String>(Request.Method.POST, AppConfig.serverUrl + "upload", new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// networkResponse is null for timeouts and connection failures, which therefore
				// report -1; String.valueOf turns a null message into the text "null".
				deliverError(error.networkResponse == null ? -1 : error.networkResponse.statusCode, String.valueOf(error.getMessage()));
			}
		}) {
			// Written in parseNetworkResponse and read later in deliverResponse, which is how the
			// status reaches onResultOk.
			private int status;

			@Override
			public String getBodyContentType() {
				return "multipart/form-data; boundary=" + boundary;
			}

			@Override
			public byte[] getBody() {
				return body.toByteArray();
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				status = response.statusCode;
				// The reply is decoded as UTF-8 whatever charset the server declares; the null
				// cache entry means nothing of it is kept.
				return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
			}

			@Override
			protected void deliverResponse(String response) {
				if (listener != null) {
					listener.onResultOk(0, status, response);
				}
			}
		};
		// Caching is off so that every upload reaches the server.
		request.setShouldCache(false);
		ServerRequester.queue(activity).add(request);
	}

	private void deliverError(int status, String message) {
		if (listener != null) {
			listener.onResultErr(0, status, message);
		}
	}
}
