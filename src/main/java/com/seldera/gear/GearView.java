/*
 * Provides the SurfaceView where the game loop renders, and forwards input to it. surfaceCreated
 * builds and starts the one static GameLoop on first use and enables rendering. surfaceDestroyed
 * waits for any frame in progress before disabling it, and size changes reach the loop through a
 * timer tick. Touches are sent as flat coordinate arrays. Soft-keyboard text arrives through the
 * inner InputConnection, which edits the shared GameLoop.s_strTextOSK buffer or passes committed
 * text to native code.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.TimerTask;

public class GearView extends SurfaceView implements SurfaceHolder.Callback {
	class MyInputConnection extends BaseInputConnection {
		/**
		 * Equals 247; compared with the first character of s_strLastUnicode to detect a hardware
		 * backspace.
		 */
		final int DELETE = 255 - 8;
		private String m_lastStr = "";

		public MyInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// Committed text goes to the native buffer, not to s_strTextOSK; only non-empty text
			// is remembered.
			GameLoop.nativeAddTextBuffer(text);
			if (text.length() > 0) {
				m_lastStr = text.toString();
			}
			return super.commitText(text, newCursorPosition);
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			if (GameLoop.s_theLoop.IsOSKVisible()) {
				if (text.length() > 0) {
					GameLoop.s_strTextOSK += text;
					m_lastStr = text.toString();
				} else { // Empty string means something was removed:
					// An empty update right after text containing a newline removes one character.
					boolean deletedEnter = m_lastStr.contains("\n");
					// An empty s_strLastUnicode reads as character 0, which is not DELETE.
					Character lastCharacter = GameLoop.s_strLastUnicode.isEmpty() ? (char) 0 : GameLoop.s_strLastUnicode.charAt(0);

					if (deletedEnter && GameLoop.s_strTextOSK.length() > 0)
						GameLoop.s_strTextOSK = GameLoop.s_strTextOSK.substring(0, GameLoop.s_strTextOSK.length() - 1);
					else if (lastCharacter == DELETE && GameLoop.s_strTextOSK.length() > 0)
						// hardware backspace
						GameLoop.s_strTextOSK = GameLoop.s_strTextOSK.substring(0, GameLoop.s_strTextOSK.length() - 1);
				}
			}
			// Overwritten on every call, empty text included. So "\n" then "" removes one
			// character, while a second "" finds no newline.
			m_lastStr = text.toString();
			return super.setComposingText(text, newCursorPosition);
		}
	}

	/**
	 * Static and set from GearActivity's constructor, so it applies to every view.
	 */
	private static boolean s_needsOSK = true;
	/**
	 * Static, so a recreated view reuses the same GameLoop instead of starting another.
	 */
	public static GameLoop s_loop;
	private TimerTask m_surfaceChangeTimerTask = null;
	public boolean m_bFullScreen = true;

	public GearView(Context context) {
		super(context);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		setId(1337);
		// Focus lets the view receive key events and open the soft keyboard.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static void setNeedsOSK(boolean i_b) {
		GearView.s_needsOSK = i_b;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Full screen hides the status and navigation bars in sticky immersive mode. Otherwise
			// only the layout flags apply, so content lays out behind visible bars. The flags are
			// reapplied on each focus gain.
			setSystemUiVisibility(m_bFullScreen ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
		if (s_loop == null)
			return;
		// The previous task is handed in and the returned one kept for the next change, so rapid
		// changes go through one timer task.
		m_surfaceChangeTimerTask = GameLoop.RunOnTimerTick(new Runnable() {
			public void run() {
				s_loop.SetSize(width, height);
			}
		}, 1000, m_surfaceChangeTimerTask);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceCreated");
		if (s_loop == null) {
			s_loop = new GameLoop(holder);
			s_loop.start();
		}
		s_loop.CanRender(true);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceDestroyed");
		if (s_loop != null) {
			// Polls every 10 ms on the UI thread until any frame in progress ends, so rendering is
			// not turned off mid-frame.
			while (s_loop.m_InsideRender.get()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			s_loop.CanRender(false);
		}
	}

	public boolean onTouchEvent(MotionEvent e) {
		if (s_loop == null)
			return super.onTouchEvent(e);

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Flat x,y pairs per pointer, e.g. two fingers give x0,y0,x1,y1 in an array of 4.
			float[] pos = new float[e.getPointerCount() * 2];
			for (int i = 0; i < e.getPointerCount(); i++) {
				pos[i * 2] = e.getX(i);
				pos[i * 2 + 1] = e.getY(i);
			}
			s_loop.nativeUpdateTouchData(pos);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An empty array means no touches. ACTION_POINTER_UP falls to default and sends
			// nothing, and the method returns true either way.
			float[] emptypos = new float[0];
			s_loop.nativeUpdateTouchData(emptypos);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// When false, the IME does not treat this view as a text editor.
		return s_needsOSK;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		System.out.println("onCreateInputConnection");
		outAttrs.actionLabel = "";
		outAttrs.inputType = EditorInfo.TYPE_NULL;
		// TYPE_NULL with no extract UI keeps the IME's full-screen edit box from covering the
		// game.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		
		return new MyInputConnection(this, false);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back while the keyboard is visible and the loop is not paused only hides the keyboard.
		// It is consumed here and never reaches the exit dialog in GearActivity.
		if (GameLoop.s_theLoop != null && !GameLoop.s_theLoop.m_abPaused.get() && GameLoop.s_theLoop.IsOSKVisible() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			GameLoop.s_theLoop.HideOSK();
			// Hide the keyboard here
			return true;
		}

		return super.onKeyPreIme(keyCode, event);
	}
}
