/*
 * Eight result hooks, each with a code; login and activation success pass auth info instead of a
 * message, and init and the failure hooks also pass the channel code.
 */
package com.syverio.client.api.callback;

/**
 * The game's login-side callback: init, login, activation and logout results.
 */
public interface UserCallBack {

    void onInitSuccess(int code, String msg, String channelCode);

    void onInitFail(int code, String msg, String channelCode);

    void onLoginSuccess(int code, String authInfo);

    void onLoginFail(int code, String msg, String channelCode);

    void onLoginCancel(int code, String msg);

    void onLogoutFinish(int code, String msg);

    void onActivationSuccess(int code, String authInfo);

    void onActivationFail(int code, String msg, String channelCode);
}
