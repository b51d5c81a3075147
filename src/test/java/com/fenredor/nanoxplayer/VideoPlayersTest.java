/*
 * Drives NanoXPlayer and NanoIJKPlayer through the calls Unity makes on the game activity under
 * Robolectric, and checks the GetStatus code after each step. NanoXPlayer plays on
 * ShadowMediaPlayer, whose timeline moves only when the main looper is idled, so idle() advances
 * playback time. The MediaInfo registered for each data source sets the clip's duration, buffering
 * stalls and errors. NanoIJKPlayer reaches READY off the looper, so its tests poll with waitFor,
 * and one of them serves a URL from MockWebServer that is held back by a latch. Before each test,
 * setUp starts the stub server and the game and records every MediaPlayer the shadow creates, for
 * the volume and loop checks.
 */
package com.fenredor.nanoxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.startGame;
import static com.syverio.client.core.GameRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import com.tencent.tmgp.jx3m.MGameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The video players driven as Unity drives them on the game activity. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {
    // GetStatus values
    private static final int NOT_READY = 0, READY = 1, END = 2, PLAYING = 3, PAUSED = 4, ERROR = 6;

    /**
     * Each test gets a fresh folder for the files that writeFile makes, and the folder is removed
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    /**
     * Holds every MediaPlayer the shadow creates during a test, in creation order; the tests read
     * index 0 as the player behind their NanoXPlayer.
     */
    private final List<MediaPlayer> created = new ArrayList<>();

    @Before
    public void setUp() {
        StubServer.start();
        activity = startGame();
        // The listener fills created, so tests can check volume and looping on the platform player
        // itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due. ShadowMediaPlayer plays,
     * buffers and fails only as this clock moves, and idle(0) runs only tasks that are already
     * due, such as a prepared callback with no delay.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the packaged sample.mp4 so it can be written to a real file path.
     */
    private byte[] sampleBytes() throws Exception {
        try (InputStream in = activity.getAssets().open("sample.mp4")) {
            return in.readAllBytes();
        }
    }

    private String writeFile(byte[] bytes) throws Exception {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Builds a NanoXPlayer the way Unity does: onCreate with the media id first, then the current
     * game activity.
     */
    private static NanoXPlayer xPlayer(int mediaId) {
        NanoXPlayer player = new NanoXPlayer();
        player.onCreate(mediaId);
        player.SetUnityActivity(MGameActivity.getCurrentActivity());
        return player;
    }

    /**
     * Sets up NanoIJKPlayer in the same order.
     */
    private static NanoIJKPlayer ijkPlayer(int mediaId) {
        NanoIJKPlayer player = new NanoIJKPlayer();
        player.onCreate(mediaId);
        player.SetUnityActivity(MGameActivity.getCurrentActivity());
        return player;
    }

    @Test
    public void nanoXPlayerPlaysLocalFileOnItsTexture() throws Exception {
        String path = writeFile(sampleBytes());
        // MediaInfo(2000, 0) gives a 2000 ms clip that prepares with no delay. The shadow looks it
        // up by the data source the player sets, so the path must match exactly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(2000, 0));
        NanoXPlayer player = xPlayer(1);

        // Load returns before preparation is done, so the status stays NOT_READY until idle(0)
        // runs the prepared callback.
        assertTrue(player.Load(path));
        assertTrue(player.SurefaceTextureCreated());
        assertEquals(NOT_READY, player.GetStatus());
        idle(0);
        assertEquals(READY, player.GetStatus());
        assertEquals(2000, player.GetDuration());

        player.Play();
        assertEquals(PLAYING, player.GetStatus());
        // 500 ms of looper time from position 0 gives position 500.
        idle(500);
        assertEquals(500, player.GetSeekPosition());
        player.Pause();
        assertEquals(PAUSED, player.GetStatus());
        player.Resume();
        assertEquals(PLAYING, player.GetStatus());
        player.Pause();
        player.RePlay();
        assertEquals(PLAYING, player.GetStatus());
        // Seeking to 1500 in a 2000 ms clip leaves 500 ms, so idle(600) passes the end and
        // completion turns the status to END.
        player.SetSeekPosition(1500);
        idle(0);
        assertEquals(1500, player.GetSeekPosition());
        idle(600);
        assertEquals(END, player.GetStatus());
        // Play from END starts playback again and reports PLAYING.
        player.Play();
        assertEquals(PLAYING, player.GetStatus());
        player.SetVolume(0.25f);
        assertEquals(0.25f, shadowOf(created.get(0)).getLeftVolume(), 0f);
        player.SetLoop(true);
        assertTrue(created.get(0).isLooping());

        // Stop resets the status to NOT_READY and the duration to -1, the values a player has
        // before any load.
        player.Stop();
        assertEquals(NOT_READY, player.GetStatus());
        assertEquals(-1, player.GetDuration());
        player.onDestory();
    }

    @Test
    public void nanoXPlayerLoadsUrlAndAsset() throws Exception {
        String url = "https://127.0.0.1/intro.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3000, 0));
        NanoXPlayer player = xPlayer(2);
        assertTrue(player.Load(url));
        idle(0);
        assertEquals(READY, player.GetStatus());
        assertEquals(3000, player.GetDuration());

        // The asset is played from its stored range inside the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns the descriptor and start offset the player passes into the key
        // "asset@offset". The info registered here therefore matches a plain asset name given to
        // Load.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("sample.mp4")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new MediaInfo(2000, 0));
        }
        // A name without a scheme is loaded from the app's assets, on the same player that loaded
        // the URL.
        assertTrue(player.Load("sample.mp4"));
        idle(0);
        assertEquals(READY, player.GetStatus());
        assertEquals(2000, player.GetDuration());
        // UnLoad returns the player to NOT_READY.
        player.UnLoad();
        assertEquals(NOT_READY, player.GetStatus());
    }

    @Test
    public void nanoXPlayerFollowsBufferingAndKeepsErrors() throws Exception {
        String url = "http://127.0.0.1/live.mp4";
        MediaInfo info = new MediaInfo(5000, 0);
        // Playback stalls at 300 ms for 200 ms, and at 1000 ms the player reports the server-died
        // error with extra -1004.
        info.scheduleBufferUnderrunAtOffset(300, 200);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        NanoXPlayer player = xPlayer(3);
        player.Load(url);
        idle(0);
        player.Play();

        // At 350 ms the stall is under way, so the buffering indicator is shown; by 550 ms the
        // stall has ended and the indicator is gone.
        idle(350);
        assertTrue(player.IsShowIndicator());
        idle(200);
        assertFalse(player.IsShowIndicator());
        // By 1350 ms the scheduled error has fired, the status stays ERROR, and both codes are
        // kept for GetError and GetErrorExtra.
        idle(800);
        assertEquals(ERROR, player.GetStatus());
        assertEquals(MediaPlayer.MEDIA_ERROR_SERVER_DIED, player.GetError());
        assertEquals(-1004, player.GetErrorExtra());
    }

    @Test
    public void playersReportMissingFileAndMissingTexture() throws Exception {
        NanoXPlayer x = xPlayer(4);
        // A missing file makes Load fail at once, with status ERROR and code -2000, for both
        // player types.
        assertFalse(x.Load("file:///no/such/video.mp4"));
        assertEquals(ERROR, x.GetStatus());
        assertEquals(-2000, x.GetError());
        NanoIJKPlayer ijk = ijkPlayer(5);
        assertFalse(ijk.Load("file:///no/such/video.mp4"));
        assertEquals(ERROR, ijk.GetStatus());
        assertEquals(-2000, ijk.GetError());

        // Without the renderer there is no texture to draw into.
        x.onDestory();
        // Once x is destroyed, loading an existing file on x and loading an asset on ijk both fail
        // with -3000.
        assertFalse(x.Load(writeFile(sampleBytes())));
        assertEquals(-3000, x.GetError());
        assertFalse(ijk.Load("sample.mp4"));
        assertEquals(ERROR, ijk.GetStatus());
        assertEquals(-3000, ijk.GetError());
    }

    @Test
    public void nanoIJKPlayerPlaysAssetToEnd() throws Exception {
        NanoIJKPlayer player = ijkPlayer(6);
        // IJK preparation finishes off the main looper, so the test polls with waitFor instead of
        // idling.
        assertTrue(player.Load("sample.mp4"));
        waitFor(() -> player.GetStatus() == READY);
        assertEquals(2000, player.GetDuration());
        // The frame size of 320 by 240 and a buffered percent of 100 for the local asset are read
        // from the prepared stream.
        assertEquals(320, player.GetVideoWidth());
        assertEquals(240, player.GetVideoHeight());
        assertEquals(100, player.GetCurrentSeekPercent());

        player.Play();
        assertEquals(PLAYING, player.GetStatus());
        idle(500);
        assertEquals(500, player.GetSeekPosition());
        player.Pause();
        assertEquals(PAUSED, player.GetStatus());
        // While the player is paused, looper time passes but the position stays at 500.
        idle(500);
        assertEquals(500, player.GetSeekPosition());
        player.Resume();
        player.Pause();
        player.RePlay();
        assertEquals(PLAYING, player.GetStatus());
        player.SetVolume(0.5f);
        player.SetLoop(true);
        // With looping on, another 2000 ms crosses the end of the 2000 ms clip, yet the status
        // stays PLAYING.
        idle(2000);
        assertEquals(PLAYING, player.GetStatus());
        player.SetLoop(false);
        // With looping off, 200 ms from position 1800 reaches the end at 2000, so the status turns
        // to END.
        player.SetSeekPosition(1800);
        idle(200);
        assertEquals(END, player.GetStatus());

        player.Play();
        assertEquals(PLAYING, player.GetStatus());
        player.Stop();
        assertEquals(NOT_READY, player.GetStatus());
        assertEquals(-1, player.GetDuration());
    }

    @Test
    public void nanoIJKPlayerBuffersUrlAndKeepsErrors() throws Exception {
        byte[] sample = sampleBytes();
        CountDownLatch release = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        // The dispatcher holds each response until release opens, which keeps the player buffering
        // for as long as the test needs.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                release.await();
                return new MockResponse().setBody(new Buffer().write(sample));
            }
        });
        server.start();
        try {
            NanoIJKPlayer player = ijkPlayer(7);
            assertTrue(player.Load(server.url("/v.mp4").toString()));
            // While the response is held, the indicator is shown and the status is still
            // NOT_READY.
            waitFor(player::IsShowIndicator);
            assertEquals(NOT_READY, player.GetStatus());
            release.countDown();
            waitFor(() -> player.GetStatus() == READY);
            assertFalse(player.IsShowIndicator());
            assertEquals(2000, player.GetDuration());
        } finally {
            // Opening the latch again here frees a dispatcher thread that is still waiting if an
            // assertion above failed, before the server shuts down.
            release.countDown();
            server.shutdown();
        }

        // A file that is no movie fails in preparation with the player's codes.
        NanoIJKPlayer player = ijkPlayer(8);
        // Load succeeds because the file exists. The bad content shows only when preparation
        // fails, and the player's own codes 1 and -1010 are kept.
        assertTrue(player.Load(writeFile("not a movie".getBytes("UTF-8"))));
        waitFor(() -> player.GetStatus() == ERROR);
        assertEquals(1, player.GetError());
        assertEquals(-1010, player.GetErrorExtra());
    }
}
