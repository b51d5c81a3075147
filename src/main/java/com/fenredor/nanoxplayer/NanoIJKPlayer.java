/*
 * Wraps an IjkMediaPlayer so a caller can load a video from a file URI, an http(s) URL or a
 * packaged asset, drive playback, and poll the result as plain ints. Decoded frames go to a
 * SurfaceTexture that NativeMediaWrapper hands out for the media ID stored by onCreate, so
 * onCreate must run before Load. Load picks a data source by path prefix, wraps the texture in a
 * Surface, registers this object for every callback and starts asynchronous preparation. The
 * callbacks then move m_iCurrentState between NOT_READY, READY, PLAYING, END and ERROR, and they
 * record buffering and error values. The control methods read that state, and each new frame is
 * reported to native code by media ID.
 */
package com.fenredor.nanoxplayer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * One instance is both the controller and the callback target for a single media ID, because it
 * registers itself with the player and with the texture.
 */
public class NanoIJKPlayer implements IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, SurfaceTexture.OnFrameAvailableListener {
    private static String TAG = "NanoPlayer";
    /**
     * Despite its name, this holds the last buffering percentage; onPrepared resets it to 0 for
     * each new preparation.
     */
    private int m_iCurrentSeekPercent = 0;
    /**
     * Only GetSeekPosition updates this; it keeps the last value read, so after Stop it can still
     * hold a position from earlier media.
     */
    private int m_iCurrentSeekPosition = 0;
    /**
     * Holds either the what code from onError or a code set by Load (-3000 when no texture exists,
     * -2000 when a file is missing). Nothing clears it on a later successful load.
     */
    private int m_iErrorCode;
    private int m_iErrorCodeExtra;
    /**
     * Package-private so other classes in the package can read or set it directly; GetStatus
     * exposes it as an int.
     */
    MEDIAPLAYER_STATE m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
    /**
     * Null whenever nothing is loaded, because Stop and UnLoad both set it to null. Most methods
     * check this first.
     */
    private IjkMediaPlayer m_MediaPlayer = null;
    /**
     * Set only by onCreate; it keys both the native texture lookup and the frame-available
     * notification.
     */
    private int m_meidaID;
    private Surface m_Surface = null;
    private boolean m_bShowIndicator = false;
    private SurfaceTexture m_SurfaceTexture = null;
    /**
     * Supplies the Context for asset loading, so it must be set before Load is given a path with
     * no URL prefix.
     */
    private Activity m_UnityActivity = null;
    private String m_strMediaPath;

    /**
     * Each constant carries an explicit int, so the numbers returned by GetStatus do not depend on
     * declaration order.
     */
    public enum MEDIAPLAYER_STATE {
        NOT_READY(0),
        READY(1),
        END(2),
        PLAYING(3),
        PAUSED(4),
        STOPPED(5),
        ERROR(6);
        
        private int iValue;

        private MEDIAPLAYER_STATE(int iValue) {
            this.iValue = iValue;
        }

        public int GetValue() {
            return this.iValue;
        }
    }

