/*
 * Drives a gf channel account login end to end and checks how the activation-code gate decides the
 * result the game sees. startGame sets the server's openActivationCode, waits until the config
 * request was recorded and GameConfig.openActivationCode matches, then clears recorded events.
 * login opens the account login screen and plays Dart's onLogin answer. Depending on the server's
 * tables (accounts needing a code, blocked accounts, accepted codes, failing paths), the login
 * ends in success, a code dialog, a tips dialog or a 1600 failure. setUp and tearDown reset those
 * tables and the static switches so tests do not depend on their order.
 */
package com.syverio.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.dart;
import static com.syverio.client.core.GameRun.screen;
import static com.syverio.client.core.GameRun.waitFor;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.core.activationcode.XGActivationCode;
import com.syverio.client.core.activationcode.XGActivationCodeListener;
import com.syverio.client.core.utils.RUtil;
import com.syverio.client.inner.callback.UserCallBackWrapper;
import com.tencent.tmgp.jx3m.MGameActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Activation code at login: a gf channel login (the test plays the login screen's Dart side)
 * goes through UserCallBackWrapper and LoginService to the activation request and dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeTest {

    /**
     * Expected both as the toast and as the end of the 1600 login failure when the activation
     * request fails at the HTTP level.
     */
    private static final String NETWORK_ERROR = "网络异常，请检查网络";

    private StubServer server;
    private MGameActivity activity;
    /**
     * Player records each UserCallBack result as a string; events aliases its synchronized list,
     * so asynchronous callbacks can be checked from the test thread.
     */
    private final GameRun.Player game = new GameRun.Player();
    private final List<String> events = game.events;

    @Before
    public void setUp() {
        server = GameRun.cleanServer();
        server.accountsNeedingCode.clear();
        server.blockedAccounts.clear();
        server.acceptedCodes.clear();
        // Both are statics that survive between tests; resetting the flag means startGame's wait
        // for it to match actually reflects the fetched config.
        GameConfig.openActivationCode = false;
        UserCallBackWrapper.initResult = null;
    }

    @After
    public void tearDown() {
        server.failPaths.clear();
        server.gameConfigs.put("1001", "{\"openActivationCode\":false}");
        GameConfig.openActivationCode = false;
    }

    /** Starts the game with the game config's activation switch and waits for the config; forgets the init result. */
    private void startGame(boolean activation) throws Exception {
        server.gameConfigs.put("1001", "{\"openActivationCode\":" + activation + "}");
        activity = GameRun.startGame();
        SYVERIO.getInstance().setUserCallBack(game);
        // The recorded request is what makes the wait meaningful when activation is false, since
        // the flag is already false; clearing events afterwards leaves only login results.
        waitFor(() -> !server.received("/auth/getGameConfig").isEmpty() && GameConfig.openActivationCode == activation);
        events.clear();
    }

    /** Account login on the gf screen: Dart answers onLogin with the account's game id and token. */
    private void login(String uid) {
        SYVERIO.getInstance().login(activity, "{\"loginType\":\"account\"}");
        screen(activity, "/accountLogin");
        // The token is "tok-" plus the uid; the uid given here is what the activation request
        // later sends as "uid".
        dart("onLogin", "gameId", uid, "token", "tok-" + uid);
    }

    private Dialog waitForDialog() throws Exception {
        // Dialogs appear only after the asynchronous activation response, so this polls until the
        // latest dialog both exists and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private View view(Dialog dialog, String name) {
        // Looks views up by their resource names through RUtil, the same names the tests use for
        // each control.
        return dialog.findViewById(RUtil.getId(activity, name));
    }

    @Test
    public void activatedAccountLogsInAfterRequest() throws Exception {
        startGame(true);
        login("u1");
        waitFor(() -> events.contains("loginSuccess 0"));
        assertEquals("u1", server.received("/auth/activation/code/request").get(0).params().get("uid"));
        // Besides the uid from onLogin, the activation request carries channelVersion 1.0.0.
        assertEquals("1.0.0", server.received("/auth/activation/code/request").get(0).params().get("channelVersion"));
    }

    @Test
    public void codeNeededOpensDialogThatChecksAndExchangesCode() throws Exception {
        server.accountsNeedingCode.add("u2");
        server.acceptedCodes.add("GOOD-CODE");
        startGame(true);
        login("u2");
        Dialog dialog = waitForDialog();
        EditText input = (EditText) view(dialog, "et_activation_input");

        // An empty input is refused on the client with a toast, and nothing reaches the exchange
        // endpoint.
        view(dialog, "bt_active").performClick();
        assertEquals("Please enter an activation code", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/auth/activation/code/exchange").isEmpty());

        input.setText("BAD-CODE");
        view(dialog, "bt_active").performClick();
        // A rejected code swaps the input panel for the error panel with the server's message;
        // bt_back swaps them back, and no login result is delivered while the dialog stays open.
        waitFor(() -> view(dialog, "rl_error_tips").getVisibility() == View.VISIBLE);
        assertEquals("activation code BAD-CODE is not valid", ((TextView) view(dialog, "tv_error_msg")).getText().toString());
        assertEquals(View.GONE, view(dialog, "rl_input").getVisibility());
        view(dialog, "bt_back").performClick();
        assertEquals(View.VISIBLE, view(dialog, "rl_input").getVisibility());
        assertEquals(View.GONE, view(dialog, "rl_error_tips").getVisibility());
        assertTrue(events.isEmpty());

        input.setText("GOOD-CODE");
        // An accepted code closes the dialog, delivers loginSuccess, and the server drops the
        // account from those needing a code.
        view(dialog, "bt_active").performClick();
        waitFor(() -> events.contains("loginSuccess 0"));
        assertFalse(dialog.isShowing());
        assertFalse(server.accountsNeedingCode.contains("u2"));
    }

    @Test
    public void exitFromDialogFailsLogin() throws Exception {
        server.accountsNeedingCode.add("u3");
        startGame(true);
        login("u3");
        Dialog dialog = waitForDialog();
        view(dialog, "bt_exit").performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> !events.isEmpty());
        // The whole list is compared, so exit must give exactly one result: a 1600 failure with
        // nothing after the fixed prefix.
        assertEquals(List.of("loginFail 1600 Activated failed "), events);
    }

    @Test
    public void refusedAccountOrHttpErrorFailsLoginWithMessage() throws Exception {
        server.blockedAccounts.add("u4");
        startGame(true);
        login("u4");
        // A blocked account fails login with the server's reason and also gets a tips dialog
        // showing it; the right button dismisses it.
        waitFor(() -> events.contains("loginFail 1600 Activated failed account u4 is blocked"));
        Dialog tips = waitForDialog();
        assertEquals("Tips", ((TextView) view(tips, "syverio_actionbar_title")).getText().toString());
        assertEquals("account u4 is blocked", ((TextView) view(tips, "dialog_content")).getText().toString());
        view(tips, "dialog_rightBtn").performClick();
        assertFalse(tips.isShowing());

        // A 500 on every path under /auth/activation turns the same login into a 1600 failure
        // ending in the network-error text, which is also toasted.
        server.failPaths.put("/auth/activation", 500);
        login("u5");
        waitFor(() -> events.contains("loginFail 1600 Activated failed " + NETWORK_ERROR));
        assertEquals(NETWORK_ERROR, ShadowToast.getTextOfLatestToast());

        server.failPaths.clear();
        List<String> failed = new CopyOnWriteArrayList<>();
        XGActivationCode.getInstance().requestXGActivationCode(activity, "abcde", new XGActivationCodeListener() {
            public void ActivatedSuccess() { failed.add("success"); }
            public void ActivatedFail(String msg) { failed.add("fail"); }
        });
        // Comparing the whole list checks that this direct request reports only ActivatedFail,
        // with no success alongside.
        waitFor(() -> failed.equals(List.of("fail")));
    }

    @Test
    public void activationOffLogsInStraightAway() throws Exception {
        server.accountsNeedingCode.add("u6");
        startGame(false);
        login("u6");
        // With the switch off, the result is checked right after login with no wait, and no
        // activation request is made even for an account that would need a code.
        assertEquals(List.of("loginSuccess 0"), events);
        assertTrue(server.received("/auth/activation").isEmpty());
    }
}
