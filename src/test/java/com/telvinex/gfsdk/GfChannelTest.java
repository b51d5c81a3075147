/*
 * Drives the gf channel end to end under Robolectric. Each test calls the SYVERIO facade and
 * checks that the expected BridgeActivity route opened with Launcher._isOpenUI set. It then
 * replays a Dart call with dart() and checks what reached the game's callbacks. setUp registers
 * recorder proxies whose calls all go into the shared heard list, so assertions compare exact
 * strings in call order. Because setUp drains the started-activity queue and clears heard, each
 * test sees only its own screens and callbacks.
 */
package com.telvinex.gfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.dart;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.core.GameRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import stubserver.StubServer;

/** The gf channel: SYVERIO -> XGChannelImpl -> Launcher -> BridgeActivity, Dart played through DartExecutor. */
@RunWith(RobolectricTestRunner.class)
public class GfChannelTest {
    /**
     * Shared by every recorder proxy, including those passed straight to handleOpenCall, so it
     * holds all callbacks in the order they fired.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        // Started before the game so the online-service URL the channel builds has a local server
        // to answer it.
        StubServer.start();
        game = GameRun.startGame();
        SYVERIO.getInstance().setUserCallBack(recorder(UserCallBack.class));
        SYVERIO.getInstance().setXgGenericCallBack(recorder(XGGenericCallBack.class));
        // Empties the queue of activities started while the game launched, so a test's first
        // getNextStartedActivity sees only what its own call opened.
        while (shadowOf(game).getNextStartedActivity() != null) {
        }
        // Drops anything reported between registering the recorders and the test body.
        heard.clear();
    }

    /**
     * Builds a proxy for a callback interface that records each call as name plus
     * Arrays.toString(args). For example onLoginSuccess(0, "x") becomes "onLoginSuccess[0, x]",
     * and a no-argument call becomes "onLogout" followed by "null". Returning null suits callbacks
     * whose methods return void.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    heard.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
    }

    /** The screen the game last asked for, created, after checking it runs on the route and is open. */
    private BridgeActivity screen(String route) {
        BridgeActivity screen = GameRun.screen(game, route);
        assertTrue(Launcher._isOpenUI);
        return screen;
    }

