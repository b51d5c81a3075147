/*
 * Builds signed JSON request bodies. Common app, channel, plan and timestamp fields are added to
 * the caller's parameter list, a sign is computed over that list, and every pair plus the sign is
 * written into a JSON object returned as text. The two-argument overload uses the default channel.
 * params2Json converts a list as it is, without common fields or sign.
 */
package com.syverio.client.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelpUtils {

    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static String sendPostBodyMessage(Context context, List<NameValuePair> params, String channelId) {
        // The context is only checked for null here, and a null context gives a null body.
        if (context == null) {
            return null;
        }
        XGHelpUtils.addParam(params, "xgAppId", XGInfo.getXGAppId());
        // A null or empty channelId falls back to the channel from XGInfo.
        XGHelpUtils.addParam(params, "channelId", TextUtils.isEmpty(channelId) ? XGInfo.getChannelId() : channelId);
        XGHelpUtils.addParam(params, "planId", XGInfo.getXGPlanId());
        XGHelpUtils.addParam(params, "ts", SIMPLE_DATE_FORMAT.format(new Date()));
        JSONObject json = null;
        try {
            String sign = XGHelpUtils.getSign(params);
            json = new JSONObject();
            for (NameValuePair data : params) {
                // Pairs are written in list order, so a later pair with a repeated name replaces
                // the earlier one in the JSON.
                json.put(data.getName(), data.getValue());
            }
            json.put("sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a sign there is no body, as with no context.
        return json == null ? null : json.toString();
    }

    public static String sendPostBodyMessage(Context context, List<NameValuePair> params) {
        return sendPostBodyMessage(context, params, null);
    }

    /**
     * A JSONException from put goes to the caller, unlike the method above, which catches it.
     */
    public static String params2Json(List<NameValuePair> params) throws JSONException {
        JSONObject json = new JSONObject();
        for (NameValuePair data : params) {
            json.put(data.getName(), data.getValue());
        }
        return json.toString();
    }
}
