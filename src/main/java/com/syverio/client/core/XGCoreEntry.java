/*
 * Opens the QQ app on a QQ group page for the game, reports the join to the server, and reads the
 * app download URL from cached config. The group key and group id come first from the JSON
 * customParams the caller passes, then from the config JSON cached under syverio_config_key in
 * shared preferences. When the params hold no key, InitService refreshes that config first.
 * joinQQGroup finds the key, doJoinQQGroup launches the intent, and only a successful launch leads
 * to reportJoinQQGroup, which posts a signed request whose reply is only logged.
 */
package com.syverio.client.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.core.utils.ToastUtil;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.core.service.InitService;
import com.syverio.client.core.utils.HttpHelpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class XGCoreEntry {

    public static final String SYVERIO_CORE_VERSION = "1.0.4";

    /**
     * Formats the ts parameter as 14 digits, year through seconds, with no separators.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Volatile so a thread that passes the unlocked null check sees a fully built instance.
     */
    private static volatile XGCoreEntry instance;

    /**
     * Lazy singleton with double-checked locking: the second null check inside the lock stops two
     * threads that both passed the first check from each creating an instance.
     */
    public static XGCoreEntry getInstance() {
        if (instance == null) {
            synchronized (XGCoreEntry.class) {
                if (instance == null) {
                    instance = new XGCoreEntry();
                }
            }
        }
        return instance;
    }

    /**
     * When the key must be fetched, this returns true before any join is tried. The join then runs
     * from the listener, and its result never reaches the caller, so true here only means the
     * lookup started.
     */
    public boolean joinQQGroup(final Activity activity, final String customParams) {
        XGLog.d("XGCoreEntry joinQQGroup customParams : " + customParams);
        String qqKey = getQQKeyFromParams(customParams);
        if (TextUtils.isEmpty(qqKey)) {
            InitService.initSyveRioConfig(activity, new InitService.OnSyveRioConfigListener() {
                @Override
                public void onInitSuccess() {
                    XGLog.i("initSyveRioConfig success");
                    String key = getQQKeyFromConfig(activity);
                    doJoinQQGroup(activity, key, customParams);
                }

                @Override
                public void onInitFailed() {
                    XGLog.i("initSyveRioConfig failed");
                    String key = getQQKeyFromConfig(activity);
                    doJoinQQGroup(activity, key, customParams);
                }
            });
            return true;
        }
        return doJoinQQGroup(activity, qqKey, customParams);
    }

    private boolean doJoinQQGroup(Activity activity, String qqKey, String customParams) {
        // An empty key stops here, before any intent is built or report is sent.
        if (TextUtils.isEmpty(qqKey)) {
            XGLog.i("qq key is empty");
            return false;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + qqKey));
        // startActivity throws when nothing handles the mqqopensdkapi scheme, so the catch shows
        // the toast, returns false and skips the report.
        try {
            activity.startActivity(intent);
            reportJoinQQGroup(activity, customParams);
            return true;
        } catch (Exception e) {
            ToastUtil.showToast(activity, "未安装手机QQ或安装的版本不支持");
            return false;
        }
    }


    public String getAppDownloadUrl(Activity activity) {
        XGLog.i("XGCoreEntry start getAppDownloadUrl");
        String config = XGSharePreferenceUtils.getInstance(activity).getStringValue("syverio_config_key");
        String appDownloadUrl = "";
        // Missing config gives "". optString also gives "" when appDownLoadUrl is absent, and a
        // parse failure leaves the initial "".
        if (TextUtils.isEmpty(config)) {
            return "";
        } else {
            XGLog.d("getAppDownloadUrl config = " + config);
            try {
                JSONObject object = new JSONObject(config);
                appDownloadUrl = object.optString("appDownLoadUrl");
            } catch (Throwable e) {
            }
        }
        return appDownloadUrl;
    }

    private void reportJoinQQGroup(Activity activity, String customParams) {
        try {
            // The group id from params wins over the one from config, and it is still sent if both
            // are empty.
            String qqGroupId = getQQGroupIdFromParams(customParams);
            if (TextUtils.isEmpty(qqGroupId)) {
                qqGroupId = getQQGroupIdFromConfig(activity);
            }
            XGLog.i("qq group id is:" + qqGroupId);

            XGLog.i(" start reportJoinQQGroup");
            LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
            XGHelpUtils.addParam(params, "xgAppId", XGInfo.getXGAppId());
            XGHelpUtils.addParam(params, "channelId", XGInfo.getChannelId());
            XGHelpUtils.addParam(params, "planId", XGInfo.getXGPlanId());
            XGHelpUtils.addParam(params, "ts", SIMPLE_DATE_FORMAT.format(new Date()));
            XGHelpUtils.addParam(params, "groupId", qqGroupId);
            XGHelpUtils.addParam(params, "deviceId", XGInfo.getXGDeviceId());
            XGHelpUtils.addParam(params, "uid", AuthService.getUid());
            // The signature is computed over every parameter added so far, so it must be added
            // last; a parameter added after it would not be covered.
            XGHelpUtils.addParam(params, "sign", XGHelpUtils.getSign(params));

            String url = XGInfo.getXGAuthUrl() + "/qq/group/join";
            // The post runs without waiting and its callback only logs. The surrounding catch
            // keeps any failure here from affecting the join, which has already succeeded.
            HttpUtils.executeHttpPost(url, HttpHelpUtils.params2Json(params), true, new IHttpExecuteCallback() {
                @Override
                public void callback(int code, String data) {
                    XGLog.i("reportJoinQQGroup result. code = " + code + " data = " + data);
                }
            });
            XGLog.i("reportJoinQQGroup url = " + url);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or malformed JSON, or a missing "key" (getString throws), all give "", which sends
     * joinQQGroup to the config path.
     */
    private String getQQKeyFromParams(String customParams) {
        XGLog.i("getQQKeyFromParams params : " + customParams);
        try {
            JSONObject object = new JSONObject(customParams);
            return object.getString("key");
        } catch (Throwable e) {
            return "";
        }
    }

    private String getQQGroupIdFromParams(String customParams) {
        XGLog.i("getQQGroupIdFromParams params : " + customParams);
        try {
            JSONObject object = new JSONObject(customParams);
            return object.getString("group");
        } catch (Throwable e) {
            return "";
        }
    }

    private String getQQKeyFromConfig(Activity activity) {
        XGLog.i("getQQKeyFromConfig");
        String config = XGSharePreferenceUtils.getInstance(activity).getStringValue("syverio_config_key");
        if (TextUtils.isEmpty(config)) {
            return "";
        }
        try {
            XGLog.d("getQQKey config = " + config);
            JSONObject object = new JSONObject(config);
            // The cast throws if qqGroup is not a JSON object, and that is caught like a missing
            // key, giving "".
            JSONObject qqObject = (JSONObject) object.get("qqGroup");
            return qqObject.getString("key");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Same lookup as getQQKeyFromConfig but reads "group" from the qqGroup object.
     */
    private String getQQGroupIdFromConfig(Activity activity) {
        XGLog.i("getQQGroupIdFromConfig");
        String config = XGSharePreferenceUtils.getInstance(activity).getStringValue("syverio_config_key");
        if (TextUtils.isEmpty(config)) {
            return "";
        }
        try {
            XGLog.d("getQQKey config = " + config);
            JSONObject object = new JSONObject(config);
            JSONObject qqObject = (JSONObject) object.get("qqGroup");
            return qqObject.getString("group");
        } catch (Throwable e) {
            return "";
        }
    }
}
