/*
 * Helpers for channel login data. One reads the uid from Base64-encoded JSON auth info. The other
 * reads the success code from the error-code class at run time.
 */
package com.syverio.client.core.utils;

import android.util.Base64;
import android.util.Log;

import com.syverio.client.api.XGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class XGChannelCoreUtils {

    public static String getUidByAuthInfo(String authInfoBase64) {
        byte[] decodedInfoBytes = null;
        try {
            decodedInfoBytes = Base64.decode(authInfoBase64.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            // After a first decode failure, decoding is retried once with every space turned into
            // '+'.
            String repairedAuthInfo = authInfoBase64.replace(' ', '+');
            try {
                decodedInfoBytes = Base64.decode(repairedAuthInfo.getBytes(), Base64.DEFAULT);
            } catch (Exception retryError) {
                Log.e("syverio", "[XGChannelUtil] The string base64-decode failed.", e);
            }
        }
        // Any failure leaves uid as "". If both decodes fail, the bytes stay null, so new String
        // throws a NullPointerException that is caught below, and a missing "uid" key is caught
        // there too. authInfoBase64 itself must not be null, since the replace call above would
        // then throw from inside the catch.
        String uid = "";
        try {
            JSONObject jsonObject = new JSONObject(new String(decodedInfoBytes));
            uid = jsonObject.getString("uid");
        } catch (JSONException | NullPointerException je) {
            Log.e("syverio", "[XGChannelUtil] get uid by authInfoObject failed.", je);
        }
        return uid;
    }

    public static int getXGSuccessCode() {
        int successCode = XGErrorCode.SUCCESS;
        try {
            Class<?> xgErrorCode = Class.forName("com.syverio.client.api.XGErrorCode");
            // getInt(null) reads the static field. Any reflection failure keeps the value assigned
            // above from the compiled constant.
            successCode = xgErrorCode.getField("SUCCESS").getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCode;
    }

}
