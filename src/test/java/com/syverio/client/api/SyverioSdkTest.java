/*
 * Runs the SDK's start-up inside MGameActivity against StubServer. It covers the privacy dialog on
 * a first start with agree and disagree, a newer agreement time from the game config, the game
 * config request and its failure paths, and the Whale event for a login step. setUp and tearDown
 * reset the stub server, GameConfig.openActivationCode and SYVERIO's stored callback and init
 * result, because these are static state shared by all tests in the process. Tests wait on
 * background requests with waitFor and inspect what the server received. The last tests check
 * SignUtils against an HMAC-SHA1 computed here, and the code HttpUtils reports for a connection
 * that fails.
 */
package com.syverio.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.received;
import static com.syverio.client.core.GameRun.startGame;
import static com.syverio.client.core.GameRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.GameConfig;
import com.syverio.client.core.GameRun;
import com.syverio.client.core.service.InitService;
import com.syverio.client.core.utils.RUtil;
import com.syverio.client.core.utils.SignUtils;
import com.syverio.client.inner.callback.UserCallBackWrapper;
import com.tencent.tmgp.jx3m.MGameActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The XG SDK's start, game config, privacy agreement and step timing, through the game activity
 * and SYVERIO against the stub server; then the signing rule the requests rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyverioSdkTest {

    /**
     * Preference key for the privacy agreement time: a positive value after agreeing, 0 after a
     * refusal.
     */
    private static final String AGREE_KEY = "agreeXgPrivacyTime";
    /**
     * Preference key under which the game config JSON is saved.
     */
    private static final String CONFIG_KEY = "syverio_config_key";

    private StubServer server;
    /**
     * Collects the game callback's events as strings, such as "initSuccess 0".
     */
    private final GameRun.Player game = new GameRun.Player();

    @Before
    public void setUp() {
        server = GameRun.cleanServer();
        // Product 1001 gets a config with the activation code off, matching the static flag set
        // next.
        server.gameConfigs.put("1001", "{\"openActivationCode\":false}");
        GameConfig.openActivationCode = false;
        // SYVERIO is one per process: forget the game callback and init result of an earlier test.
        UserCallBackWrapper.initResult = null;
        SYVERIO.getInstance().setUserCallBack(null);
    }

    @After
    public void tearDown() {
        // Undoes the changes tests make to the shared stub server, so later tests start from the
        // default config and response code "0".
        server.failPaths.clear();
        server.gameConfigs.put("1001", "{\"openActivationCode\":false}");
        server.gameConfigCode = "0";
        GameConfig.openActivationCode = false;
    }

    @Test
    public void firstStartAsksPrivacyThenAgreeStartsInitAndServices() throws Exception {
        // As in a new process: the Whale of earlier tests is gone once its last events are sent.
        ExecutorService sends = ReflectionHelpers.getField(WhaleSDK.instance(), "sendExecutor");
        // Letting the pending sends finish first keeps an earlier test's events from reaching the
        // server after clear().
        sends.shutdown();
        sends.awaitTermination(5, TimeUnit.SECONDS);
        // With the instance cleared, the activity below builds a new one, as a fresh process
        // would.
        ReflectionHelpers.setStaticField(WhaleSDK.class, "sInstance", null);
        server.clear();
        // Building the activity on a first start shows the privacy dialog and registers the
        // activity with both SYVERIO and MGameActivity.
        MGameActivity activity = Robolectric.buildActivity(MGameActivity.class).setup().get();
        assertEquals(activity, SYVERIO.getInstance().getGameActivity());
        assertEquals(activity, MGameActivity.getCurrentActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Real time and looper time pass, yet before agreement no init result is stored and
        // nothing reaches the config or Whale endpoints.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserCallBackWrapper.initResult);
        assertTrue(server.received("/auth/getGameConfig").isEmpty());
        assertTrue(server.received("/whale").isEmpty());

        dialog.findViewById(RUtil.getId(activity, "bt_agree")).performClick();
        assertFalse(dialog.isShowing());
        // The callback is set only after agreeing, and it still receives the stored init result at
        // once.
        SYVERIO.getInstance().setUserCallBack(game);
        assertEquals(Collections.singletonList("initSuccess 0"), game.events);
        // Agreeing stores a positive time and produces a non-empty device id.
        assertTrue(XGSharePreferenceUtils.getInstance(activity).getLongValue(AGREE_KEY) > 0);
        assertFalse(XGInfo.getXGDeviceId().isEmpty());
        // The config request, the initSuccess report and the device_connect event all follow the
        // agreement in the background.
        waitFor(() -> !server.received("/auth/getGameConfig").isEmpty() && received(server, "/report", "initSuccess")
                && received(server, "/whale/data", "device_connect"));
    }

    @Test
    public void firstStartDisagreeStoresNothingEndsGameAndNextStartAsksAgain() throws Exception {
        MGameActivity activity = Robolectric.buildActivity(MGameActivity.class).setup().get();
        SYVERIO.getInstance().setUserCallBack(game);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Refusing finishes the activity, stores no time and reports nothing to the game.
        dialog.findViewById(RUtil.getId(activity, "bt_disagree")).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, XGSharePreferenceUtils.getInstance(activity).getLongValue(AGREE_KEY));
        assertTrue(game.events.isEmpty());

        // A second start asks again with a new dialog, since no agreement was stored.
        Robolectric.buildActivity(MGameActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void gameConfigIsSavedAndSwitchesActivationCode() throws Exception {
        // This config turns the activation code on and carries a download URL, which then shows up
        // in the saved JSON.
        server.gameConfigs.put("1001", "{\"openActivationCode\":true,\"appDownLoadUrl\":\"dl-url\"}");
        MGameActivity activity = startGame();
        waitFor(() -> GameConfig.openActivationCode);
        assertTrue(XGSharePreferenceUtils.getInstance(activity).getStringValue(CONFIG_KEY).contains("dl-url"));
        // The first config request carries the product id and the XG app id.
        Map<String, String> sent = server.received("/auth/getGameConfig").get(0).params();
        assertEquals("1001", sent.get("productId"));
        assertEquals("10001", sent.get("xgAppId"));
    }

    @Test
    public void gameConfigHttpErrorBadJsonOrErrorCodeReportsFailure() throws Exception {
        MGameActivity activity = startGame();
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        InitService.OnSyveRioConfigListener listener = new InitService.OnSyveRioConfigListener() {
            public void onInitSuccess() { results.add("success"); }
            public void onInitFailed() { results.add("failed"); }
        };
        // Three failure modes are tried in turn: HTTP 500, JSON cut short, and a non-zero error
        // code.
        server.failPaths.put("/auth/getGameConfig", 500);
        InitService.initSyveRioConfig(activity, listener);
        // Each call is waited for before the server changes, so each result belongs to one setup.
        waitFor(() -> results.size() == 1);
        server.failPaths.clear();
        server.gameConfigs.put("1001", "{\"openActivationCode\":");
        InitService.initSyveRioConfig(activity, listener);
        waitFor(() -> results.size() == 2);
        server.gameConfigs.put("1001", "{\"openActivationCode\":false}");
        server.gameConfigCode = "5001";
        InitService.initSyveRioConfig(activity, listener);
        waitFor(() -> results.size() == 3);
        // All three end in onInitFailed, and none counts as a success.
        assertEquals(List.of("failed", "failed", "failed"), results);
    }

    @Test
    public void newerAgreementOpensPrivacyPageAgreeStoresNewTime() throws Exception {
        MGameActivity activity = startWithUpdatedAgreement();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An image of the page that fails to load leaves the page shown once it has loaded.
        WebView page = dialog.findViewById(RUtil.getId(activity, "wv_xg_privacy"));
        // Every method of this request answers false, so it is not for the main frame, like an
        // image on the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // The error goes to the page's own WebViewClient, and the page is still visible once
        // loading finishes.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, XGInfo.getXGPrivacyUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        dialog.findViewById(RUtil.getId(activity, "bt_agree")).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing stores a time later than the new agreement's 2000.
        assertTrue(XGSharePreferenceUtils.getInstance(activity).getLongValue(AGREE_KEY) > 2000);
    }

    @Test
    public void newerAgreementDisagreeStoresZeroAndFinishes() throws Exception {
        MGameActivity activity = startWithUpdatedAgreement();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(RUtil.getId(activity, "bt_disagree")).performClick();
        // Refusing the newer agreement replaces the stored 1000 with 0 and finishes the activity.
        assertEquals(0, XGSharePreferenceUtils.getInstance(activity).getLongValue(AGREE_KEY));
        assertTrue(activity.isFinishing());
    }

    /** Starts with an agreement stored at 1000 and a game config whose agreement changed at 2000. */
    private MGameActivity startWithUpdatedAgreement() throws Exception {
        // 1000 is older than the config's agreement time of 2000, so start-up shows the privacy
        // page.
        XGSharePreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setLongValue(AGREE_KEY, 1000);
        server.gameConfigs.put("1001", "{\"agreementUpdateTime\":\"2000\"}");
        MGameActivity activity = startGame();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        WebView page = ShadowDialog.getLatestDialog().findViewById(RUtil.getId(activity, "wv_xg_privacy"));
        // The dialog's WebView has loaded the XG privacy URL.
        assertEquals(XGInfo.getXGPrivacyUrl(), shadowOf(page).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void endedStepReachesWhaleWithItsDuration() throws Exception {
        MGameActivity activity = startGame();
        // An auto login counts as one step, and its end reaches Whale along with the step's
        // duration.
        SYVERIO.getInstance().login(activity, "{\"loginType\":\"auto\"}");
        waitFor(() -> received(server, "/whale/data", "xg_api/login"));
        for (StubServer.Request r : server.received("/whale/data")) {
            // Slashes may arrive escaped as \/ in the JSON, so they are restored before matching
            // the API name.
            if (r.body.replace("\\/", "/").contains("xg_api/login")) {
                // Checks that each login event carries a numeric time and a session id.
                assertTrue(r.body.matches("(?s).*\"time\":\\d+.*"));
                assertTrue(r.body.contains("sessionId"));
            }
        }
    }

    @Test
    public void signCoversSortedNonEmptyParamsWithAppKey() throws Exception {
        startGame();
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        SignUtils.addParam(params, "ts", "20240101000000");
        SignUtils.addParam(params, "empty", "");
        SignUtils.addParam(params, "none", null);
        SignUtils.addParam(params, "name", "a b&c");
        SignUtils.addParam(params, "appId", "10001");
        // Empty and null values are dropped, leaving ts, name and appId.
        assertEquals(3, params.size());

        // The sign is an HMAC-SHA1 over the params sorted by key and joined as key=value with &,
        // with raw values, keyed by the stub's app key for app 10001.
        String expected = hmac("appId=10001&name=a b&c&ts=20240101000000", "stubAppKey10001");
        assertEquals(expected, SignUtils.getSign(params));
        // The request body keeps insertion order and form-encodes the values, so "a b&c" becomes
        // a+b%26c, and the sign comes last.
        assertEquals("ts=20240101000000&name=a+b%26c&appId=10001&sign=" + expected,
                SignUtils.generateSignRequestContent(params));
    }

    @Test
    public void failedConnectionGivesCodeOtherThan200() throws Exception {
        final int[] code = {0};
        // Nothing listens on port 1 here, so the callback gets a code other than 200.
        HttpUtils.executeHttpGet("http://127.0.0.1:1/none", true, (c, body) -> code[0] = c);
        // code starts at 0, so any code reported ends the wait.
        waitFor(() -> code[0] != 0);
        assertTrue(code[0] != 200);
    }

    /**
     * Returns the lowercase hex HMAC-SHA1 of text under key, both taken as UTF-8. %02x prints each
     * byte as two digits, so -1 becomes ff.
     */
    private static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
