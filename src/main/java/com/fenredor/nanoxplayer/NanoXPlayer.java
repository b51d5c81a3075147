/*
 * Wraps an Android MediaPlayer so decoded video goes into a SurfaceTexture that the native library
 * provides for a media ID, and exposes integer getters and playback calls for a host that polls
 * status. onCreate must run first to store the ID. Load then fetches the texture, picks a data
 * source by path prefix, wires the listeners and starts asynchronous preparation. The listener
 * callbacks update the shared state, buffering percent, indicator flag and error codes that the
 * getters report. Each new frame is forwarded to native code under the same ID.
 */
package com.fenredor.nanoxplayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class NanoXPlayer implements MediaPlayer.OnInfoListener , MediaPlayer.OnPreparedListener ,
		MediaPlayer.OnBufferingUpdateListener ,
		MediaPlayer.OnCompletionListener ,
		MediaPlayer.OnErrorListener  ,
		SurfaceTexture.OnFrameAvailableListener
{

	/**
	 * GetStatus reports these states as the ints 0 to 6 given here, so host code that compares
	 * against those numbers depends on them staying fixed.
	 */
	public enum MEDIAPLAYER_STATE {
		/// <summary>
		/// 未准备, 还不能进行播放
		/// </summary>
		NOT_READY(0),

		/// <summary>
		/// 准备完毕
		/// </summary>
		READY(1),

		/// <summary>
		/// 播放结束
		/// </summary>
		END(2),

		/// <summary>
		/// 正在播放
		/// </summary>
		PLAYING(3),

		/// <summary>
		/// 暂停
		/// </summary>
		PAUSED(4),

		/// <summary>
		/// 停止
		/// </summary>
		STOPPED(5),

		/// <summary>
		/// 错误
		/// </summary>
		ERROR(6)
		;
		private int iValue;
		private MEDIAPLAYER_STATE(int iValue)
		{
			this.iValue = iValue;
		}

		public int GetValue()
		{
			return iValue;
		}
	}

	/**
	 * Stays 0 until the player is prepared, because onPrepared both resets it and only then
	 * attaches the buffering listener.
	 */
	public int GetCurrentSeekPercent()
	{
		return m_iCurrentSeekPercent;
	}

	public int GetDuration()
	{
		if(null != m_MediaPlayer)
		{
			return m_MediaPlayer.getDuration();
		}

		// -1 signals that no player is loaded; MediaPlayer's own value is returned otherwise.
		return -1;
	}

	public int GetError()
	{
		return m_iErrorCode;
	}

	public int GetErrorExtra()
	{
		return m_iErrorCodeExtra;
	}

	/**
	 * The position is refreshed only in READY, PLAYING or PAUSED. In any other state, or if the
	 * query throws, the last cached value is returned, so after END or Stop this still reports the
	 * last position read.
	 */
	public int GetSeekPosition()
	{
		if(null != m_MediaPlayer)
			if((m_iCurrentState == MEDIAPLAYER_STATE.READY) || (m_iCurrentState == MEDIAPLAYER_STATE.PLAYING) || (m_iCurrentState == MEDIAPLAYER_STATE.PAUSED))
			{
				try
				{
					m_iCurrentSeekPosition =  m_MediaPlayer.getCurrentPosition();
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}

		return m_iCurrentSeekPosition;
	}

	public int GetStatus()
	{
		return m_iCurrentState.GetValue();
	}

	public int GetVideoHeight()
	{
		if(null != m_MediaPlayer)
		{
			return 	m_MediaPlayer.getVideoHeight();
		}

		return 0;
	}

	public int GetVideoWidth()
	{
		if(null != m_MediaPlayer)
			return m_MediaPlayer.getVideoWidth();

		return 0;
	}

	public boolean IsShowIndicator()
	{
		return m_bShowIndicator;
	}

	public boolean Load(String strMediaPath) throws SecurityException, IllegalStateException, IOException
	{
		// After this, m_MediaPlayer is null, so the check below fails only on an empty path.
		UnLoad();
		if(null == m_MediaPlayer && !"".equals(strMediaPath))
		{
			Log.i(TAG, "[INFO] m_strMediaPath = " + strMediaPath);
			m_SurfaceTexture = NativeMediaWrapper.nativeGetSurfaceTexture(m_meidaID);
			if(m_SurfaceTexture == null)
			{
				Log.e(TAG, "[ERROR] Load: surfaceTexture IS NULL");
				m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
				// GetError reports -3000 for a missing texture and -2000 (below) for a missing
				// file, alongside MediaPlayer's own codes.
				m_iErrorCode = -3000;
				m_iErrorCodeExtra = 0;
				return false;
			}

			m_strMediaPath = strMediaPath;
			m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
			m_MediaPlayer = new MediaPlayer();
			m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if(m_strMediaPath.startsWith("file://"))
			{
				//如果是本地资源文件,则要确认下它是否存在
				File mediaFile = new File(m_strMediaPath.replace("file://", ""));
				if (!mediaFile.exists())
				{
					Log.e(TAG, "[ERROR] Load:" + strMediaPath + "is not exists");
					m_iErrorCode = -2000;
					m_iErrorCodeExtra = 0;
					m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
					return false;
				}
				else
				{
					m_MediaPlayer.setDataSource(m_strMediaPath);
				}
			}
			else if(m_strMediaPath.startsWith("https://") || m_strMediaPath.startsWith("http://"))
			{
				try
				{
					m_MediaPlayer.setDataSource(m_strMediaPath);
					Log.i(TAG, "[INFO] setDataSource " + m_strMediaPath);
				}
				catch (IOException e)
				{
					Log.e(TAG, "[ERROR] m_MediaPlayer.setDataSource() : " + m_strMediaPath);
					e.printStackTrace();
					m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
					return false;
				}
			}
			else
			{
				// Any other path is opened as an asset name through the Activity given to
				// SetUnityActivity.
				try
				{
					if(m_UnityActivity != null)
					{
						Log.i(TAG, "[INFO] m_MediaPlayer.setDataSource local file : " + m_strMediaPath);
						// The try-with-resources closes the descriptor once setDataSource has read
						// its offset and length.
						try (AssetFileDescriptor afd = m_UnityActivity.getAssets().openFd(m_strMediaPath)) {
							m_MediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						}
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "[ERROR] Load: Error m_MediaPlayer.setDataSource() : " + strMediaPath);
					e.printStackTrace();
					m_iCurrentState = MEDIAPLAYER_STATE.ERROR;
					return false;
				}
			}

			// The frame listener is registered before the Surface wraps the texture, so every
			// frame the player writes reaches onFrameAvailable.
			m_SurfaceTexture.setOnFrameAvailableListener(this);
			m_Surface = new Surface(m_SurfaceTexture);
			m_MediaPlayer.setSurface(m_Surface);
		    m_MediaPlayer.setOnInfoListener(this);
			m_MediaPlayer.setOnPreparedListener(this);
			m_MediaPlayer.setOnCompletionListener(this);
			m_MediaPlayer.setOnErrorListener(this);
			// prepareAsync returns at once. The state stays NOT_READY until onPrepared sets READY,
			// so true means preparation started, not that playback can begin.
			m_MediaPlayer.prepareAsync();
			return true;
		}
		else
		{
			Log.e(TAG, "[ERROR] m_MediaPlayer is not NULL" + " or " + "mediaPath is empty");
			return false;
		}
	}

	public void Pause()
	{
		if(m_MediaPlayer != null)
		{
			// Both checks are needed: the tracked state can say PLAYING (set by onInfo or Play)
			// while the player has already finished.
			if(m_iCurrentState == MEDIAPLAYER_STATE.PLAYING && m_MediaPlayer.isPlaying())
			{
				m_MediaPlayer.pause();
				m_iCurrentState = MEDIAPLAYER_STATE.PAUSED;
			}
			else
			{
				Log.e(TAG, "Pause: " + "! m_iCurrentState == MEDIAPLAYER_STATE.PLAYING && m_MediaPlayer.isPlaying() ");
			}
		}
		else
		{
			Log.e(TAG, "Pause: " + "m_MediaPlayer is NULL");
		}
	}

	/**
	 * Unlike Resume, this starts the player from any state as long as it is not already playing.
	 */
	public void Play()
	{
		if(m_MediaPlayer != null)
		{
			if(!m_MediaPlayer.isPlaying())
			{
				m_MediaPlayer.start();
				m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
				Log.i(TAG, "Play: " + "m_iCurrentState=" + m_iCurrentState);
			}
			else
			{
				Log.e(TAG, "Play: " + "m_iCurrentState Is Not READY or PAUSED or END");
			}
		}
		else
		{
			Log.e(TAG, "m_MediaPlayer is NULL");
		}
	}

	/**
	 * Same effect as Resume but without the isPlaying check or error logging.
	 */
	public void RePlay()
	{
		//from pause to play
		if(null != m_MediaPlayer  && m_iCurrentState == MEDIAPLAYER_STATE.PAUSED)
		{
			m_MediaPlayer.start();
			m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
		}
	}

	public void Reset()
	{
		// The native player is reset only while PLAYING, yet the tracked state always drops to
		// NOT_READY.
		if(null != m_MediaPlayer  && m_iCurrentState == MEDIAPLAYER_STATE.PLAYING )
		{
			m_MediaPlayer.reset();
		}

		 m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
	}

	public void Resume()
	{
		if(m_MediaPlayer != null)
		{
			if(m_iCurrentState == MEDIAPLAYER_STATE.PAUSED && (!m_MediaPlayer.isPlaying()))
			{
				m_MediaPlayer.start();
				m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
			}
			else
			{
				Log.e(TAG, "Resume: " + "m_iCurrentState is Not MEDIAPLAYER_STATE.PAUSED");
			}
		}
		else
		{
			Log.e(TAG, "Resume: " + "m_MediaPlayer is NULL");
		}
	}

	public void SetLoop(boolean bValue)
	{
		if (m_MediaPlayer != null)
		{
			Log.i(TAG, "SetLoop: " + bValue);
			m_MediaPlayer.setLooping(bValue);
		}
		else
		{
			Log.e(TAG, "SetLoop: " + "m_MediaPlayer is NULL");
		}
	}

	public void SetSeekPosition( int iSeekPosition)
	{
		if(null != m_MediaPlayer)
		{
			if( m_iCurrentState == MEDIAPLAYER_STATE.READY ||  m_iCurrentState == MEDIAPLAYER_STATE.PLAYING||  m_iCurrentState == MEDIAPLAYER_STATE.PAUSED )
			{
				// Seeking is limited to prepared states, matching the states in which
				// GetSeekPosition reads the position back.
				m_MediaPlayer.seekTo(iSeekPosition);
			}
		}
	}

	public void SetUnityActivity(Activity ActivityUnity)
	{
		try { m_UnityActivity = ActivityUnity; }
		catch (Throwable t) {t.printStackTrace();}
		Log.i(TAG, "[INFO] SetUnityActivity: ");
	}

	public void SetVolume(float fVolume)
	{
		if(null != m_MediaPlayer)
			m_MediaPlayer.setVolume(fVolume, fVolume);
		else
			Log.e(TAG, "SetLoop: " + "m_MediaPlayer is NULL");
	}

	public void Stop()
	{
		// Unlike UnLoad, this stops and resets before releasing, and it sets NOT_READY even when
		// no player exists.
		if(m_MediaPlayer != null)
		{
			 // Like UnLoad, this also releases the Surface, so Load must create a new one.
			 m_MediaPlayer.stop();
			 m_MediaPlayer.reset();
			 m_MediaPlayer.release();
			 if (m_Surface != null)
				 m_Surface.release();
		 	m_MediaPlayer = null;
		}
		m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
		Log.i(TAG, "Stop: " + m_iCurrentState);
	}

	public boolean SurefaceTextureCreated()
	{
		// Refreshes the cached texture, letting the host poll whether native code has created the
		// texture for this ID before calling Load.
		m_SurfaceTexture = NativeMediaWrapper.nativeGetSurfaceTexture(m_meidaID);
		if(m_SurfaceTexture != null)
		{
			return true;
		}
		return  false;

	}

	/**
	 * Releases m_Surface and leaves the error codes untouched; Load builds a new Surface each time.
	 */
	public  void UnLoad()
	{
		if(m_MediaPlayer != null)
		{
			if (m_MediaPlayer.isPlaying())
			{
				m_MediaPlayer.stop();
			}
			m_MediaPlayer.release();
			if (m_Surface != null)
				m_Surface.release();
			m_MediaPlayer = null;
			m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;
			Log.i(TAG, "UnLoad: " + "m_MediaPlayer release");
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Callbacks from any other player, such as one already released, are ignored.
		if(m_MediaPlayer == mp)
		m_iCurrentSeekPercent = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(m_MediaPlayer == mp)
		m_iCurrentState = MEDIAPLAYER_STATE.END;
		Log.i(TAG, "onCompletion: " + m_iCurrentState);
	}

	/**
	 * The ID keys both the texture lookup in Load and the frame notifications, so this must
	 * precede Load.
	 */
	public void onCreate(int id)
	{
		Log.i(TAG, "[INFO] onCreate: " + "mediaID=" + id);
		//给定的固定ID
		this.m_meidaID = id;
		NativeMediaWrapper.nativeOnCreate();
	}

	public void onDestory()
	{
		Log.i(TAG, "[INFO] onDestory: ");
		NativeMediaWrapper.nativeOnDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int iErrorCode, int iErrorCodeExtra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion and the ERROR state is not overwritten by END.
		if(m_MediaPlayer == mp)
		{
			m_iErrorCode = iErrorCode;
			m_iErrorCodeExtra = iErrorCodeExtra;
			m_iCurrentState = MEDIAPLAYER_STATE.ERROR;

			return true;
		}
		return false;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		NativeMediaWrapper.nativeFrameAailable(m_meidaID);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// The player is not checked here, and false is returned for every code.
		if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
		{
			Log.i(TAG, "onInfo: " + "MEDIA_INFO_BUFFERING_START");
			Log.i(TAG, "m_bShowIndicator == true ");
			m_bShowIndicator = true;
		}
		else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
		{
			Log.i(TAG, "onInfo: " + "MEDIA_INFO_BUFFERING_END");
			Log.i(TAG, "m_bShowIndicator == false ");
			m_bShowIndicator = false;
		}
		else if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
		{
			Log.i(TAG, "onInfo: " + "MEDIA_INFO_VIDEO_RENDERING_START");
			m_iCurrentState = MEDIAPLAYER_STATE.PLAYING;
		}
		else
		{
			Log.i(TAG, "onInfo: " + what);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Log.i(TAG, "onPrepared: " + "native onPrepared");
		if(m_MediaPlayer == mp)
		{
			m_iCurrentState = MEDIAPLAYER_STATE.READY;
			m_iCurrentSeekPercent = 0;
			// The buffering listener is attached only now, so percent updates begin from the 0 set
			// above.
			m_MediaPlayer.setOnBufferingUpdateListener(this);
		}
	}
	private static String TAG = "NanoPlayer";
	private int m_meidaID;
	private Activity m_UnityActivity = null;
	private MediaPlayer m_MediaPlayer = null;
	private boolean m_bShowIndicator = false;
	private int m_iCurrentSeekPercent = 0;
	private int m_iCurrentSeekPosition = 0;
	private SurfaceTexture m_SurfaceTexture = null;
	private Surface m_Surface = null;

	/**
	 * Package-visible rather than private, unlike the other fields, so code in this package can
	 * read or set it directly.
	 */
	MEDIAPLAYER_STATE m_iCurrentState = MEDIAPLAYER_STATE.NOT_READY;;
	private int m_iErrorCode; //引起播放错误的代码
	private int m_iErrorCodeExtra; // 附加代码
	private String m_strMediaPath;
}
