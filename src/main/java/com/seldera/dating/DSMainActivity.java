/*
 * Hosts the game's main Android activity and connects the native engine to platform services: ads,
 * analytics, crash reporting, sign-in, billing, notifications, dialogs, clipboard, preferences and
 * files. Lifecycle callbacks forward to the ad system and notify native code, usually on the next
 * game loop tick so the engine sees them on its own thread. Most public methods are called from
 * native code; they either answer at once or post work to the UI thread. The helpers they use (ad
 * system, analytics, notification handlers, review manager) are all built in onCreate, so these
 * methods rely on onCreate having run. Results that come back to the engine, such as dialog
 * buttons, store login and connectivity, go through the native callbacks declared at the end.
 */
package com.seldera.dating;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldera.gear.Billing;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.gcs.Utils;
import com.obvovel.unicorn.UnicornActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Implements the billing products listener so that one product refresh after billing is ready can
 * report the store login result to native code.
 */
public class DSMainActivity extends UnicornActivity implements Billing.ProductsUpdateListener {
	
	private static final String TAG = "MAIN";
	/**
	 * Set to this same instance in the constructor, so every parentActivity call acts on this
	 * activity.
	 */
	private GearActivity parentActivity = null;
	private ProgressDialog progressDialog = null;
	private AdSystem adSystem;
	private GoogleAuth googleAuth;
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * True between onPause and either onStop or the next resume tick; isPausedWithoutStop reads
	 * it.
	 */
	private boolean pausedWithoutStop = false;

	public DSMainActivity() {
		Log.d(TAG, "Constructor called!");
		parentActivity = this;
	}

	private BroadcastReceiver connectivityBroadcastReceiver;
	private Facebook fb;
	/**
	 * Static and left null if the push classes are missing at runtime, because onCreate catches
	 * NoClassDefFoundError around its creation.
	 */
	static RemoteNotificationsHandler remoteNotificationsHandler;
	private LocalNotificationHandler localNotificationHandler;
	private ReviewManager reviewManager;

	@Override
	protected int GetSplashScreenImageResource() {
		return R.drawable.splash_screen;
	}

	@Override
	protected float GetSplashScreenMaxAspectRatio() {
		// Widest width-to-height ratio allowed for the splash image, about 2.17 to 1.
		return 13.0f / 6.0f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Log.d(TAG, "onCreate");
	    // super.onCreate runs first; the code below uses GearActivity.getRoot(), which is assumed
	    // to be ready once it returns.
	    super.onCreate(savedInstanceState);

		Utils.OnCreate(this);

		fb = new Facebook(this);
		fb.onCreate();

		final AdSystem.EMarket market = AdSystem.EMarket.GOOGLE;
		// Creates the ad system for the Google market, then gives it the root view and a fresh
		// banner layout that is added to that root.
		adSystem = AdSystem.CreateAdSystemInstance(this, market, 0);
		adSystem.SetRootView(GearActivity.getRoot());
		adSystem.SetBannersLayout(new LinearLayout(this));
		GearActivity.getRoot().addView(adSystem.GetBannersLayout());
		AdSystem.OnCreate(this, savedInstanceState);

		googleAuth = new GoogleAuth(this);
		googleAuth.onCreate();

		// Obtain the FirebaseAnalytics instance.
		FirebaseApp.initializeApp(this);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		localNotificationHandler = new LocalNotificationHandler(this);

		try
		{
			remoteNotificationsHandler = new RemoteNotificationsHandler(this);
			// If the push classes are absent at runtime, the NoClassDefFoundError is caught and
			// the game runs without remote notifications.
			remoteNotificationsHandler.generateToken();
		}
		catch(NoClassDefFoundError E)
		{
			// Don't use push notifications.
		}

		reviewManager = ReviewManagerFactory.create(this);

		// Called only after the ad system, sign-in, analytics and notification helpers exist, so
		// native code can use them right away.
		nativeOnMainActivityCreated(adSystem);

		// Posted to the root view so the keep-screen-on flag is added after the current UI pass
		// rather than during creation.
		GearActivity.getRoot().post(new Runnable() {
			public void run() {
				parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});

		connectivityBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
				final Bundle extras = intent.getExtras();
				// The mere presence of the noConnectivity extra means offline, whatever its value;
				// when the extra is absent, native code is told the device is connected.
				final boolean bNoConnectivity = extras.get("noConnectivity") != null;
	            nativeSetConnectionStatus(!bNoConnectivity);
            }
        };

