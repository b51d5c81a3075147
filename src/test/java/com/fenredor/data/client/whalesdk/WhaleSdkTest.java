/*
 * Robolectric tests that start the Whale SDK through the XG entry points against a local
 * StubServer. They check two outputs: the HTTP requests the server recorded, and the call lists on
 * GDTAction.calls and AppLog.calls. setUp resets the SDK's static singletons, so each test begins
 * like a fresh process; restart is also used mid-test to mimic a relaunch that keeps saved data.
 * The SDK works on other threads, so assertions wait with waitFor, and nextFetch moves the clock
 * to trigger the periodic config fetch.
 */
package com.fenredor.data.client.whalesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.bytedance.applog.AppLog;
import com.bytedance.hume.readapk.HumeSDK;
import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.fenredor.data.client.whalesdk.impl.WhaleSDKRemoteConfig;
import com.fenredor.data.client.whalesdk.impl.enviroment.WhaleSDKEnviroment;
import com.fenredor.data.client.whalesdk.impl.utils.DeviceIdUtil;
import com.fenredor.data.client.whalesdk.impl.utils.GDTReflectUtil;
import com.fenredor.data.client.whalesdk.impl.utils.HumeSDKReflectUtil;
import com.fenredor.data.client.whalesdk.impl.utils.MSAReflectUtil;
import com.fenredor.data.client.whalesdk.impl.utils.OceanReflectUtil;
import com.qq.gdt.action.GDTAction;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.core.GameRun;
import com.syverio.client.inner.callback.PayCallBackWrapper;
import com.syverio.client.inner.callback.UserCallBackWrapper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/**
 * The Whale SDK as the XG SDK drives it, against the stub server: init (device facts, switches
 * fetched and polled, attribution libraries), events posted to the data URL, the XG pay entities
 * turned into Whale ones; then the rules: switches kept across restarts, sending gated.
 */
