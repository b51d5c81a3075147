/*
 * Runs DownloadJavaHandle against a local HttpServer that serves files held in memory, answers
 * HEAD and byte ranges, and records each request as "METHOD name Range". Each test builds a fresh
 * OkDownload and game activity and initialises the handle with a folder under the app's files
 * directory. Its callback collects each queueEnd as {errorCode, task}. The tests then call
 * InitDownloadQueue, InsertTask and Start, and wait in await() until enough queue ends arrive. The
 * main looper runs only inside await(), so the server delays each body to let OkDownload's
 * main-thread listener read its starting offset first. While the stall latch is set, slow.bin
 * freezes halfway, which the callback-timeout and Abort checks rely on.
 */
package com.sydarex.androiddownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.liulishuo.okdownload.OkDownload;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syverio.client.core.GameRun;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadJavaHandleTest {

    /** A small file server: HEAD, whole files and byte ranges; unknown paths answer 404. */
    private HttpServer server;
    /**
     * Maps each file the server can serve to its bytes, keyed by path without the leading slash.
     * Tests may add entries while the server runs, as the auto-retry test does with late.bin.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because server threads add to it while the test thread filters it; a request
     * without a Range header shows as "null".
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** While set, a plain (not resumed) GET of /slow.bin sends half the file and waits for it. */
    private volatile CountDownLatch stall;
    private String base;

    private Activity activity;
    private File dir;
    /**
     * Holds each queueEnd as {errorCode, task}, in arrival order; tests count the entries to know
     * when a queue has ended.
     */
    private final List<int[]> ends = Collections.synchronizedList(new ArrayList<int[]>());
    private DownloadJavaHandle handle;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and the cached pool lets a stalled response run alongside new
        // requests such as a restarted download.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        files.put("a.bin", bytes(3000, 1));
        files.put("b.bin", bytes(150000, 2));
        files.put("c.bin", bytes(7000, 3));
        files.put("slow.bin", bytes(400000, 4));

        // Clearing OkDownload's static singleton makes the library set itself up again for this
        // test's activity instead of reusing an earlier test's instance.
        ReflectionHelpers.setStaticField(OkDownload.class, "singleton", null);
        activity = GameRun.startGame();
        dir = new File(activity.getFilesDir(), "dl");
        // Registers fixed block counts for the files folder, so free-space checks on it get an
        // answer.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);
        handle = DownloadJavaHandle.GetInstant();
        // downloadCompleted is ignored; the tests judge results by queueEnd and by the files on
        // disk.
        handle.InitHandle(dir.getPath(), UnityPlayer.currentActivity, new DownloadJavaHandle.Callback() {
            public void downloadCompleted(int task, boolean result) { }
            public void queueEnd(int errorCode, int task) { ends.add(new int[]{errorCode, task}); }
        });
        // This posts notification 20205161, which the first test finds before any queue starts.
        handle.InitNotification();
    }

    @After
    public void tearDown() {
        // Cancelling notifications also stops the auto-retry thread, as the auto-retry test shows,
        // so the thread does not outlive the test.
        handle.CancelAllNotification();
        server.stop(0);
    }

    /**
     * Makes deterministic content: byte i is the low 8 bits of i*31+seed, so each seed gives a
     * file different bytes. For example, i=9 with seed 1 gives 280, stored as 24.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /**
     * Answers HEAD with headers only, and GET with the whole file or the requested range. For
     * example, "bytes=1000-" on a.bin sends bytes 1000 to 2999 with Content-Range "bytes
     * 1000-2999/3000" and a length of 2000.
     */
    private void serve(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestMethod() + " " + name + " " + range);
        byte[] data = files.get(name);
        // Unknown names get 404 with no body; the failing-URL and auto-retry tests rely on this.
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long from = 0, to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            // An open end keeps the last byte, and a stated end is clipped to it.
            if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + name + "\"");
        // Any Range header gives 206, even one not in bytes= form, and in that case the whole file
        // is sent.
        int code = range != null ? 206 : 200;
        // The range is inclusive, so bytes=0-0 gives a length of 1.
        int length = (int) (to - from + 1);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            // A length of -1 tells HttpServer there is no body, while Content-Length still carries
            // the size.
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            // Latency before the body: OkDownload's listener reads the task's starting offset on the
            // main thread, which here runs only when the test idles it.
            if (length > 1) Thread.sleep(300);
            // The field is read once, so the test clearing stall mid-request does not change this
            // response halfway through.
            CountDownLatch wait = stall;
            // Only a full GET of slow.bin from offset 0 stalls. A request with a start above 0
            // never stalls, and single-byte probes such as bytes=0-0 skip both the delay and the
            // stall.
            if (name.equals("slow.bin") && from == 0 && length > 1 && wait != null) {
                out.write(data, 0, length / 2);
                out.flush();
                // Waits at most 10 s for the test to count the latch down, then sends the rest so
                // the connection can finish.
                wait.await(10, TimeUnit.SECONDS);
                out.write(data, length / 2, length - length / 2);
            } else {
                out.write(data, (int) from, length);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /**
     * Polls done for up to 20 s of real time. Each round advances the main looper by 100 ms so
     * OkDownload's posted callbacks run, then sleeps 20 ms so the server and download threads can
     * make progress.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Compares the saved file byte for byte with what the server holds for that name.
     */
    private void assertDownloaded(String name) throws IOException {
        assertArrayEquals(name, files.get(name), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void downloadsQueuesIntoFolderAndNotifies() throws Exception {
        // Notification 20205161 is shown after InitNotification and is gone once the queue ends,
        // when 20205162 appears instead.
        assertNotNull(notifications().getNotification(20205161));
        // 160000 is the sum of the three files: 3000 + 150000 + 7000.
        handle.InitDownloadQueue(160000, 2, -1);
        handle.InsertTask(0, 1, base + "a.bin", "a.bin");
        handle.InsertTask(0, 2, base + "b.bin", "b.bin");
        // Task 3 is inserted with first argument 1, so Start leaves it for Start_cs(1).
        handle.InsertTask(1, 3, base + "c.bin", "c.bin");
        handle.Start();
        assertTrue(handle.IsStarted());
        await(() -> ends.size() == 1);
        // A finished queue reports {0, 0}. GetDowndedBytes then counts a.bin and b.bin, 3000 +
        // 150000 = 153000.
        assertArrayEquals(new int[]{0, 0}, ends.get(0));
        assertDownloaded("a.bin");
        assertDownloaded("b.bin");
        assertFalse(new File(dir, "c.bin").exists());
        assertEquals(153000, handle.GetDowndedBytes());
        assertFalse(handle.IsStarted());
        assertNull(notifications().getNotification(20205161));
        assertNotNull(notifications().getNotification(20205162));

        // Start_cs(1) runs the task that was held back, and the byte count grows by c.bin's 7000
        // to 160000.
        handle.Start_cs(1);
        await(() -> ends.size() == 2);
        assertArrayEquals(new int[]{0, 0}, ends.get(1));
        assertDownloaded("c.bin");
        assertEquals(160000, handle.GetDowndedBytes());
    }

    @Test
    public void failingUrlIsRetriedOnceThenQueueEndsWithCodeFromMessage() throws Exception {
        handle.InitDownloadQueue(3000, 1, -1);
        handle.InsertTask(0, 7, base + "gone.bin", "gone.bin");
        handle.Start();
        await(() -> ends.size() == 1);
        // The server's 404 arrives as the queue-end code along with task id 7, after two GETs: the
        // first try and one retry.
        assertArrayEquals(new int[]{404, 7}, ends.get(0));
        assertEquals(2, requests.stream().filter(r -> r.startsWith("GET gone.bin")).count());
        // A failed queue leaves notification 20205163 shown.
        assertNotNull(notifications().getNotification(20205163));
        assertFalse(handle.IsStarted());
    }

    @Test
    public void autoRetryFetchesFileOnceItAppearsAndEndsAfterCancel() throws Exception {
        // A third argument of 1 starts the handle's auto-retry thread, which is read here before
        // anything replaces it.
        handle.InitDownloadQueue(3000, 1, 1);
        Thread retry = handle.m_retryInstant;
        handle.InsertTask(0, 8, base + "late.bin", "late.bin");
        handle.Start();
        // After the two failing GETs the handle has stopped, yet no queue end has been reported.
        await(() -> !handle.IsStarted() && requests.stream().filter(r -> r.startsWith("GET late.bin")).count() == 2);
        assertTrue(ends.isEmpty());
        // Once the file exists, the retry fetches it and the queue ends with {0, 0}.
        files.put("late.bin", bytes(3000, 5));
        await(() -> ends.size() == 1);
        assertArrayEquals(new int[]{0, 0}, ends.get(0));
        assertDownloaded("late.bin");
        // Setting up a new queue ends the old retry thread within 2 s, and CancelAllNotification
        // ends the new one.
        handle.InitDownloadQueue(3000, 1, 1);
        retry.join(2000);
        assertFalse(retry.isAlive());
        retry = handle.m_retryInstant;
        handle.CancelAllNotification();
        retry.join(2000);
        assertFalse(retry.isAlive());
    }

    @Test
    public void stalledDownloadIsRestartedByCallbackTimeoutAndAbortEndsQueue() throws Exception {
        // The first GET of slow.bin sends half of its 400000 bytes and then waits on this latch.
        CountDownLatch first = stall = new CountDownLatch(1);
        handle.InitDownloadQueue(400000, 1, -1);
        handle.InsertTask(0, 5, base + "slow.bin", "slow.bin");
        handle.CheckCallbackTimeOut();
        handle.Start();
        // Some bytes have arrived, so the download is now held in the stall.
        await(() -> handle.GetDowndedBytes() > 0);
        // A zero timeout makes the stalled download count as overdue. Clearing stall first lets
        // the restarted request run to the end.
        handle.SetCallbackTimeout(0);
        stall = null;
        handle.CheckCallbackTimeOut();
        await(() -> ends.size() == 1);
        assertArrayEquals(new int[]{0, 0}, ends.get(0));
        assertDownloaded("slow.bin");
        // Not counting the 0-0 trials: the first request, still stalled, and the restarted one.
        assertEquals(2, requests.stream().filter(r -> r.matches("GET slow.bin bytes=\\d+-399999")).count());
        // Frees the server thread that still holds the first response.
        first.countDown();

        stall = new CountDownLatch(1);
        handle.InitDownloadQueue(400000, 1, -1);
        handle.InsertTask(0, 6, base + "slow.bin", "slow2.bin");
        handle.Start();
        // Abort ends the queue before the stalled download finishes: when Abort returns, the
        // handle is stopped and {0, 0} is already in ends.
        handle.Abort();
        assertFalse(handle.IsStarted());
        assertArrayEquals(new int[]{0, 0}, ends.get(1));
        // Releases the stalled response of the aborted download.
        stall.countDown();
    }

    @Test
    public void outputFdInfoWritesOpenDescriptors() throws Exception {
        File out = new File(activity.getFilesDir(), "fd.txt");
        // Each line written has the form "<number> -> <text> -> <text>".
        DownloadJavaHandle.OutputFDInfo(out.getPath());
        List<String> lines = Files.readAllLines(out.toPath());
        assertFalse(lines.isEmpty());
        assertTrue(lines.stream().allMatch(l -> l.matches("\\d+ -> .* -> .*")));
    }
}
