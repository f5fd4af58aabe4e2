/*
 * Sends analytics reports to the server as form-encoded POSTs. uploadLaunch and showSplash build
 * the body with form, which URL-encodes channel, version and the device id from
 * BeltezoAnalyssConfig. They then hand it to post along with a path that is appended to serverUrl.
 * post opens a connection, writes the body, reads the status and always disconnects. Any I/O
 * failure or status outside 2xx becomes a PandaAnalysisException naming the path, so callers
 * handle one checked type.
 */
package com.beltezo.android.pandabusanalyss;

import com.beltezo.android.pandabusanalyss.exception.PandaAnalysisException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the analytics reports: a form POST of the report's fields to a path under serverUrl.
 */
public class HttpUtils {
    /** The analytics server's address (a setting; ends with "/"). */
    public static String serverUrl = "https://analytics.example/";

    public static void uploadLaunch(String channel, String version) throws PandaAnalysisException {
        post("launch", form(channel, version));
    }

    public static void showSplash(String channel, String version, int type) throws PandaAnalysisException {
        // type is an int, so it is appended without encoding; type 2 adds "&type=2" after the
        // encoded fields.
        post("splash", form(channel, version) + "&type=" + type);
    }

    private static String form(String channel, String version) throws PandaAnalysisException {
        try {
            // String.valueOf turns a null channel, version or device id into the text "null", so
            // encode never sees null.
            return "channel=" + URLEncoder.encode(String.valueOf(channel), "UTF-8")
                    + "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(String.valueOf(BeltezoAnalyssConfig.getDeviceId()), "UTF-8");
        } catch (IOException e) {
            // URLEncoder.encode throws UnsupportedEncodingException, a subclass of IOException,
            // which is why this catch compiles.
            throw new PandaAnalysisException(e.toString());
        }
    }

    private static void post(String path, String form) throws PandaAnalysisException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Turning on output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // Reading the response code sends the request and waits, bounded by the read timeout
            // set above.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new PandaAnalysisException("analytics server answered " + code + " to " + path);
            }
        } catch (IOException e) {
            throw new PandaAnalysisException("analytics report " + path + " failed: " + e);
        } finally {
            // connection stays null only when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
