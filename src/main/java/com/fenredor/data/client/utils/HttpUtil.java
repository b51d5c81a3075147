/*
 * Sends blocking GET and JSON POST requests over HttpURLConnection and returns the response body
 * as UTF-8 text. Both public methods set up a connection, pass it to readAnswer, which checks the
 * status and reads the whole body, and disconnect it in a finally block whether the call returns
 * or throws. A status outside 200–299 becomes an IOException that names the code and the URL, and
 * nothing is retried.
 */
package com.fenredor.data.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP calls for the Whale SDK; callers run them off the main thread.
 */
public class HttpUtil {
    /**
     * Milliseconds, so 10 * 1000 is 10 seconds to connect; a timeout reaches the caller as an
     * IOException.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;

    /**
     * Returns the body of a 2xx answer; any other status throws an IOException.
     */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            return readAnswer(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts a JSON text and returns the body of a 2xx answer; any other status throws.
     */
    public static String httpPostJson(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Encoded before the connection is configured so the exact byte count can be fixed
            // below; because this line is inside the try, a null json still leads to disconnect.
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The fixed length is the UTF-8 byte count, not the character count: "é" is 1 char but
            // 2 bytes.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing the stream finishes the request body before readAnswer asks for the
                // status.
                out.close();
            }
            return readAnswer(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static String readAnswer(HttpURLConnection conn) throws IOException {
        // Blocks until the status line arrives, sending the request first if it has not gone out
        // yet.
        int code = conn.getResponseCode();
        // Only 200 to 299 pass, so a 204 gives an empty string while a 404 or 500 throws.
        if (code < 200 || code >= 300) {
            throw new IOException("http code " + code + " for " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads 4096-byte chunks until end of stream (-1) and decodes once at the end, so a
            // multi-byte UTF-8 character split across two chunks still decodes correctly.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
