/*
 * Runs a two-step activation-code check against the auth server and sends each outcome to
 * listeners or to the screen. requestXGActivationCode posts the user's auth data. The reply either
 * reports success or failure at once, or, on code "4000", opens XGActivationDialog. That dialog
 * calls verifyXGActivationCode with the typed code and reports the final result through the
 * listener stored here. Because the listener is static and the language lives in the singleton, a
 * request must run before the dialog can report, and setLanguage affects every later request and
 * verification.
 */
package com.syverio.client.core.activationcode;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.syverio.client.api.update.HotUpdate;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.StringUtil;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.dialog.XGActivationDialog;
import com.syverio.client.core.log.XGLog2;
import com.syverio.client.core.utils.HttpHelpUtils;
import com.syverio.client.core.utils.ToastUtil;
import com.syverio.client.core.utils.XGChannelCoreUtils;

import java.net.HttpURLConnection;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class XGActivationCode {
	private static final String MODULE_NAME = "syverio-core";
	private static final String REQUEST_XG_ACTIVATION_CODE_URL = "/activation/code/request";
	private static final String VERIFY_XG_ACTIVATION_CODE_URL = "/activation/code/exchange";

	/**
	 * Values of the "code" field in the server's JSON reply; verification only checks SUCCESS, so
	 * every other code there is a failure.
	 */
	private static final String SUCCESS = "0";
	private static final String INPUT_ACTIVATION_CODE = "4000";

	private static XGActivationCode instance = null;

	/**
	 * Static so the activation dialog, which has no reference to the caller, can report the final
	 * outcome; each requestXGActivationCode call replaces it, so only the latest caller is told.
	 */
	private static XGActivationCodeListener xgActivationCodeListener;

	/**
	 * Empty means no language parameter is sent; a non-empty value is added to both the request
	 * and the verify bodies.
	 */
	private String language="";

	/**
	 * Lazily creates the one shared instance; the outer null check skips locking once it exists.
	 */
	public static XGActivationCode getInstance() {
		if (instance == null) {
			synchronized (XGActivationCode.class) {
				if (instance == null) {
					instance = new XGActivationCode();
				}
			}
		}
		return instance;
	}

	public static XGActivationCodeListener getXgActivationCodeListener() {
		return xgActivationCodeListener;
	}

	public void setLanguage(String language){
		this.language=language;
	}

	/**
	 * The context must be an Activity, since failure paths cast it to post toasts and the dialog.
	 * Sends uid, authInfo, deviceId, channelVersion and an optional language. A "0" reply reports
	 * success, "4000" opens the input dialog and leaves the listener waiting on it, and any other
	 * code reports failure with the server's message.
	 */
	public void requestXGActivationCode(final Context context, final String authInfo,final String extraInfo, final XGActivationCodeListener listener) {
		// Stored first so the activation dialog opened later reports to this same listener.
		xgActivationCodeListener = listener;
		LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
		XGHelpUtils.addParam(params, "uid", XGChannelCoreUtils.getUidByAuthInfo(authInfo));
		XGHelpUtils.addParam(params, "authInfo", authInfo);
		XGHelpUtils.addParam(params, "deviceId", XGInfo.getXGDeviceId());
		XGHelpUtils.addParam(params, "channelVersion", HotUpdate.getAESChannelVersion(context));

		if(!TextUtils.isEmpty(language)){
			XGHelpUtils.addParam(params, "language", language);
			XGLog2.i(MODULE_NAME, "requestXGActivationCode language = " + language);
		}

		String request = HttpHelpUtils.sendPostBodyMessage(context, params,extraInfo);
		// With no auth URL configured, activation counts as passed and no network call is made.
		if (StringUtil.isEmpty(XGInfo.getXGAuthUrl())) {
			listener.ActivatedSuccess();
			return;
		}
		XGLog.i("requestXGActivationCode , request body : " + request);
		HttpUtils.executeHttpPost(XGInfo.getXGAuthUrl() + REQUEST_XG_ACTIVATION_CODE_URL, request, true,
				new IHttpExecuteCallback() {

					@Override
					public void callback(int httpCode, String response) {
						// Only HTTP 200 is parsed; any other status is reported as a network
						// error, both by toast and to the listener.
						if (httpCode == HttpURLConnection.HTTP_OK) {
							try {
								// getString throws JSONException when "code" or "msg" is missing
								// or the body is not JSON, so such replies reach the catch below
								// and fail with the parser's message.
								JSONObject jsonObject = new JSONObject(response);
								String code = jsonObject.getString("code");
								final String msg = jsonObject.getString("msg");
								if (SUCCESS.equals(code)) {
									listener.ActivatedSuccess();
								} else if (INPUT_ACTIVATION_CODE.equals(code)) {//需要输入激活码
									inputActivationCode(context, authInfo);
								} else {
									// The listener is called first; the toast dialog with the same
									// message is then posted to the UI thread.
									listener.ActivatedFail(msg);
									((Activity) context).runOnUiThread(new Runnable() {
										public void run() {
											ToastUtil.showToastDialog(context, msg);
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.ActivatedFail(e.getMessage());
							}
						} else {
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									ToastUtil.showToast(context, "网络异常，请检查网络");
								}
							});
							listener.ActivatedFail("网络异常，请检查网络");
						}
					}
				});
	}

	/**
	 * Same as the four-argument form with extraInfo passed as null.
	 */
	public void requestXGActivationCode(final Context context, final String authInfo, final XGActivationCodeListener listener) {
		XGActivationCode.this.requestXGActivationCode(context,authInfo,null,listener);
	}

	/**
	 * The dialog keeps authInfo so its activate button verifies the typed code for the same
	 * account; creating and showing it are posted to the UI thread.
	 */
	private void inputActivationCode(final Context context, final String authInfo) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XGActivationDialog xgActivationDialog = new XGActivationDialog(context, authInfo);
				xgActivationDialog.show();
			}
		});
	}

	/**
	 * Called by XGActivationDialog with the typed code; unlike the request, it sends no deviceId
	 * and no extraInfo. JSON errors and non-zero codes go to the given verify listener, but a
	 * non-200 status goes, after a toast, to the stored activation listener's ActivatedFail.
	 */
	public void verifyXGActivationCode(final Context context, String authInfo, String activationCode, final XGVerifyActivationCodeListener verifyActivationCodeListener) {
		LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
		XGHelpUtils.addParam(params, "uid", XGChannelCoreUtils.getUidByAuthInfo(authInfo));
		XGHelpUtils.addParam(params, "authInfo", authInfo);
		XGHelpUtils.addParam(params, "activationCode", activationCode);
		XGHelpUtils.addParam(params, "channelVersion", HotUpdate.getAESChannelVersion(context));

		if(!TextUtils.isEmpty(language)){
			XGHelpUtils.addParam(params, "language", language);
			XGLog2.i(MODULE_NAME, "verifyXGActivationCode language = " + language);
		}

		String request = HttpHelpUtils.sendPostBodyMessage(context, params);

		HttpUtils.executeHttpPost(XGInfo.getXGAuthUrl() + VERIFY_XG_ACTIVATION_CODE_URL, request, true,
				new IHttpExecuteCallback() {
					@Override
					public void callback(int httpCode, String response) {
						if (httpCode == HttpURLConnection.HTTP_OK) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String code = jsonObject.getString("code");
								String msg = jsonObject.getString("msg");
								if (SUCCESS.equals(code)) {
									verifyActivationCodeListener.verifyActivationCodeSuccess();
								} else {
									verifyActivationCodeListener.verifyActivationCodeFail(msg);
								}
							} catch (JSONException e) {
								verifyActivationCodeListener.verifyActivationCodeFail(e.getMessage());
							}
						} else {
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									ToastUtil.showToast(context, "网络异常，请检查网络");
								}
							});
							getXgActivationCodeListener().ActivatedFail("网络异常，请检查网络");
						}
					}
				});
	}
}
