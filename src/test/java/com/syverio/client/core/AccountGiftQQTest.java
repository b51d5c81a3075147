/*
 * Exercises QQ group joining, the app download URL, account behaviour lookups and gift code
 * exchange against the in-process stub server under Robolectric. Each test first puts a game
 * config for game "1001" on the server, then starts the game activity and waits until that config
 * is stored in shared preferences. It then drives the client API and checks both the callback
 * results and the requests the server recorded. The server and its tables outlive a single test,
 * so setUp empties the behaviour and gift tables and tearDown restores a config with activation
 * codes off.
 */
package com.syverio.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.received;
import static com.syverio.client.core.GameRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syverio.client.api.callback.AccountBehaviorCallback;
import com.syverio.client.api.utils.ResponseInfo;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.core.service.InitService;
import com.syverio.client.core.utils.AccountUtils;
import com.syverio.client.webapi.service.GiftService;
import com.tencent.tmgp.jx3m.MGameActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * QQ group join, app download URL, account behaviour and gift codes against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountGiftQQTest {

    /**
     * Prefix of the join intent's data URI; the group key is appended, so the resolve info that
     * installQQ registers matches only the URI for that exact key.
     */
    private static final String QQ_URL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr"
            + "%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D";
    /**
     * Shared preferences key under which the fetched game config is stored; savedConfig reads it
     * to tell when a config refresh has finished.
     */
    private static final String CONFIG_KEY = "syverio_config_key";

    /**
     * Server returned by cleanServer; its maps are mutable and shared with other tests, hence the
     * clearing in setUp and the restoring in tearDown.
     */
    private StubServer server;
    private MGameActivity activity;

    @Before
    public void setUp() {
        server = GameRun.cleanServer();
        // cleanServer only drops recorded requests and failing paths, so these tables must be
        // emptied here; otherwise a gift code used in one test would still count as used in the
        // next.
        server.accountBehaviors.clear();
        server.giftCodes.clear();
        server.usedGiftCodes.clear();
    }

    @After
    public void tearDown() {
        server.failPaths.clear();
        // The server's gameConfigs persists, so the baseline config with activation off is put
        // back for later tests that start the game.
        server.gameConfigs.put("1001", "{\"openActivationCode\":false}");
    }

    /** Starts the game with this game config and waits until it is saved. */
    private void startGame(String config) throws Exception {
        // The config must be on the server before the activity starts, because the game fetches it
        // at start-up; the wait then makes sure tests read a settled, saved config.
        server.gameConfigs.put("1001", config);
        activity = GameRun.startGame();
        waitFor(() -> !savedConfig().isEmpty());
    }

    private String savedConfig() {
        // Returns what the client last persisted; tests compare it with "{}" to detect that a
        // later refresh overwrote an earlier config.
        return XGSharePreferenceUtils.getInstance(activity).getStringValue(CONFIG_KEY);
    }

    /** Lets an app (QQ) answer the join intent for this key. */
    private void installQQ(String key) {
        // Without a resolver for the intent, the join call fails; registering this ResolveInfo for
        // the exact data URI makes only that key's intent resolvable, so each key needs its own
        // call.
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.JumpActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse(QQ_URL + key)), qq);
    }

    private boolean joinReported(String groupId) {
        // Matches a join report by the JSON fragment "groupId":"<id>" in any body recorded under
        // the path.
        return received(server, "/auth/qq/group/join", "\"groupId\":\"" + groupId + "\"");
    }

    @Test
    public void joinQQGroupWithKeyOpensQqAndReportsGroup() throws Exception {
        startGame("{\"qqGroup\":{\"key\":\"CFGKEY\",\"group\":\"CFG-GROUP\"}}");
        // With activity checking on, starting an intent that nothing resolves is treated as a
        // failure, so the first join sees no QQ app.
        shadowOf(activity.getApplication()).checkActivities(true);
        XGCoreEntry qq = XGCoreEntry.getInstance();

        assertFalse(qq.joinQQGroup(activity, "{\"key\":\"KEY1\",\"group\":\"G1\"}"));
        // The toast text is the one the entry shows when no app answers the join intent.
        assertEquals("未安装手机QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());

        installQQ("KEY1");
        assertTrue(qq.joinQQGroup(activity, "{\"key\":\"KEY1\",\"group\":\"G1\"}"));
        assertEquals(QQ_URL + "KEY1", shadowOf(activity).getNextStartedActivity().getDataString());
        installQQ("KEY2");
        // This argument has a key but no group; the wait below requires one report naming G1 and
        // one naming CFG-GROUP, and exactly two reports in all.
        assertTrue(qq.joinQQGroup(activity, "{\"key\":\"KEY2\"}"));
        assertEquals(QQ_URL + "KEY2", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> joinReported("G1") && joinReported("CFG-GROUP"));
        assertEquals(2, server.received("/auth/qq/group/join").size());
    }

    @Test
    public void joinQQGroupWithoutKeyUsesRefreshedConfigKey() throws Exception {
        // The server copy changes after start-up without a restart, so the saved config still has
        // no qqGroup when joinQQGroup gets an empty string.
        startGame("{}");
        server.gameConfigs.put("1001", "{\"qqGroup\":{\"key\":\"CFGKEY\",\"group\":\"CFG-GROUP\"}}");
        installQQ("CFGKEY");
        assertTrue(XGCoreEntry.getInstance().joinQQGroup(activity, ""));
        // The call returns true but starts nothing synchronously; the intent with the refreshed
        // key appears only after the config refresh, which is why it is checked after the wait.
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitFor(() -> joinReported("CFG-GROUP"));
        assertEquals(QQ_URL + "CFGKEY", shadowOf(activity).getNextStartedActivity().getDataString());

        server.gameConfigs.put("1001", "{}");
        // With the server config emptied, a null argument still returns true, but once "{}" is
        // saved there is no key, so no activity is started.
        assertTrue(XGCoreEntry.getInstance().joinQQGroup(activity, null));
        waitFor(() -> "{}".equals(savedConfig()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appDownloadUrlComesFromSavedConfig() throws Exception {
        startGame("{\"appDownLoadUrl\":\"http://127.0.0.1:18765/game.apk\"}");
        assertEquals("http://127.0.0.1:18765/game.apk", XGCoreEntry.getInstance().getAppDownloadUrl(activity));
        server.gameConfigs.put("1001", "{}");
        // Calls the config refresh directly; once "{}" is saved, the URL reads back as an empty
        // string rather than null.
        InitService.initSyveRioConfig(activity);
        waitFor(() -> "{}".equals(savedConfig()));
        assertEquals("", XGCoreEntry.getInstance().getAppDownloadUrl(activity));
    }

    @Test
    public void accountBehaviorGivesDataOrServerFailure() throws Exception {
        startGame("{}");
        // Both callback forms push strings onto one blocking queue; poll with a 10 s timeout
        // returns null if no answer arrives, which fails the following assertEquals.
        final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        AccountBehaviorCallback callback = new AccountBehaviorCallback() {
            public void getAccountBehaviorSuccess(String data) { results.add("success " + data); }
            public void getAccountBehaviorFail(int code, String msg) { results.add("fail " + code + " " + msg); }
        };
        server.accountBehaviors.put("u7", "{\"banned\":false}");
        // authInfo sets the current uid, which the behaviour request sends as "uid"; switching to
        // u8 below changes the account the server looks up.
        AuthService.authInfo("tok", "u7", "");
        AccountUtils.getAccountBehavior(callback);
        assertEquals("success {\"banned\":false}", results.poll(10, TimeUnit.SECONDS));
        // On success, the generic form gives code 0, the tag and the raw data; on failure it gives
        // 9999 with empty data, while the typed callback forwards the server's 4004 and its
        // message.
        AccountUtils.getAccountBehavior("more", (code, tag, data) -> results.add(code + " " + tag + " " + data), "tagB");
        assertEquals("0 tagB {\"banned\":false}", results.poll(10, TimeUnit.SECONDS));

        AuthService.authInfo("tok", "u8", "");
        AccountUtils.getAccountBehavior(callback);
        assertEquals("fail 4004 no behavior for account u8", results.poll(10, TimeUnit.SECONDS));
        AccountUtils.getAccountBehavior("more", (code, tag, data) -> results.add(code + " " + tag + " " + data), "tagB");
        assertEquals("9999 tagB ", results.poll(10, TimeUnit.SECONDS));
        // Index 3 is the fourth behaviour request, after two for u7, so it shows the uid follows
        // the latest authInfo.
        assertEquals("u8", server.received("/auth/account/behavior/request").get(3).params().get("uid"));

        // With an HTTP 500 forced on this path, only the typed failure's 9999 prefix is asserted,
        // not its message.
        server.failPaths.put("/auth/account/behavior", 500);
        AccountUtils.getAccountBehavior(callback);
        assertTrue(String.valueOf(results.poll(10, TimeUnit.SECONDS)).startsWith("fail 9999 "));
        AccountUtils.getAccountBehavior("more", (code, tag, data) -> results.add(code + " " + tag + " " + data), "tagB");
        assertEquals("9999 tagB ", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void giftCodeValidUsedUnknownAndHttpErrorDiffer() throws Exception {
        startGame("{}");
        // GIFT-1 is redeemable once: the repeat gets 4101, an unknown code gets 4100, and a forced
        // 503 gives code 503 with the status in the message.
        server.giftCodes.put("GIFT-1", "100 gold");
        assertEquals("0 ok", exchange("GIFT-1"));
        assertEquals("4101 gift code GIFT-1 has been used", exchange("GIFT-1"));
        assertEquals("4100 gift code NOPE does not exist", exchange("NOPE"));
        server.failPaths.put("/activity/push/gift/exchange", 503);
        assertEquals("503 http error, http code is 503", exchange("GIFT-2"));
        // The first recorded exchange carries the role id passed as the second argument.
        assertEquals("r1", server.received("/activity/push/gift/exchange").get(0).params().get("roleId"));
    }

    private String exchange(String giftCode) throws Exception {
        final LinkedBlockingQueue<ResponseInfo> answers = new LinkedBlockingQueue<>();
        // The gift code is the fifth argument; the last one is the listener, and answers::add puts
        // the ResponseInfo on the queue for the poll below.
        new GiftService().exchangeGiftCode("u1", "r1", "z1", "s1", giftCode, null, null, answers::add);
        ResponseInfo info = answers.poll(10, TimeUnit.SECONDS);
        // Only a successful exchange carries the reward text the server holds for GIFT-1; it is
        // checked here so the returned string can stay code and message.
        if (info.getCode() == 0) {
            assertTrue(info.getData().contains("100 gold"));
        }
        return info.getCode() + " " + info.getMsg();
    }
}
