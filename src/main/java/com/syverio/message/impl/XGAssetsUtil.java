/*
 * Looks up the push-data URL, checking a cache, then XGInfo's clientPushDataUrl value, then the
 * url entry of message.properties in the app assets.
 */
package com.syverio.message.impl;

import android.content.Context;
import android.text.TextUtils;

import com.syverio.client.api.utils.XGInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XGAssetsUtil {
	private static final String CONFIG_NAME = "message.properties";
	/**
	 * Once a non-empty URL is stored it is returned on every later call and never read again.
	 */
	private static String cachedUrl = null;
	public static String getUrlConfig(Context context) {
		if (!TextUtils.isEmpty(cachedUrl)) {
			return cachedUrl;
		}
		cachedUrl = XGInfo.getValue("clientPushDataUrl", "");
		if (!TextUtils.isEmpty(cachedUrl)) {
			return cachedUrl;
		}
		Properties properties = new Properties();
		// A missing asset leaves cachedUrl null.
		try (InputStream inputStream = context.getAssets().open(CONFIG_NAME)) {
			properties.load(inputStream);
			cachedUrl = properties.getProperty("url", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cachedUrl;
	}
}
