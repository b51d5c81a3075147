/*
 * Asks the auth server for the current account's behavior data with a signed GET request and
 * reports the result to a callback. Both overloads build the same query: app, channel, plan,
 * timestamp, device and uid fields in that order, then a sign appended last, all joined into a
 * query string by params2String. They differ only in how the JSON reply is handed back. The first
 * passes a generic code, its subTag and the data text. The second calls separate success and
 * failure methods with the server's own code and message.
 */
package com.syverio.client.core.utils;

import com.syverio.client.api.XGErrorCode;
import com.syverio.client.api.callback.AccountBehaviorCallback;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.service.AuthService;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AccountUtils {

	/**
	 * Pattern for the "ts" parameter, shared by both overloads: fourteen digits from year down to
	 * second, formatted with the US locale so the digits stay ASCII.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);

	/**
	 * moreInfo is only written to the log, while subTag is passed back unchanged in every callback
	 * call, success or failure.
	 */
	public static void getAccountBehavior(final String moreInfo,
			final XGGenericCallBack callback, final String subTag) {
		try {
			XGLog.i(" start getAccountBehavior params = " + moreInfo
					+ " customInfo = " + subTag);
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			XGHelpUtils.addParam(params, "xgAppId", XGInfo.getXGAppId());
			XGHelpUtils.addParam(params, "channelId", XGInfo.getChannelId());
			XGHelpUtils.addParam(params, "planId", XGInfo.getXGPlanId());
			XGHelpUtils.addParam(params, "ts",
					SIMPLE_DATE_FORMAT.format(new Date()));
			XGHelpUtils.addParam(params, "deviceId", XGInfo.getXGDeviceId());
			XGHelpUtils.addParam(params, "uid", AuthService.getUid());
			// The sign is computed from the list as it stands at this point, which holds the six
			// fields above but not the sign itself.
			XGHelpUtils.addParam(params, "sign", XGHelpUtils.getSign(params));

			String url = XGInfo.getXGAuthUrl()
					+ "/account/behavior/request" + params2String(params);
			HttpUtils.executeHttpGet(url, true, new IHttpExecuteCallback() {

				@Override
				public void callback(int responseCode, String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// optString gives "" when "code" is missing, so parseInt throws and the
						// catch below reports 9999 with empty data.
						int code = Integer.parseInt(jsonObject
								.optString("code"));
						String data = jsonObject.optString("data");
						XGLog.i("getAccountBehavior result. code = "
								+ responseCode + " data = " + response);
						// Success needs both HTTP 200 and code 0. For example, HTTP 200 with code
						// 3 goes to the failure branch, which here reports 9999 but still passes
						// the data text.
						if (responseCode == HttpURLConnection.HTTP_OK && 0 == code) {
							callback.onXGGenericCallBack(
									XGErrorCode.SUCCESS, subTag, data);
						} else
							callback.onXGGenericCallBack(
									9999, subTag, data);

					} catch (Throwable e) {
						callback.onXGGenericCallBack(9999, subTag, "");
						e.printStackTrace();
					}
				}
			});
			XGLog.i("getAccountBehavior url = " + url);
		} catch (Throwable e) {
			// A failure while building the request, for example in the sign or URL step, is
			// reported as 9999 with empty data.
			callback.onXGGenericCallBack(9999, subTag, "");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same request as the overload above, without subTag or logging of inputs. Failures
	 * carry the server's code and msg, or 9999 with the exception message when the reply cannot be
	 * parsed or the request cannot be built.
	 */
	public static void getAccountBehavior(final AccountBehaviorCallback callback){
		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			XGHelpUtils.addParam(params, "xgAppId", XGInfo.getXGAppId());
			XGHelpUtils.addParam(params, "channelId", XGInfo.getChannelId());
			XGHelpUtils.addParam(params, "planId", XGInfo.getXGPlanId());
			XGHelpUtils.addParam(params, "ts",
					SIMPLE_DATE_FORMAT.format(new Date()));
			XGHelpUtils.addParam(params, "deviceId", XGInfo.getXGDeviceId());
			XGHelpUtils.addParam(params, "uid", AuthService.getUid());
			XGHelpUtils.addParam(params, "sign", XGHelpUtils.getSign(params));

			String url = XGInfo.getXGAuthUrl()
					+ "/account/behavior/request" + params2String(params);
			HttpUtils.executeHttpGet(url, true, new IHttpExecuteCallback() {

				@Override
				public void callback(int responseCode, String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int code = Integer.parseInt(jsonObject
								.optString("code"));
						String msg = jsonObject.optString("msg");
						String data = jsonObject.optString("data");
						XGLog.i("getAccountBehavior result. code = "
								+ responseCode + " data = " + response);
						if (responseCode == HttpURLConnection.HTTP_OK && 0 == code) {
							callback.getAccountBehaviorSuccess(data);
						}else{
							// For example, HTTP 200 with {"code":"5","msg":"x"} calls
							// getAccountBehaviorFail(5, "x"), and HTTP 500 with code 0 calls it
							// with code 0 and that msg.
							callback.getAccountBehaviorFail(code, msg);
						}

					} catch (Throwable e) {
						callback.getAccountBehaviorFail(9999, e.getMessage());
						e.printStackTrace();
					}
				}
			});
			XGLog.i("getAccountBehavior url = " + url);
		} catch (Throwable e) {
			callback.getAccountBehaviorFail(9999, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Joins the pairs as name=value in list order with '&' between them after a leading '?'. For
	 * example, [a=1, b=2] gives "?a=1&b=2", and an empty list gives "?".
	 */
	private static String params2String(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder("?");
		for (int i = 0; i < params.size(); i++) {
			NameValuePair param = params.get(i);
			sb.append(param.getName()).append("=").append(param.getValue());
			if (i < params.size() - 1)
				sb.append("&");
		}
		return sb.toString();
	}
}