    public void SetUnityActivity(Activity activity) {
        try {
            this.m_UnityActivity = activity;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Log.i(TAG, "SetUnityActivity: ");
    }

    /**
     * Stores the ID before the native create call; the texture lookups in Load and
     * SurefaceTextureCreated use it.
     */
    public void onCreate(int mediaID) {
        Log.i(TAG, "[INFO] onCreate: mediaID=" + mediaID);
        this.m_meidaID = mediaID;
        NativeMediaWrapper.nativeOnCreate();
    }

    /**
     * Only notifies native code; the player and Surface stay allocated until Stop or UnLoad
     * releases them.
     */
    public void onDestory() {
        Log.i(TAG, "[INFO] onDestory: ");
        NativeMediaWrapper.nativeOnDestroy();
    }

    /**
     * Caches the texture as a side effect, although Load fetches it again on its own.
     */
    public boolean SurefaceTextureCreated() {
        this.m_SurfaceTexture = NativeMediaWrapper.nativeGetSurfaceTexture(this.m_meidaID);
        if (this.m_SurfaceTexture != null) {
            return true;
        }
        return false;
    }

    /**
     * Returning true means only that preparation has started; the state reaches READY later,
     * through onPrepared.
     */
    public boolean Load(String strMediaPath) throws SecurityException, IllegalStateException, IOException {
        // Releases any previous player and Surface first, so after this the null check below can
        // fail only on an empty path.
        UnLoad();
        if (this.m_MediaPlayer != null || "".equals(strMediaPath)) {
            Log.e(TAG, "[ERROR] m_MediaPlayer is not NULL or mediaPath is empty");
            return false;
        }
        Log.i(TAG, "[INFO] m_strMediaPath = " + strMediaPath);
        // Fetched on every load because the native side owns the texture and may hand out a
        // different one.
        this.m_SurfaceTexture = NativeMediaWrapper.nativeGetSurfaceTexture(this.m_meidaID);
        if (this.m_SurfaceTexture == null) {
            Log.e(TAG, "[ERROR] Load: surfaceTexture IS NULL");
            this.m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
            this.m_iErrorCode = -3000;
            this.m_iErrorCodeExtra = 0;
            return false;
        }
        this.m_strMediaPath = strMediaPath;
        this.m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
        // Every option is set before setDataSource and prepareAsync, since the player reads them
        // when it prepares.
        this.m_MediaPlayer = new IjkMediaPlayer();
        this.m_MediaPlayer.setOption(4, "mediacodec", 1);
        this.m_MediaPlayer.setOption(4, "mediacodec-hevc", 1);
        this.m_MediaPlayer.setOption(4, "mediacodec-auto-rotate", 0);
        this.m_MediaPlayer.setOption(4, "overlay-format", 842225234);
        this.m_MediaPlayer.setOption(4, "framedrop", 1);
        // With this set to 0 the player stays idle after preparing, so playback waits for an
        // explicit Play call.
        this.m_MediaPlayer.setOption(4, "start-on-prepared", 0);
        this.m_MediaPlayer.setOption(2, "skip_loop_filter", 0);
        this.m_MediaPlayer.setOption(2, "skip_frame", 0);
        this.m_MediaPlayer.setOption(1, "http-detect-range-support", 0);
        this.m_MediaPlayer.setOption(1, "timeout", 30000000);
        this.m_MediaPlayer.setOption(1, "reconnect", 1);
        this.m_MediaPlayer.setOption(1, "analyzeduration", 90000000);
        this.m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (this.m_strMediaPath.startsWith("file://")) {
            if (!new File(this.m_strMediaPath.replace("file://", "")).exists()) {
                Log.e(TAG, "[ERROR] Load:" + strMediaPath + "is not exists");
                this.m_iErrorCode = -2000;
                this.m_iErrorCodeExtra = 0;
                this.m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
                return false;
            }
            this.m_MediaPlayer.setDataSource(this.m_strMediaPath);
        } else if (this.m_strMediaPath.startsWith("https://") || this.m_strMediaPath.startsWith("http://")) {
            try {
                this.m_MediaPlayer.setDataSource(this.m_strMediaPath);
                Log.i(TAG, "[INFO] Load: Play Video " + this.m_strMediaPath);
            } catch (IOException e) {
                Log.e(TAG, "[ERROR] m_MediaPlayer.setDataSource() : " + this.m_strMediaPath);
                e.printStackTrace();
                this.m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
                return false;
            }
        } else {
            // Any other path is treated as an asset packaged with the app.
            try {
                Log.i(TAG, "m_MediaPlayer.setDataSource local file : " + this.m_strMediaPath);
                this.m_MediaPlayer.setDataSource(new AssetMediaDataSource(this.m_UnityActivity, this.m_strMediaPath));
            } catch (IOException e) {
                Log.e(TAG, "Error m_MediaPlayer.setDataSource() : " + this.m_strMediaPath);
                e.printStackTrace();
                this.m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
                return false;
            }
        }
        // Listeners and the Surface are attached before prepareAsync, so no early callback is
        // missed.
        this.m_SurfaceTexture.setOnFrameAvailableListener(this);
        this.m_Surface = new Surface(this.m_SurfaceTexture);
        this.m_MediaPlayer.setSurface(this.m_Surface);
        this.m_MediaPlayer.setOnInfoListener(this);
        this.m_MediaPlayer.setOnPreparedListener(this);
        this.m_MediaPlayer.setOnCompletionListener(this);
        this.m_MediaPlayer.setOnErrorListener(this);
        this.m_MediaPlayer.prepareAsync();
        return true;
    }

    /**
     * Gated by the player's own isPlaying and isPlayable rather than m_iCurrentState. On success
     * the state becomes PLAYING at once, without waiting for onInfo.
     */
    public void Play() {
        if (this.m_MediaPlayer == null) {
            Log.e(TAG, "m_MediaPlayer is NULL");
        } else if (this.m_MediaPlayer.isPlaying() || !this.m_MediaPlayer.isPlayable()) {
            Log.e(TAG, "Play: m_iCurrentState Is Not READY or PAUSED or END");
        } else {
            this.m_MediaPlayer.start();
            this.m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
            Log.i(TAG, "Play: m_iCurrentState=" + this.m_iCurrentState);
        }
    }

    /**
     * Acts only when this class and the player both agree that playback is running.
     */
    public void Pause() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer == null) {
            Log.e(TAG, "Pause: m_MediaPlayer is NULL");
        } else if (this.m_iCurrentState != MEDIAPLAYER_STATE.PLAYING || !ijkMediaPlayer.isPlaying()) {
            Log.e(TAG, "Pause: ! m_iCurrentState == MEDIAPLAYER_STATE.PLAYING && m_MediaPlayer.isPlaying() ");
        } else {
            this.m_MediaPlayer.pause();
            this.m_iCurrentState = MEDIAPLAYER_STATE.PAUSED;
        }
    }

    /**
     * Restarts only from PAUSED while the player is idle, so a call in any other state is logged
     * and ignored.
     */
    public void Resume() {
        if (this.m_MediaPlayer == null) {
            Log.e(TAG, "Resume: m_MediaPlayer is NULL");
        } else if (this.m_iCurrentState != MEDIAPLAYER_STATE.PAUSED || this.m_MediaPlayer.isPlaying()) {
            Log.e(TAG, "Resume: m_iCurrentState is Not MEDIAPLAYER_STATE.PAUSED");
        } else {
            this.m_MediaPlayer.start();
            this.m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
        }
    }

    /**
     * Same transition as Resume, but it skips the isPlaying check and logs nothing when ignored.
     */
    public void RePlay() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null && this.m_iCurrentState == MEDIAPLAYER_STATE.PAUSED) {
            ijkMediaPlayer.start();
            this.m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
        }
    }

    /**
     * The player's long duration is narrowed to int; -1 means no player is loaded.
     */
    public int GetDuration() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            return (int) ijkMediaPlayer.getDuration();
        }
        return -1;
    }

    public void SetVolume(float fVolume) {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.setVolume(fVolume, fVolume);
        } else {
            Log.e(TAG, "SetLoop: m_MediaPlayer is NULL");
        }
    }

    /**
     * In NOT_READY, END, STOPPED or ERROR the request is silently dropped.
     */
    public void SetSeekPosition(int iSeekPosition) {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null && (this.m_iCurrentState == MEDIAPLAYER_STATE.READY || this.m_iCurrentState == MEDIAPLAYER_STATE.PLAYING || this.m_iCurrentState == MEDIAPLAYER_STATE.PAUSED)) {
            ijkMediaPlayer.seekTo(iSeekPosition);
        }
    }

    /**
     * Outside READY, PLAYING and PAUSED, or when the query throws, the previously cached value is
     * returned.
     */
    public int GetSeekPosition() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null && (this.m_iCurrentState == MEDIAPLAYER_STATE.READY || this.m_iCurrentState == MEDIAPLAYER_STATE.PLAYING || this.m_iCurrentState == MEDIAPLAYER_STATE.PAUSED)) {
            try {
                this.m_iCurrentSeekPosition = (int) ijkMediaPlayer.getCurrentPosition();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return this.m_iCurrentSeekPosition;
    }

    public int GetCurrentSeekPercent() {
        return this.m_iCurrentSeekPercent;
    }

    /**
     * Full teardown: the player is stopped, reset and released, and the state becomes NOT_READY
     * even if nothing was loaded. A new Load is needed before Play can work again.
     */
    public void Stop() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.stop();
            this.m_MediaPlayer.reset();
            this.m_MediaPlayer.release();
            if (this.m_Surface != null) {
                this.m_Surface.release();
            }
            this.m_MediaPlayer = null;
        }
        this.m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
        Log.i(TAG, "Stop: " + this.m_iCurrentState);
    }

    /**
     * Unlike Stop, this skips reset, stops only if playing, and leaves the state unchanged when no
     * player exists.
     */
    public void UnLoad() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            // Like Stop, this releases m_Surface; Load creates a new one each time.
            if (ijkMediaPlayer.isPlaying()) {
                this.m_MediaPlayer.stop();
            }
            this.m_MediaPlayer.release();
            if (this.m_Surface != null) {
                this.m_Surface.release();
            }
            this.m_MediaPlayer = null;
            this.m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
            Log.i(TAG, "UnLoad: m_MediaPlayer release");
        }
    }

    /**
     * Keeps the player object but clears its source, and only while PLAYING. The state becomes
     * NOT_READY in every case, and a later Load releases this player through UnLoad.
     */
    public void Reset() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null && this.m_iCurrentState == MEDIAPLAYER_STATE.PLAYING) {
            ijkMediaPlayer.reset();
        }
        this.m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
    }

    /**
     * For example, READY gives 1 and ERROR gives 6.
     */
    public int GetStatus() {
        return this.m_iCurrentState.GetValue();
    }

    public int GetError() {
        return this.m_iErrorCode;
    }

    public int GetErrorExtra() {
        return this.m_iErrorCodeExtra;
    }

    public boolean IsShowIndicator() {
        return this.m_bShowIndicator;
    }

    /**
     * 0 here means no player; the player's own answer is passed through otherwise.
     */
    public int GetVideoWidth() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            return ijkMediaPlayer.getVideoWidth();
        }
        return 0;
    }

    public int GetVideoHeight() {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            return ijkMediaPlayer.getVideoHeight();
        }
        return 0;
    }

    /**
     * The player exists only after Load, so a call made before that is logged and lost.
     */
    public void SetLoop(boolean bValue) {
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (ijkMediaPlayer != null) {
            Log.i(TAG, "SetLoop: " + bValue);
            this.m_MediaPlayer.setLooping(bValue);
            return;
        }
        Log.e(TAG, "SetLoop: m_MediaPlayer is NULL");
    }

    /**
     * Returning false leaves the event unhandled. Reaching PLAYING on the first rendered frame can
     * override READY or PAUSED.
     */
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // 701/702: buffering start/end, 3: first video frame rendered.
        if (what == 701) {
            Log.i(TAG, "m_bShowIndicator == true ");
            this.m_bShowIndicator = true;
        } else if (what == 702) {
            Log.i(TAG, "m_bShowIndicator == false ");
            this.m_bShowIndicator = false;
        } else if (what == 3) {
            this.m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
        } else {
            Log.i(TAG, "onInfo: " + what);
        }
        return false;
    }

    /**
     * The identity check ignores callbacks from a player that has since been replaced. The
     * buffering listener is attached only here, so buffering updates start after preparation.
     */
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Log.i(TAG, "onPrepared: IJK onPrepared");
        IjkMediaPlayer ijkMediaPlayer = this.m_MediaPlayer;
        if (iMediaPlayer == ijkMediaPlayer) {
            this.m_iCurrentState = MEDIAPLAYER_STATE.READY;
            this.m_iCurrentSeekPercent = 0;
            ijkMediaPlayer.setOnBufferingUpdateListener(this);
        }
    }

    /**
     * Sets END only for the current player; the log line runs for any player.
     */
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (iMediaPlayer == this.m_MediaPlayer) {
            this.m_iCurrentState = MEDIAPLAYER_STATE.END;
        }
        Log.i(TAG, "onCompletion: ");
    }

    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        if (iMediaPlayer == this.m_MediaPlayer) {
            // The buffered percentage is kept for GetCurrentSeekPercent.
            this.m_iCurrentSeekPercent = percent;
        }
    }

    /**
     * Returning true marks the error as handled for the current player, while errors from a
     * replaced player return false and change nothing.
     */
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (iMediaPlayer != this.m_MediaPlayer) {
            return false;
        }
        this.m_iErrorCode = what;
        this.m_iErrorCodeExtra = extra;
        this.m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
        return true;
    }

    /**
     * Runs for every frame the texture receives and passes only the media ID; the texture itself
     * is not touched here.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        NativeMediaWrapper.nativeFrameAailable(this.m_meidaID);
    }
}
