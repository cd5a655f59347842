/*
 * Performs one HTTP request per call on a new background thread and hands either the body or the
 * IOException message back on the activity's UI thread. The caller's tag comes back unchanged in
 * both callbacks, so one listener can tell several requests apart. Only the request method is set:
 * no request body is written and no headers are added.
 */
package com.galtedor.itools;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestNetwork {

    private final Activity activity;

    public RequestNetwork(Activity activity) {
        this.activity = activity;
    }

    public void startRequestNetwork(final String method, final String url, final String tag, final RequestListener requestListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // For error statuses such as 404, HttpURLConnection throws here, so those go
                    // to onErrorResponse rather than onResponse.
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    // The whole body is buffered before it is decoded, so a multi-byte UTF-8
                    // character split across two reads still decodes correctly.
                    final String response = body.toString("UTF-8");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestListener.onResponse(tag, response);
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestListener.onErrorResponse(tag, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    public interface RequestListener {
        void onResponse(String tag, String response);

        void onErrorResponse(String tag, String message);
    }
}
