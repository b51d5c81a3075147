/*
 * Fetches the game's SDK configuration from the server and acts on it. initSyveRioConfig posts a
 * body carrying the productId to the auth URL plus /getGameConfig. A non-200 reply reports failure
 * at once; a 200 reply is handled on the UI thread. There, a "0" code first checks for a newer
 * privacy agreement, then stores the raw "data" JSON in shared preferences, notifies the listener
 * and sets GameConfig.openActivationCode. The agreement check compares the server's update time
 * with the "agreeXgPrivacyTime" stored when the user last agreed. Agreeing in the dialog writes
 * that time again. The listener is optional throughout.
 */
package com.syverio.client.core.service;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.StringUtil;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.GameConfig;
import com.syverio.client.core.utils.HttpHelpUtils;

import java.net.HttpURLConnection;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class InitService {
	/**
	 * Server "code" value that means the configuration was returned; it is compared as a string.
	 */
	private static final String GET_CONFIG_SUCCESS = "0";
	
	private static final String GET_XG_CONFIG_URL = "/getGameConfig";
	
	public interface OnSyveRioConfigListener {
		void onInitSuccess();
		
		void onInitFailed();
	}
	
	/**
	 * 从服务端获取XG sdk配置
	 * @param activity
	 */
	public static void initSyveRioConfig(final Activity activity) {
		// Same request with no listener; the result is then seen only through the logs and the
		// saved configuration.
		initSyveRioConfig(activity, null);
	}
	
	
	/**
	 * 初始化XG sdk配置
	 * @param activity
	 * @param listener
	 */
	public static void initSyveRioConfig(final Activity activity, final OnSyveRioConfigListener listener) {
		XGLog.i("initSyveRioConfig start");
		LinkedList<NameValuePair> param = new LinkedList<NameValuePair>();
        XGHelpUtils.addParam(param, "productId", XGInfo.getXgProductId());
        String body = HttpHelpUtils.sendPostBodyMessage(activity, param);
        XGLog.i("requestBody : " + body);
        HttpUtils.executeHttpPost(XGInfo.getXGAuthUrl() + GET_XG_CONFIG_URL, body, true, new IHttpExecuteCallback() {
            @Override
            public void callback(final int resultCode, final String responseData) {
            	if (resultCode == HttpURLConnection.HTTP_OK) {
					// The JSON parsing, dialog and listener run on the activity's UI thread,
					// because the agreement check may show a dialog.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							XGLog.i("getGameConfig responseData = " + responseData);
							try {
								JSONObject configObj = new JSONObject(responseData);
								String errorCode = configObj.getString("code");
								// getJSONObject throws when "data" is missing, even if the code is
								// not "0"; the catch below then reports onInitFailed.
								JSONObject data = configObj.getJSONObject("data");
								// A non-"0" code with valid data reports onInitFailed too.
								if (GET_CONFIG_SUCCESS.equals(errorCode)) {
									// 检测游戏协议更新
									String agreementUpdateTime = data.optString("agreementUpdateTime");
									// The agreement check runs before the configuration is saved
									// and before the listener fires. A non-numeric update time
									// throws here and ends in onInitFailed.
									checkAgreementUpdate(activity, agreementUpdateTime);

									// 保存启动配置数据
									saveSdkConfig(activity, configObj.optString("data"));
									if (listener != null) {
										listener.onInitSuccess();
									}

									// The flag read by LoginService is set only after
									// onInitSuccess returns, so code running inside onInitSuccess
									// still sees the previous value.
									GameConfig.openActivationCode = data.optBoolean("openActivationCode", false);
								} else if (listener != null) {
									listener.onInitFailed();
								}

							} catch (Throwable e) {
								XGLog.w("parseConfig error " + e);
								if (listener != null) {
									listener.onInitFailed();
								}
							}
						}
					});
				} else {
					// The failure path calls the listener straight from the HTTP callback, without
					// runOnUiThread, unlike the success path.
					XGLog.i("initSyveRioConfig失败，客户端网络异常或服务端接口异常, code = " + resultCode);
					if (listener != null) {
						listener.onInitFailed();
					}
				}

            }
        });
	}
	
	/**
	 * 保存sdk启动配置至本地
	 * @param context
	 * @param data
	 */
	private static void saveSdkConfig(Context context, String data) {
		XGSharePreferenceUtils sharedPreferenceUtils = XGSharePreferenceUtils.getInstance(context);
		// The whole "data" object is stored as one JSON string under a fixed key, replacing any
		// earlier configuration.
		sharedPreferenceUtils.setStringValue("syverio_config_key", data);
	}
	
	/**
	 * 检测游戏协议更新，如果有更新协议提示用户
	 * @param agreementUpdateTime
	 */
	private static void checkAgreementUpdate(final Activity activity, String agreementUpdateTime) {
		// With no privacy URL configured, agreement updates are never checked.
		if(StringUtil.isEmpty(XGInfo.getXGPrivacyUrl())) {
			return;
		}
		if (!StringUtil.isEmpty(agreementUpdateTime)) {
			boolean isHadBeenAgree = XGHelpUtils.isHadBeenAgree(activity);
			// The update dialog appears only to users who already agreed once and whose stored
			// agreement time is older than the server's update time.
			if (isHadBeenAgree && isNotAgreeLatestXgPrivacy(activity, Long.valueOf(agreementUpdateTime))) {
				XGLog.i("show update agreement");
				SYVERIO.getInstance().showPrivacyDialog(activity, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						XGSharePreferenceUtils sharedPreferenceUtils = XGSharePreferenceUtils.getInstance(activity);
						// Storing the current time as the agreement time makes the next check
						// return false for the same update time.
						sharedPreferenceUtils.setLongValue("agreeXgPrivacyTime", System.currentTimeMillis());
						XGLog.i("agree new agreement");
					}
				});
			}
		}
	}
	
	/**
	 * 判断是否是同意了最新的XG协议，对比协议更新时间和上次同意协议时间
	 * @param context
	 * @param agreementUpdateTime
	 * @return
	 */
	private static boolean isNotAgreeLatestXgPrivacy(Context context, Long agreementUpdateTime) {
	    
	    XGSharePreferenceUtils sharedPreferenceUtils = XGSharePreferenceUtils.getInstance(context);
	    long lastAgreeAgreementTime = sharedPreferenceUtils.getLongValue("agreeXgPrivacyTime");
	    XGLog.i("isNotAgreeLatestXgPrivacy agreementUpdateTime: " + agreementUpdateTime 
	            + " currentTime:" + System.currentTimeMillis() + " lastAgreeAgreementTime:" + lastAgreeAgreementTime);
	    // The update must already be in effect and newer than the last agreement: with update
	    // 1000, now 2000 and last agreement 500, the result is true. With last agreement 1500, or
	    // with now 900, the result is false.
	    if (System.currentTimeMillis() > agreementUpdateTime && agreementUpdateTime > lastAgreeAgreementTime) {
	        return true;
	    } else {
	        return false;
	    }
	}

}
