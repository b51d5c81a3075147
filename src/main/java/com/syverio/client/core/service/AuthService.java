/*
 * Builds the Base64 login token that a channel login hands to the server. The main authInfo
 * overload puts app, channel, plan, timestamp, token, uid, device and user-name pairs into a list,
 * plus the ad channel id and extData when present. It signs that list with SignUtils.getSign,
 * copies every pair and the signature into a JSON object, and Base64-encodes its text. The shorter
 * overloads only fill in defaults from XGInfo. The uid of the latest call is kept in a static
 * field for getUid.
 */
package com.syverio.client.core.service;

import android.text.TextUtils;
import android.util.Base64;

import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.utils.SignUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AuthService {

	// 渠道广告ID定义
	private static final String CONFIG_KEY_AD_CHANNEL_ID = "XgAdChannelId";

	/**
	 * Shared static uid of the most recent authInfo call; it starts as an empty string and is
	 * overwritten before the token is built, so it changes even when encoding then fails.
	 */
	private static String mUid = "";

	public static String authInfo(String channelid, String planId,
			String channelAuthToken, String uid, String channelUserName,
			String extData) {
		String ret = "";
		try {
			AuthService.mUid = uid;
			List<NameValuePair> param = new LinkedList<NameValuePair>();
			SignUtils.addParam(param, "xgAppId", XGInfo.getXGAppId());
			SignUtils.addParam(param, "channelId", channelid);
			// The current time is formatted with SignUtils' shared date format, so the signature
			// also covers when the token was made.
			SignUtils.addParam(param, "ts",
					SignUtils.SIMPLE_DATE_FORMAT.format(new Date()));
			SignUtils.addParam(param, "planId", planId);
			SignUtils.addParam(param, "authToken", channelAuthToken);
			SignUtils.addParam(param, "uid", uid);
			SignUtils.addParam(param, "deviceId", XGInfo.getXGDeviceId());
			SignUtils.addParam(param, "name", channelUserName);
			String adChannelId = XGInfo.getValue(CONFIG_KEY_AD_CHANNEL_ID);
			if (!TextUtils.isEmpty(adChannelId)) {
				SignUtils.addParam(param, "adChannelId", adChannelId);
			}
			if (extData != null) {
				SignUtils.addParam(param, "extData", extData);
			}
			// The signature is computed before "sign" is added to the JSON, so the signature never
			// covers itself; only the pairs in the list are signed.
			String sign = SignUtils.getSign(param);
			JSONObject json = new JSONObject();
			for (NameValuePair nvp : param) {
				json.put(nvp.getName(), nvp.getValue());
			}
			json.put("sign", sign);
			// NO_WRAP keeps the encoded token on a single line with no line breaks; getBytes uses
			// the platform default charset.
			ret = new String(Base64.encode(json.toString().getBytes(),
					Base64.NO_WRAP));
		} catch (Exception ex) {
			// Any failure is only logged, and ret stays the empty string, so callers must treat ""
			// as "no token".
			XGLog.e("gen auth info failed", ex);
		}
		return ret;
	}

	public static String authInfo(String channelid, String planId,
			String channelAuthToken, String uid, String channelUserName) {
		return authInfo(channelid, planId, channelAuthToken, uid,
				channelUserName, null);
	}

	public static String authInfo(String channelAuthToken, String uid,
			String channelUserName) {
		// Channel and plan come from XGInfo, and extData is passed as null, so no extData pair is
		// added.
		return authInfo(XGInfo.getChannelId(), XGInfo.getXGPlanId(),
				channelAuthToken, uid, channelUserName);
	}

	public static String authInfo(String channelAuthToken, String uid,
			String channelUserName, String extData) {
		return authInfo(XGInfo.getChannelId(), XGInfo.getXGPlanId(),
				channelAuthToken, uid, channelUserName, extData);
	}

	public static String getUid() {
		return mUid;
	}

}
