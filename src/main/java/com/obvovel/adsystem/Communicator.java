/*
 * Builds one periodic refresh request from every registered module, sends it through a Session,
 * and feeds each parsed response back to the modules. The response is also saved in activity
 * preferences so modules can be refilled from it on the next Start. All lifecycle state (started,
 * paused, connected, test mode, device ID resolved) is kept as flags in one set guarded by lock.
 * Refreshes run on a small scheduled pool and reschedule themselves from each response. Start only
 * goes ahead after NewDeviceIdGenerated has picked a device ID, and AdSystem's lifecycle events
 * pause and resume the refresh loop.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.obvovel.adsystem.Parameters.ELogLevels;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 Makes requests to AdSystem server.
 <p>
 Collects request data from all modules into a single request to server.
 Updates all modules when data from server arrives.
 Stores response from server in Preferences to use it as cached data between app restarts.
 Last response from server can be read using {@link #GetLastResponse()}.
 Handles pausing and resuming app, without passing it to modules.
 Sends device ID and basic data along with requests.
 Tries getting device IMEI (needs READ_PHONE_STATE permission), Android ID and advertising ID.
 Provides server time and device ID.
 Registers and unregisters IAdSystemNotification interface on AdSystem.
 @see Request
 @see Session
 */
@Keep
public class Communicator
{
	private static final String TAG = "AdSystem: Communicator";

	/**
	 * Module index constants 0 to 11; MODULES_COUNT is one past the highest index.
	 */
	protected static final Integer MODULE_DLC = 0;
	protected static final Integer MODULE_OFFERS = 1;
	protected static final Integer MODULE_POINTS = 2;
	protected static final Integer MODULE_BANNERS = 3;
	protected static final Integer MODULE_OFFERWALLS = 4;
	protected static final Integer MODULE_INTERSTITIALS = 5;
	protected static final Integer MODULE_NORDCURRENTINTERSTITIALS = 6;
	protected static final Integer MODULE_NORDCURRENTOFFERWALL = 7;
	protected static final Integer MODULE_ADVERTISERS = 8;
	protected static final Integer MODULE_EVENTS = 9;
	protected static final Integer MODULE_SAVES = 10;
	protected static final Integer MODULE_FRIENDS = 11;
	protected static final Integer MODULES_COUNT = 12;

	/**
	 * Values are distinct powers of two so reported sources can be OR-ed into one long mask such
	 * as deviceIdStatus; NONE is 0 and only marks the empty state.
	 */
	private enum DeviceIdFlag
	{
		DEVICE_ID_NONE(0),
		DEVICE_ID_IMEI(1),
		DEVICE_ID_AID(2),
		DEVICE_ID_IDFA(4);

		private final long value;

		DeviceIdFlag(long value)
		{
			this.value = value;
		}

		public long value()
		{
			return this.value;
		}

		/**
		 * Example: mask 3 (IMEI and AID) checked for IDFA (4) gives 3 & 4 = 0, so false. With
		 * NONE, mask & 0 == 0 always holds, so it is always true.
		 */
		public static boolean hasFlag(long mask, DeviceIdFlag flagToCheck)
		{
			return (mask & flagToCheck.value) == flagToCheck.value;
		}
	}

	/**
	 * Members are combined in one EnumSet: STOPPED is the initial and post-Release state,
	 * INITIATED records a Start that came before a device ID was chosen, and INITIALISED means one
	 * has been chosen.
	 */
	private enum ModuleStatus
	{
		STOPPED,
		INITIALISED,
		INITIATED,
		STARTED,
		PAUSED,
		TEST_MODE,
		CANCELED_REFRESH,
		HAS_INTERNET_CONNECTION,
		REGISTERED_TO_NETWORK_LISTENER
	}

	/**
	 Interface that passes communicator events to listener.
	 */
	@Keep
	public interface ICommunicator
	{
		/**
		 Called when response from server has arrived.
		 Answer to {@link com.obvovel.adsystem.Request request}.
		 @see Request
		 */
		void OnCommunicatorResponseReceived();

		/**
		 Called when response from server failed.
		 Couldn't connect or didn't receive response or received malformed response, etc.
		 Answer to {@link com.obvovel.adsystem.Request request}.
		 @see Request
		 */
		void OnCommunicatorResponseReceiveFailed();

		/**
		 Called when device ID is loaded.
		 */
		void OnCommunicatorDeviceIdLoaded();
	}

	/**
	 * Fired from UpdateTestModeStatus only when the test mode flag flips between responses.
	 */
	public interface IInternalCommunicatorEvents
	{
		void OnTestModeChanged(boolean testMode);
	}

