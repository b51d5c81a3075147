// Stand-in for the IJK player's IjkMediaPlayer (the native ffmpeg player is not served).
// It prepares from the data source it is given: a local file, an http(s) URL or an IMediaDataSource
// is read and its MP4 boxes give the duration and the video size. Playback is a clock over that
// duration (no decoding); events reach the listeners on the looper of the creating thread.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    private static final int MEDIA_INFO_BUFFERING_START = 701;
    private static final int MEDIA_INFO_BUFFERING_END = 702;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final int OPT_CATEGORY_PLAYER = 4;

    private static final int IDLE = 0, INITIALIZED = 1, PREPARING = 2, PREPARED = 3, STARTED = 4,
            PAUSED = 5, COMPLETED = 6, STOPPED = 7, ERROR = 8, RELEASED = 9;

    private final Handler mHandler;
    private boolean mStartOnPrepared = true;
    private int mState = IDLE;
    private int mGeneration;
    private String mPath;
    private IMediaDataSource mDataSource;
    private Surface mSurface;
    private int mAudioStreamType;
    private float mLeftVolume = 1f, mRightVolume = 1f;
    private boolean mLooping;
    private boolean mFirstFrameShown;
    private long mDuration;
    private int mVideoWidth, mVideoHeight;
    private long mBasePosition;
    private long mStartedAt;
    private final Runnable mCompletion = this::onPlaybackEnd;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * In this stub only the player option start-on-prepared has any effect and every other option
     * is dropped, unlike IjkMediaPlayer, which passes each option to its native ffmpeg layer.
     */
    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER && name.equals("start-on-prepared")) {
            mStartOnPrepared = value != 0;
        }
    }

    public void setAudioStreamType(int streamType) {
        mAudioStreamType = streamType;
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mPath = path;
        mState = INITIALIZED;
    }

    public void setDataSource(IMediaDataSource dataSource) throws IllegalArgumentException, SecurityException, IllegalStateException {
        mDataSource = dataSource;
        mState = INITIALIZED;
    }

    /**
     * The surface is only stored here and nothing is ever drawn to it, unlike IjkMediaPlayer,
     * which renders decoded video frames onto it.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void prepareAsync() throws IllegalStateException {
        if (mState != INITIALIZED && mState != STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = PREPARING;
        final int generation = ++mGeneration;
        final String path = mPath;
        final IMediaDataSource dataSource = mDataSource;
        Thread worker = new Thread(() -> prepare(generation, path, dataSource), "IjkMediaPlayer-prepare");
        worker.setDaemon(true);
        worker.start();
    }

    private void prepare(int generation, String path, IMediaDataSource dataSource) {
        boolean network = path != null && (path.startsWith("http://") || path.startsWith("https://"));
        if (network) {
            post(generation, () -> notifyInfo(MEDIA_INFO_BUFFERING_START, 0));
        }
        long[] facts;
        int errorExtra = 0;
        try {
            IMediaDataSource source = dataSource;
            if (source == null) {
                // An http(s) source is downloaded whole into memory before prepare completes,
                // unlike IjkMediaPlayer, which streams and starts playing once enough data has
                // arrived.
                source = network ? new BytesSource(download(path))
                        : new FileSource(path.startsWith("file://") ? path.substring("file://".length()) : path);
            }
            try {
                // Only the MP4 box layout is understood here, so any other container ends in an
                // error with extra MEDIA_ERROR_UNSUPPORTED, whereas IjkMediaPlayer demuxes many
                // formats through ffmpeg.
                facts = Mp4Boxes.read(source);
            } finally {
                // The caller's data source stays open until reset or release.
                if (source != dataSource) {
                    source.close();
                }
            }
            if (facts == null) {
                errorExtra = MEDIA_ERROR_UNSUPPORTED;
            }
        } catch (IOException e) {
            facts = null;
            errorExtra = MEDIA_ERROR_IO;
        }
        if (network) {
            post(generation, () -> notifyInfo(MEDIA_INFO_BUFFERING_END, 0));
        }
        if (facts == null) {
            final int extra = errorExtra;
            post(generation, () -> {
                mState = ERROR;
                boolean handled = mOnErrorListener != null && mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, extra);
                if (!handled && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(this);
                }
            });
            return;
        }
        final long[] found = facts;
        post(generation, () -> {
            mDuration = found[0];
            mVideoWidth = (int) found[1];
            mVideoHeight = (int) found[2];
            mBasePosition = 0;
            mFirstFrameShown = false;
            mState = PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
            // The whole source has been read: it is fully buffered.
            if (mOnBufferingUpdateListener != null) {
                // A single fixed 100 percent update is sent right after prepare, where
                // IjkMediaPlayer reports buffering progress repeatedly during playback.
                mOnBufferingUpdateListener.onBufferingUpdate(this, 100);
            }
            if (mState == PREPARED && mStartOnPrepared) {
                start();
            }
        });
    }

    private void post(final int generation, final Runnable event) {
        mHandler.post(() -> {
            if (generation == mGeneration && mState != RELEASED) {
                event.run();
            }
        });
    }

    private void notifyInfo(int what, int extra) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, what, extra);
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    public boolean isPlayable() {
        return mState == PREPARED || mState == STARTED || mState == PAUSED || mState == COMPLETED;
    }

    public boolean isPlaying() {
        return mState == STARTED;
    }

    public void start() throws IllegalStateException {
        if (!isPlayable()) {
            throw new IllegalStateException("start in state " + mState);
        }
        if (mState == STARTED) {
            return;
        }
        if (mState == COMPLETED) {
            mBasePosition = 0;
        }
        // Position is measured from the uptime clock alone, so playback advances even though no
        // decoding or rendering takes place, unlike IjkMediaPlayer, whose position follows the
        // decoded media.
        mStartedAt = SystemClock.uptimeMillis();
        mState = STARTED;
        scheduleCompletion();
        if (!mFirstFrameShown) {
            mFirstFrameShown = true;
            post(mGeneration, () -> notifyInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0));
        }
    }

    public void pause() throws IllegalStateException {
        if (mState == STARTED) {
            mBasePosition = getCurrentPosition();
            mHandler.removeCallbacks(mCompletion);
            mState = PAUSED;
        }
    }

    public void stop() throws IllegalStateException {
        if (mState == STARTED || mState == PAUSED || mState == PREPARED || mState == COMPLETED) {
            mHandler.removeCallbacks(mCompletion);
            mBasePosition = 0;
            mState = STOPPED;
        }
    }

    public void seekTo(long msec) throws IllegalStateException {
        if (!isPlayable()) {
            throw new IllegalStateException("seekTo in state " + mState);
        }
        mBasePosition = Math.max(0, Math.min(msec, mDuration));
        if (mState == STARTED) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        } else if (mState == COMPLETED) {
            mState = PAUSED;
        }
    }

    public long getCurrentPosition() {
        if (mState == STARTED) {
            return Math.min(mDuration, mBasePosition + SystemClock.uptimeMillis() - mStartedAt);
        }
        if (mState == COMPLETED) {
            return mDuration;
        }
        return mBasePosition;
    }

    public long getDuration() {
        return isPlayable() ? mDuration : 0;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * The volumes are only stored and no audio is produced, unlike IjkMediaPlayer, which applies
     * them to its audio output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void reset() {
        mHandler.removeCallbacks(mCompletion);
        mGeneration++;
        closeDataSource();
        mPath = null;
        mDuration = 0;
        mVideoWidth = mVideoHeight = 0;
        mBasePosition = 0;
        mState = IDLE;
    }

    public void release() {
        reset();
        mSurface = null;
        mState = RELEASED;
    }

    private void closeDataSource() {
        if (mDataSource != null) {
            try {
                mDataSource.close();
            } catch (IOException ignored) {
            }
            mDataSource = null;
        }
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        mHandler.postDelayed(mCompletion, Math.max(0, mDuration - mBasePosition));
    }

    private void onPlaybackEnd() {
        if (mState != STARTED) {
            return;
        }
        if (mLooping) {
            mBasePosition = 0;
            mStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
            return;
        }
        mBasePosition = mDuration;
        mState = COMPLETED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    private static final class FileSource implements IMediaDataSource {
        private final RandomAccessFile file;

        FileSource(String path) throws IOException {
            file = new RandomAccessFile(path, "r");
        }

        public long getSize() throws IOException {
            return file.length();
        }

        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            file.seek(position);
            return file.read(buffer, offset, size);
        }

        public void close() throws IOException {
            file.close();
        }
    }

    private static final class BytesSource implements IMediaDataSource {
        private final byte[] bytes;

        BytesSource(byte[] bytes) {
            this.bytes = bytes;
        }

        public long getSize() {
            return bytes.length;
        }

        public int readAt(long position, byte[] buffer, int offset, int size) {
            if (position >= bytes.length) {
                return -1;
            }
            int n = (int) Math.min(size, bytes.length - position);
            System.arraycopy(bytes, (int) position, buffer, offset, n);
            return n;
        }

        public void close() {
        }
    }

    /**
     * Reads the MP4 boxes the player needs: movie duration (mvhd) and the size of the first track
     * that has one (tkhd; sound tracks have none). Walking stops at a box it cannot follow.
     */
    private static final class Mp4Boxes {
        private final IMediaDataSource source;
        private long durationMs = -1;
        private long width, height;

        private Mp4Boxes(IMediaDataSource source) {
            this.source = source;
        }

        /** Returns {duration ms, width, height}, or null when the source is no MP4 movie. */
        static long[] read(IMediaDataSource source) throws IOException {
            Mp4Boxes boxes = new Mp4Boxes(source);
            boxes.walk(0, source.getSize());
            return boxes.durationMs < 0 ? null : new long[]{boxes.durationMs, boxes.width, boxes.height};
        }

        private void walk(long position, long end) throws IOException {
            byte[] b = new byte[32];
            while (position + 8 <= end) {
                readFully(position, b, 8);
                long size = u32(b, 0);
                String type = new String(b, 4, 4, "ISO-8859-1");
                if (size < 8 || position + size > end) {
                    return;
                }
                long body = position + 8;
                if (type.equals("moov") || type.equals("trak")) {
                    walk(body, position + size);
                } else if (type.equals("mvhd")) {
                    // version 1 has 64-bit times and duration
                    readFully(body, b, 32);
                    long timescale = b[0] == 1 ? u32(b, 20) : u32(b, 12);
                    long duration = b[0] == 1 ? (u32(b, 24) << 32) | u32(b, 28) : u32(b, 16);
                    if (timescale == 0) {
                        throw new IOException("mvhd timescale 0");
                    }
                    durationMs = duration * 1000 / timescale;
                } else if (type.equals("tkhd") && width == 0) {
                    readFully(body, b, 1);
                    readFully(body + (b[0] == 1 ? 88 : 76), b, 8);
                    // 16.16 fixed point
                    width = u32(b, 0) >> 16;
                    height = u32(b, 4) >> 16;
                }
                position += size;
            }
        }

        private void readFully(long position, byte[] buffer, int length) throws IOException {
            int done = 0;
            while (done < length) {
                int n = source.readAt(position + done, buffer, done, length - done);
                if (n <= 0) {
                    throw new IOException("source ends at " + (position + done));
                }
                done += n;
            }
        }

        private static long u32(byte[] b, int at) {
            return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xffL) << 16) | ((b[at + 2] & 0xffL) << 8) | (b[at + 3] & 0xffL);
        }
    }
}
