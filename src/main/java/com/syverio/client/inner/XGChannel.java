/*
 * Defines the base that every channel extends: only login, pay and getChannelId are abstract, and
 * most other hooks, from activity and application lifecycle to social, achievement and renderer
 * calls, do nothing or return false or 0 by default. logout, exit and switchAccount have small
 * default behaviours of their own. The user callback is set from outside through setUserCallBack
 * and read by subclasses, which check it for null before reporting. Calls outside the fixed
 * contract go through handleOpenCall, which finds a method by name on the concrete subclass with
 * reflection; isMethodSupported lets callers ask first whether such a method exists.
 */
package com.syverio.client.inner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syverio.client.api.XGErrorCode;
import com.syverio.client.api.callback.AccountBindCallBack;
import com.syverio.client.api.callback.ActivityCallBack;
import com.syverio.client.api.callback.AnnounceCallback;
import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.InviteCallback;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ProductInfoCallBack;
import com.syverio.client.api.callback.QueryMobileInfoCallBack;
import com.syverio.client.api.callback.RequestChallengeCallback;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.ShowAchivementCallback;
import com.syverio.client.api.callback.UpdateAchivementCallback;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.AchivementInfo;
import com.syverio.client.api.entity.BindMobileInfo;
import com.syverio.client.api.entity.InviteInfo;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.RequestChallengeInfo;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.XGLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 渠道类
 */
public abstract class XGChannel {

    /**
     * Protected so subclasses can report init, login and logout results on it; stays null until
     * setUserCallBack runs.
     */
    protected UserCallBack mUserCallBack;

    public void bindAccount(Activity activity, String params){}

    public void deleteAccount(){};

    /**
     * 退出。渠道没有退出界面时通知回调由游戏自行处理
     */
    public void exit(Activity activity, ExitCallBack callBack, String params) {
        // With a null callback the exit request is dropped without any notice.
        if (callBack != null) {
            callBack.onNoChannelExiter();
        }
    }

    /** ====================================生命周期====================================================== */
    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onCreate(Activity activity, Bundle bundle) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onApplicationAttachBaseContext(Context context) {
    }

    public void onApplicationCreate(Context context) {
    }

    public void onApplicationTerminate(Context context) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onNewIntent(Activity activity, Intent newIntent) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    public void onConfigurationChanged(Activity activity, Configuration configuration) {
    }