		// Must stay paired with unregisterReceiver in onDestroy, because a receiver left
		// registered on a destroyed activity leaks.
		parentActivity.registerReceiver(connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Signature hashes are logged only in builds where native code reports cheats as enabled.
		if (nativeAreCheatsEnabled())
			logPackageSignatures("KeyHash");
	}

	/**
	 * For each signing certificate of this package, takes a SHA-1 digest ("SHA" in the Java
	 * naming) and logs it as Base64 under the given tag. A missing package or digest algorithm
	 * ends the loop silently with nothing logged.
	 */
	private void logPackageSignatures(String logTag) {
		try {
			String packageName = parentActivity.getPackageName();
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, flags);
			Signature[] signatures = packageInfo.signatures;
			for (Signature signature : signatures) {
				MessageDigest messagedigest = MessageDigest.getInstance("SHA");
				messagedigest.update(signature.toByteArray());
				Log.d(logTag, Base64.encodeToString(messagedigest.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		}
	}

	public void setPropertiesForCrashlytics(Bundle data)
	{
		FirebaseCrashlytics.setParameters(data);
	}

	/**
	 * Copies every bundle entry into an analytics user property. Bundle.getString returns null for
	 * values that are not strings, so only string entries carry a value.
	 */
	public void setPropertiesForAnalytics(Bundle data)
	{
		// Set user properties
		for (String key : data.keySet())
		{
			String value = data.getString(key);
			firebaseAnalytics.setUserProperty(key, value);
		}
	}

	public void logEventForAnalytics(String key, Bundle data)
	{
		// Log an event
		firebaseAnalytics.logEvent(key, data);
	}

	/**
	 * Returns null unless cheats are enabled; otherwise it returns the extras of the launching
	 * intent, which may themselves be null.
	 */
	public Bundle getDebugArguments()
	{
		if(nativeAreCheatsEnabled() == false)
			return null;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		return bundle;
	}

	private Video.IVideo adSystemVideoListener = null;

	/**
	 * Registers the video listener only once; later calls return early because the field already
	 * holds it. The listener sets m_isVideoPlaying to true on open and to false on open failure or
	 * close; the other events are ignored.
	 */
	public void onCreatedAdVideoModule(Video adSystemVideoModule)
	{
		if (adSystemVideoListener != null)
			return;
		adSystemVideoModule.AddListener(adSystemVideoListener = new Video.IVideo() {
			@Override
			public void OnVideoProviderInitialized(Parameters.EProviders provider) {}

			@Override
			public void OnVideoLoadFailed(Parameters.EProviders provider, AdUnitId adUnitId) {}

			@Override
			public void OnVideoLoad(Parameters.EProviders provider, AdUnitId adUnitId) {}

			@Override
			public void OnVideoOpenFailed(Parameters.EProviders provider, AdUnitId adUnitId) { m_isVideoPlaying.set(false); }

			@Override
			public void OnVideoOpen(Parameters.EProviders provider, AdUnitId adUnitId) { m_isVideoPlaying.set(true); }

			@Override
			public void OnVideoReward(Parameters.EProviders provider, String unit, int amount, AdUnitId adUnitId, Map<String, String> params) {}

			@Override
			public void OnVideoClose(Parameters.EProviders provider, AdUnitId adUnitId) { m_isVideoPlaying.set(false); }

			@Override
			public void OnVideoImpressionSuccess(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> params) {}

		}, false);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
	    super.onStart();
		AdSystem.OnStart(this);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		// The native resume and the clearing of pausedWithoutStop run on the next game loop tick,
		// not inside this UI callback.
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run()
			{
				nativeOnResume();
				pausedWithoutStop = false;
			}
		});

	    super.onResume();
		AdSystem.OnResume(this);
	}

	@Override
	public void onRestart() {
		nativeOnMainActivityRestarted();
	    super.onRestart();
	}

