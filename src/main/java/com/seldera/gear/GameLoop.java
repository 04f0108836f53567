/*
 * Runs the game on its own thread. The constructor binds native code and audio and makes itself
 * the static loop, then run() sets up EGL, locale, orientation and file paths before handing
 * control to nativeLoop(). Native code brackets each frame with FrameStart and FrameFinish, which
 * hold a one-permit semaphore, apply pending resizes, create the window surface when needed and
 * swap buffers. Tick drains the next-tick queue and due timer tasks and waits while paused. Other
 * threads (pause, resume, resize, render permission, dialogs) share state with the loop thread
 * through atomic flags, static queues and the static loop reference.
 */
package com.seldera.gear;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GameLoop extends Thread
{
	//enumeration of values passed through nativeSetAndroidSpecial()
	static final int ANDROID_SPECIAL_MINIMIZE_ON_RESUME = 1;	//minimize app on resume
	static final int ANDROID_SPECIAL_SINGLE_THREAD_RENDER = 2;	//keep the EGL context current between frames
	static final int ANDROID_SPECIAL_LOW_VIDEO_MEMORY = 4;		//low video memory device
	static final int ANDROID_SPECIAL_SOFTWARE_MIPMAP  = 8;		//use software mipmaps

	//EGL 1.4 attributes not present in EGL10
	private static final int EGL_RENDERABLE_TYPE = 0x3040;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/**
	 * InitGL and EnterContext create these EGL objects on the loop thread; a null m_eglSurface
	 * means no window surface exists, and EnterContext then builds one.
	 */
	EGLSurface m_eglSurface;
	EGLDisplay m_eglDisplay;
	EGL10 m_egl;
	EGLConfig m_eglConfig;
	EGLContext m_eglCtx;

	/**
	 * g_Wd/g_Ht hold the size last applied, while m_reqWd/m_reqHt are written by SetSize and
	 * applied by the next outermost EnterContext.
	 */
	int g_Wd = 0, g_Ht = 0;
	int m_reqWd = 0, m_reqHt = 0;
	/**
	 * Cleared after the first successful surface creation, so the GL info logging and
	 * renderer-based flags are worked out only once.
	 */
	boolean m_bShowGLInfo = true;
	/**
	 * Bit set of the ANDROID_SPECIAL_* values above, filled from the renderer string and handed to
	 * native code.
	 */
	int m_nAndroidSpecial = 0;

	/**
	 * m_abCanRender gates FrameStart, m_abPaused makes Tick wait, m_abRunning is cleared by Exit
	 * to end the loop, and m_InsideRender is true between a successful FrameStart and FrameFinish.
	 */
	AtomicBoolean m_abCanRender;
	AtomicBoolean m_abPaused;
	AtomicBoolean m_abRunning;
	AtomicBoolean m_InsideRender;

	SurfaceHolder m_surfaceHolder;
	/**
	 * Held from the outermost EnterContext to the matching LeaveContext; m_nContextEntries counts
	 * nested entries, so only the outermost pair acquires and releases.
	 */
	Semaphore m_mutexCtx;
	int m_nContextEntries = 0;

	public static boolean s_exited = false;

	/**
	 * Runnables posted from any thread and run on the loop thread during Tick, in arrival order.
	 */
	static LinkedBlockingQueue<Runnable> s_queueRunOnNextTick = new LinkedBlockingQueue<Runnable>();
	/**
	 * Delayed tasks kept in insertion order, not time order; Tick only checks the head, so a task
	 * waits until every earlier-queued task is due, even when its own time has passed.
	 */
	static LinkedBlockingQueue<TimerTask> s_queueRunOnTimerTick = new LinkedBlockingQueue<TimerTask>();
	static GameLoop s_theLoop = null;
	static String s_strRenderer = "", s_strTextOSK = "", s_strLastUnicode = "";
	static boolean s_bOSK = false;
	/**
	 * Number of extra HideOSK calls EnterContext may still make while the keyboard should be
	 * hidden; set to 50 whenever a surface is rebuilt.
	 */
	static int s_hideOSK_Counter = 10;
	static InputMethodManager s_IMM = null;

	static
	{
		// Loads the JNI library when the class is first initialised, before any native method
		// below can be called.
		System.loadLibrary("native");
		System.out.println("loaded lib");
	}
	/**
	 * GearActivity.s_me must already be set, since the input method service is taken from it; the
	 * new instance becomes s_theLoop, which every static entry point uses.
	 */
	public GameLoop(SurfaceHolder surfaceHolder)
	{
		m_abCanRender = new AtomicBoolean(false);
		m_abPaused    = new AtomicBoolean(false);
		m_abRunning   = new AtomicBoolean(true);

		m_InsideRender = new AtomicBoolean(false);

		m_surfaceHolder = surfaceHolder;
		m_mutexCtx = new Semaphore(1);

		s_IMM = (InputMethodManager)GearActivity.s_me.getSystemService(Context.INPUT_METHOD_SERVICE);
		nativeSetupJNI();
		GearAudio.init();
		s_theLoop = this;
	}

	/**
	 * Destroys the window surface only when EGL is set up, then clears the reference either way,
	 * so the next EnterContext builds a new one.
	 */
	void resetSurface()
	{
		if(m_egl != null && m_eglDisplay != null && m_eglSurface != null)
			m_egl.eglDestroySurface(m_eglDisplay, m_eglSurface);
		m_eglSurface = null;
	}

	public static String getOpenGLRenderer()
	{
		return s_strRenderer;
	}

	private void setEglContext_None()
	{
		m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);

	}

	/**
	 * Returns false when eglMakeCurrent fails, which EnterContext treats as a surface to destroy
	 * and rebuild.
	 */
	private boolean setEglContext_Surface()
	{
		return m_egl.eglMakeCurrent(m_eglDisplay, m_eglSurface,
	    		m_eglSurface, m_eglCtx);
	}

	/**
	 * Chooses an RGBA8888 config with 16-bit depth for GLES 2. It prefers 4x multisampling and
	 * retries without it when nothing matches, then creates a version 2 context. Finally it polls
	 * every 10 ms until a frame can start, which creates the window surface, and ends that frame.
	 */
	void InitGL()
	{
        m_egl = (EGL10) EGLContext.getEGL();

        int nAttrs[] = {
        		EGL10.EGL_RED_SIZE, 8,
        		EGL10.EGL_GREEN_SIZE, 8,
        		EGL10.EGL_BLUE_SIZE, 8,
        		EGL10.EGL_ALPHA_SIZE, 8,
        		EGL10.EGL_DEPTH_SIZE, 16,
        		EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
        		EGL10.EGL_SAMPLE_BUFFERS, 1,
        		EGL10.EGL_SAMPLES, 4,
        		EGL10.EGL_NONE
        };

	    m_eglDisplay = m_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	    int nVersion[] = new int[2];
	    m_egl.eglInitialize(m_eglDisplay, nVersion);

	    int nCfgSearchCount[] = new int[1];
	    // This call passes a null array only to count the matching configs; the second call below
	    // fills an array of that size.
	    m_egl.eglChooseConfig(m_eglDisplay, nAttrs, null, 0, nCfgSearchCount);
	    int nLen = nCfgSearchCount[0];
	    if(nLen == 0)
	    {
	    	//no multisampled config available - retry without multisampling
    		nAttrs = new int[] {
            		EGL10.EGL_RED_SIZE, 8,
            		EGL10.EGL_GREEN_SIZE, 8,
            		EGL10.EGL_BLUE_SIZE, 8,
            		EGL10.EGL_ALPHA_SIZE, 8,
            		EGL10.EGL_DEPTH_SIZE, 16,
            		EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            		EGL10.EGL_NONE
            };
        m_egl.eglChooseConfig(m_eglDisplay, nAttrs, null, 0, nCfgSearchCount);
        nLen = nCfgSearchCount[0];
	    }

	    EGLConfig[] nConfigs = new EGLConfig[nLen];
	    m_egl.eglChooseConfig(m_eglDisplay, nAttrs, nConfigs, nLen, nCfgSearchCount);
	    int nValue[] = new int[1];

	    //--- list available configs
	    for(int i = 0; i < nLen; i++)
	    {
	    	m_eglConfig = nConfigs[i];
	    	System.out.print(i + ".");
	    	m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_RED_SIZE, nValue);
	    	System.out.print(" R:" + nValue[0]);
	    	m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_GREEN_SIZE, nValue);
	    	System.out.print(" G:" + nValue[0]);
	    	m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_BLUE_SIZE, nValue);
	    	System.out.print(" B:" + nValue[0]);
	    	m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_ALPHA_SIZE, nValue);
	    	System.out.print(" A:" + nValue[0]);
	    	m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_DEPTH_SIZE, nValue);
	    	System.out.print(" Z:" + nValue[0]);
            m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_STENCIL_SIZE, nValue);
            System.out.print(" S:" + nValue[0]);
            m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_SAMPLE_BUFFERS, nValue);
            System.out.print(" MultiSampling:" + nValue[0]);
	    	System.out.println();
	    }

	    // Config 0 is used; the loop above only logs every candidate.
	    m_eglConfig = nConfigs[0];

        m_eglCtx = m_egl.eglCreateContext(m_eglDisplay, m_eglConfig, EGL10.EGL_NO_CONTEXT, new int[]
        		{
        		    EGL_CONTEXT_CLIENT_VERSION, 2,
        		    EGL10.EGL_NONE });

        // Blocks until CanRender(true) has been called and EnterContext has a current surface.
        while(!FrameStart())
        	Sleep(10);
        FrameFinish();
	}

	/**
	 * Undoes one EnterContext. Example: after two nested entries the count is 2, the first
	 * LeaveContext drops it to 1 and returns, and the second drops it to 0, unbinds the context
	 * unless single-thread render keeps it current, and releases the semaphore.
	 */
	void LeaveContext()
	{
		m_nContextEntries--;
		if(m_nContextEntries > 0)
			return;
		m_nContextEntries = 0;

		if((m_nAndroidSpecial & ANDROID_SPECIAL_SINGLE_THREAD_RENDER) == 0)
			setEglContext_None();
		m_mutexCtx.release();
	}

	@SuppressLint("DefaultLocale")
	boolean IsValidCalleeThread()
	{
		Thread theThrd = Thread.currentThread();
		if(this == theThrd)
			return true;
		return false;
	}

	@SuppressLint("DefaultLocale")
	boolean EnterContext()
	{
		m_nContextEntries++;
		if(m_nContextEntries > 1)
			return true;

		while(true)
		{
			try
			{
				// An interrupted acquire is retried after 10 ms instead of giving up.
				m_mutexCtx.acquire();
			}catch(Exception ex0)
			{
				Sleep(10);
				continue;
			}

			// Repeats the hide request once per frame while the keyboard should be hidden; from 50
			// the counter allows 51 calls (50 down to 0), from the initial 10 it allows 11.
			if(s_hideOSK_Counter >= 0 && !s_theLoop.IsOSKVisible())
			{
				s_theLoop.HideOSK();
				s_hideOSK_Counter--;
			}

			// Example: a rotation from 1280x720 to 720x1280 destroys the current surface so it is
			// rebuilt below at the new size, and native code learns the size before that.
			if(g_Wd != m_reqWd || g_Ht != m_reqHt)
			{
				System.out.println("Request resize " + m_reqWd + "x" + m_reqHt);
				g_Wd = m_reqWd;
				g_Ht = m_reqHt;
				resetSurface();
				nativeSetSize(g_Wd, g_Ht);
			}

			// An existing surface that can still be made current ends the call; one that fails is
			// destroyed and rebuilt below.
			if(m_eglSurface != null)
				if(setEglContext_Surface())
					return true;
				else
					resetSurface();
			s_hideOSK_Counter = 50;
			System.out.println("creating surface");
			// Native time stays paused while the surface is rebuilt, so the wait does not count as
			// game time; it resumes once the new surface is current.
			nativeTimePause();
			while(m_eglSurface == null)
			{
				try
				{
					// Unbinds first so no old surface is current while the new one is created.
					setEglContext_None();
					m_eglSurface =
						m_egl.eglCreateWindowSurface(m_eglDisplay, m_eglConfig,
								m_surfaceHolder, null);
					int nErr = m_egl.eglGetError();

					// A non-success error code counts as failure even when a surface object came
					// back, and that surface is destroyed.
					if(m_eglSurface == null || nErr != EGL10.EGL_SUCCESS)
					{
						System.out.println("eglCreateWindowSurface error 0x" + Integer.toHexString(nErr));
						resetSurface();
					}

					if(m_eglSurface != null)
					{
						if(!setEglContext_Surface())
						{
							resetSurface();
							System.out.println("eglMakeCurrent failed: 0x"
									+ Integer.toHexString(m_egl.eglGetError()));
						}
						else
						{
							System.out.println("surface created\n");
							// Runs once, on the first surface: logs GL limits and derives the
							// special flags from the renderer string.
							if(m_bShowGLInfo)
							{
								s_strRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

								System.out.println("Vendor:     " + GLES20.glGetString(GLES20.GL_VENDOR));
								System.out.println("Renderer:   " + s_strRenderer);
								System.out.println("Version:    " + GLES20.glGetString(GLES20.GL_VERSION));
								System.out.println("Extensions: " + GLES20.glGetString(GLES20.GL_EXTENSIONS));

								int n[] = new int[1];
								GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, n, 0);
								System.out.println("GL_MAX_VERTEX_ATTRIBS " + n[0]);
								GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, n, 0);
								System.out.println("GL_MAX_VERTEX_UNIFORM_VECTORS " + n[0]);
								GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, n, 0);
								System.out.println("GL_MAX_FRAGMENT_UNIFORM_VECTORS " + n[0]);
								GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, n, 0);
								System.out.println("GL_MAX_TEXTURE_IMAGE_UNITS " + n[0]);
								m_bShowGLInfo = false;

								// Case-insensitive match of a renderer containing Adreno whose
								// name ends in 2 followed by two digits.
								if(s_strRenderer.matches("(?i).*Adreno.*2\\d{2}"))
								{
									m_nAndroidSpecial |= ANDROID_SPECIAL_MINIMIZE_ON_RESUME;
									System.out.println("Special: Minimize on resume");
								}

								// Upper-cased so the contains() checks below ignore case;
								// getOpenGLRenderer also returns this upper-cased string from now
								// on.
								s_strRenderer = s_strRenderer.toUpperCase();
								boolean bSpecialGingerbreadPowerVR = false;
								// PowerVR SGX 5 below API level 14 gets both the
								// single-thread-render and software-mipmap flags.
								if(s_strRenderer.contains("POWERVR SGX 5") && Build.VERSION.SDK_INT < 14)
									bSpecialGingerbreadPowerVR = true;

								if(s_strRenderer.contains("MALI") || bSpecialGingerbreadPowerVR)
								{
									m_nAndroidSpecial |= ANDROID_SPECIAL_SINGLE_THREAD_RENDER;
									System.out.println("Special: Single thread render");
								}

								if(s_strRenderer.contains("TEGRA") || bSpecialGingerbreadPowerVR)
								{
									m_nAndroidSpecial |= ANDROID_SPECIAL_SOFTWARE_MIPMAP;
									System.out.println("Special: Software mipmap");
								}

								nativeSetAndroidSpecial(m_nAndroidSpecial, s_strRenderer);
							}
							// After any new surface, native code is told to invalidate, and the
							// keyboard is shown or hidden again to match s_bOSK.
							nativeInvalidate();
							nativeTimeResume();
							if(s_theLoop.IsOSKVisible())
								s_theLoop.ShowOSK();
							else
								s_theLoop.HideOSK();

							return true;
						}
					}
				}
				catch(Throwable th)
				{
					// Any exception while creating discards the partial surface, and the loop
					// retries after 100 ms.
					resetSurface();
				}
				Sleep(100);
			}

			System.out.println("enter context shouldn't be here");
			return true;
		}
	}


	/**
	 * False until a loop exists and the first surface has set the flags.
	 */
	public static boolean ShouldForceMinimizeOnResume()
	{
		if(s_theLoop == null)
			return false;

		return (s_theLoop.m_nAndroidSpecial & ANDROID_SPECIAL_MINIMIZE_ON_RESUME) != 0;
	}

	void FatalError(final String strErr)
	{
		GearActivity ga = GearActivity.getInstance();
		ga.processError(strErr);
	}

	public void SetExitTexts(String strAreYouSure, String strYes, String strNo)
	{
		GearActivity ga = GearActivity.getInstance();
		ga.setExitTexts(strAreYouSure, strYes, strNo);
	}

	/**
	 * Synchronised on the loop object. Allowing rendering while a surface exists destroys that
	 * surface so the next frame creates a fresh one; disallowing only makes FrameStart return
	 * false.
	 */
	public void CanRender(boolean bAllow)
	{
		synchronized(this)
		{
			if(m_eglSurface != null && bAllow)
			{
				resetSurface();
			}

			m_abCanRender.set(bAllow);
		}
	}
	/**
	 * Only records the requested size; EnterContext applies it at the start of the next outermost
	 * frame.
	 */
	public void SetSize(int nWd, int nHt){
		System.out.println(String.format("size: %d x %d", nWd, nHt));
		m_reqWd = nWd;
		m_reqHt = nHt;
	}
	/**
	 * Ignored while a video plays; otherwise sets the paused flag that makes Tick wait, then
	 * notifies native code.
	 */
	public static void Pause()
	{
		if(s_theLoop != null && !GearActivity.getInstance().isVideoPlaying())
		{
			System.out.println("pausing");
			s_theLoop.m_abPaused.set(true);
			s_theLoop.nativeOnPause();
		}
	}
	/**
	 * Native code is notified before the flag is cleared, so Tick keeps waiting until native
	 * resume has run.
	 */
	public static void Resume()
	{
		if(s_theLoop == null)
			return;

		System.out.println("resuming");
		s_theLoop.nativeOnResume();
		s_theLoop.m_abPaused.set(false);
	}
	/**
	 * Runs at most once, guarded by s_exited; clearing m_abRunning makes Tick return false, even
	 * while paused.
	 */
	public static void Exit()
	{
		if(s_exited)
			return;

		s_exited = true;
		if(s_theLoop != null)
		{
			System.out.println("exiting");
			s_theLoop.m_abRunning.set(false);
			s_theLoop.nativeExit();
			GearAudio.exit();
		}

	}
	public boolean SurfaceAvailable()
	{
		return m_abCanRender.get() && m_eglSurface != null;
	}
	/**
	 * Returns false without touching the context when rendering is not allowed; otherwise
	 * EnterContext blocks until a surface is current.
	 */
	public boolean FrameStart()
	{
		if(!m_abCanRender.get())
			return false;

		boolean bEntered = EnterContext();
		m_InsideRender.set(bEntered);
		return bEntered;
	}
	/**
	 * Must pair with a FrameStart that returned true, since it always leaves the context; buffers
	 * are swapped only when a surface is available.
	 */
	public void FrameFinish()
	{
        EGL10 egl = (EGL10) EGLContext.getEGL();
        if (SurfaceAvailable())
        {
            egl.eglSwapBuffers(m_eglDisplay, m_eglSurface);
        }

		LeaveContext();
		m_InsideRender.set(false);
	}

	/**
	 * The interruption is swallowed and not restored, so callers just continue.
	 */
	public static void Sleep(long nMS)
	{
		try
		{
			Thread.sleep(nMS);
		}catch(InterruptedException ex0)
		{
		}
	}

    public static boolean IsLocked(){
        KeyguardManager myKM = (KeyguardManager) GearActivity.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

	/**
	 * Runs on the loop thread once per tick: every queued next-tick runnable, including ones
	 * queued by those runnables, then due timer tasks from the head of the queue, then a wait
	 * while paused. Returns false once Exit has cleared m_abRunning.
	 */
	public boolean Tick()
	{
		while(true)
		{
			Runnable r = s_queueRunOnNextTick.poll();
			if(r == null)
				break;
			else
				r.run();
		}
		while(true)
		{
			TimerTask r = s_queueRunOnTimerTick.peek();
			// Example: with the head due at 1000 and the clock at 990, nothing runs this tick,
			// even if a later task was due at 900.
			if(r == null || System.currentTimeMillis() < r.scheduledExecutionTime())
				break;
			else
			{
				// The task is removed only after it runs, so one that throws stays at the head. It is
				// removed by identity, as a task that rescheduled itself has already left the head.
				r.run();
				s_queueRunOnTimerTick.remove(r);
			}
		}

		// Sleeps in 100 ms steps until Resume clears the flag or Exit clears m_abRunning; the
		// activity is consulted each round while it exists.
		while(m_abPaused.get())
		{
			if(!m_abRunning.get())
			{
				System.out.println("tick returns false");
				return false;
			}
			Sleep(100);
			if(GearActivity.getInstance() != null){
				GearActivity.getInstance().allowGameUpdatesIfVideoIsPlaying();
			}
		}

		return m_abRunning.get();
	}
	/**
	 * Returns {start offset, length} of the asset within the file that backs it, or null when the
	 * asset cannot be opened as a file descriptor.
	 */
	public long[] GetFileInfo(String strFName)
	{
		long arInfo[];
		try
		{
			AssetFileDescriptor afd = GearActivity.getInstance().getAssets().openFd(strFName);
			arInfo = new long[]{afd.getStartOffset(), afd.getLength()};
			afd.close();
			System.out.println(strFName + " ofs: " + arInfo[0] + " len: " + arInfo[1]);
			return arInfo;
		}catch(IOException ex0)
		{
			System.out.println("bad file \"" + strFName + "\"" + ex0);
			return null;
		}
	}

	void SetPortrait(boolean bPortrait)
	{
		GearActivity.getInstance().SetPortrait(bPortrait);
	}
	boolean IsPortrait()
	{
		return GearActivity.getInstance().IsPortrait();
	}

	/**
	 * The focus-and-show work is posted to the view's handler, but s_bOSK is set at once, so
	 * IsOSKVisible reports the request rather than whether the keyboard has appeared.
	 */
	public void ShowOSK()
	{
        final View view = GearActivity.getView();
        view.getHandler().post(new Runnable()
        {
              @Override
              public void run()
              {
            	view.setFocusable(true);
            	view.setFocusableInTouchMode(true);
            	view.requestFocus();
                s_IMM.showSoftInput(view, InputMethodManager.SHOW_FORCED);
              }
            });
        s_bOSK = true;
	}

	/**
	 * As in ShowOSK, the hide is posted while s_bOSK is cleared at once.
	 */
	public void HideOSK()
	{
        final View view = GearActivity.getView();
        view.getHandler().post(new Runnable()
        {
              @Override
              public void run()
              {
                s_IMM.hideSoftInputFromWindow(view.getWindowToken(), 0);
              }
            });
        s_bOSK = false;
	}

	public boolean IsOSKVisible()
	{
		return s_bOSK;
	}

	void SetOSKText(String strText)
	{
		s_strTextOSK = strText;
	}

	String GetOSKText()
	{
		return s_strTextOSK;
	}

	/**
	 * Tells native code whether the device's natural orientation is portrait. Example: ROTATION_0
	 * showing portrait gives true != false = true; ROTATION_90 showing landscape gives false !=
	 * true = true; ROTATION_0 showing landscape gives false.
	 */
	void initOrientation()
	{
		Activity a = GearActivity.getInstance();
		
		int rotation = ((WindowManager) a.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation();  
		boolean bNaturalRotation = Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation;
		boolean isScreenLandscape = Configuration.ORIENTATION_LANDSCAPE == a.getResources().getConfiguration().orientation;
		nativeSetDefaultOrientation(bNaturalRotation != isScreenLandscape);
	}

	@Override
	public void run()
	{
		//===========================================
		//==== THREAD BGN ===========================
		//===========================================
		GearActivity ga = GearActivity.getInstance();
		// Natives are bound and the language set before InitGL, which runs here so the EGL context
		// belongs to this thread; data file and paths reach native code before nativeLoop takes
		// over.
		ga.onBindNatives();

		//set language
		String str = Locale.getDefault().toString();
        	nativeSetLanguage(str);

		//EGL and GLES are initialized on the loop thread
		InitGL();
		initOrientation();

		// The package file path is passed to native code as its data file.
		str = GearActivity.getInstance().getPackageResourcePath();
		nativeSetDataFile(str);

		// An empty path is sent when there is no external files directory; the result of creating
		// Saves is ignored and exceptions are only logged.
		str = "";
		File fileExt = GearActivity.getInstance().getExternalFilesDir(null);
		if(fileExt != null)
			str = fileExt.getAbsolutePath();
		try
		{
			(new File(str, "Saves")).mkdir();
		}catch(Exception ex0)
		{
			System.out.println(ex0);
		}
		nativeSetExtFiles(str);

	    //----- LOOP ----------
	    nativeLoop();
		// Once nativeLoop returns, audio is stopped and the process exits.
		GearAudio.exit();

		//============ EXIT ============
		System.exit(0);
		//===============================
	}
	
	float GetDeviceScreenSizeInInches()
	{
		return GearActivity.diagonalInInches();
	}
	
	/**
	 * Shows a one-button message on the UI thread; nothing is reported back to native code.
	 */
	void MsgBox(final String text, final String btnText)
	{
		final Activity activity = GearActivity.getInstance();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog
					.setMessage(text)
					.setNeutralButton(btnText, null)
					.show();
			}
		});
	}

	/**
	 * Builds the dialog on the UI thread with results 0 for the positive button, 1 for the
	 * negative and 255 for cancel. A null yes label becomes OK, and a null no label leaves out the
	 * negative button.
	 */
	class ShowDialogRunnable implements Runnable
	{
		int m_id;
		String m_msg, m_yes, m_no;
		public ShowDialogRunnable(int id, String msg, String yes, String no)
		{
			m_id = id;
			m_msg = msg;
			m_yes = yes;
			m_no = no;
		}
		@Override
		public void run()
		{
			if(GearActivity.getInstance() == null)
				return;

			AlertDialog.Builder alert = new AlertDialog.Builder(GearActivity.getInstance());
			alert.setMessage(m_msg);
			alert.setPositiveButton(m_yes == null ? "OK" : m_yes, new DialogListener(GameLoop.this, m_id, 0));
			if(m_no != null)
				alert.setNegativeButton(m_no, new DialogListener(GameLoop.this, m_id, 1));
			alert.setCancelable(true);
			alert.setOnCancelListener(new DialogListener(GameLoop.this, m_id, 255));

			alert.show();
		}

	}

	/**
	 * Does nothing without an activity; otherwise the dialog appears asynchronously and its result
	 * reaches nativeDialogResult on a later tick.
	 */
	void ShowDialog(int id, String msg, String yes, String no)
	{
		Activity a = GearActivity.getInstance();
		if(a == null)
			return;

		a.runOnUiThread(new ShowDialogRunnable(id, msg, yes, no));
	}

	/**
	 * Callable from any thread; the runnable runs on the loop thread at the next Tick.
	 */
	public static void RunOnNextTick(Runnable runnable)
	{
		s_queueRunOnNextTick.offer(runnable);
	}

	/**
	 * Schedules r for delay ms from now. Passing back the previously returned task removes it
	 * first, so the call reschedules rather than duplicates. The returned TimerTask never goes to
	 * a java.util.Timer: Tick calls run() directly and reads the overridden
	 * scheduledExecutionTime. Example: delay 500 at 10000 gives a due time of 10500.
	 */
	public static TimerTask RunOnTimerTick(final Runnable r, long delay, TimerTask timerTask)
	{
		final long scheduledExecutionTime = System.currentTimeMillis() + delay;
		s_queueRunOnTimerTick.remove(timerTask);
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				r.run();
			}
			@Override
			public long scheduledExecutionTime(){return scheduledExecutionTime;}
		};
		s_queueRunOnTimerTick.offer(timerTask);
		return timerTask;
	}

	//==================================================================
	//================= namespace jni ==================================
	//==================================================================
	native void nativeOnPause();
	/**
	 * Implemented in the library loaded by the static initializer; nativeSetupJNI runs in the
	 * constructor, and nativeLoop blocks the loop thread until the game ends.
	 */
	native void nativeOnResume();
	native void nativeExit();
	public native void nativeShouldPause();
	native void nativeSetSize(int nWd, int nHt);
	native void nativeLoop();
	public native void nativeUpdateTouchData(float[] arStates);
	native void nativeInvalidate();
	native boolean nativeProcessBack();
	native void nativeSetupJNI();
	native void nativeSetDataFile(String strFName);
	native void nativeSetExtFiles(String strPath);
	native void nativeSetLanguage(String strCode);
	native void nativeSetDefaultOrientation(boolean bFlip);
	native void nativeDialogResult(int id, int res);
	native void nativeTimePause();
	native void nativeTimeResume();
	native void nativeSetAndroidSpecial(int n, String strRender);
	static native void nativeAddTextBuffer(CharSequence text);
	//==================================================================
	//========= namespace jni END ======================================
	//==================================================================
}
