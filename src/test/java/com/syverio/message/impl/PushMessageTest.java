/*
 * Tests the push message module as run under Robolectric with the stub server. It covers
 * registration gated on privacy agreement, the device token given to SYVERIO, and the signed push
 * report sent on login. It also covers how received messages reach the game callback, the
 * notification manager and Whale analytics, and how tags are handled. agree stores an agreement
 * time, startGame starts the game activity and drains the main looper, and deliver broadcasts a
 * push intent and runs its handling. whalePushEvents sends a unique marker event and polls until
 * it arrives, so all earlier Whale posts have been counted.
 */
package com.syverio.message.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.utils.XGHelpUtils;
import com.syverio.client.api.utils.XGSharePreferenceUtils;
import com.syverio.client.core.GameRun;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.message.api.IMessageActivityHandler;
import com.syverio.client.message.api.MessageHandler;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.clear();
    }

    private void agree() {
        // Stores the current time under the agreement key; the registration test revokes agreement
        // by writing 0 to the same key.
        XGSharePreferenceUtils.getInstance(app).setLongValue(XGHelpUtils.KEY_AGREE_PRIVACY_TIME, System.currentTimeMillis());
    }

    private void startGame() {
        GameRun.startGame();
        // Runs main-thread work posted during start-up, such as registration callbacks, before the
        // test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IMessageActivityHandler activityHandler() {
        return MessageHandler.getInstance().getActivityHandler();
    }

    private void deliver(String type, long msgId, String custom) {
        // The explicit package targets the app's own receiver with the library's push action and
        // extras.
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_MESSAGE_TYPE, type)
                .putExtra(XGPushBaseReceiver.EXTRA_MSG_ID, msgId)
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, "title")
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "content")
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, custom);
        app.sendBroadcast(intent);
        // The broadcast is handled on the main looper, so idling finishes the handling before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Type and token of each Whale push event kept; Whale posts in order, so once a marker sent now arrives, all earlier ones have. */
    private List<String> whalePushEvents() throws Exception {
        // nanoTime makes each marker unique, so a marker from an earlier call cannot end this scan
        // early.
        String marker = "marker" + System.nanoTime();
        WhaleSDK.instance().onEvent(marker, "n", 0, null);
        // Polls at most 100 times at 50 ms, about 5 s, then fails.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            List<String> events = new ArrayList<>();
            boolean marked = false;
            for (StubServer.Request r : server.received("/whale/data")) {
                JSONObject e = new JSONObject(r.body);
                // All recorded requests are scanned each round; the collected push events are
                // returned only once the marker is among them.
                marked |= marker.equals(e.optString("event"));
                if ("push_message".equals(e.optString("event"))) {
                    events.add(e.optString("push_msg_type") + "|" + e.optString("push_device_token"));
                }
            }
            if (marked) {
                return events;
            }
        }
        throw new AssertionError("whale marker event not received");
    }

    @Test
    public void registrationWithAgreementGivesTokenToSdkAndEnablesHandler() {
        agree();
        startGame();

        String token = XGPushConfig.getToken(app);
        assertFalse(token.isEmpty());
        assertEquals(token, SYVERIO.getInstance().getDeviceToken());
        assertTrue(activityHandler().isEnabled());
        assertTrue(activityHandler().isRegistered());

        // registration failing (no network) leaves the handler disabled and unregistered
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next enable's registration fails, leaving the handler
        // disabled and unregistered.
        shadowOf(cm).setActiveNetworkInfo(null);
        activityHandler().enable();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activityHandler().isEnabled());
        assertFalse(activityHandler().isRegistered());
    }

    @Test
    public void registrationWaitsForAgreementCheckedEveryTwoSeconds() {
        startGame(); // push is configured before the channel's init stores the agreement
        assertFalse(XGPushManager.isRegistered(app));
        // Agreement is checked every 2 s, so advancing virtual time by 2 s lets the check see the
        // agreement the channel init stored and register.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(XGPushManager.isRegistered(app));
        assertEquals(XGPushConfig.getToken(app), SYVERIO.getInstance().getDeviceToken());

        XGSharePreferenceUtils.getInstance(app).setLongValue(XGHelpUtils.KEY_AGREE_PRIVACY_TIME, 0);
        XGPushManager.unregisterPush(app, null);
        MessageHandler.getInstance().init(Robolectric.buildActivity(Activity.class).get());
        // Agreement revoked and push unregistered, then init on a new activity; 4 s of checks
        // still find no agreement, so nothing registers until agree() and the next 2 s check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(XGPushManager.isRegistered(app));
        agree();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(XGPushManager.isRegistered(app));
    }

    @Test
    public void loginWithTokenPostsSignedPushReport() throws Exception {
        agree();
        startGame();
        // Reported in a zone where it is evening now, 18:xx local time.
        int offset = 18 - Instant.now().atZone(ZoneOffset.UTC).getHour();
        TimeZone zone = TimeZone.getDefault();
        TimeZone evening = TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset));
        // The report's timestamp is formatted in the default zone, so this makes it evening time;
        // the old zone is restored before any assertion runs.
        TimeZone.setDefault(evening);
        String token = SYVERIO.getInstance().getDeviceToken();
        SYVERIO.getInstance().setUserCallBack(new GameRun.Player());

        // Calls the channel's user callback directly as a successful login, with auth info for
        // player42.
        SYVERIO.getInstance().getChannel().getUserCallBack()
                .onLoginSuccess(0, AuthService.authInfo("gfToken", "player42", ""));

        List<StubServer.Request> sent = new ArrayList<>();
        // Polls up to about 5 s for a report with this alias.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(50);
            sent = server.received("/push/data");
            // a player logged in by an earlier test class in this JVM is reported when the token comes
            sent.removeIf(r -> !"player42".equals(r.params().get("alias")));
        }
        TimeZone.setDefault(zone);
        assertEquals(1, sent.size());
        Map<String, String> p = sent.get(0).params();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(evening);
        // Parsed in the evening zone, the timestamp must be within a minute of now, which shows it
        // was written in the default zone at report time.
        assertTrue(Math.abs(System.currentTimeMillis() - format.parse(p.get("timestamp")).getTime()) < 60000);
        assertEquals("player42", p.get("alias"));
        assertEquals(token, p.get("deviceToken"));
        assertEquals("10001", p.get("appId"));
        assertEquals("gf", p.get("aliasType"));

        // The sign is checked over the parameters sorted by key, without "sign" and without any
        // whose value is the string "null", joined as key=value with "&"; for example {a=1,
        // b=null, c=2} gives "a=1&c=2", which is then HMAC-SHA1'd with the app key and
        // hex-encoded.
        TreeMap<String, String> signed = new TreeMap<>(p);
        signed.remove("sign");
        signed.values().removeIf("null"::equals);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        assertEquals(HMACSHA1Util.bytesToHexString(HMACSHA1Util.HmacSHA1Encrypt(text.toString(), "stubAppKey10001")).toString(),
                p.get("sign"));
    }

    @Test
    public void receivedMessagesReachSdkGameAndMonitor() throws Exception {
        agree();
        startGame();
        final List<String> game = new ArrayList<>();
        // Only custom-message results are kept, so other generic callbacks do not affect the count
        // checked at the end.
        SYVERIO.getInstance().setXgGenericCallBack((code, tag, data) -> {
            if (SYVERIO.TAG_CUSTOM_MESSAGE.equals(tag)) {
                game.add(code + "|" + data);
            }
        });

        // A text message goes to the game with code 0 and its custom content, and produces no
        // Whale push event.
        deliver(XGPushBaseReceiver.MESSAGE_TYPE_TEXT, 1, "{\"gift\":\"g1\"}");
        assertEquals(Arrays.asList("0|{\"gift\":\"g1\"}"), game);
        assertEquals(0, whalePushEvents().size());

        // A notification's custom content is kept as the notification message, and one
        // push_message event of type NOTIFICATION with the device token is posted.
        deliver(XGPushBaseReceiver.MESSAGE_TYPE_NOTIFICATION, 7, "{\"page\":\"mail\"}");
        assertEquals("{\"page\":\"mail\"}", SYVERIO.getInstance().getNotificationMessage());
        String event = "NOTIFICATION|" + SYVERIO.getInstance().getDeviceToken();
        assertEquals(Arrays.asList(event), whalePushEvents());

        // The notification is looked up by id 7, the message id delivered above.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertNotNull(shown);
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the notification adds no Whale event, while dismissing it adds a second
        // identical one; the game still got only the text message.
        assertEquals(Arrays.asList(event), whalePushEvents());
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(event, event), whalePushEvents());
        assertEquals(1, game.size());
    }

    @Test
    public void tagsReachLibraryAndDisableUnregisters() {
        agree();
        startGame();
        IMessageActivityHandler handler = activityHandler();
        assertEquals(XGPushConfig.getToken(app), handler.getDevicetoken());

        // addTag adds to the existing set and delTag removes from it, while updateTag replaces the
        // whole set, leaving only "new".
        assertTrue(handler.addTag(new String[]{"vip", "guild"}));
        assertTrue(handler.addTag(new String[]{"pvp"}));
        assertTrue(handler.delTag(new String[]{"guild"}));
        assertEquals(new HashSet<>(Arrays.asList("vip", "pvp")), XGPushManager.getTags(app));
        assertTrue(handler.updateTag(new String[]{"new"}));
        assertEquals(new HashSet<>(Arrays.asList("new")), XGPushManager.getTags(app));

        handler.disable();
        // Unregistering completes on the main looper, so it is idled before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(XGPushManager.isRegistered(app));
        assertFalse(handler.isEnabled());
    }
}