@RunWith(RobolectricTestRunner.class)
public class WhaleSdkTest {
    /**
     * Config request path for app id 10001; counting its requests shows how many fetches have
     * happened.
     */
    private static final String CONFIG_PATH = "/whale/config/10001";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = GameRun.cleanServer();
        // Default switches: bt on, GDT and Ocean off, so the attribution libraries start only in
        // tests that turn those switches on.
        server.whaleEnableBt = "1";
        server.whaleEnableGdt = "0";
        server.whaleEnableOcean = "0";
        app = RuntimeEnvironment.getApplication();
        restart();
        GDTAction.calls.clear();
        AppLog.calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting after each test also quits the fetch thread, so it cannot keep fetching during
        // the next test.
        restart();
    }

    /** Forgets the SDK's one-per-process objects, as a new process would. */
    private void restart() throws Exception {
        // A null target reads the static singleton field. If a singleton exists and has a fetch
        // thread, that thread is quit before the singleton is dropped.
        Object config = get(WhaleSDKRemoteConfig.class, "sWhaleSDKRemoteConfig", null);
        if (config != null && get(WhaleSDKRemoteConfig.class, "fetchThread", config) != null) {
            ((HandlerThread) get(WhaleSDKRemoteConfig.class, "fetchThread", config)).quit();
        }
        // Every static field whose type is its own class is treated as that class's singleton and
        // set to null. What the SDK saved to storage survives, and the restart tests rely on that.
        for (Class<?> c : Arrays.asList(WhaleSDK.class, WhaleSDKRemoteConfig.class, GDTReflectUtil.class,
                OceanReflectUtil.class, HumeSDKReflectUtil.class, MSAReflectUtil.class, DeviceIdUtil.class)) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static Object get(Class<?> c, String name, Object target) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Lets the clock reach the fetch the remote config scheduled five minutes ahead. */
    private void nextFetch() throws Exception {
        // Waiting until the fetch looper has a scheduled task makes sure the next fetch is queued
        // before the clock moves; advancing before it is queued would leave it another five
        // minutes away.
        HandlerThread thread = (HandlerThread) get(WhaleSDKRemoteConfig.class, "fetchThread", WhaleSDKRemoteConfig.getInstance());
        waitFor(() -> shadowOf(thread.getLooper()).getNextScheduledTaskTime().toMillis() > 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    }

    private void initWhale() {
        XGInfo.init(app);
        SYVERIO.getInstance().initWhaleSdk(app);
    }

    /**
     * Parses every body the server got on /whale/data and keeps those whose event field matches; a
     * body that is not JSON makes this throw.
     */
    private List<JSONObject> sent(String event) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (StubServer.Request r : server.received("/whale/data")) {
            JSONObject json = new JSONObject(r.body);
            if (event.equals(json.optString("event"))) {
                events.add(json);
            }
        }
        return events;
    }

    private static boolean kept(List<Object[]> calls, Object... call) {
        // Scans while holding the list's lock. Arrays.equals compares element by element, so order
        // and boxed types must match; for example, 600 and true are matched as Integer and
        // Boolean.
        synchronized (calls) {
            for (Object[] c : calls) {
                if (Arrays.equals(c, call)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean librariesStarted() {
        return kept(GDTAction.calls, "init", "1100001", "stubGdtSecretKey") && kept(AppLog.calls, "init", "200001", "gf");
    }

    private UserCallBackWrapper userWrapper() {
        // Login and logout results go through this wrapper rather than straight to the game's
        // callback.
        UserCallBackWrapper wrapper = new UserCallBackWrapper();
        wrapper.setUserCallBack(new GameRun.Player());
        return wrapper;
    }

    private static PayCallBackWrapper payWrapper() {
        return new PayCallBackWrapper(new PayCallBack() {
            public void onPaySuccess(com.syverio.client.api.entity.PayInfo i, com.syverio.client.api.entity.PayResult r) { }
            public void onPayFail(com.syverio.client.api.entity.PayInfo i, com.syverio.client.api.entity.PayResult r) { }
            public void onPayCancel(com.syverio.client.api.entity.PayInfo i, com.syverio.client.api.entity.PayResult r) { }
            public void onPayProgress(com.syverio.client.api.entity.PayInfo i, com.syverio.client.api.entity.PayResult r) { }
            public void onPayOthers(com.syverio.client.api.entity.PayInfo i, com.syverio.client.api.entity.PayResult r) { }
        });
    }

    /**
     * One fully filled XG PayInfo. The pay tests check that 600, gem, 60 gems, p60 and 60 come
     * back out in Whale's events and library calls.
     */
    private static com.syverio.client.api.entity.PayInfo xgPayInfo() {
        com.syverio.client.api.entity.PayInfo info = new com.syverio.client.api.entity.PayInfo();
        info.setUid("u1");
        info.setZoneId("z1");
        info.setServerId("s1");
        info.setRoleId("r1");
        info.setRoleName("Hero");
        info.setRoleLevel("12");
        info.setRoleVipLevel("3");
        info.setPartyName("Guild");
        info.setCurrencyName("CNY");
        info.setPayAmount(600);
        info.setProductId("p60");
        info.setProductName("60 gems");
        info.setProductUnit("gem");
        info.setProductQuantity(60);
        info.setGameTradeNo("g-1");
        return info;
    }

    @Test
    public void initCollectsDeviceFactsAndPollsSwitchesEveryFiveMinutes() throws Exception {
        HumeSDK.setChannel("hume-7"); // the channel the packer wrote into the APK
        initWhale();
        // Init fetches the config once at start. The OAID and ocean channel are filled in later,
        // so the test waits for both before reading the device params.
        waitFor(() -> server.received(CONFIG_PATH).size() == 1);
        waitFor(() -> !WhaleSDKEnviroment.getOaid().isEmpty() && !WhaleSDKEnviroment.getOceanChannelId().isEmpty());

        JSONObject params = WhaleSDKEnviroment.getDeviceParams(app);
        assertEquals("10001", params.getString("moAppid"));
        assertEquals("gf", params.getString("moChannel"));
        assertEquals(app.getPackageName(), params.getString("moPackageName"));
        assertEquals("hume-7", params.getString("moOceanChannelId"));
        assertEquals(WhaleSDKEnviroment.getOaid(), params.getString("moOaid"));
        assertFalse(params.getString("moDeviceId").isEmpty());
        assertFalse(params.getString("moBtDeviceId").isEmpty());
        WhaleSDK.instance().onDeviceConnect();
        waitFor(() -> sent("device_connect").size() == 1);
        JSONObject device = sent("device_connect").get(0);
        // device_connect must carry the same bt device id as the device params.
        assertEquals(params.getString("moBtDeviceId"), device.getString("moBtDeviceId"));
        assertFalse(device.getString("networkType").isEmpty());

        // A second config request after five simulated minutes shows the switches are polled, not
        // fetched only once.
        nextFetch();
        waitFor(() -> server.received(CONFIG_PATH).size() == 2);
    }

    @Test
    public void switchesStartLibrariesAndAreKeptAcrossRestarts() throws Exception {
        server.whaleEnableGdt = "1";
        server.whaleEnableOcean = "1";
        // With GDT and Ocean on, startGame must init both libraries and log START_APP to GDT.
        GameRun.startGame();
        waitFor(() -> librariesStarted());
        assertTrue(kept(GDTAction.calls, "logAction", "START_APP"));
        // The AppLog onResume call is expected only after the main looper has run its tasks for
        // three more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(kept(AppLog.calls, "onResume"));

        // Next start: the config server fails, the stored switches start the libraries anyway,
        // and the failed fetch is retried five minutes later.
        restart();
        GDTAction.calls.clear();
        AppLog.calls.clear();
        // Clearing the recorded requests makes the counts below start from zero for the relaunched
        // SDK.
        server.clear();
        // Every config request now gets a 500, so only the switches stored by the first start can
        // explain the libraries starting again.
        server.failPaths.put("/whale/config", 500);
        initWhale();
        waitFor(() -> librariesStarted());
        waitFor(() -> server.received(CONFIG_PATH).size() == 1);
        nextFetch();
        waitFor(() -> server.received(CONFIG_PATH).size() == 2);
    }

    @Test
    public void loginAndPaySuccessArePostedAndReachTheAttributionLibraries() throws Exception {
        server.whaleEnableGdt = "1";
        server.whaleEnableOcean = "1";
        initWhale();
        waitFor(() -> librariesStarted());

        // The auth info is Base64 of a JSON object with uid and authToken; account_login must show
        // both values decoded.
        String authInfo = Base64.encodeToString("{\"uid\":\"u1\",\"authToken\":\"t1\"}".getBytes(), Base64.NO_WRAP);
        userWrapper().onLoginSuccess(0, authInfo);
        // PayResult arguments, by the mapping the pay-fail test checks: code, msg, gameTradeNo,
        // xgTradeNo, channelCode, channelMsg.
        payWrapper().onPaySuccess(xgPayInfo(), new com.syverio.client.api.entity.PayResult(0, "ok", "g-1", "x-1", "-1", "paid"));

        // One login success yields two posted events, login_success and account_login; the payment
        // adds pay_success.
        waitFor(() -> sent("login_success").size() == 1 && sent("account_login").size() == 1
                && sent("pay_success").size() == 1);
        JSONObject account = sent("account_login").get(0);
        assertEquals("u1", account.getString("accountId"));
        assertEquals("t1", account.getString("authToken"));
        assertEquals("10001", account.getString("moAppid"));
        assertEquals(600, sent("pay_success").get(0).getInt("money"));
        // Library calls are checked with exact argument lists: both libraries get the login and
        // the purchase, with amount 600 and quantity 60 taken from xgPayInfo.
        waitFor(() -> kept(GDTAction.calls, "onLogin", "gf", true)
                && kept(AppLog.calls, "onEventRegister", "gf", true)
                && kept(GDTAction.calls, "onPurchase", "gem", "60 gems", "p60", 60, "gf", "CNY", 600, true)
                && kept(AppLog.calls, "onEventPurchase", "gem", "60 gems", "p60", 60, "gf", "CNY", true, 600));
    }

    @Test
    public void payResultsCarryTheXgPayFieldsOneByOne() throws Exception {
        initWhale();
        payWrapper().onPayFail(xgPayInfo(), new com.syverio.client.api.entity.PayResult(2000, "Pay failed", "g-1", "x-1", "-1", "declined"));

        waitFor(() -> sent("pay_fail").size() == 1 && sent("bt_pay_fail").size() == 1);
        JSONObject fail = sent("pay_fail").get(0);
        // Key/value pairs of the expected pay_fail fields. money is compared as the text "600"
        // because every field is read with getString.
        String[] expected = {"accountId", "u1", "zoneId", "z1", "server", "s1", "roleId", "r1", "roleName", "Hero",
                "roleLevel", "12", "roleVipLevel", "3", "partyName", "Guild", "currency", "CNY", "money", "600",
                "productUnit", "gem", "gameTradeNo", "g-1", "code", "2000", "msg", "Pay failed", "xgTradeNo", "x-1",
                "channelCode", "-1", "channelMsg", "declined"};
        for (int i = 0; i < expected.length; i += 2) {
            // The key is passed as the assertion message, so a failure names the field that
            // differs.
            assertEquals(expected[i], expected[i + 1], fail.getString(expected[i]));
        }
        JSONObject bt = sent("bt_pay_fail").get(0);
        assertEquals("g-1", bt.getString("gameTradeNo"));
        assertEquals("-1", bt.getString("channelCode"));
    }

    @Test
    public void notAllowedToSendStaysSilentAcrossRestarts() throws Exception {
        initWhale();
        // The send flag is turned off and survives the restart, so the relaunched SDK starts with
        // sending blocked.
        WhaleSDKRemoteConfig.getInstance().setAllowSend(app, false);
        restart();
        initWhale();
        userWrapper().onLogoutFinish(0, "bye");

        WhaleSDKRemoteConfig.getInstance().setAllowSend(app, true);
        userWrapper().onLoginCancel(1, "closed");
        // Checking logout_finish only after login_cancel has arrived gives the earlier logout the
        // same time to show up if it had been sent.
        waitFor(() -> sent("login_cancel").size() == 1);
        assertEquals(0, sent("logout_finish").size());
    }

    @Test
    public void btSwitchOffFromTheServerStopsEventsUntilTurnedOn() throws Exception {
        // With the server's bt switch off, events raised after init are not posted.
        server.whaleEnableBt = "0";
        initWhale();
        waitFor(() -> !WhaleSDKRemoteConfig.getInstance().isBTEnable());
        userWrapper().onLogoutFinish(0, "bye");

        server.whaleEnableBt = "1";
        // The switch turns back on only when the next scheduled fetch reads it, so the clock is
        // moved forward to that fetch.
        nextFetch();
        waitFor(() -> WhaleSDKRemoteConfig.getInstance().isBTEnable());
        userWrapper().onLoginCancel(1, "closed");
        waitFor(() -> sent("login_cancel").size() == 1);
        // The logout raised while the switch was off stays unsent, even after the switch is back
        // on.
        assertEquals(0, sent("logout_finish").size());
    }
}
