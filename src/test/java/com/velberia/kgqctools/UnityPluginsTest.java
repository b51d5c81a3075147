/*
 * Checks the Unity-facing Android helpers against Robolectric shadows. The gallery helper's
 * messages and intents, device and network identifiers, screen metrics and the call intent are
 * covered. So are display-cutout insets, the self-restart service, the HTTP request helper and
 * CommonUtils reflection. Each test sets up the shadow state first and then asserts what the
 * helper returns or what it sends through UnityPlayer.sentMessages. The @Before method starts the
 * game and clears sentMessages, so message indexes count from zero within each test.
 */
package com.velberia.kgqctools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.lannevel.androidutil.AndroidGallery;
import com.sun.net.httpserver.HttpServer;
import com.sydarex.androiddownload.AndroidApiSuppoort;
import com.sydarex.androiddownload.RestartSelfService;
import com.syverio.client.core.GameRun;
import com.syverio.client.core.utils.CommonUtils;
import com.telvinex.gfsdk.HttpUtil;
import com.tencent.tmgp.jx3m.MGameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    private Activity activity;

    @Before
    public void startGame() {
        activity = GameRun.startGame();
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Returns the i-th UnitySendMessage as {object, method, text}.
     */
    private static String[] sent(int i) {
        return UnityPlayer.sentMessages.get(i);
    }

    @Test
    public void galleryOpensViewerReportsPathAndScansFile() {
        AndroidGallery.OpenGallery(UnityPlayer.currentActivity);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // Exact equality means the viewer intent carries these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY, viewer.getFlags());
        // OpenGallery sends two messages; only the second is checked here.
        assertEquals(2, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[]{"CaptureAndSavePlugin", "GalleryRefreshed", "Called From OpenGallery"}, sent(1));

        // A mounted external storage makes the reported path the public Pictures directory; an
        // unmounted one falls back to the app's files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidGallery.SetGalleryPath();
        assertArrayEquals(new String[]{"CaptureAndSave", "AndroidGalleryPath",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()}, sent(2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AndroidGallery.SetGalleryPath();
        assertEquals(activity.getFilesDir().getPath(), sent(3)[2]);

        String shot = new File(activity.getFilesDir(), "shot.png").getPath();
        AndroidGallery.RefreshGallery(shot);
        // RefreshGallery hands the file path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot));
    }

    @Test
    public void deviceIdsAndAddresses() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("AA:BB:CC:DD:EE:FF");
        // setInetAddress is a hidden WifiInfo method, so it is called by reflection to give the
        // connection the loopback address.
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getLoopbackAddress()));
        shadowOf(wifi).setConnectionInfo(info);
        // Grants the phone-state permission before any telephony identifier is read.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);

        // With no IMEI set yet, the device id falls back to the Wi-Fi MAC address.
        assertEquals("AA:BB:CC:DD:EE:FF", KGDeviceInfo.getDeviceId(activity));
        shadowOf(tm).setDeviceId("861234567890123");
        shadowOf(tm).setSubscriberId("460011234567890");
        assertEquals("861234567890123", KGDeviceInfo.getDeviceId(activity));
        // The extended id is the IMEI followed directly by the MAC, with no separator.
        assertEquals("861234567890123AA:BB:CC:DD:EE:FF", KGDeviceInfo.getDeviceIdEx(activity));
        assertEquals("861234567890123", KGDeviceInfo.getImei(activity));
        assertEquals("460011234567890", KGDeviceInfo.getImsi(activity));
        assertEquals("AA:BB:CC:DD:EE:FF", KGDeviceInfo.getMac(activity));

        wifi.setWifiEnabled(true);
        assertEquals("127.0.0.1", KGDeviceInfo.getIpAddress(activity));
        wifi.setWifiEnabled(false);
        // With Wi-Fi off, the address is the four-letter string "null", not a Java null.
        assertEquals("null", KGDeviceInfo.getIpAddress(activity));
    }

    /**
     * Installs a connected active network of the given type and type name. The radio type and
     * subscriber id are set on the telephony shadow because the mobile cases read them from there.
     * mTypeName has no setter, so it is written by reflection.
     */
    private void network(int type, String name, int radio, String imsi) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, radio, true, true);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(radio);
        shadowOf(tm).setSubscriberId(imsi);
    }

    @Test
    public void networkTypeNamesAndIdsWithOperator() {
        // The radio value 0 does not matter for a Wi-Fi connection.
        network(ConnectivityManager.TYPE_WIFI, "WIFI", 0, null);
        assertEquals("Wifi", KGDeviceInfo.getKGNetWorkType(activity));
        assertEquals(10, KGDeviceInfo.getKGNetWorkTypeById(activity));

        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_EDGE, "460071234567890");
        // Captures standard output around the call, and the finally block restores it even when
        // the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertEquals("Mobile2G_10086", KGDeviceInfo.getKGNetWorkType(activity));
        } finally {
            System.setOut(out);
        }
        // The subscriber identity stays out of the log.
        assertFalse(printed.toString().contains("460071234567890"));
        // EDGE counts as 2G: the name gets the 2G tier plus an operator suffix chosen from the
        // subscriber id, and the numeric id is 53.
        assertEquals(53, KGDeviceInfo.getKGNetWorkTypeById(activity));
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_HSPAP, "460011234567890");
        assertEquals("Mobile3G_10010", KGDeviceInfo.getKGNetWorkType(activity));
        assertEquals(61, KGDeviceInfo.getKGNetWorkTypeById(activity));
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE, "460111234567890");
        assertEquals("Mobile4G_10000", KGDeviceInfo.getKGNetWorkType(activity));
        assertEquals(72, KGDeviceInfo.getKGNetWorkTypeById(activity));
        // An LTE link whose subscriber id matches none of the earlier prefixes gives
        // "MobileUnknow" and id 70, against 72 when the operator is recognised.
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE, "310260000000000");
        assertEquals("MobileUnknow", KGDeviceInfo.getKGNetWorkType(activity));
        assertEquals(70, KGDeviceInfo.getKGNetWorkTypeById(activity));
        // An NR radio type is outside the mapped tiers, so both results fall to "Unknow" and 0.
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_NR, "460001234567890");
        assertEquals("Unknow", KGDeviceInfo.getKGNetWorkType(activity));
        assertEquals(0, KGDeviceInfo.getKGNetWorkTypeById(activity));
    }

    @Test
    public void screenSizeAndCall() {
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, KGDeviceInfo.getScreenWidth(activity));
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, KGDeviceInfo.getScreenHeight(activity));

        KGDeviceInfo.Call(activity, "tel:10086");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // An empty number starts no activity.
        KGDeviceInfo.Call(activity, "");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void safeInsetsFromDisplayCutout() {
        AndroidApiSuppoort api = new AndroidApiSuppoort();
        // Without a display cutout both safe insets are zero.
        assertEquals(0, api.GetSafeInsetLeft(activity));
        assertEquals(0, api.getSafeInsetRight(activity));

        // Insets.of takes left, top, right and bottom, so the cutout reserves 48 pixels on the
        // left and 24 on the right.
        WindowInsets withCutout = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(48, 0, 24, 0), null, null, null, null)).build();
        // Writes the insets into the view root by reflection so the helper reads this cutout.
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", withCutout);
        assertEquals(48, api.GetSafeInsetLeft(activity));
        assertEquals(24, api.getSafeInsetRight(activity));
    }

    @Test
    public void restartStartsServiceThatRelaunchesGameAfterDelay() {
        // Robolectric records the kill of the current process, and the restart service must be
        // started before it.
        AndroidApiSuppoort.RestartAPP(activity, 3000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent restart = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RestartSelfService.class.getName(), restart.getComponent().getClassName());

        RestartSelfService service = Robolectric.buildService(RestartSelfService.class, restart).create().get();
        service.onStartCommand(restart, 0, 1);
        // After 2900 ms of the 3000 ms delay nothing has launched; 200 ms more brings the clock to
        // 3100 ms, past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(service).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent launch = shadowOf(service).getNextStartedActivity();
        assertEquals(MGameActivity.class.getName(), launch.getComponent().getClassName());
        // Once the game is relaunched, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gfHttpRequestPostsBodyAndReturnsReply() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = (exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8) + "\n{\"ok\":1}")
                    .getBytes(StandardCharsets.UTF_8);
            // Only /pay answers 200, so the other path tests the non-success branch.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/pay") ? 200 : 404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The server replies "POST a=1&b=2", a newline, then {"ok":1}; the expected string has
            // no newline, so httpRequest joins the reply lines without one.
            assertEquals("POST a=1&b=2{\"ok\":1}", HttpUtil.httpRequest("POST", base + "/pay", "a=1&b=2"));
            // A 404 reply yields an empty string rather than the body.
            assertEquals("", HttpUtil.httpRequest("POST", base + "/missing", "a=1"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Base declares inherited() and Game declares only own(String), which separates declared
     * methods from inherited ones.
     */
    static class Base {
        public void inherited() { }
    }

    static class Game extends Base {
        public void own(String s) { }
    }

    @Test
    public void commonUtilsMapKeysAndOwnMethods() {
        Map<String, Integer> map = new HashMap<>();
        map.put("b", 2);
        map.put("a", 1);
        String[] keys = CommonUtils.getKeysArrayFromMap(map, String.class);
        // HashMap order is unspecified, so the keys are sorted before comparison.
        Arrays.sort(keys);
        assertArrayEquals(new String[]{"a", "b"}, keys);
        // An empty map gives null, not an empty array.
        assertNull(CommonUtils.getKeysArrayFromMap(new HashMap<String, Integer>(), String.class));

        // True only when the object's own class declares a method with that name and exactly those
        // parameter types. own without String is false, and inherited is false for Game but true
        // for Base.
        assertTrue(CommonUtils.supportMethodInSubClass(new Game(), "own", String.class));
        assertFalse(CommonUtils.supportMethodInSubClass(new Game(), "own"));
        assertFalse(CommonUtils.supportMethodInSubClass(new Game(), "inherited"));
        assertTrue(CommonUtils.supportMethodInSubClass(new Base(), "inherited"));
    }
}
