/*
 * Decides how a channel login success reaches the game. If GameConfig.openActivationCode was set
 * by the config fetch, XGActivationCode is asked to check an activation code with the login msg
 * and game login info. Its outcome is posted to the UI thread: success forwards the original code
 * and msg, and failure reports 1600 with the error text. When the flag is off, success is
 * forwarded at once on the caller's thread.
 */
package com.syverio.client.core.service;

import android.app.Activity;

import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.GameConfig;
import com.syverio.client.core.activationcode.XGActivationCode;
import com.syverio.client.core.activationcode.XGActivationCodeListener;

/**
 * 登录流程控制
 *
 */
public class LoginService {
    /**
     * Code passed to onLoginFail when the activation-code check fails; MSG_ACTIVATED_FAILED is the
     * message that goes with it.
     */
    public static final int ACTIVATED_FAILED = 1600;
	public static final String MSG_ACTIVATED_FAILED = "Activated failed";
	
	public static void onLoginSuccess(final Activity activity, UserCallBack userCallBack, final int code, final String msg) {
		// Overload that passes null as the game login info to the activation-code request.
		onLoginSuccess(activity, userCallBack, code, msg, null);
	}

	public static void onLoginSuccess(final Activity activity, final UserCallBack userCallBack, final int code, final String msg, final String loginInfoForGame) {
		if (GameConfig.openActivationCode) {
			XGLog.i("激活码开启");
			XGActivationCode.getInstance().requestXGActivationCode(activity, msg, loginInfoForGame, new XGActivationCodeListener() {
				
				@Override
				public void ActivatedSuccess() {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The original login code and msg are forwarded unchanged once
							// activation succeeds.
							userCallBack.onLoginSuccess(code, msg);
						}
					});
				}
				
				@Override
				public void ActivatedFail(final String error) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							userCallBack.onLoginFail(ACTIVATED_FAILED, MSG_ACTIVATED_FAILED, error);
						}
					});
				}
			});
			
		} else {
			XGLog.i("激活码关闭");
			// No thread switch happens here, so the callback runs on whatever thread called
			// onLoginSuccess.
			userCallBack.onLoginSuccess(code, msg);
		}
	}
}