	@Override
	public void onStop() {
		nativeOnMainActivityStopped();
		// A stop ends the paused-without-stop state, so isPausedWithoutStop returns false from
		// here on.
		pausedWithoutStop = false;
		AdSystem.OnStop(this);
	    super.onStop();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// nativeOnPause is queued for the game loop tick, while pausedWithoutStop is set at once
		// on the UI thread after super.onPause.
		GameLoop.RunOnNextTick(
				new Runnable() {
					@Override
					public void run() {
						nativeOnPause();
					}
				});
	    super.onPause();
		AdSystem.OnPause (this);
		pausedWithoutStop = true;
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		Utils.OnDestroy();
		AdSystem.OnDestroy(this);
		// Undoes the registration made in onCreate; unregisterReceiver throws if the receiver was
		// never registered.
		unregisterReceiver(connectivityBroadcastReceiver);
		nativeOnMainActivityDestroyed();
	    super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Utils.OnNewIntent(intent);
		AdSystem.OnNewIntent(this, intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "> onActivityResult(" + requestCode + ", " + resultCode + ", data)");
	    // Forwards the result to the ad system, the Facebook helper and Google sign-in in that
	    // order; each receives every request code.
	    super.onActivityResult(requestCode, resultCode, data);
		AdSystem.OnActivityResult(this, requestCode, resultCode, data);
		fb.onActivityResult(requestCode, resultCode, data);
		googleAuth.onActivityResult(requestCode, resultCode, data);
	}

	public void onPlayerIDReceived(String playerID)
    {
	    firebaseAnalytics.setUserId(playerID);
		FirebaseCrashlytics.setPlayerId(playerID);
    }

	/**
	 * Works in two steps: it asks for review info, and only if that succeeds does it launch the
	 * in-app review flow. A failed request and the launch result are both ignored.
	 */
	public void requestReview()
	{
	    Task<ReviewInfo> request = reviewManager.requestReviewFlow();
	    request.addOnCompleteListener(task -> {
		    if (task.isSuccessful())
		    {
			    ReviewInfo reviewInfo = task.getResult();
			    Task<Void> launchFlow = reviewManager.launchReviewFlow(this, reviewInfo);
			    launchFlow.addOnCompleteListener(launchTask -> {});
		    }
	    } );
	}

