/*
 * Runs each network call on a new thread of its own and reports back through a two-method callback
 * on that background thread. getURLimage downloads a URL and decodes it as an image.
 * submitPostData sends form-encoded fields and returns the response body as UTF-8 text. Callers
 * that update views from a callback must move back to the main thread themselves.
 */
package com.appshell.proxysdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls, each on a thread of its own. The callbacks are called on that thread, and failed()
 * on any I/O error or error status.
 */
public class HttpUtils {

    public interface ImageCallback {
        void success(Bitmap bitmap);

        void failed();
    }

    public interface Callback {
        void success(String response);

        void failed();
    }

    /**
     * Passes null to success() when the response is not an image.
     */
    public static void getURLimage(final String url, final ImageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                // The stream is closed before success runs, so no connection is held while the
                // callback works.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    callback.failed();
                    return;
                }
                callback.success(bitmap);
            }
        }).start();
    }

    /**
     * POSTs params as form fields and passes the response body on.
     */
    public static void submitPostData(final String url, final Map<String, String> params, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    // Joins key=value pairs with &, percent-encoding both sides in UTF-8 and
                    // following the map's iteration order. For example, {action: app_open, bundle:
                    // io.belderen} becomes action=app_open&bundle=io.belderen. An empty map sends
                    // an empty body.
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // Puts the separator before every pair except the first.
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    // Must be set before getOutputStream, or the connection refuses to send a
                    // request body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream ends the body before the response is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // HttpURLConnection throws an IOException here for statuses of 400 and above,
                    // which is how error statuses reach failed().
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    // Decoded once at the end rather than per chunk, so a multibyte character
                    // split across two reads stays intact.
                    response = bytes.toString("UTF-8");
                } catch (IOException e) {
                    callback.failed();
                    return;
                }
                callback.success(response);
            }
        }).start();
    }
}