    @Test
    public void loginOpensTheScreenOfEachTypeAndReportsTheResult() throws Exception {
        // Pairs each loginType value with the route its screen must open on.
        String[][] types = {{"auto", "/loginCheck"}, {"account", "/accountLogin"}, {"guest", "/guestLogin"},
                {"apple", "/appleLogin"}, {"google", "/googleLogin"}, {"facebook", "/facebookLogin"}};
        BridgeActivity screen = null;
        // Each login reopens the bridge, and only the last screen is kept; the single onLogin
        // below must finish it.
        for (String[] type : types) {
            SYVERIO.getInstance().login(game, "{\"loginType\":\"" + type[0] + "\"}");
            screen = screen(type[1]);
        }
        dart("onLogin", "gameId", "u42", "token", "tk42");
        assertTrue(screen.isFinishing());
        assertFalse(Launcher._isOpenUI);
        // Only one success is reported although six screens were opened.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("onLoginSuccess[0, "));
        // Cuts off the "onLoginSuccess[0, " prefix and the closing bracket, leaving the Base64
        // auth info.
        String authInfo = heard.get(0).substring("onLoginSuccess[0, ".length(), heard.get(0).length() - 1);
        JSONObject auth = new JSONObject(new String(Base64.decode(authInfo, Base64.NO_WRAP)));
        assertEquals("tk42", auth.getString("authToken"));
        assertEquals("u42", auth.getString("uid"));
        assertEquals("gf", auth.getString("channelId"));
        assertFalse(auth.getString("sign").isEmpty());

        SYVERIO.getInstance().login(game, "{\"loginType\":\"guest\"}");
        screen("/guestLogin");
        dart("onLoginFailure", "code", 401, "reason", "denied");
        // A failure arrives with code 1100, and the numeric 401 passed from Dart reappears as the
        // quoted string "401" in the detail JSON.
        assertEquals("onLoginFail[1100, Login failed, {\"code\": \"401\", \"reason\":\"denied\"}]", heard.get(1));

        // Without a loginType, no screen is started at all.
        SYVERIO.getInstance().login(game, "{}");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void logoutReportsFinishOrFailure() {
        SYVERIO.getInstance().logout(game, "");
        screen("/logout");
        dart("onLogout");
        SYVERIO.getInstance().logout(game, "");
        screen("/logout");
        dart("onLogoutFailure", "code", 7, "reason", "offline");
        // Success reports code 0 with an empty message, and failure reports 9999 with the Dart
        // code and reason as JSON.
        assertEquals(Arrays.asList("onLogoutFinish[0, ]",
                "onLogoutFinish[9999, {\"code\": \"7\", \"reason\":\"offline\"}]"), heard);
    }

    @Test
    public void bindingResultsReachTheGenericCallback() {
        SYVERIO.getInstance().bindAccount(game, "");
        screen("/accountBinding");
        dart("onBindingSuccess");
        SYVERIO.getInstance().bindAccount(game, "");
        screen("/accountBinding");
        dart("onBindingFailure", "error", "taken");
        assertEquals(Arrays.asList("onXGGenericCallBack[0, bindAccount, bind success]",
                "onXGGenericCallBack[9999, bindAccount, bind failed]"), heard);
    }

    @Test
    public void privacyAndTermsCloseReachTheirCallbacks() {
        // A fresh recorder is passed here as the per-call callback, but it writes to the same
        // heard list.
        SYVERIO.getInstance().handleOpenCall("showPrivacy", "", recorder(XGGenericCallBack.class), "");
        screen("/privacy");
        dart("onPrivacyClose");
        SYVERIO.getInstance().handleOpenCall("showTerms", "", recorder(XGGenericCallBack.class), "");
        screen("/terms");
        dart("onTermsClose");
        assertEquals(Arrays.asList("onXGGenericCallBack[0, Privacy Close, ]",
                "onXGGenericCallBack[0, terms close, ]"), heard);
        // These open calls are supported while a regular facade method name such as login is not.
        for (String method : new String[]{"showPrivacy", "showTerms", "afTrackingEvent"}) {
            assertTrue(SYVERIO.getInstance().isMethodSupported(method));
        }
        assertFalse(SYVERIO.getInstance().isMethodSupported("login"));
    }

    @Test
    public void onlineServiceGivesThePageWithThePlayersQuery() throws Exception {
        SYVERIO.getInstance().onlineService();
        BridgeActivity screen = screen("/web");
        DartExecutor.Reply reply = dart("onWeb", "gameId", "u7", "token", "tk7");
        // The URL adds gid, game and token from the player to the default service page.
        assertEquals("{\"url\":\"http://127.0.0.1:18765/service?gid=u7&game=10001&token=tk7\",\"title\":\"Online Service\"}",
                reply.result);
        try (InputStream page = new URL(new JSONObject((String) reply.result).getString("url")).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<title>Online Service</title>") && html.contains("account u7"));
        }
        // Answering onWeb leaves the screen open, unlike the login and logout results.
        assertFalse(screen.isFinishing());

        // Replaces the private static base page by reflection. Because the new base already has
        // "?lang=en", the player's query is joined with "&" instead of "?".
        Field page = Launcher.class.getDeclaredField("_browserUrl");
        page.setAccessible(true);
        page.set(null, "http://127.0.0.1:18765/service?lang=en");
        reply = dart("onWeb", "gameId", "u7", "token", "tk7");
        assertTrue(((String) reply.result).contains("/service?lang=en&gid=u7&game=10001&token=tk7\""));
    }

    @Test
    public void accountScreensOpenAndCloseAndUnknownCallsAreNotImplemented() {
        SYVERIO.getInstance().deleteAccount();
        BridgeActivity screen = screen("/deleteAccount");
        dart("finishActivity");
        assertTrue(screen.isFinishing());
        assertFalse(Launcher._isOpenUI);

        SYVERIO.getInstance().resetPassword();
        screen = screen("/resetPassword");
        // An unrecognised Dart call is answered as not implemented and neither closes the screen
        // nor clears the open flag.
        assertTrue(dart("noSuchCall").notImplemented);
        assertFalse(screen.isFinishing());
        assertTrue(Launcher._isOpenUI);
    }

    @Test
    public void trackingEventReachesTheAttributionService() {
        // Cleared because the recorded events persist across tests.
        AppsFlyerLib.loggedEvents.clear();
        SYVERIO.getInstance().handleOpenCall("afTrackingEvent", "{\"eventName\":\"level_up\",\"level\":5}", null, "");
        // Malformed JSON logs nothing, and no exception escapes handleOpenCall.
        SYVERIO.getInstance().handleOpenCall("afTrackingEvent", "{bad", null, "");
        assertEquals(1, AppsFlyerLib.loggedEvents.size());
        assertEquals("level_up", AppsFlyerLib.loggedEvents.get(0)[0]);
        // eventName becomes the event name and is left out of the value map; only the remaining
        // keys are sent.
        assertEquals(Map.of("level", 5), AppsFlyerLib.loggedEvents.get(0)[1]);
    }

    @Test
    public void enteringTheGameGivesLauncherTheServer() {
        RoleInfo role = new RoleInfo();
        role.setServerId("s9");
        SYVERIO.getInstance().onEnterGame(role);
        assertEquals("s9", Launcher.GetServerId());
    }
}
