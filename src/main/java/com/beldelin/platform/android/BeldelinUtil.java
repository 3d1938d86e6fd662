/*
 * Sends form-encoded POST requests to Beldelin's server URL on a new thread, then parses the JSON
 * answer. Each outcome is handed to the listener on the main thread. logd writes only while
 * Beldelin's debug flag is set.
 */
package com.beldelin.platform.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class BeldelinUtil {

    public static void logd(String tag, String msg) {
        if (Beldelin.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static JSONObject parseJson(String json) throws JSONException {
        return new JSONObject(json);
    }

    static void post(final String path, final Bundle params, final Beldelin.GetOrderListener listener) {
        new Thread(() -> {
            Runnable answer;
            try {
                // A missing retcode throws JSONException and ends up as code -1. When retmsg or
                // data are absent, optString gives empty strings.
                JSONObject json = parseJson(request(path, params));
                int responseCode = json.getInt("retcode");
                answer = () -> listener.onComplete(responseCode, json.optString("retmsg"), new BeldelinDataEntity(json.optString("data")));
            } catch (IOException | JSONException e) {
                // Network and parse failures reach the listener as code -1 with the exception text
                // and a null entity.
                answer = () -> listener.onComplete(-1, e.toString(), null);
            }
            // Posting to the main looper means that either answer runs on the UI thread after the
            // worker has finished.
            new Handler(Looper.getMainLooper()).post(answer);
        }).start();
    }

    private static String request(String path, Bundle params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.getString(key);
            if (value != null) {
                // Builds key=value pairs joined by & in keySet order, skipping null values and
                // URL-encoding only the values. For example, channel googleplay and ext {"V":"3"}
                // give channel=googleplay&ext=%7B%22V%22%3A%223%22%7D.
                body.append(body.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Beldelin.serverUrl + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the request as a POST with this body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
