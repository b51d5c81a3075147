/*
 * Sends a gift-code redemption to the activity server and reports the parsed result through an
 * ActivityCallBack. exchangeGiftCode collects app, channel and player fields into an ordered
 * name/value list, signs that list, copies it into a JSON object and posts it to the exchange path
 * under XGInfo's activity URL. The HTTP reply is turned into a ResponseInfo by ResponseInfoBuilder
 * and handed to onExchangeGiftCodeFinish.
 */
package com.syverio.client.webapi.service;

import com.syverio.client.api.callback.ActivityCallBack;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.webapi.util.ResponseInfoBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class GiftService {

	/**
	 * Produces a 14-digit timestamp for the ts field; Locale.US keeps the digits ASCII whatever
	 * the device locale.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss",
            Locale.US);
	
	/**
	 * 兑换礼包码
	 * @param userId 用户id(玩家辨识id)
	 * @param roleId 角色id
	 * @param zoneId 区id
	 * @param serverId 服务器id
	 * @param callback 回调函数
	 */
	public void exchangeGiftCode(String userId, String roleId, String zoneId, String serverId, String giftCode, 
			String dispatchUrl, String customInfo, final ActivityCallBack callback) {
		JSONObject param = new JSONObject();

		try {
			List<NameValuePair> paramList = new ArrayList<>();
			XGHelpUtils.addParam(paramList, "appId", XGInfo.getXGAppId());
			XGHelpUtils.addParam(paramList, "channelId", XGInfo.getChannelId());
			XGHelpUtils.addParam(paramList, "giftCode", giftCode);
			XGHelpUtils.addParam(paramList, "roleId", roleId);
			XGHelpUtils.addParam(paramList, "zoneId", zoneId);
			XGHelpUtils.addParam(paramList, "serverId", serverId);
			XGHelpUtils.addParam(paramList, "ts", SIMPLE_DATE_FORMAT.format(new Date()));
			XGHelpUtils.addParam(paramList, "version", "v2");
			XGHelpUtils.addParam(paramList, "dispatchUrl", dispatchUrl);
			XGHelpUtils.addParam(paramList, "customInfo", customInfo);
			// getSign is evaluated before this addParam runs, so the signature covers every field
			// above but not itself; a new field must be added before this line to be signed.
			XGHelpUtils.addParam(paramList, "sign", XGHelpUtils.getSign(paramList));

			// Field order stops mattering here, since the JSON object is keyed by name and each
			// name in the list is distinct.
			for(NameValuePair nvp:paramList){
				param.put(nvp.getName(), nvp.getValue());
			}

		} catch (Throwable e) {
			e.printStackTrace();
			XGLog.e("Exception when exchangeGiftCode", e);
		}
		
		// If building the parameters threw, the request below is still posted with whatever fields
		// reached the JSON object, possibly none.
		final ResponseInfo responseInfo = new ResponseInfo();
		XGLog.i("exchangeGiftCode param = " + param);
		HttpUtils.executeHttpPost(XGInfo.getXgActivityUrl() + "/push/gift/exchange", param.toString(), true, new IHttpExecuteCallback() {
			@Override
			public void callback(int code, String data) {
				XGLog.i("exchangeGiftCode code = " + code + " data = " + data);
				// The ResponseInfo created outside the callback is filled from the status code and
				// body, then passed to the caller.
				ResponseInfoBuilder.handleHttpResponse(responseInfo, code, data);
				callback.onExchangeGiftCodeFinish(responseInfo);
			}
		});
	}
}
