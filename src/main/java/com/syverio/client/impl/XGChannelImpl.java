/*
 * Adapts the abstract channel contract to the gf Launcher SDK: each request method forwards to a
 * Launcher call, and results come back later through the single GFCallbackObject registered in
 * onCreate, which turns them into UserCallBack, PayCallBack or generic callback calls with fixed
 * result codes. onCreate must run first, since it stores the activity that most calls outside
 * login, logout, bindAccount and pay pass to Launcher. Payment takes two steps: pay creates a
 * platform order through OrderService, then starts the SDK purchase once the order exists. The pay
 * info, callback and trade number stored along the way are what the purchase callbacks later
 * report against, so a newer pay call takes over the results of an older one.
 */
package com.syverio.client.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.telvinex.gfsdk.GFCallbackObject;
import com.telvinex.gfsdk.Launcher;
import com.syverio.client.api.XGErrorCode;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.core.entity.CreateOrderResponse;
import com.syverio.client.core.log.XGLog2;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.core.service.OrderCallBack;
import com.syverio.client.core.service.OrderService;
import com.syverio.client.inner.XGChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XGChannelImpl extends XGChannel {
    /**
     * Returned by getChannelId; MODULE_NAME holds the same text but is used only as the log tag.
     */
    private static final String CHANNEL_ID = "gf";
    /**
     * Config key read through XGInfo in pay; its text decides the isMycard flag passed to BuyItem.
     */
    private static final String KEY_IS_MY_CARD = "isMycard";
    private static final String MODULE_NAME = "gf";
    /**
     * JSON field of the login params; its value must equal one of the VALUE_LOGIN_ constants below
     * for any login to start.
     */
    private static final String KEY_LOGIN_TYPE = "loginType";
    private static final String VALUE_LOGIN_ACCOUNT = "account";
    private static final String VALUE_LOGIN_FACEBOOK = "facebook";
    private static final String VALUE_LOGIN_APPLE = "apple";
    private static final String VALUE_LOGIN_GOOGLE = "google";
    private static final String VALUE_LOGIN_AUTO = "auto";
    private static final String VALUE_LOGIN_GUEST = "guest";
    /**
     * Set only in onCreate; afTrackingEvent, deleteAccount, onEnterGame, onlineService,
     * resetPassword, showPrivacy and showTerms pass it to Launcher, so they depend on onCreate
     * having run.
     */
    private Activity mActivity;
    /**
     * Platform trade number of the latest created order, written in onOrderCreated just before
     * BuyItem and copied into the PayResult built by PurchaseFailure and PurchaseSuccess.
     */
    private String mXgTradeNo;
    /**
     * Written by pay together with mPayCallBack; the purchase callbacks read its game trade
     * number, so results are always reported against the most recent pay call.
     */
    private PayInfo mPayInfo;
    private PayCallBack mPayCallBack;
    /**
     * Each of these is held from its show call until the matching close callback; a second show
     * call replaces the earlier listener.
     */
    private XGGenericCallBack mPrivacyCallBack;
    private XGGenericCallBack mTermsCallBack;

    /**
     * Copies every top-level key and value except eventName, which afTrackingEvent passes
     * separately; for {"eventName":"x","level":3} the result is {level=3}. A parse error is
     * printed and whatever was copied so far, usually an empty map, is returned.
     */
    private static Map<String, Object> json2Map(String json) {
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = obj.get(key);
                if ("eventName".equals(key)) continue;
                result.put(key, value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Needs an eventName string in the JSON; without it getString throws, the exception is printed
     * and no event is logged. The same text is parsed again by json2Map for the remaining fields.
     * Reachable through handleOpenCall because isMethodSupported lists it and it takes three
     * parameters.
     */
    public void afTrackingEvent(String param, XGGenericCallBack callBack, String callBackParam) {
        XGLog2.i(MODULE_NAME, "Start To afTrackingEvent. params = " + param);
        try {
            String eventName = new JSONObject(param).getString("eventName");
            Launcher.logEvent(mActivity, eventName, json2Map(param));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SDK binding flow with the given activity rather than mActivity; the outcome
     * arrives later in BindingSuccess or BindingFailure and goes to the global SYVERIO generic
     * callback.
     */
    @Override
    public void bindAccount(Activity activity, String param) {
        XGLog2.i(MODULE_NAME, "Start To bindAccount. params = " + param);
        Launcher.AccountBinding(activity);
    }

    @Override
    public void deleteAccount() {
        // Any Throwable from the Launcher call is printed and swallowed, and none of the callbacks
        // registered in onCreate reports the outcome.
        try {
            XGLog2.i(MODULE_NAME, "Start To deleteAccount.");
            Launcher.DeleteAccount(mActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getChannelId() {
        return CHANNEL_ID;
    }

    /**
     * True only for the three public three-parameter methods of this class, which handleOpenCall
     * can invoke by name with (param, callBack, callBackParam).
     */
    @Override
    public boolean isMethodSupported(String method) {
        return "afTrackingEvent".equals(method) || "showPrivacy".equals(method) || "showTerms".equals(method);
    }

    /**
     * Reads loginType from the JSON params and starts the matching Launcher login; the values are
     * distinct, so at most one branch runs, e.g. {"loginType":"guest"} calls only GuestLogin. An
     * unknown type starts and reports nothing, and bad JSON or a missing loginType throws, which
     * is printed and swallowed. Results arrive through LoginCallback or LoginFailureCallback.
     */
    @Override
    public void login(Activity activity, String params) {
        try {
            XGLog2.i(MODULE_NAME, "start login, param = " + params);
            String loginType = new JSONObject(params).getString(KEY_LOGIN_TYPE);
            if (VALUE_LOGIN_AUTO.equals(loginType)) {
                Launcher.LoginCheck(activity);
            }
            if (VALUE_LOGIN_ACCOUNT.equals(loginType)) {
                Launcher.AccountLogin(activity);
            }
            if (VALUE_LOGIN_GUEST.equals(loginType)) {
                Launcher.GuestLogin(activity);
            }
            if (VALUE_LOGIN_APPLE.equals(loginType)) {
                Launcher.AppleLogin(activity);
            }
            if (VALUE_LOGIN_GOOGLE.equals(loginType)) {
                Launcher.GoogleLogin(activity);
            }
            if (VALUE_LOGIN_FACEBOOK.equals(loginType)) {
                Launcher.FacebookLogin(activity);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the base version it does not report at once; onLogoutFinish comes later from
     * LogoutCallback or LogoutFailureCallback. The base switchAccount also ends up here.
     */
    @Override
    public void logout(Activity activity, String param) {
        XGLog2.i(MODULE_NAME, "call logout");
        Launcher.Logout(activity);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        mActivity = activity;
        // Registers the one listener for all SDK results. Every method below except the two
        // binding ones checks its target callback for null, so a result that arrives before that
        // callback is set is dropped.
        Launcher.Init(activity, new GFCallbackObject() {

            @Override
            public void BindingFailure(String s) {
                XGLog2.i(MODULE_NAME, "Binding account failure");
                // Failure reports code 9999 through the global SYVERIO generic callback, not through
                // mUserCallBack.
                SYVERIO.getInstance().getXgGenericCallBack().onXGGenericCallBack(9999,
                        "bindAccount",
                        "bind failed");
            }

            @Override
            public void BindingSuccess() {
                XGLog2.i(MODULE_NAME, "Binding account success");
                // Shares its channel with BindingFailure; listeners tell the two apart only by
                // XGErrorCode.SUCCESS versus 9999.
                SYVERIO.getInstance().getXgGenericCallBack().onXGGenericCallBack(XGErrorCode.SUCCESS,
                        "bindAccount",
                        "bind success");
            }

            @Override
            public void LoginCallback(String s) {
                XGLog2.i(MODULE_NAME, "login success. response = " + s);
                if (mUserCallBack != null) {
                    try {
                        // Takes token and gameId from the SDK response, with optString giving
                        // empty text for missing fields, and passes them with an empty third
                        // argument to AuthService.authInfo; the returned string is the login data
                        // the game receives. A malformed response is printed and the game gets no
                        // login callback at all.
                        JSONObject resultJson = new JSONObject(s);
                        String resultJsonStr = AuthService.authInfo(resultJson.optString("token"),
                                resultJson.optString(
                                "gameId"),
                                "");
                        mUserCallBack.onLoginSuccess(XGErrorCode.SUCCESS, resultJsonStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void LoginFailureCallback(String s) {
                XGLog2.i(MODULE_NAME, " Login failure. response =  " + s);
                if (mUserCallBack != null) {
                    // Failures use code 1100 and forward the raw SDK response as the third
                    // argument.
                    mUserCallBack.onLoginFail(1100, "Login failed", s);
                }
            }

            @Override
            public void LogoutCallback() {
                XGLog2.i(MODULE_NAME, "logout finish");
                if (mUserCallBack != null) {
                    mUserCallBack.onLogoutFinish(XGErrorCode.SUCCESS, "");
                }
            }

            @Override
            public void LogoutFailureCallback(String s) {
                // Reuses onLogoutFinish with code 9999 and the SDK message, so listeners must
                // check the code to tell a failure from a normal logout.
                if (mUserCallBack != null) {
                    mUserCallBack.onLogoutFinish(9999, s);
                }
            }

            @Override
            public void PrivacyCloseCallback() {
                XGLog2.i(MODULE_NAME, "Privacy close");
                if (mPrivacyCallBack != null) {
                    mPrivacyCallBack.onXGGenericCallBack(XGErrorCode.SUCCESS, "Privacy Close", "");
                }
            }

            @Override
            public void PurchaseCancel() {
                XGLog2.i(MODULE_NAME, "purchase cancel.");
                if (mPayCallBack != null) {
                    // Code 2100, and the result carries only the game trade number. mPayInfo is
                    // read without a null check; pay assigns it together with mPayCallBack.
                    PayResult payResult = new PayResult(2100,
                            "Pay canceled",
                            mPayInfo.getGameTradeNo());
                    mPayCallBack.onPayCancel(mPayInfo, payResult);
                }
            }

            @Override
            public void PurchaseFailure(String s) {
                XGLog2.i(MODULE_NAME, "purchase failure. response = " + s);
                if (mPayCallBack != null) {
                    // Code 2000 with the stored platform trade number and the raw SDK response as
                    // the last field, the same shape as the success result.
                    PayResult payResult = new PayResult(2000,
                            "Pay failed",
                            mPayInfo.getGameTradeNo(),
                            mXgTradeNo,
                            "-1",
                            s);
                    mPayCallBack.onPayFail(mPayInfo, payResult);
                }
            }

            @Override
            public void PurchaseSuccess(String s) {
                XGLog2.i(MODULE_NAME, "purchase success. response = " + s);
                if (mPayCallBack != null) {
                    // The platform trade number comes from mXgTradeNo, set in onOrderCreated just
                    // before BuyItem, and the raw SDK response is passed through unchanged.
                    PayResult payResult = new PayResult(XGErrorCode.SUCCESS,
                            "Succes.",
                            mPayInfo.getGameTradeNo(),
                            mXgTradeNo,
                            "-1",
                            s);
                    mPayCallBack.onPaySuccess(mPayInfo, payResult);
                }
            }

            @Override
            public void TermsCloseCallback() {
                XGLog2.i(MODULE_NAME, "Terms close");
                if (mTermsCallBack != null) {
                    mTermsCallBack.onXGGenericCallBack(XGErrorCode.SUCCESS, "terms close", "");
                }
            }

            @Override
            public void initSuccess() {
                XGLog2.i(MODULE_NAME, "init success");
                if (mUserCallBack != null) {
                    // Init success reaches the game with null data; if setUserCallBack has not run
                    // before init finishes, the event is lost.
                    mUserCallBack.onInitSuccess(XGErrorCode.SUCCESS, "Succes.", null);
                }
            }

        });
    }

    /**
     * Sends the role's server id to the SDK; needs a non-null roleInfo and a prior onCreate for
     * mActivity.
     */
    @Override
    public void onEnterGame(RoleInfo roleInfo) {
        super.onEnterGame(roleInfo);
        XGLog2.i(MODULE_NAME, "call onEnterGame, serverId = " + roleInfo.getServerId());
        Launcher.SetUserSrv(mActivity, roleInfo.getServerId());
    }

    @Override
    public void onlineService() {
        // As with deleteAccount, any Throwable is printed and swallowed, with no callback
        // reporting the outcome.
        try {
            XGLog2.i(MODULE_NAME, "Start To onlineService.");
            Launcher.OnlineService(mActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the callback and pay info for the later SDK purchase callbacks, then creates the
     * platform order; the SDK purchase starts only when onOrderCreated runs. The same callBack is
     * also handed to OrderService as the trailing argument.
     */
    @Override
    public void pay(final Activity activity, final PayInfo payInfo, final PayCallBack callBack) {
        this.mPayCallBack = callBack;
        this.mPayInfo = payInfo;
        OrderService.createOrder(activity, "", payInfo, new OrderCallBack() {

            @Override
            public void onOrderCreated(PayInfo orderPayInfo, CreateOrderResponse createOrderResult) {
                XGLog2.i(MODULE_NAME, "Created XG order successfully, start to gf channel pay.");
                try {
                    // Prefers the prepay id from the order response as the SDK product id and
                    // falls back to the PayInfo product id when it is null or empty; an empty
                    // prepayId with product id "gem_60" therefore buys "gem_60".
                    String productId = createOrderResult.getData().getPrepayId();
                    if (TextUtils.isEmpty(productId)) {
                        productId = orderPayInfo.getProductId();
                    }
                    XGLog2.i(MODULE_NAME, "productId = " + productId);
                    String serverId = orderPayInfo.getServerId();
                    // Must be set before BuyItem so PurchaseSuccess and PurchaseFailure report
                    // this order's trade number; it is also sent to the SDK as the tradeNo field
                    // of the extra JSON.
                    XGChannelImpl.this.mXgTradeNo = createOrderResult.getTradeNo();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tradeNo", XGChannelImpl.this.mXgTradeNo);
                    // Boolean.parseBoolean is true only for "true" in any letter case, so a
                    // missing or other config value gives false.
                    boolean isMycard =
                            Boolean.parseBoolean(XGInfo.getValue(KEY_IS_MY_CARD, "false"));
                    Launcher.BuyItem(activity, productId, serverId, jsonObject.toString(),
                            isMycard);
                } catch (Exception e) {
                    // Any failure while preparing or starting the purchase goes to the callBack of
                    // this pay call, with code 2000 and the exception message.
                    XGLog2.e(MODULE_NAME, "error in pay");
                    PayResult payResult = new PayResult(2000,
                            "pay failed ",
                            orderPayInfo.getGameTradeNo(),
                            createOrderResult.getTradeNo(),
                            "-1",
                            e.getMessage());
                    callBack.onPayFail(orderPayInfo, payResult);
                }
            }
        }, callBack);
    }

    @Override
    public void resetPassword() {
        try {
            XGLog2.i(MODULE_NAME, "Start To resetPassword.");
            Launcher.ResetPassword(mActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the listener before opening the page so that PrivacyCloseCallback, which reports
     * success when the page closes, can reach it.
     */
    public void showPrivacy(String param, XGGenericCallBack callBack, String callBackParam) {
        XGLog2.i(MODULE_NAME, "Start To ShowPrivacy. params = " + param);
        try {
            this.mPrivacyCallBack = callBack;
            Launcher.ShowPrivacy(mActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as showPrivacy: the stored listener is told through TermsCloseCallback when the
     * terms page closes.
     */
    public void showTerms(String param, XGGenericCallBack callBack, String callBackParam) {
        XGLog2.i(MODULE_NAME, "Start To ShowTerms. params = " + param);
        try {
            this.mTermsCallBack = callBack;
            Launcher.ShowTerms(mActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
