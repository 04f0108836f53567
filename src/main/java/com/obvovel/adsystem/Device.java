/*
 * Collects device, app, locale, carrier and advertising details into public static fields that the
 * rest of the ad system reads. Init fills them in one pass. Each lookup sits in its own try block,
 * so a failure is logged in debug mode and leaves a fallback value while later lookups still run.
 * The subscriber id is read inside the permission request's callback. The advertising id is
 * fetched on a separate thread, which runs the given callback when it is done. Repeated calls
 * overwrite the fields, and a field whose source is unavailable keeps its earlier value.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class Device {

	public static String ANDROID_ID = null;
	public static String DEVICE_NAME = "Unknown device";
	public static String DEVICE_ID = null;
	public static String APP_VERSION = "Unknown app version";
	public static int APP_CODE = 0;
	public static String LOCALE_COUNTRY = "";
	public static String LOCALE_LANG = "";
	public static String NETWORK_COUNTRY_ISO = "-";
	public static String OPERATOR_NAME = "-";
	public static boolean ROOTED = false;
	public static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;
	public static String ADVERTISING_ID = null;
	public static String IMEI = null;

	/**
	 * Volatile so that a value written on one thread is seen by readers on other threads without
	 * locking.
	 */
	public static volatile String GENERATED_DEVICE_ID = "";

	/**
	 * Reads each source first into a local (telephony manager, package info, locale), then copies
	 * values into the static fields. A null local skips the fields that depend on it instead of
	 * failing.
	 */
	public static void Init(final AdSystem adSystem, final Activity act, final AdSystem.EMarket market, final Runnable advertisingIdReceived)
	{
		TelephonyManager tm = null;
		try
		{
			tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception e)
		{
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
			}
			tm = null;
		}

		PackageInfo packageInfo = null;
		try
		{
			PackageManager manager = act.getPackageManager();
			packageInfo = manager.getPackageInfo(act.getPackageName(), 0);
		}
		catch (Exception e)
		{
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting packet info from package manager (" + e.getMessage() + ")");
			}
			packageInfo = null;
		}

		Locale locale = null;
		try
		{
			locale = Locale.getDefault();
		}
		catch (Exception e)
		{
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting locale (" + e.getMessage() + ")");
			}
			locale = null;
		}

		try
		{
			ANDROID_ID = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			ANDROID_ID = null;
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting android ID (" + e.getMessage() + ")");
			}
		}

		try
		{
			if (tm != null)
			{
				NETWORK_COUNTRY_ISO = tm.getNetworkCountryIso();
			}
			// A null result throws here and lands in the catch. After this block the field
			// therefore holds either a non-empty ISO code or "-".
			if (NETWORK_COUNTRY_ISO.length() == 0)
			{
				NETWORK_COUNTRY_ISO = "-";
			}
		}
		catch (Exception e)
		{
			NETWORK_COUNTRY_ISO = "-";
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting country ISO code (" + e.getMessage() + ")");
			}
		}

		try
		{
			if (tm != null)
			{
				OPERATOR_NAME = tm.getNetworkOperatorName();
			}
			// Same normalization as the country code: an empty or null operator name becomes "-".
			if (OPERATOR_NAME.length() == 0)
			{
				OPERATOR_NAME = "-";
			}
		}
		catch (Exception e)
		{
			OPERATOR_NAME = "-";
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting operator name (" + e.getMessage() + ")");
			}
		}

		// Copied to a final local because the anonymous callback below can only capture
		// effectively final variables, and tm is reassigned above.
		final TelephonyManager ftm = tm;
		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(ftm != null) {
						// DEVICE_NAME receives the value of getSubscriberId. If the read throws,
						// the field reverts to its default text.
						DEVICE_NAME = ftm.getSubscriberId();
					}
				}
				catch (Exception e)
				{
					DEVICE_NAME = "Unknown device";
					if(adSystem.IsInDebugMode())
					{
						Log.e("AdSystem: Device", "Error getting device name (" + e.getMessage() + ")");
					}
				}
			}
		},
		new Runnable()
		{
			@Override
			public void run()
			{
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting device name: " + Manifest.permission.READ_PHONE_STATE + " permission required");
				}
			}
		});

		// APP_VERSION and APP_CODE keep their defaults, or values from an earlier Init, when
		// package info could not be read.
		if (packageInfo != null)
		{
			try
			{
				APP_VERSION = packageInfo.versionName;
			}
			catch (Exception e)
			{
				APP_VERSION = "Unknown app version";
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting application version (" + e.getMessage() + ")");
				}
			}
		}

		if (packageInfo != null)
		{
			try
			{
				APP_CODE = packageInfo.versionCode;
			}
			catch (Exception e)
			{
				APP_CODE = 0;
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting application code (" + e.getMessage() + ")");
				}
			}
		}

		if (locale != null)
		{
			try
			{
				LOCALE_COUNTRY = locale.getCountry();
			}
			catch (Exception e)
			{
				LOCALE_COUNTRY = "";
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting country (" + e.getMessage() + ")");
				}
			}
		}

		if (locale != null)
		{
			try
			{
				LOCALE_LANG = locale.getLanguage();
			}
			catch (Exception e)
			{
				LOCALE_LANG = "";
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting language (" + e.getMessage() + ")");
				}
			}
		}

		// Test-keys builds or an installed Superuser.apk indicate a rooted device
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
		{
			ROOTED = true;
		}
		else
		{
			try
			{
				// Any Throwable from the file check is swallowed, leaving ROOTED at its previous
				// value.
				File f = new File("/system/app/Superuser.apk");
				ROOTED = f.exists();
			}
			catch (Throwable tr)
			{
			}
		}

		// The identifier client's call blocks and must not run on the main thread. It is reached
		// through reflection, so when the library is absent the lookup ends in an exception caught
		// below rather than a link error.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Class<?> AdvertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

					Method getAdvertisingIdInfo = AdvertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
					Object adInfo = getAdvertisingIdInfo.invoke(null, act);

					Class<?> AdvertisingInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

					Method getId = AdvertisingInfoClass.getMethod("getId");
					Object adId = getId.invoke(adInfo);

					ADVERTISING_ID = (String) adId;
				} catch (Exception e) {
					ADVERTISING_ID = null;
					// The failure is logged only when the market is GOOGLE and debug mode is on.
					// In every failure case the field ends up null.
					if(market == AdSystem.EMarket.GOOGLE && adSystem.IsInDebugMode()) {
						Log.e("AdSystem: Device", "Error getting advertising ID (" + e.getMessage() + ")");
					}
				}
				// Runs on the worker thread after both success and failure. Callers therefore
				// cannot assume the main thread and must allow for a null ADVERTISING_ID.
				advertisingIdReceived.run();
			}
		}).start();


		// MARKET is assigned last, so it can be set before the background lookup finishes. That
		// thread uses the market argument, not this field.
		MARKET = market;
	}
}
