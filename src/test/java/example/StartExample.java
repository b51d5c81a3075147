/*
 * Runs one end-to-end pass as a single JUnit test under Robolectric, with no assertions; the
 * console log is its only output. The local server starts first, then the game activity, and the
 * SDK callbacks are set before anything can report to them. Login, and after it pay, each get the
 * same follow-up: openScreen waits for the activity to start a bridge screen and creates it, then
 * dart() answers on that screen's channel. Main-looper work is run here only when the test idles
 * the looper, so openScreen and dart() idle it before reading results and after each call.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.core.GameRun;
import com.telvinex.gfsdk.BridgeActivity;
import com.tencent.tmgp.jx3m.MGameActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The host of a run (`mvn -B -Pstart test`): starts the stub server, launches the game activity
 * under Robolectric, presses Agree in the privacy dialog of a first start, and plays the game's
 * Unity scripts and the gf screens' Dart side: it sets the game's callbacks, logs in as a guest,
 * asks to pay for one item and prints what comes back. The purchase screen stands in for a billing service, so it answers unpaid (cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Every dart() call goes through this one channel. A null reply is logged as "no handler", so
     * a name that does not match the screen's handler shows up in the log rather than failing the
     * test.
     */
    private static final String DART_CHANNEL = "flutter.bridge.call_platform";

    @Test
    public void run() throws Exception {
        // Started before the game, so the server is already up when the start sequence and later
        // calls run.
        StubServer.start();
        // The activity returned here is passed to login and pay, and openScreen polls it for the
        // screens it starts.
        MGameActivity game = GameRun.startGame();
        SYVERIO sdk = SYVERIO.getInstance();
        // Both listeners are set before login, so an init or login result has a listener to reach,
        // and each result is printed with its arguments.
        sdk.setXgGenericCallBack((code, tag, data) -> print("onXGGenericCallBack", code, tag, data));
        sdk.setUserCallBack(new UserCallBack() {
            public void onInitSuccess(int code, String msg, String channelCode) { print("onInitSuccess", code, msg, channelCode); }
            public void onInitFail(int code, String msg, String channelCode) { print("onInitFail", code, msg, channelCode); }
            public void onLoginSuccess(int code, String authInfo) { print("onLoginSuccess", code, authInfo); }
            public void onLoginFail(int code, String msg, String channelCode) { print("onLoginFail", code, msg, channelCode); }
            public void onLoginCancel(int code, String msg) { print("onLoginCancel", code, msg); }
            public void onLogoutFinish(int code, String msg) { print("onLogoutFinish", code, msg); }
            public void onActivationSuccess(int code, String authInfo) { print("onActivationSuccess", code, authInfo); }
            public void onActivationFail(int code, String msg, String channelCode) { print("onActivationFail", code, msg, channelCode); }
        });

        // This call only starts the login. The screen it opens is created by openScreen, and the
        // account comes from the onLogin call below, sent over the channel.
        sdk.login(game, "{\"loginType\":\"guest\"}");
        // The result is ignored here, unlike after pay. onLogin is sent even when no screen
        // opened; its reply is then logged as whatever DartExecutor returns.
        openScreen(game);
        // These two keys are the whole account the onLogin handler receives.
        Map<String, Object> account = new HashMap<>();
        account.put("gameId", "player-1");
        account.put("token", "token-1");
        dart("onLogin", account);

        // One item at a unit price of 600 gives a total of 600 and a pay amount of 600. Quantity
        // times unit price equals the total, which equals the pay amount.
        PayInfo item = new PayInfo();
        item.setUid("player-1");
        item.setServerId("1");
        item.setRoleId("role-1");
        item.setRoleName("Hero");
        item.setProductId("gem.60");
        item.setProductName("60 gems");
        item.setProductQuantity(1);
        item.setProductUnitPrice(600);
        item.setTotalAmount(600);
        item.setPayAmount(600);
        item.setGameTradeNo("game-order-1");
        // Pay starts the purchase screen. The outcome arrives in one of these methods once the
        // channel calls below have been answered and the looper idled.
        sdk.pay(game, item, new PayCallBack() {
            public void onPaySuccess(PayInfo info, PayResult result) { print("onPaySuccess", result.getCode(), result.getMsg()); }
            public void onPayFail(PayInfo info, PayResult result) { print("onPayFail", result.getCode(), result.getMsg()); }
            public void onPayCancel(PayInfo info, PayResult result) { print("onPayCancel", result.getCode(), result.getMsg()); }
            public void onPayProgress(PayInfo info, PayResult result) { print("onPayProgress", result.getCode(), result.getMsg()); }
            public void onPayOthers(PayInfo info, PayResult result) { print("onPayOthers", result.getCode(), result.getMsg()); }
        });
        // Both channel calls are skipped when no screen opened within the polling window.
        // onPurchase is sent before onPurchaseCancel, so the screen sees the purchase begin before
        // it is cancelled.
        if (openScreen(game)) {
            dart("onPurchase", null);
            dart("onPurchaseCancel", null);
        }
    }

    /** Waits for the game activity to start a gf screen and creates it; false when none came. */
    private static boolean openScreen(MGameActivity game) throws InterruptedException {
        // Up to 100 rounds with a 100 ms sleep each allows about ten seconds, plus idle time,
        // before giving up.
        for (int i = 0; i < 100; i++) {
            // Runs the work posted to the main looper, so an activity start queued by the game is
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // handled once and a later call waits for a new one.
            Intent intent = shadowOf(game).getNextStartedActivity();
            if (intent != null) {
                // Robolectric does not create a started activity by itself. setup() takes the
                // intent through create, start, postCreate, resume and visible.
                Robolectric.buildActivity(BridgeActivity.class, intent).setup();
                System.out.println("[screen] " + DartExecutor.route());
                return true;
            }
            // The sleep gives other threads time to post their work to the main looper before the
            // next idle.
            Thread.sleep(100);
        }
        System.out.println("[screen] none opened");
        return false;
    }

    private static void dart(String method, Object arguments) {
        // The reply comes back synchronously. A null reply is printed as "no handler", and
        // otherwise its result field is printed.
        DartExecutor.Reply reply = DartExecutor.invokeMethod(DART_CHANNEL, method, arguments);
        System.out.println("[dart] " + method + " -> " + (reply == null ? "no handler" : reply.result));
        // Idling after the call lets work the handler posted, such as an SDK callback, run before
        // the test moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each value is appended after a single space; StringBuilder prints null as "null". For
     * example, print("x", 1, null) gives "[game] x 1 null".
     */
    private static void print(String name, Object... values) {
        StringBuilder line = new StringBuilder("[game] ").append(name);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        System.out.println(line);
    }
}
