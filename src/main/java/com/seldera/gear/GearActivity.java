/*
 * Runs the game as one full-screen activity. onCreate measures the screen diagonal, applies the
 * orientation, reads the debuggable flag, checks for OpenGL ES 2.0 and only then installs a
 * RelativeLayout holding a GearView. The lifecycle callbacks forward to the Billing singleton when
 * it exists, then pause, resume or exit GameLoop. The latest created instance is kept in static
 * s_me for static accessors and dialog callbacks. Once onDestroy sets s_terminated, later
 * constructors sleep and onCreate returns early. Key events drive Back/exit handling and edit the
 * on-screen keyboard text held in GameLoop.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class GearActivity extends Activity {
	/**
	 * Static, so once onDestroy sets it, it stays true for every later instance in the process.
	 */
	public static boolean s_terminated = false;
	GearView m_view = null;
	RelativeLayout m_root = null;
	boolean m_killAppOnClose = true;
	protected AtomicBoolean m_isVideoPlaying = new AtomicBoolean(false);
	String m_strExitText = "Exit game?";
	String m_strExitButton = "Exit";
	String m_strContinueButton = "Continue";

	/**
	 * Stays null until the first onCreate runs past the terminated check, so getView and getRoot
	 * return null before then.
	 */
	static GearActivity s_me;
	boolean m_bPortrait = false;
	/**
	 * Screen diagonal in inches; it keeps this default until onCreate computes the real value.
	 */
	static float s_diagonal = 10.0f;
	static boolean s_debuggable;

	static public GearActivity getInstance() {
		return s_me;
	}

	/**
	 * After termination the constructor sleeps in GameLoop.Sleep instead of returning at once, and
	 * the fields keep their defaults.
	 */
	public GearActivity() {
		if (s_terminated) {
			System.out.println("Activity sleep for termination...");
			GameLoop.Sleep(100000);
		}
	}

	/**
	 * The orientation and keyboard flags are applied only when not terminated; setNeedsOSK is
	 * static, so it affects every GearView.
	 */
	public GearActivity(boolean i_bPortrait, boolean i_needsOSK) {
		if (s_terminated) {
			System.out.println("Activity sleep for termination...");
			GameLoop.Sleep(100000);
		} else {
			m_bPortrait = i_bPortrait;
			GearView.setNeedsOSK(i_needsOSK);
		}
	}

	static public GearView getView() {
		return s_me == null ? null : s_me.m_view;
	}

	static public RelativeLayout getRoot() {
		return s_me == null ? null : s_me.m_root;
	}

	public boolean isVideoPlaying() {
		return m_isVideoPlaying.get();
	}

	/**
	 * Resumes the loop only while the video flag is set; otherwise the call does nothing.
	 */
	public void allowGameUpdatesIfVideoIsPlaying() {
		if (isVideoPlaying()) {
			GameLoop.Resume();
		}
	}

	/**
	 * These strings are read when the exit dialog is built, so a change applies from the next Back
	 * press.
	 */
	public void setExitTexts(String txt, String btYes, String btNo) {
		m_strExitText = txt;
		m_strExitButton = btYes;
		m_strContinueButton = btNo;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A terminated activity returns right after super.onCreate and so gets no content view.
		if (s_terminated)
			return;

		GameLoop.Sleep(1);

		// Set before the GL check, so getInstance works inside the fatal-error dialog callback
		// even when onCreate returns early.
		s_me = this;
		System.out.println("Activity create");
		// Android requires requestFeature before setContentView, so this must stay ahead of the
		// layout setup below.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// compute diagonal
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		System.out.println("Density: " + dm.densityDpi + "DPI");
		float diag1;
		{
			// Physical size per axis from the real x/y dpi, e.g. 1080x1920 at 400 dpi gives 2.7
			// and 4.8 inches, a diagonal of about 5.51.
			float wi = dm.widthPixels / dm.xdpi;
			float he = dm.heightPixels / dm.ydpi;
			diag1 = (float) Math.sqrt(wi * wi + he * he);
		}
		float diag2;
		{
			// Same size using the density bucket, e.g. at 480 densityDpi it gives 2.25 and 4.0
			// inches, a diagonal of about 4.59.
			float wi = (float) dm.widthPixels / dm.densityDpi;
			float he = (float) dm.heightPixels / dm.densityDpi;
			diag2 = (float) Math.sqrt(wi * wi + he * he);
		}
		// The smaller estimate wins, 4.59 in the example above.
		s_diagonal = diag1 > diag2 ? diag2 : diag1;

		SetPortrait(m_bPortrait);
		
		s_debuggable = false;
		PackageManager pm = GearActivity.getInstance().getPackageManager();
		try {
			// If the lookup throws, s_debuggable stays false.
			s_debuggable = (pm.getApplicationInfo(GearActivity.getInstance().getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			System.out.println(s_debuggable?"debug":"release");
		} catch (Exception e) {
			System.out.println("Failed to read debuggable: " + e);
		}
		
		boolean supportsGlEs20;
		{
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			System.out.println(String.format("OpenGL 0x%08X", info.reqGlEsVersion));
			// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0;
			// 0x30000 passes and 0x10001 fails.
			supportsGlEs20 = info.reqGlEsVersion >= 0x20000;
		}
		// Without ES 2.0 no view or game loop is created; the dialog's only button finishes with
		// RESULT_CANCELED.
		if (!supportsGlEs20) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(getInstance()).setTitle("Fatal error").setMessage("This device has no support for OpenGL ES 2.0")
							.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									getInstance().setResult(RESULT_CANCELED);
									getInstance().finish();
								}
							}).show();
				}
			});
			return;
		}
		
		// The view and root are built once per instance and reused if onCreate runs again.
		if (m_view == null) {
			m_root = new RelativeLayout(this);

			m_view = new GearView(this);
			m_root.addView(m_view);
		}
		
		setContentView(m_root);
		
		// Instance() may return null, so each Billing forward checks for null first.
		Billing billing = Billing.Instance();
		if (billing != null ) {
			billing.onCreate(savedInstanceState);
		}
	}

	public void SetPortrait(boolean i_b) {
		synchronized (this) {
			m_bPortrait = i_b;
			setRequestedOrientation(m_bPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	public boolean IsPortrait() {
		return m_bPortrait;
	}

	@Override
	protected void onResume() {
		System.out.println("onResume");
		super.onResume();
		// This blocks the UI thread until the keyguard is unlocked, checking once per Sleep(1000).
		if (GameLoop.IsLocked()) {
			System.out.println("locked");
			while (GameLoop.IsLocked()) {
				GameLoop.Sleep(1000);
			}
			// After the unlock, GameLoop may ask for the task to be sent to the background instead
			// of shown.
			if (GameLoop.ShouldForceMinimizeOnResume())
				GearActivity.getInstance().moveTaskToBack(true);
		}
		
		Billing billing = Billing.Instance();
		if (billing != null ) {
			billing.onResume();
		}
		
		// The loop resumes last, after billing has resumed.
		GameLoop.Resume();

	}

	@Override
	protected void onPause() {
		System.out.println("onPause");
		super.onPause();
		Billing billing = Billing.Instance();
		if (billing != null ) {
			billing.onPause();
		}
		GameLoop.Pause();
	}

	protected void onDestroy() {
		System.out.println("onDestroy");
		Billing billing = Billing.Instance();
		if (billing != null ) {
			billing.onDestroy();
		}
		// The game loop exits before the framework teardown, and s_terminated is set only after
		// both.
		GameLoop.Exit();
		super.onDestroy();
		s_terminated = true;
	}

	protected void onStop() {
		System.out.println("onStop");
		super.onStop();
	}

	protected void onRestart() {
		System.out.println("onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Billing is reached by reflection here. Any lookup or invocation failure, including
			// an exception thrown inside its onActivityResult, is dropped silently.
			Class<?> cl = Class.forName("com.seldera.gear.Billing");
			Method m = cl.getMethod("Instance");
			Method method = cl.getMethod("onActivityResult", int.class, int.class, Intent.class);
			// Instance is static, so it is invoked with a null receiver; a null singleton skips
			// forwarding.
			Object instance = m.invoke(null);
			if (instance != null)
				method.invoke(instance, requestCode, resultCode, data);
		} catch (ClassNotFoundException e) {
			// Billing not included in the app
		} catch (NoSuchMethodException e) {
			// Billing not included in the app
		} catch (IllegalAccessException e) {
			// Billing not included in the app
		} catch (IllegalArgumentException e) {
			// Billing not included in the app
		} catch (InvocationTargetException e) {
			// Billing not included in the app
		}
	}
	
	public static native void setKillAppOnExit(boolean i_kill);

	@Override
	public boolean dispatchKeyEvent(KeyEvent p_event) {
		// Before a game loop exists, Back is swallowed and every other key gets the default
		// handling.
		if (GameLoop.s_theLoop == null)
			return KeyEvent.KEYCODE_BACK == p_event.getKeyCode() ? true : super.dispatchKeyEvent(p_event);

		System.out.println(p_event.getKeyCode());
		if (p_event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (p_event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Auto-repeats of a held Back are consumed, so one press opens at most one dialog.
				if (p_event.getRepeatCount() > 0)
					return true;
				// Native code gets the first chance; true means the game used the Back itself.
				if (GameLoop.s_theLoop.nativeProcessBack()) {
					// process the back, no alert
					return true;
				}
				// The game is asked to pause before the confirmation dialog appears.
				GameLoop.s_theLoop.nativeShouldPause();
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(getInstance()).setMessage(m_strExitText)
								.setPositiveButton(m_strExitButton, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// exit application
										GameLoop.RunOnNextTick(new Runnable() {
											public void run() {
												getInstance().setResult(RESULT_CANCELED);
												getInstance().finish();
											}
										});
									}
								}).setNegativeButton(m_strContinueButton, null).show();
					}
				});
				// Consumed, so the default Back handling cannot finish the activity behind the dialog.
				return true;
			// Power only asks the game to pause; the event still reaches the default dispatch.
			case KeyEvent.KEYCODE_POWER:
				GameLoop.s_theLoop.nativeShouldPause();
				break;
			case KeyEvent.KEYCODE_DEL:
				if (GameLoop.s_theLoop.IsOSKVisible()) {
					// Removes the last character; an empty buffer is left as it is.
					int l_nLen = GameLoop.s_strTextOSK.length();
					if (l_nLen > 0)
						GameLoop.s_strTextOSK = GameLoop.s_strTextOSK.substring(0, l_nLen - 1);
				}
				break;
			case KeyEvent.KEYCODE_ENTER:
				if (GameLoop.s_theLoop.IsOSKVisible()) {
					GameLoop.s_strTextOSK += '\n';
				}
				break;
			default:
				if (GameLoop.s_theLoop.IsOSKVisible()) {
					int unicodeChar = p_event.getUnicodeChar();
					if( unicodeChar != 0 ) {
						// A character equal to the whole s_strLastUnicode string is skipped, e.g.
						// with "a" stored, pressing a leaves the text unchanged.
						if( GameLoop.s_strLastUnicode.compareTo( String.valueOf((char)unicodeChar)) == 0 ) {
							// same as the last unicode character, not appended
						}
						else
							GameLoop.s_strTextOSK += (char) unicodeChar;
					}
				}
				break;
			}
		}
		// Every other key, handled or not, still goes on to the default dispatch.
		return super.dispatchKeyEvent(p_event);
	}
	
	/**
	 * Shows a title and message with one button that only closes the dialog; the activity keeps
	 * running.
	 */
	protected void processError( final String txt ) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getInstance()).setTitle("Fatal error").setMessage(txt).setNeutralButton(":(", null).show();
			}
		});
	}

	protected void onBindNatives(){}
	
	static public boolean isDebuggable() {
		return s_debuggable;
	}
	
	static public float diagonalInInches() {
		return s_diagonal;
	}
}
