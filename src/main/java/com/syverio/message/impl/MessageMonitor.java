/*
 * Handles push lifecycle events. onStartMsgPush reports the device token and account alias to a
 * configured server: it gathers app fields from XGInfo, builds a sorted key=value string from them
 * with HMACSHA1Util, signs it with the app key, writes the same fields plus the sign into a
 * hand-built JSON body and posts it to the URL from XGAssetsUtil. The receive, open and dismiss
 * callbacks wrap the message type in a PushInfo and pass it to MessageHandler, while the tag
 * callbacks do nothing.
 */
package com.syverio.message.impl;

import android.text.TextUtils;
import android.util.Log;

import com.syverio.client.api.entity.PushInfo;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.message.api.MessageConstants;
import com.syverio.client.message.api.MessageHandler;
import com.syverio.client.message.callback.IMessageMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageMonitor implements IMessageMonitor{

	@Override
	public void onStartMsgPush(String accountId,String deviceToken) {
		//设置排他alias
		MessageHandler.getInstance().getActivityHandler().addExclusiveAlias(accountId, XGInfo.getChannelId());
		String appId = XGInfo.getXGAppId();
		String appVersionCode = XGInfo.getAppVersionCode();
		String versionName = XGInfo.getAppVersion();
		String aliasType = XGInfo.getChannelId();
		String packageName = XGInfo.getPackageName();
		// The 24-hour clock; the same string goes into both the sign and the body, so they agree.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Only non-blank values enter this object, and its sorted keys fix the signed text: alias,
		// aliasType, appId, appVersionCode, appVersionName, channelType, deviceToken, packageName,
		// platform, timestamp, umsdkVersion, each written as key=value and joined with &.
		JSONObject jsonObject = new JSONObject();
			try {
				HMACSHA1Util.addValuesignJSJsonObject("appId",appId,jsonObject);
				// The SDK version string appears here and again in the body, so the two must
				// change together.
				HMACSHA1Util.addValuesignJSJsonObject("umsdkVersion", "2.6.0",jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("appVersionCode", appVersionCode,jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("appVersionName", versionName,jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("alias", accountId,jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("deviceToken", deviceToken,jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("aliasType", aliasType,jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("packageName", packageName,jsonObject);
				// The timestamp follows the device default locale, because no locale is given to
				// its formatter.
				HMACSHA1Util.addValuesignJSJsonObject("timestamp", time,jsonObject);
				HMACSHA1Util.addValuesignJSJsonObject("platform", "android", jsonObject);
                HMACSHA1Util.addValuesignJSJsonObject("channelType", "TPNS",jsonObject);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String nosign="";
			nosign=HMACSHA1Util.jsonToStringSign(jsonObject);
			Log.i("xgmessage", "oldsign is: "+nosign.toString());
			String sign = "";
			try {
				// On any failure sign stays "" and the request is still sent with an empty sign.
				sign = HMACSHA1Util.bytesToHexString(HMACSHA1Util.HmacSHA1Encrypt(nosign, XGInfo.getXGAppKey())).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("xgmessage", "sign is: "+sign);
			// The body is built by hand from the same values the sign was computed from; the sign
			// field appears only here and is not part of the signed text.
			StringBuffer messageBody = new StringBuffer();
			messageBody.append("{");
			messageBody.append("\"appId\":\""+appId+"\",");
			messageBody.append("\"umsdkVersion\":\""+"2.6.0"+"\",");
			messageBody.append("\"appVersionCode\":\""+appVersionCode+"\",");
			messageBody.append("\"appVersionName\":\""+versionName+"\",");
			messageBody.append("\"deviceToken\":\""+deviceToken+"\",");
			messageBody.append("\"alias\":\""+accountId+"\",");
			messageBody.append("\"aliasType\":\""+aliasType+"\",");
			messageBody.append("\"packageName\":\""+packageName+"\",");
			messageBody.append("\"timestamp\":\""+time+"\",");
			messageBody.append("\"sign\":\""+sign+"\",");
			messageBody.append("\"platform\":\"android\",");
            messageBody.append("\"channelType\":\"TPNS\"");
			messageBody.append("}");
			Log.i("xgmessage", "body is: "+messageBody.toString());

			// With no URL from XGInfo or the assets file the method stops here and nothing is
			// posted.
			String url = XGAssetsUtil.getUrlConfig(MessageApplicationHandler.mApplication);
			if (TextUtils.isEmpty(url)) {
				XGLog.e("clientPushDataUrl is null");
				return;
			}
			XGLog.i("send msg to " + url + ", body is " + messageBody.toString());
			// The reply is only logged; callers get no result or error from this method.
			HttpUtils.executeHttpPost(url, messageBody.toString(), true, new IHttpExecuteCallback() {
				@Override
				public void callback(int code, String data) {
					XGLog.i("receive message return, code : " + code + ", data : " + data);
				}
			});
	}

	@Override
	public void onAddTag(String[] value) {
		// NO-OP
	}

	@Override
	public void onDelTag(String[] value) {
		// NO-OP
	}

	@Override
	public void onListTag(String[] value) {
		// NO-OP
	}

	@Override
	public void onUpdateTag(String[] value) {
		// NO-OP
	}


	@Override
	public void onReceiveMessage(MessageConstants.MessageType type) {
		// A null type throws on toString; the PushInfo carries only the message type.
		PushInfo pushInfo = new PushInfo();
		pushInfo.setMsgType(type.toString());
		MessageHandler.getInstance().onPushMessage(pushInfo);
	}

	@Override
	public void onOpenMessage(MessageConstants.MessageType type, MessageConstants.MessageOpenType openType) {
		PushInfo pushInfo = new PushInfo();
		// The open type is not forwarded; opens, receives and dismisses all produce the same
		// PushInfo with only the message type set.
		pushInfo.setMsgType(type.toString());
		MessageHandler.getInstance().onPushMessage(pushInfo);
	}
	
	@Override
	public void onDismissMessage(MessageConstants.MessageType type) {
		PushInfo pushInfo = new PushInfo();
		pushInfo.setMsgType(type.toString());
		MessageHandler.getInstance().onPushMessage(pushInfo);
	}
}
