package com.syverio.client.core.utils;

import android.text.TextUtils;

import com.syverio.client.api.utils.XGInfo;
import com.syverio.message.impl.HMACSHA1Util;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's request signing: HMAC-SHA1, keyed with the app key, of the key-sorted
 * "key=value&key=value" string of the non-empty params ("sign" itself left out), as lowercase hex.
 */
public class SignUtils {

    /**
     * One shared SimpleDateFormat, which is not thread-safe, so use from several threads at once
     * needs outside locking. The pattern gives 14 digits on a 24-hour clock.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Empty or null values are left out, so they are neither sent nor signed.
     */
    public static void addParam(List<NameValuePair> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.add(new BasicNameValuePair(key, value));
        }
    }

    public static String getSign(List<NameValuePair> params) throws Exception {
        // The app key must be set in the settings. The 20-byte HMAC-SHA1 becomes 40 hex
        // characters.
        return HMACSHA1Util.bytesToHexString(HMACSHA1Util.HmacSHA1Encrypt(getSignContent(params), XGInfo.getXGAppKey())).toString();
    }

    /**
     * The string that is signed, e.g. "a=1&b=2" for b=2, a=1.
     */
    private static String getSignContent(List<NameValuePair> params) {
        List<NameValuePair> sorted = new ArrayList<NameValuePair>();
        for (NameValuePair p : params) {
            // Dropping "sign" means a list that already holds its sign gives the same result when
            // signed again. Empty values are skipped even for lists built without addParam.
            if (!"sign".equals(p.getName()) && !TextUtils.isEmpty(p.getValue())) {
                sorted.add(p);
            }
        }
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                // The sort is by name only and case-sensitive, so "B" comes before "a". Because
                // the sort is stable, duplicate names keep their list order.
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : sorted) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Raw values are joined here, not URL-encoded, unlike the query string below.
            sb.append(p.getName()).append('=').append(p.getValue());
        }
        return sb.toString();
    }

    /**
     * The params and their sign as a URL query string (values URL-encoded), without the "?".
     */
    public static String generateSignRequestContent(List<NameValuePair> params) throws Exception {
        // The sign is taken over the raw values before the query encodes them.
        String sign = getSign(params);
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            if ("sign".equals(p.getName())) {
                continue;
            }
            // Empty values are sent here even though the sign skips them; a null value would make
            // URLEncoder throw.
            sb.append(p.getName()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8")).append('&');
        }
        // The fresh sign always goes last, and any "sign" already in params is left out. For
        // example, a=1 and b="x y" give "a=1&b=x+y&sign=" followed by the hex.
        sb.append("sign=").append(sign);
        return sb.toString();
    }
}