	/**
	 * Registered on AdSystem in the constructor and removed in Release; it turns lifecycle events
	 * into PAUSED changes and network listener registration.
	 */
	private final AdSystemService adsystemService = new AdSystemService();
	/**
	 * Each connectivity broadcast just re-reads the current network state; UpdateNetworkStatus
	 * decides whether anything changed.
	 */
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			UpdateNetworkStatus();
		}
	};
	/**
	 * Runs both PushTask work and refresh tasks; after Release calls shutdownNow, both schedulers
	 * skip new work.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	/**
	 * Weak references let modules be collected without unregistering; dead entries are skipped
	 * when the list is walked.
	 */
	private final List<WeakReference<Module>> modules = new ArrayList<WeakReference<Module>>();
	/**
	 * Guards moduleStatus, refreshTaskCount and nextRefreshIndex, and is also the monitor a
	 * refresh waits on while the app is paused.
	 */
	private final Object lock = new Object();

	private final Delegates<IInternalCommunicatorEvents> internalEventsListeners = new Delegates<IInternalCommunicatorEvents>();

	private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
	/**
	 * OR of the DeviceIdFlag values whose sources have reported, whether or not they produced an
	 * ID.
	 */
	private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();
	/**
	 * Server Stamp of the last accepted response; a response with a smaller Stamp is rejected.
	 */
	private long currentStamp = 0;
	/**
	 * elapsedRealtime milliseconds at which currentStamp was accepted, used to advance server
	 * time.
	 */
	private long stampUpdate = 0;
	/**
	 * Number of refresh tasks scheduled but not yet finished; AddRefreshTask uses it to avoid
	 * piling up refreshes.
	 */
	private int refreshTaskCount = 0;
	/**
	 * Pre-incremented per request, so the first refresh index is 1 and 0 means no request was
	 * sent.
	 */
	private int nextRefreshIndex = 0;
	/**
	 * DeviceIdFlag value of the source that owns deviceId; 0 until one is chosen, or loaded from
	 * preferences.
	 */
	private long deviceIdType = 0;
	/**
	 * Replaced as a whole by UpdateTriedObvovelGames, never edited in place.
	 */
	private List<String> triedObvovelGames = new ArrayList<String>();
	private final Object triedObvovelGamesLock = new Object();
	/**
	 * Read once from a properties file and then reused for every test mode request.
	 */
	private String firebaseAnalyticsVersion = null;

	private final WeakReference<com.obvovel.adsystem.AdSystem> adSystem;
	final ICommunicator listener;
	final Map<Integer, Object> parameters;
	private final Connection connection;
	private final Session session;
	private String deviceId;

	/**
	 * Reads the stashed device ID first, then sets default request fields, the server URL and key,
	 * the session listener and the retry count, then reports device ID sources and registers with
	 * AdSystem and the network. NewDeviceIdGenerated depends on deviceId and deviceIdType being
	 * loaded before it runs.
	 */
	@Keep
	public Communicator(final ICommunicator listener, Map<Integer, Object> parameters)
	{
		this.listener = listener;
		this.parameters = parameters;

		AdSystem adSystem = com.obvovel.adsystem.AdSystem.GetInstance();
		this.adSystem = new WeakReference<com.obvovel.adsystem.AdSystem>(adSystem);
		// GetDeviceIdFromStash returns "" rather than null, so deviceId.equals in
		// NewDeviceIdGenerated cannot hit a null.
		deviceId = GetDeviceIdFromStash();
		deviceIdType = GetDeviceIdTypeFromStash();

		// Base fields handed to Request.Data.ResetDefaultData; later calls add or replace fields
		// such as did, aid, idfa, lang and location through ApplyDefaultData.
		JSONObject defaultData = new JSONObject();

		//NOTE: Set server values
		Utils.JSONPut(defaultData, "cm", "ss");
		Utils.JSONPut(defaultData, "cc", Device.NETWORK_COUNTRY_ISO);

		Utils.JSONPut(defaultData, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(defaultData, "version", Device.APP_VERSION);
		Utils.JSONPut(defaultData, "vcode", String.valueOf(Device.APP_CODE));
		Utils.JSONPut(defaultData, "operatorName", Device.OPERATOR_NAME);
		Utils.JSONPut(defaultData, "lc", Device.LOCALE_COUNTRY);
		Utils.JSONPut(defaultData, "ll", Device.LOCALE_LANG);
		Utils.JSONPut(defaultData, "br", Build.BRAND);
		Utils.JSONPut(defaultData, "av", android.os.Build.VERSION.RELEASE);
		Utils.JSONPut(defaultData, "pm", Build.MODEL);
		Utils.JSONPut(defaultData, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut(defaultData, "rt", Device.ROOTED ? "1" : "0");
		Utils.JSONPut(defaultData, "v", "2");
		Utils.JSONPut(defaultData, "lang", parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		Utils.JSONPut(defaultData, "clientVersion", com.obvovel.adsystem.Version.GetVersion());
		// Network country ISO is preferred; when it is "-" the locale country is used. Example:
		// network "-" and locale "" gives "", so "ac" is left out.
		String countryCode = Device.NETWORK_COUNTRY_ISO.equals("-") ? Device.LOCALE_COUNTRY : Device.NETWORK_COUNTRY_ISO;
		if(!countryCode.equals("") && !countryCode.equals("-"))
			Utils.JSONPut(defaultData, "ac", countryCode);
		if(Device.MARKET == AdSystem.EMarket.AMAZON)
			Utils.JSONPut(defaultData, "market", "amazon");

		Request.Data.ResetDefaultData(defaultData);

		{
			try
			{
				// The system property adsystem.server overrides the built-in address; a malformed
				// URL leaves Connection._urls as it was.
				Connection._urls = new URL[] { new URL(System.getProperty("adsystem.server", "https://server1.adserver.example/UDS/update_hd.php")) };
			}
			catch (MalformedURLException e)
			{
			}
		}

		// The key and URLs are static on Connection and are set before this Connection and its
		// Session exist.
		Connection._key = (String)parameters.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);
		this.connection = new Connection();
		session = connection.OpenSession();
		session.SetListener(new Session.Listener()
		{
			@Override
			protected void OnSessionUpdated(String response, Object userData)
			{
				// userData is the refresh index passed to session.Request; null is treated as 0.
				int refreshIndex = userData == null ? 0 : (Integer)userData;

				JSONObject json = Utils.JSONParse(response);
				// Unparsable responses count as failures and schedule a retry after 60 seconds.
				if(json == null)
				{
					RefreshFail(refreshIndex, true);
					return;
				}

				long stamp = json.optLong("Stamp");
				// optLong gives 0 for a missing Stamp, so once any stamp is accepted, a response
				// without one is rejected; an equal stamp is accepted.
				if(currentStamp > stamp)
				{
					RefreshFail(refreshIndex, true);
					return;
				}

				currentStamp = stamp;
				stampUpdate = SystemClock.elapsedRealtime();

				// Test mode and the tried games list are updated before modules refresh, so
				// modules see the new state.
				UpdateTestModeStatus(json);
				UpdateTriedObvovelGames(json);
				Utils.ForEach(modules, new Utils.SimpleAction<Module>()
				{
					@Override
					public void simplePerform(Module module)
					{
						module.Refresh(refreshIndex, json);
					}
				});
				// The listener is called through AdSystem's callback queue, not on this session
				// thread.
				AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if(listener != null)
							listener.OnCommunicatorResponseReceived();
					}
				});
				// Next refresh after the server's "Refresh" seconds, 60 by default; afterRefresh
				// lets it through while the task that sent this request may still be counted.
				AddRefreshTask(Utils.OptLongFormJson(json, "Refresh", 60), false, true);
				// The saved response and times are what Start and SetModule pass to
				// RefreshFromCache.
				synchronized(lock)
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if(adSystem != null)
					{
						SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
						editor.putString("AdSystemResponse", json.toString());
						editor.putLong("AdSystemResponseUpTime", stampUpdate);
						editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis());
						editor.apply();
					}
				}
			}

			@Override
			protected void OnSessionFailed(Error error, Object userData)
			{
				int refreshIndex = userData == null ? 0 : (Integer)userData;
				// Any session error is handled like a bad response: listener notified, modules
				// told, retry in 60 seconds.
				RefreshFail(refreshIndex, true);
			}
		});
		Integer maxRetries = (Integer)parameters.get(Parameters.EKey.COMMUNICATOR_RETRY_COUNT);
		// A missing retry count is passed as -1.
		session.SetRetryCount(maxRetries == null ? -1 : maxRetries);

		// Android ID is reported first; finishing needs the IMEI source to have reported too, so
		// this call alone rarely picks an ID.
		NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);
		// When granted, adds the last known coordinates as xx and yy; getLastKnownLocation can
		// return null, and that or any other exception is only logged.
		adSystem.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					if(adSystem == null)
						return;

					Activity activity = adSystem.GetActivity();
					LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
					if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						Location lastLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), false));

						JSONObject json = new JSONObject();
						Utils.JSONPut(json, "xx", String.valueOf(lastLocation.getLatitude()));
						Utils.JSONPut(json, "yy", String.valueOf(lastLocation.getLongitude()));

						Request.Data.ApplyDefaultData(json);
					}
				}
				catch(Exception e)
				{
					if(LogLevelEnabled(com.obvovel.adsystem.Parameters.ELogLevels.DETAILED))
						Log.e("AdSystem: Device", "Error getting coordinates (" + e.getMessage() + ")");
				}
			}
		}, null);
		// Every outcome reports the IMEI source, with null on error or denial, so device ID
		// resolution can still finish without IMEI.
		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdSystem adSystem = Communicator.this.adSystem.get();
					// Thrown so the catch block reports a null IMEI.
					if(adSystem == null)
						throw new NullPointerException();
					TelephonyManager manager = (TelephonyManager)adSystem.GetActivity().getSystemService(Context.TELEPHONY_SERVICE);

					String imei = manager.getDeviceId();
					Device.IMEI = imei;
					NewDeviceIdGenerated(imei, DeviceIdFlag.DEVICE_ID_IMEI);
				}
				catch(Exception e)
				{
					if(LogLevelEnabled(com.obvovel.adsystem.Parameters.ELogLevels.DETAILED))
						Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
					NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
			}
		});

		adSystem.SetCommunicator(this);
		adSystem.AddListener(adsystemService);
		// Passes the stored language, so SetLanguage returns at once unless that value is null.
		SetLanguage((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		// Registering and then reading the state at once sets HAS_INTERNET_CONNECTION without
		// waiting for a broadcast.
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}

	/**
	 * Resetting the status to just STOPPED also clears PAUSED, so a refresh woken by shutdownNow's
	 * interrupt leaves its wait loop. After shutdown, PushTask and AddRefreshTask schedule nothing
	 * more.
	 */
	@Keep
	public void Release()
	{
		UnregisterNetworkStatusListener();
		session.Cancel();

		synchronized(lock)
		{
			moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
		}
		executor.shutdownNow();

		AdSystem adSystem = this.adSystem.get();
		if(adSystem != null)
			adSystem.RemoveListener(adsystemService);
		synchronized(modules)
		{
			modules.clear();
		}
	}

	/**
	 * Does nothing once STARTED. Before a device ID is chosen it only records INITIATED, and
	 * NewDeviceIdGenerated calls Start again once one is chosen. Otherwise modules are started on
	 * the pool, refilled from the saved response if any, and an immediate refresh is scheduled.
	 */
	@Keep
	public void Start()
	{
		synchronized(lock)
		{
			if(moduleStatus.contains(ModuleStatus.STARTED))
				return;
			if(!moduleStatus.contains(ModuleStatus.INITIALISED))
			{
				moduleStatus.add(ModuleStatus.INITIATED);
				return;
			}
			moduleStatus.add(ModuleStatus.STARTED);
		}
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d("AdSystem: Communicator", "Starting session!");
		PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				final long savedOn = GetLastResponseSaveTime();
				final long savedUptime = GetLastResponseUpdateTime();
				final JSONObject lastResponseJson = GetLastResponseJson();

				UpdateTriedObvovelGames(lastResponseJson);
				Utils.ForEach(modules, new Utils.SimpleAction<Module>()
				{
					@Override
					protected void simplePerform(Module module)
					{
						module.Start();
						if(lastResponseJson != null)
							module.RefreshFromCache(lastResponseJson, savedOn, savedUptime);
					}
				});
				// Skipped when a refresh task is already pending.
				AddRefreshTask(0, false, false);
			}
		}, 0);
	}

	/**
	 Return true if AdSystem is in test mode.<br>
	 Test mode is server controlled: it is on while server responses contain "TestMode".
	 @see Session
	 */
	@Keep
	public boolean IsTestMode()
	{
		synchronized(lock)
		{
			return moduleStatus.contains(ModuleStatus.TEST_MODE);
		}
	}

	@Keep
	public boolean IsConnected()
	{
		synchronized(lock)
		{
			return moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
	}

	@Keep
	public long GetTimeStamp()
	{
		// Raw stamp of the last accepted response, without the time elapsed since.
		return currentStamp;
	}

	/**
	 Returns AdSystem server time in seconds, or 0 if no response from server has arrived yet.
	 AdSystem always works on server time.
	 */
	@Keep
	public long GetServerTime()
	{
		long time = currentStamp;
		if(time != 0)
			time += (SystemClock.elapsedRealtime() - stampUpdate) / 1000;

		return time;
	}

	@Keep
	public String GetDeviceID()
	{
		return deviceId;
	}

	@Keep
	public String GetLastResponse()
	{
		AdSystem adSystem = this.adSystem.get();
		// Null when AdSystem has been collected or no response was ever saved.
		return adSystem == null ? null : adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystemResponse", null);
	}

	@Keep
	public JSONObject GetLastResponseJson()
	{
		String lastResponse = GetLastResponse();
		return lastResponse == null ? null : Utils.JSONParse(lastResponse);
	}

	@Keep
	public List<String> GetObvovelGamesTriedOnDevice()
	{
		synchronized(triedObvovelGamesLock)
		{
			// Returns the current list itself; it is safe to read because updates swap in a new
			// list rather than editing this one.
			return triedObvovelGames;
		}
	}

	@Keep
	public boolean WasObvovelGameTriedOnDevice(String gameName)
	{
		if(gameName == null)
			return false;
		synchronized(triedObvovelGamesLock)
		{
			return triedObvovelGames.contains(gameName);
		}
	}

	/**
	 Sets current app language and passes it to modules.
	 */
	@Keep
	public void SetLanguage(final String lang)
	{
		String language = (String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
		// lang must not be null when a language is already stored, since compareTo is called on
		// it; the same language is a no-op.
		if(language != null && lang.compareTo(language) == 0)
			return;

		parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, lang);
		JSONObject params = new JSONObject();
		Utils.JSONPut(params, "lang", lang);
		// Later requests carry the new lang; modules are told on the pool, not on the caller's
		// thread.
		Request.Data.ApplyDefaultData(params);

		PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.ForEach(modules, new Utils.SimpleAction<Module>()
				{
					@Override
					protected void simplePerform(Module module)
					{
						module.OnLanguageChanged(lang);
					}
				});
			}
		}, 0);
	}

	@Keep
	public void ReportError(final String message, final boolean send)
	{
		// Sent as its own "err" request through the connection, outside the refresh session; send
		// picks request.Sync() over request.Start().
		JSONObject data = new JSONObject();

		Utils.JSONPut(data, "cm", "err");
		Utils.JSONPut(data, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(data, "version", Device.APP_VERSION);

		Utils.JSONPut(data, "os", android.os.Build.VERSION.RELEASE);
		Utils.JSONPut(data, "device", Build.BRAND + " " + Build.MODEL);

		Utils.JSONPut(data, "msg", Base64.encode(message.getBytes()));
		Utils.JSONPut(data, "did", Device.DEVICE_ID);
		Utils.JSONPut(data, "aid", Device.ANDROID_ID);
		Utils.JSONPut(data, "idfa", Device.ADVERTISING_ID);

		Request request = connection.Request(new Request.Data(data, false));
		if(send)
			request.Sync();
		else
			request.Start();
	}

	/**
	 Returns module referenced by its name or null if it was not found or was dead.
	 @param name Name of module
	 */
	@Keep
	public Module GetModule(String name)
	{
		synchronized(modules)
		{
			// Linear search returning the first live module whose name matches; a null name never
			// matches.
			for(int i = 0;i < modules.size();i++)
			{
				Module module = modules.get(i).get();
				if(module == null)
					continue;
				if(module.GetName().equals(name))
					return module;
			}
		}

		return null;
	}

	/**
	 Add internal event listener. To remove use {@link #RemoveInternalEventsListener(IInternalCommunicatorEvents)}.
	 */
	public void AddInternalEventsListener(IInternalCommunicatorEvents listener)
	{
		internalEventsListeners.Add(listener);
	}

	/**
	 Remove internal event listener. To add use {@link #AddInternalEventsListener(IInternalCommunicatorEvents)}.
	 */
	public void RemoveInternalEventsListener(IInternalCommunicatorEvents listener)
	{
		internalEventsListeners.Remove(listener);
	}

	/**
	 * Called once per ID source: Android ID from the constructor, IMEI from the permission
	 * callbacks (null on failure), advertising ID when AdSystem delivers it. Sets the Device
	 * fields and default request data, then either keeps the stashed source's ID or, once enough
	 * sources have reported, picks the best ID, saves it and announces it.
	 */
	private void NewDeviceIdGenerated(String deviceIdentification, DeviceIdFlag flag)
	{
		String stashedId = GetDeviceIdFromStash();
		long stashedDeviceIdType = GetDeviceIdTypeFromStash();
		boolean finish = true;
		boolean idValuesEquals = flag.value() == stashedDeviceIdType;
		boolean hasStashedId = stashedDeviceIdType != DeviceIdFlag.DEVICE_ID_NONE.value() && !stashedId.isEmpty();
		// A null ID from the stashed source reuses the stashed value. Example: stashed type 1 with
		// an ID and phone permission denied keeps that IMEI.
		if(hasStashedId && deviceIdentification == null && idValuesEquals)
			deviceIdentification = stashedId;

		switch(flag)
		{
		case DEVICE_ID_IMEI:
			if(deviceIdentification != null)
			{
				Device.IMEI = deviceIdentification;
				// IMEI replaces any earlier DEVICE_ID; finish stays true.
				Device.DEVICE_ID = deviceIdentification;

				JSONObject data = new JSONObject();
				Utils.JSONPut(data, "did", Device.DEVICE_ID);

				Request.Data.ApplyDefaultData(data);
			}
			break;
		case DEVICE_ID_AID:
			if(deviceIdentification != null)
			{
				Device.ANDROID_ID = deviceIdentification;
				// Android ID becomes DEVICE_ID only when none is set, so an IMEI already set
				// stays.
				Device.DEVICE_ID = Device.DEVICE_ID == null ? Device.ANDROID_ID : Device.DEVICE_ID;

				JSONObject data = new JSONObject();
				Utils.JSONPut(data, "did", Device.DEVICE_ID);
				Utils.JSONPut(data, "aid", Device.ANDROID_ID);

				Request.Data.ApplyDefaultData(data);
			}
			finish = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
			break;
		case DEVICE_ID_IDFA:
			if(deviceIdentification != null)
			{
				Device.ADVERTISING_ID = deviceIdentification;

				JSONObject data = new JSONObject();
				Utils.JSONPut(data, "idfa", Device.ADVERTISING_ID);

				Request.Data.ApplyDefaultData(data);
			}
			// Advertising ID finishes only after IMEI and Android ID have both reported.
			finish = finish &&
				DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) &&
				DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID);
			break;
		default:
			finish = false;
			break;
		}

		boolean passToModules = false;
		// When a source was chosen earlier, only that source sets deviceId; a changed value is
		// saved again and INITIALISED is set at once.
		if(deviceIdType == flag.value())
		{
			if(!deviceId.equals(deviceIdentification))
				StashDeviceId(deviceIdentification, flag.value());
			deviceId = deviceIdentification == null ? "" : deviceIdentification;
			passToModules = true;
			synchronized(lock)
			{
				moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}
		deviceIdStatus |= flag.value();

		boolean start;
		synchronized(lock)
		{
			start = moduleStatus.contains(ModuleStatus.INITIATED);
			// Picking runs only when no source is chosen yet, and add returns false if INITIALISED
			// is already set, so it runs at most once.
			finish = finish && deviceIdType == 0;
			if(finish)
				finish = moduleStatus.add(ModuleStatus.INITIALISED);
		}
		if(finish)
		{
			// Find best possible device id to stash
			String deviceId = Device.IMEI,
					androidId = Device.ANDROID_ID,
					advertisingId = Device.ADVERTISING_ID;

			// Priority IMEI, then Android ID, then advertising ID; if all are null, deviceIdType
			// stays 0 and deviceId is unchanged.
			if(deviceId != null)
			{
				this.deviceId = deviceId;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
			}
			else if(androidId != null)
			{
				this.deviceId = androidId;
				deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
			}
			else if(advertisingId != null)
			{
				this.deviceId = advertisingId;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
			}
			StashDeviceId(this.deviceId, deviceIdType);
			passToModules = true;
		}

		if(passToModules)
		{
			Device.GENERATED_DEVICE_ID = deviceId;
			Provider.AnnounceGeneratedDeviceId(deviceId);
			AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
						listener.OnCommunicatorDeviceIdLoaded();
				}
			});
			// A Start that came before INITIALISED is retried now.
			if(start)
				Start();
		}
	}

	private String GetDeviceIdFromStash()
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return "";
		// "" when nothing is stashed or AdSystem is gone.
		return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystemDeviceId", "");
	}

	private long GetDeviceIdTypeFromStash()
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return 0;
		return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemDeviceIdType", 0);
	}

	private long GetLastResponseSaveTime()
	{
		AdSystem adSystem = this.adSystem.get();
		return adSystem == null ? 0 : adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseSavedOn", 0);
	}

	private long GetLastResponseUpdateTime()
	{
		AdSystem adSystem = this.adSystem.get();
		return adSystem == null ? 0 : adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseUpTime", 0);
	}

	private void StashDeviceId(String deviceIdentification, long deviceIdType)
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;
		synchronized(lock)
		{
			SharedPreferences.Editor editor = adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("AdSystemDeviceId", deviceIdentification);
			editor.putLong("AdSystemDeviceIdType", deviceIdType);
			editor.apply();
		}
	}

	/**
	 * With no connection it marks CANCELED_REFRESH and gives up without a retry, leaving OnConnect
	 * to restart. Otherwise it blocks while paused, takes a new index, lets each module add its
	 * part to one JSON query, adds test mode fields and sends it.
	 */
	@SuppressLint("UseSparseArrays")
	private void RefreshSession()
	{
		boolean cancel = false;
		synchronized(lock)
		{
			if(!moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION))
			{
				if(LogLevelEnabled(ELogLevels.ALL))
					Log.d("AdSystem: Communicator", "Cancel session: No internet connection!");
				moduleStatus.add(ModuleStatus.CANCELED_REFRESH);
				cancel = true;
			}
		}
		if(cancel)
		{
			RefreshFail(0, false);
			return;
		}

		// Wait while the app is in background
		synchronized(lock)
		{
			// Loops because a wakeup or a swallowed interrupt must re-check PAUSED.
			while(moduleStatus.contains(ModuleStatus.PAUSED))
			{
				try
				{
					lock.wait();
				}
				catch(InterruptedException e)
				{
				}
			}
		}

		final int refreshIndex;
		synchronized(lock)
		{
			refreshIndex = ++nextRefreshIndex;
		}
		final boolean isTestMode = IsTestMode();

		final JSONObject values = new JSONObject();
		Utils.ForEach(modules, new Utils.SimpleAction<Module>()
		{
			@Override
			protected void simplePerform(Module module)
			{
				module.BuildRefreshQuery(refreshIndex, values, isTestMode);
			}
		});
		AddTestModeParametersToRequest(values);
		// Set after the modules run, so "cm" is always "ss" whatever a module wrote.
		Utils.JSONPut(values, "cm", "ss");
		session.Request(new Request.Data(values), refreshIndex);
	}

	/**
	 * Index 0 means no request was sent, so modules are not told; repeat schedules a retry after
	 * 60 seconds.
	 */
	private void RefreshFail(final int refreshIndex, boolean repeat)
	{
		AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if(listener != null)
					listener.OnCommunicatorResponseReceiveFailed();
			}
		});
		if(refreshIndex != 0)
			Utils.ForEach(modules, new Utils.SimpleAction<Module>()
			{
				@Override
				protected void simplePerform(Module module)
				{
					module.RefreshFailed(refreshIndex);
				}
			});
		if(repeat)
			AddRefreshTask(60, false, true);
	}

	/**
	 * OnStop sets PAUSED, which blocks the next refresh; OnStart clears it and wakes that thread.
	 * OnResume and OnPause add and remove the network receiver.
	 */
	private class AdSystemService implements AdSystem.IAdSystemNotification
	{
		@Override
		public void OnCreate()
		{
		}

		@Override
		public void OnDestroy()
		{
		}

		@Override
		public void OnStart()
		{
			boolean start = false;
			synchronized(lock)
			{
				// The woken refresh can only run after this block releases lock, by which time
				// PAUSED is gone.
				lock.notifyAll();
				if(moduleStatus.remove(ModuleStatus.PAUSED) && moduleStatus.contains(ModuleStatus.STARTED))
					start = true;
			}
			if(start)
				AddRefreshTask(0, true, false);
		}

		@Override
		public void OnResume()
		{
			RegisterNetworkStatusListener();
			UpdateNetworkStatus();
		}

		@Override
		public void OnStop()
		{
			synchronized(lock)
			{
				moduleStatus.add(ModuleStatus.PAUSED);
			}
		}

		@Override
		public void OnPause()
		{
			UnregisterNetworkStatusListener();
		}

		@Override
		public void OnPlayerIdSet(String playerId)
		{
			//no-op
		}

		@Override
		public void OnRemotePushNotificationsTokenSet(String token)
		{
			//no-op
		}

		@Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data)
		{
			//no-op
		}

		@Override
		public void OnAdvertisingIdReceived()
		{
			// The advertising ID arrives later and is reported as the IDFA source.
			NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
		}
	}

	protected boolean HasFocus()
	{
		synchronized(lock)
		{
			return !moduleStatus.contains(ModuleStatus.PAUSED);
		}
	}

	/**
	 * Delay is in milliseconds, unlike AddRefreshTask's seconds; exceptions are caught and logged
	 * only at DETAILED level.
	 */
	protected void PushTask(final Runnable task, long milis)
	{
		if(executor.isShutdown())
			return;
		executor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				catch(Throwable e)
				{
					if(LogLevelEnabled(ELogLevels.DETAILED))
					{
						Log.e(TAG, "Exception while performing task");
						e.printStackTrace();
					}
				}
			}
		}, milis, TimeUnit.MILLISECONDS);
	}

	/**
	 * The module gets the current language at once; if the communicator is already started it is
	 * started and refilled from the saved response on the caller's thread.
	 */
	protected void SetModule(Module module)
	{
		// The list is locked as Utils.ForEach locks it, since refresh tasks walk it on the pool.
		synchronized(modules)
		{
			modules.add(new WeakReference<Module>(module));
		}
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d(TAG, module.GetName() + " module now connected to AdSystem");
		module.OnLanguageChanged((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

		boolean refresh = false;
		synchronized(lock)
		{
			if(moduleStatus.contains(ModuleStatus.STARTED))
				refresh = true;
		}
		if(refresh)
		{
			module.Start();
			module.RefreshFromCache(GetLastResponseJson(), GetLastResponseSaveTime(), GetLastResponseUpdateTime());
		}
	}

	protected void RemoveModule(Module module)
	{
		synchronized(modules)
		{
			for(int i = 0;i < modules.size();i++)
			{
				Module obj = modules.get(i).get();
				// Compared by identity; only the first match is removed, and dead references stay.
				if(obj == module)
				{
					modules.remove(i);
					if(LogLevelEnabled(ELogLevels.ALL))
						Log.w(TAG, module.GetName() + " module now disconnected from AdSystem");
					break;
				}
			}
		}
	}

	/**
	 * Non-repeat requests are dropped when tasks are pending: the limit is 0, or 1 when
	 * afterRefresh. Example: count 1 with afterRefresh true gives 1 > 1, false, so it schedules;
	 * with afterRefresh false it is dropped.
	 */
	private void AddRefreshTask(long after, boolean repeat, boolean afterRefresh)
	{
		synchronized(lock)
		{
			if(!repeat && refreshTaskCount > (afterRefresh ? 1 : 0))
				return;
			++refreshTaskCount;
		}
		if(executor.isShutdown())
			return;
		executor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Communicator.this.RefreshSession();
				}
				catch(Throwable e)
				{
					if(LogLevelEnabled(ELogLevels.DETAILED))
					{
						Log.e(TAG, "Exception while performing task");
						e.printStackTrace();
					}
				}
				synchronized(lock)
				{
					// Decremented only after RefreshSession returns, including any time spent
					// waiting out a pause.
					--refreshTaskCount;
				}
			}
		}, after, TimeUnit.SECONDS);
	}

	/**
	 * add and remove return whether the set changed, so OnConnect and OnDisconnect run only on a
	 * real change.
	 */
	private void UpdateNetworkStatus()
	{
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;
		ConnectivityManager connectivityManager =
			(ConnectivityManager)adSystem.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		boolean update;
		synchronized(lock)
		{
			if(connected)
				update = moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION);
			else
				update = moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
		if(update)
		{
			synchronized(lock)
			{
				connected = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
			}
			if(connected)
				OnConnect();
			else
				OnDisconnect();
		}
	}

	private void RegisterNetworkStatusListener()
	{
		synchronized(lock)
		{
			// The flag makes registering a no-op when already registered, since both the
			// constructor and OnResume call it.
			if(!moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER))
				return;
		}
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d("AdSystem: Communicator", "Registering network status listener!");
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;
		adSystem.GetActivity().registerReceiver(networkStateReceiver, filter);
	}

	private void UnregisterNetworkStatusListener()
	{
		synchronized(lock)
		{
			// A no-op unless registered; a platform error about an unknown receiver is only
			// logged.
			if(!moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER))
				return;
		}
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d("AdSystem: Communicator", "Unregistering network status listener!");
		AdSystem adSystem = this.adSystem.get();
		if(adSystem == null)
			return;
		try
		{
			adSystem.GetActivity().unregisterReceiver(networkStateReceiver);
		}
		catch(IllegalArgumentException exception)
		{
			Log.e("AdSystem: Communicator", "Exception while unregistering network status listener: Listener wasn't registered before!");
		}
	}

	private void OnConnect()
	{
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d("AdSystem: Communicator", "Connected to internet!");
		boolean refresh = false;
		synchronized(lock)
		{
			// Refreshes only if one was canceled for lack of network; otherwise the normal
			// schedule continues.
			if(moduleStatus.remove(ModuleStatus.CANCELED_REFRESH))
				refresh = true;
		}
		if(refresh)
		{
			if(LogLevelEnabled(ELogLevels.ALL))
				Log.d("AdSystem: Communicator", "Restarting session: Internet connection restored!");
			AddRefreshTask(0, false, false);
		}
	}

	private void OnDisconnect()
	{
		if(LogLevelEnabled(ELogLevels.ALL))
			Log.d("AdSystem: Communicator", "Lost connection!");
	}

	boolean LogLevelEnabled(ELogLevels logLevel)
	{
		Object level = parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
		// A missing or non-Integer setting counts as NONE; a level is enabled when its value is at
		// most the configured one.
		if(level == null ||
			!(level instanceof Integer))
			level = ELogLevels.NONE.asInt();
		return logLevel.asInt() <= (Integer)level;
	}

	protected Connection DefaultConnection()
	{
		return connection;
	}

	private void AddCallback(Runnable r)
	{
		AdSystem adSystem = this.adSystem.get();
		// Callbacks are dropped once AdSystem has been collected.
		if(adSystem == null)
			return;
		adSystem.AddCallback(r);
	}

	private void UpdateTriedObvovelGames(JSONObject serverResponse)
	{
		// A null response or missing "DeviceApps" gives an empty list; missing entries become "".
		List<String> newTriedGames = new ArrayList<String>();

		if(serverResponse != null)
		{
			JSONArray jsonArray = serverResponse.optJSONArray("DeviceApps");
			if(jsonArray != null)
			{
				for(int i = 0; i < jsonArray.length(); i++)
				{
					String packageName = jsonArray.optString(i, "");
					newTriedGames.add(packageName);
				}
			}
		}

		synchronized(triedObvovelGamesLock)
		{
			triedObvovelGames = newTriedGames;
		}
	}

	private void UpdateTestModeStatus(final JSONObject lastServerResponse)
	{
		final boolean wasTestMode;
		final boolean testModeStatus;

		synchronized(lock)
		{
			wasTestMode = IsTestMode();
			// Only the key's presence counts, not its value.
			if(lastServerResponse.has("TestMode"))
				moduleStatus.add(ModuleStatus.TEST_MODE);
			else
				moduleStatus.remove(ModuleStatus.TEST_MODE);
			testModeStatus = IsTestMode();
		}

		// Listeners hear only real changes, after lock is released.
		if(wasTestMode != testModeStatus)
			internalEventsListeners.ForEach(new Delegates.Action<IInternalCommunicatorEvents>()
			{
				@Override
				public void perform(IInternalCommunicatorEvents delegate)
				{
					delegate.OnTestModeChanged(testModeStatus);
				}
			});
	}

	private void AddTestModeParametersToRequest(JSONObject jsonObject)
	{
		if(IsTestMode())
		{
			AddExternalSdkVersionsToRequest(jsonObject);
			AddPlayerIdToRequest(jsonObject);
		}
	}

	private void AddExternalSdkVersionsToRequest(JSONObject jsonObject)
	{
		final JSONObject externalSdkVersions = new JSONObject();
		// A missing "version" key gives "-".
		if(firebaseAnalyticsVersion == null)
		{
			final Properties versionProperties = Utils.ReadPropertiesFile("firebase-analytics.properties");
			firebaseAnalyticsVersion = versionProperties.getProperty("version", "-");
		}
		Utils.JSONPut(externalSdkVersions, "Firebase Analytics", firebaseAnalyticsVersion);

		Class<?> facebookSdkClass = null;
		try
		{
			facebookSdkClass = Class.forName("com.facebook.FacebookSdk");
		}
		catch(final Exception e)
		{
		}

		// "-" when the Facebook SDK class is absent, "Unknown" when it exists but the version call
		// fails or returns null.
		String facebookVersion = "-";
		if(facebookSdkClass != null)
		{
			facebookVersion = "Unknown";
			try
			{
				final Object rawFacebookVersion = facebookSdkClass.getMethod("getSdkVersion").invoke(null);
				if(rawFacebookVersion != null)
					facebookVersion = (String)rawFacebookVersion;
			}
			catch(final Exception e)
			{
				e.printStackTrace();
			}
		}
		Utils.JSONPut(externalSdkVersions, "Facebook", facebookVersion);

		Utils.JSONPut(jsonObject, "External SDK versions", externalSdkVersions);
	}

	private void AddPlayerIdToRequest(JSONObject jsonObject)
	{
		final String playerId = AdSystem.GetInstance().GetPlayerId();
		// Read from the AdSystem singleton; "-" when no player ID is set.
		Utils.JSONPut(jsonObject, "Player ID", playerId == null ? "-" : playerId);
	}
}
