/*
 * Sends one HTTP request with a form-encoded body and returns the response body as a single
 * string. Lines are joined with no separators, and every failure is logged and swallowed, so the
 * caller gets whatever was read before the error, usually the empty string.
 */
package com.telvinex.gfsdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {
    final static String TAG = "HttpUtil";

    /**
     * type is the HTTP method name and data is written as the request body for every method.
     */
    public static String httpRequest(String type, String url, String data) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("");

        try {
            URL httpUrl = new URL(url);
            HttpURLConnection httpUrlConn = (HttpURLConnection) httpUrl.openConnection();
            httpUrlConn.setDoOutput(true);
            httpUrlConn.setDoInput(true);
            httpUrlConn.setRequestMethod(type);
            httpUrlConn.setUseCaches(false);
            httpUrlConn.setInstanceFollowRedirects(true);
            httpUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlConn.setRequestProperty("Accept", "application/json");
            httpUrlConn.setRequestProperty("Accept-Charset", "UTF-8");
            httpUrlConn.connect();

            OutputStream os = httpUrlConn.getOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(data.getBytes());
            os.flush();
            os.close();

            // For status codes of 400 and above HttpURLConnection throws IOException here, so
            // error responses come back as an empty string.
            BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream(), "utf-8"));
            String line;
            // readLine drops line endings, so a body of a, newline, b is returned as ab.
            while ((line = br.readLine()) != null) {
                // With the UTF-8 default charset, encoding and decoding as UTF-8 gives back the
                // same line.
                String utf = new String(line.getBytes(), "utf-8");
                buffer.append(utf);
            }
            System.out.println(buffer);
            br.close();
            // 释放资源
            httpUrlConn.disconnect();
        } catch (MalformedURLException e) {
            Log.d(TAG, String.format("MalformedURLException: %s", e.toString()));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, String.format("UnsupportedEncodingException: %s", e.toString()));
        } catch (IOException e) {
            Log.d(TAG, String.format("IOException: %s", e.toString()));
        }catch (Exception e) {
            Log.d(TAG, String.format("Exception: %s", e.toString()));
        } finally {
            // Runs on both success and failure, logging exactly the text about to be returned.
            Log.d(TAG, String.format("return data: %s", buffer.toString()));
        }
        return buffer.toString();
    }
}
