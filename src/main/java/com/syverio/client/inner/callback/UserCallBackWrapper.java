/*
 * Wraps a game's UserCallBack so that each init, login, logout and activation event goes to the
 * game, then to WhaleSDK, then usually to XGReporter, each step in its own try block. An init
 * result that arrives before the game has set a callback is kept in the static initResult, and
 * setUserCallBack replays it later. On login or activation success, the Base64 JSON auth info is
 * decoded to store the auth token and read the uid, an XGPlayerLoginEvent is posted, and WhaleSDK
 * is told of the account. onLoginSuccess first tries to hand off by reflection to LoginService,
 * and calls the game directly only if that throws.
 */
package com.syverio.client.inner.callback;

import android.app.Activity;
import android.util.Base64;

import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.XGErrorCode;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.inner.event.XGEventBus;
import com.syverio.client.inner.event.type.player.XGPlayerLoginEvent;
import com.syverio.client.report.XGReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCallBackWrapper implements UserCallBack {

    private static final String UNKOWN_EXCEPTION_MSG = "catch unexpected exception";

    /**
     * Stays null until setUserCallBack runs. Only the init callbacks check for null; the other
     * methods rely on their try blocks, except onActivationFail.
     */
    private UserCallBack gameCallback = null;

    /**
     * This is static, so it is shared by all instances. onInitSuccess or onInitFail fill it only
     * while gameCallback is null, and setUserCallBack reads it and clears it.
     */
    public static XGInitResult initResult;

    /**
     * The token is cleared first, so a failed parse leaves it null and not the previous login's
     * token. Only JSONException is caught. Bad Base64 throws IllegalArgumentException to the
     * caller, whose Throwable block then skips setAuthInfo, the login event and the WhaleSDK
     * calls.
     */
    private void parseAuthInfo(String authInfo) {
        try {
            XGInfo.setAuthToken(null);
            String authJson = new String(Base64.decode(authInfo, Base64.NO_WRAP));
            String authToken = new JSONObject(authJson).getString("authToken");
            XGInfo.setAuthToken(authToken);
        } catch (JSONException e) {
            XGLog.e("parse authInfo failed." + e.getMessage());
        }
    }

    /**
     * Returns the "uid" field from the Base64 JSON authInfo, or "" when it is not Base64, or the
     * JSON is invalid or lacks that field.
     */
    public String getUidByAuthInfo(String authInfo) {
        byte[] decode;
        try {
            // The first attempt decodes the string as given, in DEFAULT mode, which tolerates line
            // breaks.
            decode = Base64.decode(authInfo.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            decode = null;
            // spaces may stand for '+' characters lost in transport
            String tempString = authInfo.replace(' ', '+');
            try {
                decode = Base64.decode(tempString.getBytes(), Base64.DEFAULT);
            } catch (Exception e1) {
            }
        }
        // If both decode attempts threw, decode is null and new String(null) throws a
        // NullPointerException, which also gives "".
        try {
            // This uses the platform default charset. For example, a decoded value of {"uid":"42"}
            // returns "42".
            String loginCredentials = new String(decode);
            JSONObject content = new JSONObject(loginCredentials);
            return content.getString("uid");
        } catch (JSONException | NullPointerException e) {
            XGLog.w("getUidByAuthInfo fail ", e);
            return "";
        }
    }

    /**
     * Activation failure goes to the game's onLoginFail without a try block, and nothing is sent
     * to WhaleSDK or the reporter.
     */
    @Override
    public void onActivationFail(int code, String msg, String channelCode) {
        XGLog.i("active fail, begin to call game callback");
        gameCallback.onLoginFail(code, msg, channelCode);
    }

    /**
     * This calls the game directly, with no reflective LoginService step, and then runs the same
     * follow-up as onLoginSuccess.
     */
    @Override
    public void onActivationSuccess(int code, String authInfo) {
        try {
            XGLog.i("active success, begin to call game callback");
            gameCallback.onLoginSuccess(code, authInfo);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            // parseAuthInfo must run before getAuthToken below, so that onAccountLogin gets this
            // login's token, or null if the parse failed.
            parseAuthInfo(authInfo);
            XGInfo.setAuthInfo(authInfo);
            // 发送事件
            XGEventBus.instance().post(new XGPlayerLoginEvent(authInfo, null));

            WhaleSDK.instance().onLoginSuccess(code, authInfo);
            WhaleSDK.instance()
                    .onAccountLogin(getUidByAuthInfo(authInfo), XGInfo.getAuthToken());
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        // This is outside the try block, so a reporter exception reaches the caller.
        XGReporter.getInstance().reportLoginSuccess(authInfo);
    }

    @Override
    public void onInitFail(int code, String msg, String channelCode) {
        try {
            // With no game callback yet, the failure is stored so that setUserCallBack can deliver
            // it later.
            if (gameCallback != null) {
                XGLog.e(
                        "syverio init failed, begin to call game callback");
                gameCallback.onInitFail(code, msg, channelCode);
            } else {
                XGLog.e(
                        "syverio init failed, save init result");
                initResult = new XGInitResult(code, msg, channelCode);
            }
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            WhaleSDK.instance().onInitFail(code, msg, channelCode);
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.reportInitFailed(channelCode, msg);
    }

    @Override
    public void onInitSuccess(int code, String msg, String channelCode) {
        Activity activity = SYVERIO.getInstance().getGameActivity();
        // This runs only with a live game activity and when isHadBeenAgree returns false.
        // initWhaleSdk runs before this method first calls WhaleSDK.instance(), and the current
        // time is stored under "agreeXgPrivacyTime". This block has no try, so an exception here
        // skips the game callback, WhaleSDK and the reporter.
        if (activity != null && !XGHelpUtils.isHadBeenAgree(activity)) {
            XGLog.i("onInitSuccess ,begin init Device and XGOtherService");
            SYVERIO.getInstance().initWhaleSdk(activity);
            WhaleSDK.instance().onDeviceConnect();
            XGInfo.setXGDeviceId(activity);
            SYVERIO.getInstance().initXGOtherService(activity);
            XGSharePreferenceUtils.getInstance(activity).setLongValue("agreeXgPrivacyTime",
                    System.currentTimeMillis());
        }
        try {
            if (gameCallback != null) {
                XGLog.i("syverio init success,begin to call game callback");
                gameCallback.onInitSuccess(code, msg, channelCode);
            } else {
                XGLog.i("syverio init success, save init result");
                initResult = new XGInitResult(code, msg, channelCode);
            }
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            WhaleSDK.instance().onInitSuccess(code, msg, channelCode);
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.reportInitSuccess();
    }

    @Override
    public void onLoginCancel(int code, String msg) {
        try {
            XGLog.i("login canceled, begin to call game callback" + ", code = " + code + ",msg = " + msg);
            gameCallback.onLoginCancel(code, msg);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            WhaleSDK.instance().onLoginCancel(code, msg);
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.reportLoginCanceled(msg);
    }

    @Override
    public void onLoginFail(int code, String msg, String channelCode) {
        try {
            XGLog.i("login failed, begin to call game callback" + ", code = " + code + ",msg = " + msg + ",channelCode = " + channelCode);
            gameCallback.onLoginFail(code, msg, channelCode);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            WhaleSDK.instance().onLoginFail(code, msg, channelCode);
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.reportLoginFailed(channelCode, msg);
    }

    @Override
    public void onLoginSuccess(int code, String authInfo) {
        try {
            // This invokes a static method (null receiver) with the activity, game callback, code,
            // auth info and channel id. Any Throwable lands in the catch: a missing class, a
            // missing method, or an InvocationTargetException wrapping an error from inside the
            // method. Each of these leads to the direct game call.
            Class.forName("com.syverio.client.core.service.LoginService").getDeclaredMethod("onLoginSuccess",
                    Activity.class, UserCallBack.class, int.class, String.class, String.class).invoke(null,
                    SYVERIO.getInstance().getGameActivity(), gameCallback, code, authInfo, XGInfo.getChannelId());
        } catch (Throwable e) {
            XGLog.w("can not find com.syverio.client.core.service.LoginService");
            // An exception from the game callback is logged, so the steps below still run.
            try {
                gameCallback.onLoginSuccess(code, authInfo);
            } catch (Throwable t) {
                XGLog.w(UNKOWN_EXCEPTION_MSG, t);
            }

        }
        try {
            // The follow-up matches onActivationSuccess. It runs whether the reflective hand-off
            // succeeded or the fallback was used.
            parseAuthInfo(authInfo);
            XGInfo.setAuthInfo(authInfo);
            // 发送事件
            XGEventBus.instance().post(new XGPlayerLoginEvent(authInfo, null));
            WhaleSDK.instance().onLoginSuccess(code, authInfo);
            WhaleSDK.instance().onAccountLogin(getUidByAuthInfo(authInfo), XGInfo.getAuthToken());
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.getInstance().reportLoginSuccess(authInfo);
    }

    @Override
    public void onLogoutFinish(int code, String msg) {
        try {
            XGLog.i("logout finish, begin to call game callback" + ", code = " + code + ",msg = " + msg);
            gameCallback.onLogoutFinish(code, msg);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }

        try {
            WhaleSDK.instance().onLogoutFinish(code, msg);

        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        // This is outside any try, like the other reporter calls.
        XGReporter.getInstance().reportLogoutFinish();
    }

    /**
     * The callback is stored before anything is replayed, so init events that arrive later go
     * straight to the game. With no stored result, it returns right away.
     */
    public void setUserCallBack(UserCallBack callback) {
        gameCallback = callback;
        if (initResult == null) {
            XGLog.i("syverio has not been inited");
            return;
        }
        try {
            // code 200 is also treated as a successful init
            if (initResult.getCode() == XGErrorCode.SUCCESS
                    || initResult.getCode() == 200) {
                XGLog.i("syverio init success(at setUserCallBack)");
                // For example, a stored code of 200 replays as onInitSuccess, while any code other
                // than 200 or SUCCESS replays as onInitFail.
                gameCallback.onInitSuccess(initResult.getCode(),
                        initResult.getMsg(), initResult.getChannelCode());
            } else {
                XGLog.e(
                        "syverio init failed(at setUserCallBack)");
                gameCallback.onInitFail(initResult.getCode(), initResult.getMsg(),
                        initResult.getChannelCode());
            }
            // The result is cleared only after the game callback returns. If that callback throws,
            // initResult stays set and the next setUserCallBack replays it again.
            initResult = null;
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }

    }

}