    public void onBackPressed(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean onKeyDown(final Activity activity, final int keyCode, final KeyEvent event) {
        return false;
    }
    /** ====================================生命周期====================================================== */

    /**
     * 登录。
     */
    public abstract void login(Activity activity, String params);

    /**
     * 注销。
     */
    public void logout(Activity activity, String params) {
        // By default reports a successful logout at once; subclasses that override it, such as
        // XGChannelImpl, report later from their own SDK callbacks instead.
        if (mUserCallBack != null) {
            mUserCallBack.onLogoutFinish(XGErrorCode.SUCCESS, "");
        }
    }

    /**
     * 切换账号。
     */
    public void switchAccount(Activity activity, String params) {
        // Goes through the dynamically dispatched logout, so a subclass's logout override also
        // decides how account switching behaves.
        logout(activity, params);
    }

    /**
     * 渠道调用支付。
     */
    public abstract void pay(Activity activity, PayInfo payInfo, PayCallBack payCallBack);

    public void getProductsInfo(List<String> productIds, ProductInfoCallBack productInfoCallBack) {

    }

    public void onEnterGame(RoleInfo roleInfo) {
    }

    public void onLogoutGame(String param) {
    }

    public void onRoleLevelup(RoleInfo roleInfo) {
    }

    public void onCreateRole(RoleInfo roleInfo) {
    }

    public void openUserCenter(Activity activity, String param) {
    }

    public void onlineService() {}

    public void resetPassword() {}

    public void openAnnounce(Activity uniActivity, AnnounceCallback callBack, String callBackParam) {

    }

    public void showAchivement(ShowAchivementCallback callBack, String callBackParam){}

    public void updateAchivement(AchivementInfo achivementInfo, UpdateAchivementCallback updateAchivementCallback){};

    public int getUserState() {
        return 0;
    }

    public void switchLanguage(String param) {}

    public void writeReview(String param) {}

    public void requestChallenge(RequestChallengeInfo info, RequestChallengeCallback callback){}

    public UserCallBack getUserCallBack() {
        return mUserCallBack;
    }

    /**
     * Should be set before init or login results arrive; results that come earlier meet the
     * subclasses' null checks and are dropped.
     */
    public void setUserCallBack(UserCallBack userCallBack) {
        this.mUserCallBack = userCallBack;
    }

    /**
     * 用于扫描二维码登录
     */
    public boolean scanQRCode(String content) {
        return false;
    };

    /**
     * 释放渠道或插件的资源占用
     */
    public void releaseResource(Activity activity, String params) {

    }

    // facebook相关
    public void fbLogEvent(String eventName, String params){}
    public void fbLogPurchase(double amount, String params){}
    public void fbLoggerLevel(int level, String params){}
    public void fbLoggerTutorial(String params){}

    /**
     * share, bindMobile, sendCaptcha and getBindInfoByUid all return false by default without
     * invoking their callbacks.
     */
    public boolean share(Activity activity, ShareInfo shareInfo, ShareCallBack shareCallBack) {
        return false;
    }

    public void invite(InviteInfo inviteInfo, InviteCallback callback) {}

    public boolean bindMobile(BindMobileInfo bindMobileInfo, String verifyCode, ActivityCallBack activityCallBack) {
        return false;
    }

    public boolean sendCaptcha(BindMobileInfo bindMobileInfo, ActivityCallBack activityCallBack) {
        return false;
    }

    public boolean getBindInfoByUid(String uid, QueryMobileInfoCallBack queryMobileInfoCallBack) {
        return false;
    }

    public void onCocos2dxRendererSurfaceChanged() {}

    public void onCocos2dxRendererSurfaceCreate(int total, int usable) {}

    public void onCocos2dxRendererDrawFrame() {}

    /**
     * 获得渠道的id
     */
    public abstract String getChannelId();

    /**
     * 渠道自己的账号绑定系统
     */
    public void getAccountBindState(AccountBindCallBack callback) {
    }

    // 返回值：true 表示已处理且需要中断传递，false 表示将回调传递给下一个处理者
    public boolean onActivityResultWithPropagationStopRet(Activity uniActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    // 按方法名反射调用子类声明的方法，参数个数为 0、1 或 3
    public Object handleOpenCall(String method, Object param, XGGenericCallBack callBack, String callBackParam) {
        // Stays null when no method matches, when the matched method is void, or when the
        // invocation fails.
        Object result = null;
        // getDeclaredMethods covers only methods declared on the concrete class itself, so
        // inherited methods, including those of this class, are never found.
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method declaredMethod : methods) {
            if (declaredMethod.getName().equals(method)) {
                // Overloads are told apart only by parameter count; a match with 0 or 1 parameters
                // stops the scan, and counts of 2 or more than 3 are passed over. For example,
                // handleOpenCall("showTerms", "{}", cb, "p") on XGChannelImpl invokes
                // showTerms("{}", cb, "p") and returns null because it is void.
                int count = declaredMethod.getParameterTypes().length;
                try {
                    if (count == 0) {
                        result = declaredMethod.invoke(this);
                        break;
                    } else if (1 == count) {
                        // param is passed as a plain Object; if the parameter type does not accept
                        // it, IllegalArgumentException is raised, logged, and result stays null.
                        result = declaredMethod.invoke(this, param);
                        break;
                    } else if (3 == count) {
                        result = declaredMethod.invoke(this, param, callBack, callBackParam);
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // Exceptions thrown inside the called method arrive wrapped in
                    // InvocationTargetException and are logged here rather than rethrown.
                    XGLog.e("open call error:" + method, e);
                }
            }
        }
        XGLog.i("end to open call");
        return result;
    }

    // 检测功能是否支持
    public boolean isMethodSupported(String method) {
        // Default false; XGChannelImpl returns true for its three reflective entry points.
        return false;
    }
}
