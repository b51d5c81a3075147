/*
 * Static front door for the game. Init stores the callback and loads a properties file from the
 * app's assets. Each screen method starts BridgeActivity on a fixed route, and the Get/Set methods
 * hold the shared values those screens work with. All of this state lives in static fields, one
 * copy per process. Init should run first: it is the only place the callback and the config-backed
 * values are filled.
 */
package com.telvinex.gfsdk;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Entry of the gf SDK: opens BridgeActivity on the Flutter screen each call names and keeps the
 * state the screen reads and writes; results come back through _callback.
 */
public class Launcher {
    private static final String TAG = "Launcher";
    private static final String CONFIG_FILE = "gf_config.properties";

    /**
     * Public, and set only by Init; it is null until Init has run.
     */
    public static GFCallbackObject _callback;
    /**
     * Set to true each time open starts a screen; apart from that, only SetIsOpenUI changes it.
     */
    public static boolean _isOpenUI;

    /**
     * These fields start as empty strings rather than null, so the getters return "" before Init
     * runs or before a value is set.
     */
    private static String _game = "";
    private static String _browserUrl = "";
    private static String _browserTitle = "";
    private static String _gameId = "";
    private static String _token = "";
    private static String _productId = "";
    private static String _serverId = "";
    private static String _facextra = "";

    public static void Init(Activity activity, GFCallbackObject callback) {
        _callback = callback;
        Properties config = new Properties();
        // try-with-resources closes the asset stream. A missing or unreadable file is only logged,
        // which leaves config empty.
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            config.load(in);
        } catch (Exception e) {
            Log.d(TAG, "no gf settings: " + e);
        }
        // Each key falls back to "", so without the file all three values are empty strings.
        _game = config.getProperty("game", "");
        _browserUrl = config.getProperty("browserUrl", "");
        _browserTitle = config.getProperty("browserTitle", "");
        // Reported as success even when the settings file could not be read.
        _callback.initSuccess();
    }

    private static void open(Activity activity, String screen) {
        // Builds the intent with BridgeActivity's builder, using a new engine and the given
        // initial route, then marks the UI as open once startActivity returns.
        activity.startActivity(BridgeActivity.withNewEngine().initialRoute(screen).build(activity));
        SetIsOpenUI(true);
    }

    public static void LoginCheck(Activity activity) {
        open(activity, "/loginCheck");
    }

    public static void AccountLogin(Activity activity) {
        open(activity, "/accountLogin");
    }

    public static void GuestLogin(Activity activity) {
        open(activity, "/guestLogin");
    }

    public static void AppleLogin(Activity activity) {
        open(activity, "/appleLogin");
    }

    public static void GoogleLogin(Activity activity) {
        open(activity, "/googleLogin");
    }

    public static void FacebookLogin(Activity activity) {
        open(activity, "/facebookLogin");
    }

    public static void Logout(Activity activity) {
        open(activity, "/logout");
    }

    public static void AccountBinding(Activity activity) {
        open(activity, "/accountBinding");
    }

    public static void DeleteAccount(Activity activity) {
        open(activity, "/deleteAccount");
    }

    public static void ResetPassword(Activity activity) {
        open(activity, "/resetPassword");
    }

    public static void ShowPrivacy(Activity activity) {
        open(activity, "/privacy");
    }

    public static void ShowTerms(Activity activity) {
        open(activity, "/terms");
    }

    public static void OnlineService(Activity activity) {
        open(activity, "/web");
    }

    public static void BuyItem(Activity activity, String productId, String serverId, String facextra, boolean isMycard) {
        // These values are stored before open, so they are in place when the screen starts and can
        // be read through the getters.
        _productId = productId;
        _serverId = serverId;
        _facextra = facextra;
        // isMycard chooses the route: true opens /mycardPurchase, and false opens /purchase.
        open(activity, isMycard ? "/mycardPurchase" : "/purchase");
    }

    public static void SetUserSrv(Activity activity, String serverId) {
        // Only updates the stored server id; a later BuyItem call overwrites it with its own
        // serverId.
        _serverId = serverId;
    }

    public static void logEvent(Activity activity, String eventName, Map<String, Object> eventValues) {
        // Passes the activity, name and values straight to AppsFlyer's logEvent.
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValues);
    }

    public static void SetIsOpenUI(boolean isOpenUI) {
        _isOpenUI = isOpenUI;
    }

    public static void SetGameId(String gameId) {
        _gameId = gameId;
    }

    public static String GetGameId() {
        return _gameId;
    }

    public static void SetToken(String token) {
        _token = token;
    }

    public static String GetToken() {
        return _token;
    }

    public static String GetGame() {
        return _game;
    }

    public static String GetBrowserUrl() {
        return _browserUrl;
    }

    public static String GetBrowserTitle() {
        return _browserTitle;
    }

    public static String GetProductId() {
        return _productId;
    }

    public static String GetServerId() {
        return _serverId;
    }

    public static String GetFacextra() {
        return _facextra;
    }
}
