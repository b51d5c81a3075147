/*
 * Creates, cancels and test-notifies payment orders on the recharge server. createOrder rejects a
 * call while another request is in flight or within 10 s of the last accepted one. Otherwise it
 * sends a signed GET URL built from the PayInfo and app and device values, then posts the reply to
 * the UI thread for process. process checks HTTP 200 and a "0" code, copies "data" into a
 * CreateOrderResponse and recomputes the signature over the data fields. Only a matching signature
 * reaches OrderCallBack.onOrderCreated; each failure goes to PayCallBack.onPayFail with 2010, or
 * 2070 when throttled. cancelOrder and testChannelNotify send their requests and only log the
 * outcome. All calls share the static lastTime and isCreating state.
 */
package com.syverio.client.core.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.fenredor.data.client.whalesdk.impl.utils.JSONUtil;
import com.syverio.client.api.utils.StringUtil;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.entity.CreateOrderResponse;
import com.syverio.client.core.entity.CreateOrderResponseData;
import com.syverio.client.core.utils.SignUtils;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OrderService {

    // 每个订单至少间隔10000毫秒才可以继续创建订单，要保证前一个订单已经创建完成
    private static long lastTime;
    
    /**
     * True from an accepted createOrder until its HTTP callback fires, or until building the
     * request throws; while set, new orders are rejected.
     */
    private static AtomicBoolean isCreating = new AtomicBoolean(false);

    // 异常返回码
    private static List<String> antiadditionCodeList = Arrays.asList("-12", "-13", "-14", "-15", "-16", "-17", "-18", "-19", "-20");

    // 通知游戏服务器支付结果的URL配置项
    private static final String PARAM_XG_PAY_NOTIFY_URL = "xgPayNotifyUrl";

    // 渠道广告ID定义
    private static final String CONFIG_KEY_AD_CHANNEL_ID = "XgAdChannelId";

    public static void createOrder(Activity activity, String channelAppId, PayInfo payInfo, OrderCallBack orderCallback, PayCallBack payCallback) {
        // Channel and plan come from XGInfo, and no custom pass-through info is sent.
        createOrder(XGInfo.getChannelId(), XGInfo.getXGPlanId(), activity, channelAppId, payInfo, orderCallback, payCallback, null);
    }

    /**
     * 带自定义参数的创建订单逻辑
     *
     * @param activity
     * @param channelAppId
     * @param payInfo
     * @param orderCallback
     * @param payCallback
     * @param xgCustomInfo  自定义参数
     */
    public static void createOrder(Activity activity, String channelAppId, PayInfo payInfo, OrderCallBack orderCallback, PayCallBack payCallback,
                                   String xgCustomInfo) {
        createOrder(XGInfo.getChannelId(), XGInfo.getXGPlanId(), activity, channelAppId, payInfo, orderCallback, payCallback, xgCustomInfo);
    }

    /**
     * 指定某个渠道的planid进行创建订单及支付流程
     *
     * @param channel
     * @param xgPlanId
     * @param activity
     * @param channelAppId
     * @param payInfo
     * @param orderCallback
     * @param payCallback
     */
    public static void createOrder(String channel, String xgPlanId, Activity activity, String channelAppId, PayInfo payInfo, OrderCallBack orderCallback,
                                   PayCallBack payCallback) {
        // Explicit channel and plan, with no custom pass-through info.
        createOrder(channel, xgPlanId, activity, channelAppId, payInfo, orderCallback, payCallback, null);
    }

    /**
     * 指定某个渠道的planid进行创建订单及支付流程，附带自定义的透传信息
     *
     * @param channel
     * @param xgPlanId
     * @param activity
     * @param channelAppId
     * @param payInfo
     * @param orderCallback
     * @param payCallback
     * @param xgCustomInfo  自定义透传参数
     */
    public static void createOrder(String channel, String xgPlanId, Activity activity, String channelAppId, final PayInfo payInfo,
                                   final OrderCallBack orderCallback, final PayCallBack payCallback, final String xgCustomInfo) {
        try {
            long now = System.currentTimeMillis();
            long diff = now - lastTime;
            // Throttle: if lastTime is 100000, a call at 105000 (diff 5000) is rejected with 2070,
            // and one at 110001 (diff 10001) goes through when nothing is in flight. Rejected
            // calls leave lastTime unchanged, so they do not extend the window.
            if (isCreating.get() || diff <= 10000) {
                PayResult payResult = new PayResult(2070, "Pay failed : order create too frequently",
                        payInfo.getGameTradeNo(), "", String.valueOf(2070), "Pay failed : order create too frequently");
                payCallback.onPayFail(payInfo, payResult);
                XGLog.i("createOrder failed. info : Pay failed : order create too frequently");
                return;
            }
            lastTime = now;
            // Both values are set before the request starts, so any createOrder arriving in the
            // meantime hits the check above.
            isCreating.set(true);
            final Activity mActivity = activity;
            final PayInfo mPayInfo = payInfo;
            final PayCallBack mPayCallBack = payCallback;
            final OrderCallBack mOrderCallBack = orderCallback;
            String requestUrl = getCreateOrderUrl(activity, channelAppId, payInfo, xgCustomInfo, channel, xgPlanId);
            HttpUtils.executeHttpGet(requestUrl, true, new IHttpExecuteCallback() {
                @Override
                public void callback(final int code, final String responseData) {
                    // The flag is cleared before the reply is processed, so a new order can start
                    // (once the window has passed) while this reply is still on its way to the UI
                    // thread.
                    isCreating.set(false);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // process runs on the UI thread, so every pay and order callback it
                            // fires does too.
                            process(code, responseData, mActivity, mPayInfo, mPayCallBack, mOrderCallBack);
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Reached when building the URL fails. isCreating is cleared, so a later call is
            // accepted once the 10 s window has passed.
            isCreating.set(false);
            PayResult payResult = new PayResult(2010, "[XG]order created failed, " + ex.getMessage(), payInfo.getGameTradeNo());
            payCallback.onPayFail(payInfo, payResult);
        }
    }

    private static void process(int code, final String responseData, final Activity activity, final PayInfo payInfo, final PayCallBack payCallback,
                                final OrderCallBack orderCallback) {
        PayResult payResult;
        // A non-200 status fails with the status code in the message; the body is not read.
        if (code != HttpURLConnection.HTTP_OK) {
            XGLog.e("sdkserver http code is not correct, http code is " + code);
            payResult = new PayResult(2010, "[XG]order created failed, http code is " + code, payInfo.getGameTradeNo());
            payCallback.onPayFail(payInfo, payResult);
            return;
        }
        CreateOrderResponse createOrderResponse = null;
        JSONObject json = null;
        try {
            json = new JSONObject(responseData);
            String errorCode = JSONUtil.getString(json, "code");
            // For a non-"0" server code the PayResult message is a small JSON text holding the
            // server's code and msg, with an empty msg when it is missing, so the game can read
            // the server's own code.
            if (!"0".equals(errorCode)) {
                XGLog.e("sdkserver response code is not correct, response is " + responseData);
                JSONObject obj = new JSONObject(responseData);
                XGLog.e("创建订单失败:" + obj.optString("msg"));

                String msgCode = JSONUtil.getString(json, "code");
                String msg = JSONUtil.getString(json, "msg");

                JSONObject msgJson = new JSONObject();
                msgJson.put("code", msgCode);
                msgJson.put("msg", StringUtil.isEmpty(msg) ? "" : msg);

                // 2010 is used for every create-order failure in this method, whatever the cause.
                payResult = new PayResult(2010, msgJson.toString(), payInfo.getGameTradeNo());
                payCallback.onPayFail(payInfo, payResult);
                return;
            }
            // Missing data gives a null dataJson; the JSONUtil calls then decide the outcome, and
            // any exception is turned into a failure.
            JSONObject dataJson = json.optJSONObject("data");
            CreateOrderResponseData data = new CreateOrderResponseData();
            // Each field is copied with JSONUtil.getString, and the signature check below compares
            // against the copied "sign".
            data.setChannelAppId(JSONUtil.getString(dataJson, "channelAppId"));
            data.setXgAppId(JSONUtil.getString(dataJson, "xgAppId"));
            data.setChannelId(JSONUtil.getString(dataJson, "channelId"));
            data.setPlanId(JSONUtil.getString(dataJson, "planId"));
            data.setUid(JSONUtil.getString(dataJson, "uid"));
            data.setTradeNo(JSONUtil.getString(dataJson, "tradeNo"));
            data.setChannelTradeNo(JSONUtil.getString(dataJson, "channelTradeNo"));
            data.setPrepayId(JSONUtil.getString(dataJson, "prepayId"));
            data.setNonceStr(JSONUtil.getString(dataJson, "nonceStr"));
            data.setCustomInfo(JSONUtil.getString(dataJson, "customInfo"));
            data.setGameTradeNo(JSONUtil.getString(dataJson, "gameTradeNo"));
            data.setTokenUrl(JSONUtil.getString(dataJson, "tokenUrl"));
            data.setSubmitTime(JSONUtil.getString(dataJson, "submitTime"));
            data.setSign(JSONUtil.getString(dataJson, "sign"));

            createOrderResponse = new CreateOrderResponse();
            // errorCode is always "0" at this point, because other codes returned above.
            createOrderResponse.setCode(errorCode);
            createOrderResponse.setMsg(JSONUtil.getString(json, "msg"));
            createOrderResponse.setData(data);
        } catch (Exception ex) {
            XGLog.e("parse sdkserver ret failed, data = " + responseData, ex);
            payResult = new PayResult(2010, "[XG]order created failed, " + ex, payInfo.getGameTradeNo());
            payCallback.onPayFail(payInfo, payResult);
            return;
        }
        try {
            // 创建订单完成后，验证签名
            String sign = getSign(json.optJSONObject("data"));
            if (!createOrderResponse.getData().getSign().equals(sign)) {
                XGLog.e("create order failed, the sign of sdkserver response is not correct");
                payResult = new PayResult(2010, "[XG]order created failed, sign verify failed", payInfo.getGameTradeNo());
                payCallback.onPayFail(payInfo, payResult);
                return;
            }
        } catch (Exception ex) {
            XGLog.e("create order failed, generate sign failed", ex);
            payResult = new PayResult(2010, "[XG]order created failed, generate sign error", payInfo.getGameTradeNo());
            payCallback.onPayFail(payInfo, payResult);
            return;
        }
        // Reached only after the status, code, parsing and signature checks all pass; the caller
        // then continues the payment with the parsed response.
        orderCallback.onOrderCreated(payInfo, createOrderResponse);
    }

    /**
     * Collects every data key except "sign" whose value is non-empty, in the JSONObject's key
     * order, and signs that list. Dropping empty values matches addParam, which also leaves empty
     * values out of the request.
     */
    private static String getSign(JSONObject responseData) throws Exception {
        List<NameValuePair> nameValuePairList = new LinkedList<NameValuePair>();
        Iterator<String> keys = responseData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = JSONUtil.getString(responseData, key);
            if (!"sign".equals(key) && !TextUtils.isEmpty(value)) {
                nameValuePairList.add(new BasicNameValuePair(key, value));
            }
        }
        return SignUtils.getSign(nameValuePairList);
    }

    public static void cancelOrder(CreateOrderResponse createOrderResponse) {
        cancelOrder(XGInfo.getChannelId(), XGInfo.getXGPlanId(), createOrderResponse);
    }

    /**
     * Sends the request and only logs the outcome; a failure to build the URL is logged too, so
     * the caller is never told whether the cancel worked.
     */
    public static void cancelOrder(String channelId, String xgPlanId, CreateOrderResponse createOrderResponse) {
        try {
            String requestUrl = getCancelOrderUrl(createOrderResponse, channelId, xgPlanId);
            HttpUtils.executeHttpGet(requestUrl, true, new IHttpExecuteCallback() {
                @Override
                public void callback(int code, String responseData) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        XGLog.e("cancel order failed, server response code is " + code);
                    } else {
                        XGLog.i("cancel order finish, server response data is " + responseData);
                    }
                }
            });
        } catch (Exception ex) {
            XGLog.e("fail to cancel order", ex);
        }
    }

    public static void testChannelNotify(CreateOrderResponse createOrderResponse) {
        testChannelNotify(XGInfo.getChannelId(), XGInfo.getXGPlanId(), createOrderResponse);
    }

    /**
     * Sends a test-channel payment notification for the order and only logs the outcome, as
     * cancelOrder does.
     */
    public static void testChannelNotify(String channelId, String xgPlanId, CreateOrderResponse createOrderResponse) {
        try {
            String requestUrl = getTestChannelNotifyUrl(createOrderResponse, channelId, xgPlanId);
            HttpUtils.executeHttpGet(requestUrl, true, new IHttpExecuteCallback() {
                @Override
                public void callback(int code, String responseData) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        XGLog.e("notify pay result for test channel failed, server response code is " + code);
                    } else {
                        XGLog.i("notify pay result for test channel failed, server response data is " + responseData);
                    }
                }
            });
        } catch (Exception ex) {
            XGLog.e("fail to notify pay result for test channel", ex);
        }
    }

    public static String getXgPayNotifyUrl() {
        // Reads the game server's pay-notify URL from the XGInfo configuration key; the value is
        // passed through unchanged.
        return XGInfo.getValue(PARAM_XG_PAY_NOTIFY_URL);
    }

    private static String getCancelOrderUrl(CreateOrderResponse createOrderResponse, String channelId, String planId) throws Exception {
        LinkedList<NameValuePair> param = new LinkedList<NameValuePair>();
        addParam(param, "type", "cancel-order");
        // The trade number comes from the order data returned at creation.
        addParam(param, "tradeNo", createOrderResponse.getData().getTradeNo());
        addParam(param, "xgAppId", XGInfo.getXGAppId());
        addParam(param, "planId", planId);
        addParam(param, "channelId", channelId);
        addParam(param, "ts", SignUtils.SIMPLE_DATE_FORMAT.format(new Date()));
        // The parameters, including the current timestamp, are turned into a signed query string
        // that is appended after the path.
        String requestContent = SignUtils.generateSignRequestContent(param);

        // The channel and app ids appear both in the path and in the signed query.
        return MessageFormat.format("{0}/pay/cancel-order/{1}/{2}?{3}", getRechargeUrl(), channelId, XGInfo.getXGAppId(), requestContent);
    }

    private static String getTestChannelNotifyUrl(CreateOrderResponse createOrderResponse, String channelId, String planId) throws Exception {
        LinkedList<NameValuePair> param = new LinkedList<NameValuePair>();
        addParam(param, "type", "testchannel-notify");
        addParam(param, "xgAppId", XGInfo.getXGAppId());
        addParam(param, "planId", planId);
        addParam(param, "channelId", channelId);
        addParam(param, "deviceId", XGInfo.getXGDeviceId());
        // Here the trade number is read from the response object itself, not from its data.
        addParam(param, "tradeNo", createOrderResponse.getTradeNo());
        addParam(param, "ts", SignUtils.SIMPLE_DATE_FORMAT.format(new Date()));
        String requestContent = SignUtils.generateSignRequestContent(param);

        return MessageFormat.format("{0}/pay/testchannel-notify/{1}?{2}", getRechargeUrl(), XGInfo.getXGAppId(), requestContent);
    }

    /**
     * Every value goes through addParam, so null or empty fields are left out of the URL. Numeric
     * PayInfo fields pass through String.valueOf, so they are always present; a quantity of 0 is
     * sent as "0".
     */
    private static String getCreateOrderUrl(Activity activity, String channelAppId, PayInfo payInfo, String xgCustomInfo, String channelId, String planId)
            throws Exception {
        LinkedList<NameValuePair> param = new LinkedList<NameValuePair>();
        addParam(param, "type", "create-order");
        addParam(param, "channelAppId", channelAppId);
        addParam(param, "xgAppId", XGInfo.getXGAppId());
        addParam(param, "channelId", channelId);
        addParam(param, "uid", payInfo.getUid());
        addParam(param, "zoneId", payInfo.getZoneId());
        addParam(param, "serverId", payInfo.getServerId());
        addParam(param, "roleId", payInfo.getRoleId());
        addParam(param, "roleName", payInfo.getRoleName());
        addParam(param, "roleLevel", payInfo.getRoleLevel());
        addParam(param, "roleVipLevel", payInfo.getRoleVipLevel());
        addParam(param, "currencyName", payInfo.getCurrencyName());
        addParam(param, "productId", payInfo.getProductId());
        addParam(param, "productName", payInfo.getProductName());
        addParam(param, "productDesc", payInfo.getProductDesc());
        addParam(param, "productQuantity", String.valueOf(payInfo.getProductQuantity()));
        addParam(param, "productUnitPrice", String.valueOf(payInfo.getProductUnitPrice()));
        addParam(param, "totalAmount", String.valueOf(payInfo.getTotalAmount()));
        addParam(param, "paidAmount", String.valueOf(payInfo.getPayAmount()));
        addParam(param, "customInfo", payInfo.getCustomInfo());
        addParam(param, "ts", SignUtils.SIMPLE_DATE_FORMAT.format(new Date()));
        addParam(param, "planId", planId);
        addParam(param, "buildNumber", XGInfo.getXGBuildNumber());
        addParam(param, "deviceId", XGInfo.getXGDeviceId());
        addParam(param, "deviceBrand", Build.BRAND);
        addParam(param, "deviceModel", Build.MODEL);
        addParam(param, "gameTradeNo", payInfo.getGameTradeNo());
        addParam(param, "gameCallbackUrl", payInfo.getGameCallbackUrl());
        addParam(param, "tokenId", XGInfo.getAuthToken());
        addParam(param, "packageName", XGInfo.getPackageName());

        // The multi-channel check uses the package's configured channel id from XGInfo, not the
        // channelId argument.
        String channelIdInfo = XGInfo.getChannelId();
        if (isMultipleChannelsPackage(channelIdInfo)) {
            addParam(param, "packageChannels", channelIdInfo);
        }

        String adChannelId = XGInfo.getValue(CONFIG_KEY_AD_CHANNEL_ID);
        // Falls back to the id saved in the "syverio" preferences when the config value is empty; if
        // both are empty, addParam leaves it out.
        if (adChannelId == null || adChannelId.length() == 0) {
            SharedPreferences user = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            adChannelId = user.getString(CONFIG_KEY_AD_CHANNEL_ID, null);
        }
        // Added after the fallback above, so the config value wins and the saved preference is
        // used only when the config value is empty.
        addParam(param, "adChannelId", adChannelId);
        // Only null is excluded here; an empty string passes this check but is then dropped by
        // addParam.
        if (xgCustomInfo != null) {
            // 自定义透传参数
            addParam(param, "xgCustomInfo", xgCustomInfo);
        }

        // The request is signed over the final list, so any optional parameter added above is
        // covered by the signature.
        String requestContent = SignUtils.generateSignRequestContent(param);
        return MessageFormat.format("{0}/pay/create-order/{1}/{2}?{3}", getRechargeUrl(), channelId, XGInfo.getXGAppId(), requestContent);
    }

    private static boolean isMultipleChannelsPackage(String channelIds) {
        // Splits on ';' or ','. "a;b" or "a,b" gives 2 parts and returns true, while "a" gives
        // false. Java's split drops trailing empty parts, so "a;" also gives false.
        String[] channelIdInfos = channelIds.split("[;,]");
        if (channelIdInfos != null && channelIdInfos.length > 1) {
            return true;
        } else {
            return false;
        }
    }

    private static void addParam(List<NameValuePair> param, String key, String value) {
        // Null and empty values are both skipped, so a missing field is never sent as an empty
        // parameter.
        if (!TextUtils.isEmpty(value)) {
            param.add(new BasicNameValuePair(key, value));
        }
    }

    /**
     * 获取支付地址，如果是应用宝渠道并且是p2充值地址，使用p2qq充值地址
     *
     * @return
     */
    private static String getRechargeUrl() {
        String remoteRechargeUrl = XGInfo.getXGRechargeUrl();
        String channelId = XGInfo.getChannelId();
        // The alternative recharge host is used only when the configured channel is "yingyongbao"
        // and the configured recharge URL contains that host; every other case returns the
        // configured URL unchanged.
        if ("yingyongbao".equals(channelId) && remoteRechargeUrl.contains("p2.pay-host.example")) {
            return "https://p2qq.pay-host.example";
        }
        return remoteRechargeUrl;
    }
}
