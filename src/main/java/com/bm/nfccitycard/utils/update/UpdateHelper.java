/*
 * checkVersion runs the HTTP check on a new thread and always hands the parsed answer, or null
 * after any failure, back to the UI thread, where show chooses between silence, a toast and an
 * update dialog. request posts a single form field, data, built by RequestDataBuilder from txncode
 * Appversion, then reads the whole reply, whose txninfo field holds a second JSON document with
 * the version details. The installed version name is compared for exact string equality, so any
 * difference, older or newer, offers the download.
 */
package com.bm.nfccitycard.utils.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bm.nfccitycard.bean.Appversionbean;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.http.RequestDataBuilder;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Asks the update server (txncode Appversion) for the current version of the app. When it
 * differs from the installed one the user is offered the download; validflag "1" marks an
 * update that must be taken, so that dialog cannot be put off.
 */
public class UpdateHelper {

    /**
     * @param showResult also tell the user when the app is up to date or the server did not
     *                   answer (a check the user asked for)
     */
    public static void checkVersion(final Activity activity, final String url, final boolean showResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on any exception, so network, server and parse errors all end up as
                // the same failed check.
                Appversionbean answer = null;
                try {
                    answer = request(activity, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Appversionbean version = answer;
                // Toasts and dialogs must be made on the UI thread, hence the hop back from the
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(activity, version, showResult);
                    }
                });
            }
        }).start();
    }

    private static Appversionbean request(Activity activity, String url) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "Appversion");
        String data = new RequestDataBuilder().build(activity, params, true);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds for connecting and for each read, so a dead server ends as a failed check
        // instead of a hung thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // setDoOutput turns the request into a POST that carries a body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The builder's whole result is URL-encoded as the value of the one field, data,
            // matching the form content type set above.
            out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws for HTTP error statuses of 400 and above, which the caller's catch
        // turns into a failed check.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Gson gson = new Gson();
        // The version details arrive as a JSON string inside txninfo, hence the second parse; an
        // empty body or missing txninfo ends as a null version.
        BaseData reply = gson.fromJson(body.toString("UTF-8"), BaseData.class);
        return gson.fromJson(reply.txninfo, Appversionbean.class);
    }

    private static void show(final Activity activity, final Appversionbean version, boolean showResult) {
        // The answer can arrive after the user has left the screen; nothing is shown on a
        // finishing activity.
        if (activity.isFinishing()) {
            return;
        }
        // A missing curversion counts as a failed query, not as up to date.
        if (version == null || version.getCurversion() == null) {
            if (showResult) {
                Toast.makeText(activity, "版本更新查询失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // With the installed version unknown, any non-empty server version looks new and the
            // download is offered.
            installed = "";
        }
        // Exact text match: server "2.1" against installed "2.1.0" still offers the download.
        if (version.getCurversion().equals(installed)) {
            if (showResult) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Any other validflag, null included, is an optional update.
        boolean forced = "1".equals(version.getValidflag());
        // A forced update cannot be closed with back or an outside tap and gets no later button;
        // the download button still closes the dialog once tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(forced ? "有重大更新，请立即下载" : "发现新版本")
                .setMessage("最新版本：" + version.getCurversion())
                .setCancelable(!forced)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens downurl in whichever app handles the URI, which then does the
                        // download.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getDownurl())));
                    }
                });
        if (!forced) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }
}
