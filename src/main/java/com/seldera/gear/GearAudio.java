/*
 * Plays one background music track through a MediaPlayer, with one static instance managed by init
 * and exit. Each playBgFromPosition discards the current player and builds a new one from a file
 * path or an asset name. It starts muted, seeks, then restores the volume. Pausing saves the
 * position and mutes the player, which a short-lived thread releases about 100 ms later; resuming
 * rebuilds the player from the saved position. m_bgFn, m_bgLoop, m_bgPos and m_bgVolume hold all
 * that is needed to rebuild it, and m_mediaPlayer is accessed under the m_mediaPlayerSync lock.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class GearAudio implements MediaPlayer.OnCompletionListener,
							MediaPlayer.OnErrorListener,
							MediaPlayer.OnInfoListener,
							MediaPlayer.OnPreparedListener,
							MediaPlayer.OnSeekCompleteListener {
	private static GearAudio	s_GearAudio;

	private MediaPlayer m_mediaPlayer;
	/**
	 * new String() yields a distinct object, so this lock is shared with no other code.
	 */
	private String m_mediaPlayerSync;
	private float m_bgVolume;
	/**
	 * Milliseconds, as getCurrentPosition returns; getPositionBg converts to seconds.
	 */
	private int m_bgPos;
	private String m_bgFn;
	private boolean m_bgLoop;
	private boolean m_bgPaused = false;
	
	/**
	 * The constructor registers itself as the static instance; reset needs GearActivity's view to
	 * exist already.
	 */
	public GearAudio() {
		s_GearAudio = this;
		
		m_mediaPlayer = null;
		m_mediaPlayerSync = new String();
		m_bgVolume = 1.0f;
		m_bgPos = 0;
		m_bgFn = null;
		m_bgLoop = false;
		reset();
	}
	public static void init() {
		s_GearAudio = new GearAudio();
		s_GearAudio.nativeSetupJNI();
	}
	/**
	 * stopBg releases asynchronously, so the player can still live for about 100 ms after exit
	 * returns.
	 */
	public static void exit(){
		if( s_GearAudio != null ) {
			s_GearAudio.stopBg();
			s_GearAudio.reset();
		}
		s_GearAudio = null;
	}
	
	public void reset() {
		AudioManager am = (AudioManager) GearActivity.getView().getContext().getSystemService(Context.AUDIO_SERVICE);
		am.unloadSoundEffects();
	}
	
	native void nativeSetupJNI();
	
	/**
	 * Callers hold m_mediaPlayerSync; stop, reset and release run in that order, and the field is
	 * then cleared.
	 */
	void releasePlayer() { if (m_mediaPlayer != null) {m_mediaPlayer.stop(); m_mediaPlayer.reset(); m_mediaPlayer.release(); m_mediaPlayer = null;}}
	void immediateStopBg(MediaPlayer p_toStop) {
		synchronized(m_mediaPlayerSync) {
			// Releases only if the player was not replaced meanwhile. For example, a resume within
			// the 100 ms wait builds a new player, and the old task then does nothing.
			if( m_mediaPlayer == p_toStop )
				releasePlayer();
		}
	}
	void delayedStopBg() {
		synchronized(m_mediaPlayerSync) {
			
			class DelayedStop implements Runnable
			{
				MediaPlayer m_mp;
				public DelayedStop( MediaPlayer p_mp ) {
					m_mp = p_mp;
				}
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					immediateStopBg(m_mp);
				}
			}
			
			// Captures the current player, possibly null; a thread is started only for a real one.
			DelayedStop task = new DelayedStop(m_mediaPlayer);
			if( m_mediaPlayer != null ) {
				// Muted at once, so the 100 ms before release is silent.
				m_mediaPlayer.setVolume(0, 0);
				(new Thread(task)).start();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		System.out.printf( "MediaPlayer onCompletion\n" );
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		System.out.printf( "MediaPlayer error what:%d extra:%d\n", what, extra );
		// Restarts from m_bgPos unless paused or stopped. Returning true marks the error handled,
		// so MediaPlayer does not call onCompletion.
		if( !isPausedBg() && m_bgFn != null )
			resumeBg();
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		System.out.printf( "MediaPlayer info what:%d extra:%d\n", what, extra );
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		System.out.printf( "MediaPlayer onPrepared\n" );
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		System.out.printf( "MediaPlayer onSeekComplete\n" );
	}
	
	boolean playBgFromPosition( int pos ) {
		System.out.printf( "playBg %d\n", pos );
		try {
			synchronized (m_mediaPlayerSync) {
				releasePlayer();
				m_mediaPlayer = new MediaPlayer(); {
					m_mediaPlayer.setOnCompletionListener(this);
					m_mediaPlayer.setOnErrorListener(this);
					m_mediaPlayer.setOnInfoListener(this);
					m_mediaPlayer.setOnPreparedListener(this);
					m_mediaPlayer.setOnSeekCompleteListener(this);
				}

				// A leading slash means a filesystem path; anything else is opened as an asset by
				// its offset and length, and the descriptor is closed once the source is set.
				if( m_bgFn.startsWith("/") ) {
					m_mediaPlayer.reset();
					m_mediaPlayer.setDataSource(m_bgFn);
				} else {
					AssetFileDescriptor afd;
					afd = GearActivity.getInstance().getAssets().openFd(m_bgFn);
					m_mediaPlayer.reset();
					m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				m_mediaPlayer.setDisplay(null);
				// Synchronous prepare, so the calling thread blocks until the track is ready.
				m_mediaPlayer.prepare();
				m_mediaPlayer.setLooping(m_bgLoop);
				// The track starts muted and is seeked before the volume returns, so its head is
				// not heard.
				m_mediaPlayer.setVolume(0, 0);
				m_mediaPlayer.start();
				m_bgPos = pos;
				m_mediaPlayer.seekTo(pos);
				m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
			}
		} catch (Exception e) {
			// On any failure it returns false and m_bgPaused keeps its earlier value.
			System.out.println("Failed to set bgsound "+ m_bgFn +"\n" + e.toString() + " " + e.getMessage());
			return false;
		}
		
		m_bgPaused = false;
		return true;
	};
	public boolean playBg( String fn, boolean loop ) {
		System.out.println("playBg");
		m_bgFn = fn;
		m_bgLoop = loop;
		return playBgFromPosition( 0 );
	}
	public float getPositionBg() {
		if( m_bgPaused )
			return m_bgPos / 1000.0f;
		synchronized (m_mediaPlayerSync) {
			if ((m_mediaPlayer != null) && m_mediaPlayer.isPlaying())
				return m_mediaPlayer.getCurrentPosition() / 1000.0f;
		}
		return 0.0f;
	}

	public void setPositionBg(float pos) {
		// Seconds are converted to rounded milliseconds, e.g. 2.5 gives 2500; while paused, the
		// value is only stored for resumeBg.
		m_bgPos = Math.round(pos*1000.0f);
		if( !m_bgPaused )
			playBgFromPosition(m_bgPos);
	}
	public boolean isPlayingBg() {
		synchronized (m_mediaPlayerSync) {
			return (m_mediaPlayer != null) && m_mediaPlayer.isPlaying();
		}
	}
	public boolean isPausedBg() { return m_bgPaused; };
	
	public void setVolumeBg(float vol) {
		synchronized (m_mediaPlayerSync) {
			// With no player, the new volume is not stored either; otherwise it is clamped to
			// 0..1.
			if (m_mediaPlayer == null)
				return;
		}
		
		if( vol < 0 )
			vol = 0;
		if(vol > 1.0f )
			vol = 1.0f;

		m_bgVolume = vol;
		if( !m_bgPaused ) {
			synchronized (m_mediaPlayerSync) {
				// The delayed stop may have released the player since the check above.
				if (m_mediaPlayer != null)
					m_mediaPlayer.setVolume(vol, vol);
			}
		}
	}
	
	public void pauseBg() {
		System.out.println("pauseBg");
		if( isPlayingBg() ) {
			synchronized (m_mediaPlayerSync) {
				// The position is saved before muting, so resumeBg restarts where playback
				// stopped.
				m_bgPos = m_mediaPlayer.getCurrentPosition();
				m_mediaPlayer.setVolume(0, 0);
			}
			delayedStopBg();
		}
		// Set even if nothing was playing, which makes onError skip its restart.
		m_bgPaused = true;
	}
	
	public void resumeBg() {
		System.out.println("resumeBg");
		m_bgPaused = false;
		if( m_bgFn == null ) {
			System.out.println("nothing to resume");
			return;
		}
		
		playBgFromPosition(m_bgPos);
	}
	
	public void stopBg() {
		// Clearing the name stops resumeBg and onError from restarting the track.
		delayedStopBg();
		m_bgFn = null;
	}
	
	private static float lerp( float i_begin, float i_end, float i_t ) {
		return i_begin + i_t * (i_end - i_begin);
	}
}
