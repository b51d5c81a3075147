/*
 * Builds one reporting request per SDK event. The public methods name the event and pass extra
 * name/value pairs. report then adds the app, channel, plan, device, user and timestamp fields,
 * appends the extras, signs the whole list and posts it as JSON. Pay events share reportPay, which
 * turns a PayInfo and a PayResult into seven extra fields. Callers get nothing back; failures and
 * answers only reach the log.
 */
package com.syverio.client.report;

import android.text.TextUtils;

import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.core.utils.HttpHelpUtils;
import com.syverio.client.core.utils.SignUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends each SDK event (init, login, logout, pay results) as a signed JSON POST to the report URL
 * of the settings (xgReportUrl); the answer is only logged.
 */
public class XGReporter {

    /**
     * Shared instance for the two instance methods, reportLoginSuccess and reportLogoutFinish; the
     * other report methods are static.
     */
    private static final XGReporter INSTANCE = new XGReporter();

    public static XGReporter getInstance() {
        return INSTANCE;
    }

    public static void reportInitSuccess() {
        report("initSuccess");
    }

    public static void reportInitFailed(String channelCode, String msg) {
        report("initFailed", "channelCode", channelCode, "msg", msg);
    }

    public void reportLoginSuccess(String authInfo) {
        report("loginSuccess", "authInfo", authInfo);
    }

    public static void reportLoginCanceled(String msg) {
        report("loginCanceled", "msg", msg);
    }

    public static void reportLoginFailed(String channelCode, String msg) {
        report("loginFailed", "channelCode", channelCode, "msg", msg);
    }

    public void reportLogoutFinish() {
        report("logoutFinish");
    }

    public static void reportPaySuccess(PayInfo info, PayResult result) {
        reportPay("paySuccess", info, result);
    }

    public static void reportPayFailed(PayInfo info, PayResult result) {
        reportPay("payFailed", info, result);
    }

    public static void reportPayCancelled(PayInfo info, PayResult result) {
        reportPay("payCancelled", info, result);
    }

    /**
     * A null info or result does not stop the report; each field it would supply is passed as
     * null. For example, reportPayFailed(info, null) still sends gameTradeNo, productId and
     * totalAmount.
     */
    private static void reportPay(String event, PayInfo info, PayResult result) {
        report(event,
                "gameTradeNo", info == null ? null : info.getGameTradeNo(),
                "productId", info == null ? null : info.getProductId(),
                "totalAmount", info == null ? null : String.valueOf(info.getTotalAmount()),
                "code", result == null ? null : String.valueOf(result.getCode()),
                "msg", result == null ? null : result.getMsg(),
                "xgTradeNo", result == null ? null : result.getXgTradeNo(),
                "channelCode", result == null ? null : result.getChannelCode());
    }

    /**
     * keyValues: name, value, name, value ...; empty values are left out.
     */
    private static void report(final String event, String... keyValues) {
        // The URL is read on each call; when there is none, the event is logged and dropped before
        // any parameters are built.
        String url = XGInfo.getXGReportUrl();
        if (TextUtils.isEmpty(url)) {
            XGLog.i("no report url, report " + event + " dropped");
            return;
        }
        try {
            // Order matters here: the fixed fields come first, then the caller's pairs, and sign
            // goes last.
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            XGHelpUtils.addParam(params, "event", event);
            XGHelpUtils.addParam(params, "xgAppId", XGInfo.getXGAppId());
            XGHelpUtils.addParam(params, "channelId", XGInfo.getChannelId());
            XGHelpUtils.addParam(params, "planId", XGInfo.getXGPlanId());
            XGHelpUtils.addParam(params, "deviceId", XGInfo.getXGDeviceId());
            XGHelpUtils.addParam(params, "uid", AuthService.getUid());
            XGHelpUtils.addParam(params, "ts", SignUtils.SIMPLE_DATE_FORMAT.format(new Date()));
            // Walks the pairs two at a time; the i + 1 bound skips a trailing key that has no
            // value. For example, reportInitFailed("-1", "timeout") passes four strings, so i = 0
            // adds channelCode=-1 and i = 2 adds msg=timeout.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                XGHelpUtils.addParam(params, keyValues[i], keyValues[i + 1]);
            }
            // getSign sees the list as built so far, so the signature covers every field sent
            // except itself.
            XGHelpUtils.addParam(params, "sign", XGHelpUtils.getSign(params));
            // The callback only logs the status code and body, so nothing about the outcome is
            // handed back to the caller.
            HttpUtils.executeHttpPost(url, HttpHelpUtils.params2Json(params), true, new IHttpExecuteCallback() {
                @Override
                public void callback(int code, String data) {
                    XGLog.i("report " + event + " result. code = " + code + " data = " + data);
                }
            });
        } catch (Exception e) {
            // An Exception from building, signing or starting the post stops here, so it does not
            // reach the SDK code that asked for the report.
            XGLog.e("report " + event + " failed", e);
        }
    }
}
