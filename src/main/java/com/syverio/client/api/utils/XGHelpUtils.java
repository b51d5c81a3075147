package com.syverio.client.api.utils;

import android.content.Context;

import com.syverio.client.core.utils.SignUtils;

import java.util.List;

import org.apache.http.NameValuePair;

public class XGHelpUtils {

    /**
     * Preference key of the time (epoch millis) the user agreed to the SDK's privacy terms; 0 means
     * disagreed.
     */
    public static final String KEY_AGREE_PRIVACY_TIME = "agreeXgPrivacyTime";

    /**
     * Empty or null values are left out, so they are neither sent nor signed.
     */
    public static void addParam(List<NameValuePair> params, String key, String value) {
        SignUtils.addParam(params, key, value);
    }

    /**
     * Signs with the app key from the settings; SignUtils builds the exact string.
     */
    public static String getSign(List<NameValuePair> params) throws Exception {
        return SignUtils.getSign(params);
    }

    /**
     * Any positive stored time counts as agreed; a missing key reads as 0, which means not agreed.
     */
    public static boolean isHadBeenAgree(Context context) {
        return XGSharePreferenceUtils.getInstance(context).getLongValue(KEY_AGREE_PRIVACY_TIME) > 0;
    }
}