	/**
	 * Must run on the UI thread, which enableSystemSpinner ensures. Showing again while a dialog
	 * is visible does nothing, so spinners never stack; hiding when none exists is also a no-op.
	 */
	public void enableProgressBar(boolean bEnable) {
		if (bEnable == true) {
			if (progressDialog != null && progressDialog.isShowing() == true)
				return;
			progressDialog = ProgressDialog.show(parentActivity, null, null);
			// Replaces the dialog content with a large progress bar and a transparent window
			// background, so only the spinner shows.
			progressDialog.setContentView(new ProgressBar(parentActivity, null, android.R.attr.progressBarStyleLarge));
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	public void enableSystemSpinner(final boolean enable) {
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enableProgressBar(enable);
			}
		});
	}

	public boolean isPausedWithoutStop()
	{
		return pausedWithoutStop;
	}

	/**
	 * Uses getRealMetrics, so the returned width and height include areas covered by system bars,
	 * e.g. {1080, 2340}.
	 */
	public int[] getRealDimensions()
	{
		int[] dimensions = new int[2];
		DisplayMetrics metrics = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		dimensions[0] = metrics.widthPixels;
		dimensions[1] = metrics.heightPixels;
		return dimensions;
	}

	/**
	 * Converts each side to inches using its own dpi and returns the diagonal; for 1080 x 2340
	 * pixels at 400 dpi that is sqrt(2.7² + 5.85²), about 6.44.
	 */
	public float getRealDeviceScreenSizeInInches()
	{
		float dimension = 0.0f;
		DisplayMetrics metrics = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		float xInches = metrics.widthPixels / metrics.xdpi;
		float yInches = metrics.heightPixels / metrics.ydpi;
		dimension = (float)Math.sqrt((xInches * xInches) + (yInches * yInches));
		return dimension;
	}

	/**
	 * Averages the horizontal and vertical dpi, e.g. 400 and 402 give 401.
	 */
	public float getDeviceDPI()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return (metrics.xdpi + metrics.ydpi) / 2.0f;
	}

	/**
	 * Falls back to "0.0" when the package lookup fails.
	 */
	public String getBuildVersion()
	{
		try {
			return parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0.0";
		}
	}

	/**
	 * Returns the app label, or "Unknown" when the application info lookup fails.
	 */
	public String getGameName() {
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = parentActivity.getPackageManager().getApplicationInfo(parentActivity.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final String gameName = (applicationInfo != null ? parentActivity.getPackageManager().getApplicationLabel(applicationInfo).toString() : "Unknown");
		return gameName;
	}

	public String getDeviceModel()
	{
		return android.os.Build.MODEL;
	}

	public String getAPIVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Falls back to 0 when the package lookup fails.
	 */
	public int getBuildNr() {
		try {
			return parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Posts the copy to the UI thread; below API 11 it uses the older text ClipboardManager,
	 * otherwise a plain-text ClipData.
	 */
	public void copyToClipboard(final String text)
	{
		parentActivity.runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT < 11)
				{
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) parentActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				}
				else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) parentActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
					clipboard.setPrimaryClip(clip);
				}
			}});
	}

	/**
	 * Reads from the default shared preferences, a different store from the activity-private one
	 * used by saveCache and loadCache; a missing key gives 0.
	 */
	public int getIntFromDefaults(String strKey)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		return prefs.getInt(strKey, 0);
	}

	public String getStringFromDefaults(String strKey)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		return prefs.getString(strKey, "");
	}

	/**
	 * commit writes synchronously, so the value is on disk when this returns.
	 */
	public void saveToDefaultsInt(String strKey, int nValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(strKey, nValue);
		editor.commit();
	}

	public void saveToDefaultsString(String strKey, String strString)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(strKey, strString);
		editor.commit();
	}

	public byte [] decodeFromBase64(byte [] encodedValue)
	{
		return Base64.decode(encodedValue, Base64.DEFAULT);
	}

	public String encodeFromBase64(byte [] decodedValue)
	{
		return Base64.encodeToString(decodedValue, Base64.DEFAULT);
	}

	public boolean isConnectedToInternet()
	{
		ConnectivityManager cm = (ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting counts as connected; no active network gives false.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Treats a status bar taller than 24 dp as a sign of a notch. For example, at densityDpi 480
	 * the limit is round(24 * 3) = 72 px, so a 96 px status bar returns true; a missing resource
	 * returns false.
	 */
	public boolean hasNotch()
	{
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			return getResources().getDimensionPixelSize(resourceId) > Math.round(24 * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
		return false;
	}

	public void requestGoogleCheck()
	{
		URL url;
		HttpURLConnection urlConnection = null;

		try {
			url = new URL("https://google.com");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
		}
		catch (Exception e)
		{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Returns true when no billing instance exists yet, so callers do not treat the account as
	 * disconnected before billing is set up.
	 */
	public boolean isAccountConnectedToStore()
	{
		if (Billing.Instance() != null)
			return Billing.Instance().IsAccountConnectedToStore();
		return true;
	}

	public void logIntoGooglePlay()
	{
		googleAuth.signIn();
	}

	/**
	 * The sign-in flag is not read: it always tries to connect to the store and passes the
	 * connection outcome to nativeRequestProducts.
	 */
	public void onGooglePlayLoginResult(boolean bSuccess) {
		Billing.Instance().ConnectToStore(new Billing.ConnectToStoreListener() {
			@Override
			public void OnConnectionSuccess() {
				nativeRequestProducts(true);
			}

			@Override
			public void OnConnectionFailure() {
				nativeRequestProducts(false);
			}
		});
	}

	/**
	 * Registers this activity for one product update; OnProductsUpdated and OnProductsUpdateFailed
	 * each remove the listener before reporting.
	 */
	public void onBillingReady() {
		Billing.Instance().AddProductsUpdateListener(this);
	}

	public void registerPurchase(double productPrice, String productID, String receipt)
	{
		fb.logPurchase(productPrice, productID, receipt);
	}

	public String getProductPrice(Billing.Product product)
	{
		return product.Price();
	}

	public double getProductPriceAmount(Billing.Product product)
	{
		return product.PriceAmount();
	}

	public String getProductCurrency(Billing.Product product)
	{
		return product.Currency();
	}

	public String getPurchasedProductReceipt(Billing.PurchasedProduct product)
	{
		return product.Receipt();
	}

	public String getPurchasedProductReceiptSignature(Billing.PurchasedProduct product)
	{
		return product.ReceiptSignature();
	}

	/**
	 * Product refresh success counts as a successful store login, reported to native code on the
	 * next game loop tick; the product list itself is not used here.
	 */
	public void OnProductsUpdated(Billing.Product[] list) {
		Billing.Instance().RemoveProductsUpdateListener(this);
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run()
			{
				nativeOnGooglePlayLoginResult(true);
			}
		});
	}

	public void OnProductsUpdateFailed() {
		Billing.Instance().RemoveProductsUpdateListener(this);
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run()
			{
				nativeOnGooglePlayLoginResult(false);
			}
		});
	}

	//************
	//Dialogs
	//************
	public static final int BUNDLE_RESPONSE = 1001;

	@SuppressWarnings("unused")
	public int showDialog(
			String title,
			String message,
			String [] options
	) {
		DSDialogFragment dsDialogFragment = DSDialogFragment.newInstance(
			title,
			message,
			options
		);

		return(showDialogAndWaitForResult(dsDialogFragment));
	}

	/**
	 * Shows the fragment on the UI thread and blocks the calling thread, so it must not be called
	 * from the UI thread. The loop returns only once clickedButton is non-null; a notify on the
	 * fragment's own monitor is needed to wake it, and interrupts only cause a re-check.
	 */
	private int showDialogAndWaitForResult(final DSDialogFragment dsDialogFragment) {
		parentActivity.runOnUiThread(
			() -> dsDialogFragment.show(getFragmentManager(), "Dialog")
		);
		
		synchronized (dsDialogFragment) {
			while (true)
			{
				if (dsDialogFragment.clickedButton != null)
					return(dsDialogFragment.clickedButton);
				try
				{
					dsDialogFragment.wait();
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
	}

	/**
	 * One-button message: both the button and a cancel (back or outside tap) report button 1 to
	 * native code on the next tick.
	 */
	public void showDialogMsg(final String title, final String body, final String buttonTitle) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(GearActivity.getInstance())
			    .setTitle(title)
			    .setMessage(body)
			    .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) { 
			        	GameLoop.RunOnNextTick(new Runnable() {
							@Override
							public void run() {
					        	nativeDialogClicked(1);
							}});
			        }
			     })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	GameLoop.RunOnNextTick(new Runnable() {
							@Override
							public void run() {
					        	nativeDialogClicked(1);
							}});
					}
				})    
			    .create();
				dialog.show();
			}
		});
	}

	/**
	 * Two-option message: option1 reports 1 and option2 reports 0. setCancelable(false) blocks
	 * back and outside taps, so the cancel listener is not triggered by them.
	 */
	public void showDialogMsg(final String title, final String body, final String option1, final String option2) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(GearActivity.getInstance())
			    .setTitle(title)
			    .setMessage(body)
			    .setCancelable(false)
			    .setPositiveButton(option1, new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) { 
			        	GameLoop.RunOnNextTick(new Runnable() {
							@Override
							public void run() {
					        	nativeDialogClicked(1);
							}});
			        }
			     })
			    .setNegativeButton(option2, new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) { 
			        	GameLoop.RunOnNextTick(new Runnable() {
							@Override
							public void run() {
					        	nativeDialogClicked(0);
							}});
			        }
			     })    
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	GameLoop.RunOnNextTick(new Runnable() {
							@Override
							public void run() {
					        	nativeDialogClicked(0);
							}});
					}
				})    
			    .create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Calls some functions to kill the application
	 */
	public void doExit() {
    	// Runs on the game loop tick in this order: notify native code, set the result to
    	// cancelled, finish the activity, then stop the loop.
    	GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnExitButtonPressed();
				GearActivity.getInstance().setResult(Activity.RESULT_CANCELED);
				GearActivity.getInstance().finish();
				GameLoop.Exit();
			}});
	}

	/**
	 * Shows an exit dialog. On confirm, this application will be closed.
	 */
	public void openExitDialog() {
		// "Continue" has no listener, so it only closes the dialog; "Exit" calls doExit.
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(GearActivity.getInstance())
			    .setMessage("Exit game?")
			    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	doExit();
			        }
			     })
			    .setNegativeButton("Continue", null)
			    .create();
				dialog.show();
			}
		});
	}

	//************
	//Email
	//************

	public boolean sendEmail(String recipient, String messageSubject, String messageBody, boolean isHTML)
	{
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the recipient is
        // passed as a one-element EXTRA_EMAIL array.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String [] { recipient });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // For HTML, the body is converted to styled text with Html.fromHtml; otherwise the raw
        // string is sent.
        if (isHTML)
    	    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageBody));
        else
    	    emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);

        try {
        	// Returns false when starting the activity throws, for example when no email app can
        	// handle the intent.
        	startActivityForResult(emailIntent, EMAIL_RESPONSE);
        	return true;
        } catch(Exception ex) {
        	Log.d(TAG, "sendEmail, fail: " + ex.getMessage());
        	ex.printStackTrace();
        	return false;
        }
	}

	//************
	//WebBrowser
	//************

	public void openURL(String URL)
	{
		Uri webpage = Uri.parse(URL);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		parentActivity.startActivity(myIntent);
    }

	//********************************
	//Memory
	//********************************

	public long getTotalDeviceMemory()
	{
		// MemoryInfo.totalMem is the device's total RAM in bytes.
		ActivityManager actManager = (ActivityManager) parentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		return memInfo.totalMem;
	}

	/**
	 * Does nothing until both the game view and the loop exist; FrameFinish is called only when
	 * FrameStart returned true, so each started frame is finished.
	 */
	public void forceResize(int wd, int ht)
	{
		if(GearActivity.getView() != null && GearView.s_loop != null)
		{
			GearView.s_loop.SetSize(wd, ht);
			if(GearView.s_loop.FrameStart())
				GearView.s_loop.FrameFinish();
		}
	}

	public void vibrate(int timeInMs, boolean bForce)
	{
		// The ringer check runs before the duration is clamped, so a forced call vibrates even in
		// silent mode.
		AudioManager audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		if (!bForce && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
			return;

		// Clamps the duration to 0..10000 ms, so 15000 becomes 10000 and -5 becomes 0, which does
		// not vibrate (a one-shot effect needs a positive duration). When bForce is false, silent
		// ringer mode skips vibration entirely.
		timeInMs = Math.max(0, Math.min(10000, timeInMs));
		if (timeInMs == 0)
			return;

		// Get instance of Vibrator from current Context
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// API 26 and later use a one-shot effect at default amplitude; older versions use the
		// plain duration overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			v.vibrate(VibrationEffect.createOneShot(timeInMs, VibrationEffect.DEFAULT_AMPLITUDE));
		else
			v.vibrate(timeInMs);
	}

	private int localNotificationId = 0;
	public void addNotification(String dialogueString, int delayInMinutes)
	{
		// The delay is multiplied by 60 as a long, e.g. 5 minutes gives 300. Ids are handed out
		// before incrementing and reset after 100, so ids 0 to 100 are used in turn and then
		// reused.
		localNotificationHandler.schedule(delayInMinutes * 60L, 0, getGameName(), dialogueString, localNotificationId++);
		if(localNotificationId > 100)
			localNotificationId = 0;
	}

	public void removeNotifications()
	{
		localNotificationHandler.cancelAll();
	}

	public boolean isPushNotificationsEnabled()
	{
		return localNotificationHandler.isEnabled();
	}

	//****
	//FACEBOOK
	//****

	public static final int FB_APP_RESPONSE = 14473;
	public static final int EMAIL_RESPONSE = 14471;
	public static final int WEB_BROWSER_RESPONSE = 14472;
	public static final int GOOGLE_PLAY_GAMES_RESPONSE = 14474;
	public static final int GOOGLE_SIGN_IN_RESPONSE = 14475;
    
	/**
	 * The Facebook methods below only delegate to the Facebook helper created in onCreate.
	 */
	public void facebookLogin() {
		fb.login();
	}

	public void facebookLogout() {
		fb.logout();
	}

	public boolean isFacebookLoggedIn()
	{
		return fb.isLoggedIn();
	}

	public String getFacebookUserID()
	{
		return fb.getUserID();
	}

	public String getFacebookUserFirstName()
	{
		return fb.getUserFirstName();
	}

	public void fetchFBFriendList()
	{
		fb.fetchFBFriendList();
	}

	public void fetchFBAvatar(String userID)
	{
		fb.fetchFBAvatar(userID);
	}

	public void inviteFBFriends()
	{
		fb.inviteFBFriends();
	}

	public void sendIceToFBFriend(String userID)
	{
		fb.sendIceToFBFriend(userID);
	}

	public void processReceivedFBRequests()
	{
		fb.processReceivedFBRequests();
	}

	// Copies an asset file into the app's external files folder, replacing any existing copy
	private void CopyFile(String sourceFilename) {
		File destinationPathname = GearActivity.getInstance().getExternalFilesDir(null);
		File destinationFilename = new File(destinationPathname.getAbsolutePath() + "/" + sourceFilename);
		if(destinationFilename.exists() == true)
			destinationFilename.delete();
		if(destinationFilename.exists() == false) {
			try {
				destinationFilename.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.print(e.getCause());
				System.out.print(e.getMessage());
				return;
			}
			InputStream inputStream = null;
			try {
				inputStream = parentActivity.getAssets().open(sourceFilename);
			} catch (IOException e) {
				destinationFilename.delete();
				e.printStackTrace();
				System.out.print(e.getCause());
				System.out.print(e.getMessage());
				return;
			}
			FileOutputStream outputStream = null;
			try {
				try {
					outputStream = new FileOutputStream(destinationFilename);
				} catch (FileNotFoundException e) {
					destinationFilename.delete();
					e.printStackTrace();
					return;
				}
				int bufferSize = 1024 * 1024;
				byte[] buffer = new byte[bufferSize];
				int i;
				try {
					while ((i = inputStream.read(buffer)) != -1){
						outputStream.write(buffer, 0, i);
					}
				} catch (IOException e) {
					destinationFilename.delete();
					e.printStackTrace();
				}
			}
			finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						destinationFilename.delete();
						e.printStackTrace();
					}
				}
			}
		}
	}

	public boolean copyBuiltInFileToFolder(String builtInPath, String folderPath, String fileName)
	{
		boolean bResult = false;

		// The asset path is plain concatenation, so builtInPath needs its own trailing separator,
		// e.g. "data/" + "a.txt".
		String sBuiltInFileName = builtInPath + fileName;
		try
		{
			// try-with-resources closes the asset stream even when the copy throws.
			try (InputStream inFile = getAssets().open(sBuiltInFileName))
			{
				bResult = DSUtils.File.copyToFolder(folderPath, fileName, inFile);
			}
		}
		catch (FileNotFoundException ffe)
		{
			// Catching exceptions just in case they occur but don't log anything.
			// It means that file we're trying to copy is not a built-in file.
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception while trying to copy built-in file " + fileName + " to " + folderPath + " : " + e.getMessage());
			e.printStackTrace();
		}

		return(bResult);
	}

	public boolean renameFile(String oldFullPath, String newFullPath)
	{
		return(DSUtils.File.move(oldFullPath, newFullPath));
	}

	public boolean hasFile(String fullFilePath, boolean bFileIsBuiltIn)
	{
		// The flag chooses between looking up the path in the app's assets and looking it up on
		// the file system.
		return(
			bFileIsBuiltIn ?
				DSUtils.File.existsInAssets(fullFilePath, this) :
				DSUtils.File.pathExists(fullFilePath, false)
		);
	}

	public boolean hasFolder(String folderPath)
	{
		return(DSUtils.File.pathExists(folderPath, true));
	}

	public void saveCache(String key, String value)
	{
		try
		{
			// Uses this activity's private preferences, separate from the default preferences used
			// by the Defaults methods; apply writes asynchronously, unlike their commit.
			SharedPreferences.Editor cache = getPreferences(MODE_PRIVATE).edit();
			cache.putString(key, value);
			cache.apply();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception while trying to save { key = \"" + key + "\"  value = \"" + value + "\" } to cache: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public String loadCache(String key, String defaultValue)
	{
		// Starts from defaultValue, so both a missing key and a thrown exception return it.
		String result = defaultValue;
		try
		{
			SharedPreferences cache = getPreferences(MODE_PRIVATE);
			result = cache.getString(key, defaultValue);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception while trying to load key = \"" + key + "\"  from cache: " + e.getMessage());
			e.printStackTrace();
		}

		return(result);
	}

	/**
	 * Implemented in native code; the lifecycle, dialog and login callbacks above call them, most
	 * on the next game loop tick.
	 */
	native void nativeShouldPause();

	native boolean nativeAreFBDebugEventsEnabled();

	native void nativeOnPause();

	native void nativeOnResume();

	native void nativeOnMainActivityCreated(AdSystem adSystem);

	native void nativeOnMainActivityStopped();

	native void nativeOnMainActivityRestarted();

	native void nativeOnMainActivityDestroyed();

	native void nativeOnExitButtonPressed();

	native void nativeDialogClicked(int buttonNumber);

	native void nativeOnGooglePlayLoginResult(boolean bSuccess);
    
    native void nativeRequestProducts(boolean bConnected);

	native void nativeSetConnectionStatus(boolean bConnected);
    
	native boolean nativeAreCheatsEnabled();
}
