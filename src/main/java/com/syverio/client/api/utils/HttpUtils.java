/*
 * Sends one GET or POST with HttpURLConnection and reports the status and body to an
 * IHttpExecuteCallback. Both public methods funnel into execute, which wraps the request in a
 * Runnable and either runs it on the caller's thread or starts a new thread for it. The callback
 * therefore runs on whichever thread did the request. Exceptions inside the request are logged
 * rather than thrown and reach the callback as code -1 with an empty body.
 */
package com.syverio.client.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET and POST; with async the request runs on its own thread and the callback is
 * called there.
 */
public class HttpUtils {

    /**
     * Passed to the callback when no response status could be read, such as when connecting fails.
     */
    public static final int CODE_CONNECT_FAILED = -1;

    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    public static void executeHttpGet(final String url, boolean async, final IHttpExecuteCallback callback) {
        execute("GET", url, null, async, callback);
    }

    public static void executeHttpPost(final String url, final String body, boolean async, final IHttpExecuteCallback callback) {
        execute("POST", url, body, async, callback);
    }

    private static void execute(final String method, final String url, final String body, boolean async,
                                final IHttpExecuteCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // These defaults reach the callback if an exception fires before the status is
                // read.
                int code = CODE_CONNECT_FAILED;
                String data = "";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    // Only a non-null body turns on output, so a POST with a null body is sent
                    // without one, as a GET is.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    // Statuses of 400 and above keep their body in the error stream, so a 404
                    // still delivers the server's error text.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    data = read(in);
                } catch (Exception e) {
                    // If the failure comes after getResponseCode, the callback gets the real
                    // status with an empty body.
                    XGLog.w(method + " " + url + " failed: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Reached on success and failure alike, after the connection is closed.
                if (callback != null) {
                    callback.callback(code, data);
                }
            }
        };
        if (async) {
            // Each async call starts its own thread; nothing pools or limits them.
            new Thread(task, "xg-http").start();
        } else {
            task.run();
        }
    }

    private static String read(InputStream in) throws Exception {
        // getErrorStream can return null, which becomes an empty body here.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
