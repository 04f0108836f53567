/*
 * Acts as the process-wide hub that ad modules reach through the static instance, which the
 * constructor sets. The host activity's static lifecycle hooks fan out to weakly held
 * IAdSystemNotification listeners. Deep-link URIs are forwarded to the Adjust SDK by reflection,
 * when that SDK is present. Callbacks handed to AddCallback either run at once or wait in a queue
 * until ExecuteCallbacks drains them, depending on callbacksCount. Runtime permission requests run
 * one at a time: below API 23 they are accepted at once; from API 23 a queue is served through an
 * optional rationale dialog and a headless fragment that receives the system result.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.junit.Assert;

public class AdSystem
{
	/**
	 * Set by the constructor, so the most recently created AdSystem wins; the static lifecycle
	 * hooks silently do nothing while it is null.
	 */
	static AdSystem instance = null;

	public enum EMarket {
		GOOGLE, AMAZON
	}
	
	private final Activity activity;
	/**
	 * 0 (EXECUTE_CALLBACK_NONE) runs callbacks inline in AddCallback, -1 (EXECUTE_CALLBACK_ALL)
	 * lets ExecuteCallbacks drain the whole queue, and a positive n caps each ExecuteCallbacks
	 * call at n callbacks.
	 */
	private final int callbacksCount;
	private final Queue<Runnable> callbacksQueue;
	/**
	 * Weak references keep listeners collectable; the set itself is the lock for every read and
	 * write.
	 */
	private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<WeakReference<IAdSystemNotification>>(); 
	private PermissionDialogListener permissionDialogListener = null;
	/**
	 * volatile so GetPlayerId on another thread sees the latest value written by SetPlayerId.
	 */
	private volatile String playerId = null;
	private volatile String remotePushNotifToken = null;
	private Communicator communicator = null;
	private LinearLayout bannersLayout = null;
	private RelativeLayout rootView = null;
	private Privacy privacy = null;
	/**
	 * Lets AddListener replay OnAdvertisingIdReceived to listeners registered after the ID
	 * arrived.
	 */
	private boolean advertisingIDReceived=false;

	public static final int EXECUTE_CALLBACK_ALL = -1;
	public static final int EXECUTE_CALLBACK_NONE = 0;

	

	public interface IAdSystemNotification
	{
		void OnCreate();
		void OnStart();
		void OnResume();
		void OnPause();
		void OnStop();
		void OnDestroy();
		void OnPlayerIdSet(String playerId);
		void OnRemotePushNotificationsTokenSet(String token);
		void OnActivityResult(int requestCode, int resultCode, Intent data);
		void OnAdvertisingIdReceived();
	}

	/**
	 * instance is assigned before Provider.RegisterDefault and Device.Init run, so any lookup of
	 * AdSystem.instance during them finds this object.
	 */
	private AdSystem(final Activity activity, PermissionDialogListener permissionDialogListener, EMarket marketType, int callbacksCount)
	{
		this.permissionDialogListener = permissionDialogListener;
		this.callbacksCount = callbacksCount;
		this.activity = activity;
		instance = this;
		privacy =  new Privacy();
		// The queue exists only in deferred mode; AddCallback and ExecuteCallbacks touch it only
		// on that path.
		callbacksQueue = (callbacksCount != EXECUTE_CALLBACK_NONE) ? new LinkedList<Runnable>() : null;

		Provider.RegisterDefault();

		Device.Init(this, activity, marketType, new Runnable() {
			@Override
			public void run() {
				OnAdvertisingIdReceived();
			}
		});
	}

	public static AdSystem CreateAdSystemInstance(Activity activity, EMarket marketType, int callbacksCount)
	{
		return new AdSystem(activity, null, marketType, callbacksCount);
	}

	public static AdSystem CreateAdSystemInstance(Activity activity, PermissionDialogListener permissionDialogListener, EMarket marketType, int callbacksCount)
	{
		return new AdSystem(activity, permissionDialogListener, marketType, callbacksCount);
	}

	public static boolean IsCreated()
	{
		return instance != null;
	}

	/**
	 * Listeners are notified only when an instance exists, but the deep-link forwarding below runs
	 * either way.
	 */
	public static void OnCreate(final Activity mainActivity, Bundle savedInstanceState) {
		final AdSystem instance = AdSystem.instance;

		if (instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification item) {
					item.OnCreate();
				}
			});


		// DeepLinks for Adjust
		Intent launchIntent = mainActivity.getIntent();
		if (launchIntent != null) {
			// getData may be null when the launch intent carries no URI; it is passed on
			// unchanged.
			Uri adjustDeepLink = launchIntent.getData();
			PassDeepLinkToAdjust(adjustDeepLink, mainActivity.getApplicationContext());
		}
	}

	public static void OnStart(final Activity mainActivity)
	{
		final AdSystem instance = AdSystem.instance;
		if (instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnStart();
            }
        });
	}

	public static void OnResume(final Activity mainActivity)
	{
		final AdSystem instance = AdSystem.instance;
		if (instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnResume();
            }
        });
	}

	public static void OnStop(final Activity mainActivity)
	{
		final AdSystem instance = AdSystem.instance;
		if (instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnStop();
            }
        });
	}

	public static void OnPause(final Activity mainActivity)
	{
		final AdSystem instance = AdSystem.instance;
		if (instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnPause();
            }
        });
	}

	public static void OnDestroy(final Activity mainActivity)
	{
		final AdSystem instance = AdSystem.instance;
		if (instance == null)
			return;

		instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification item) {
				item.OnDestroy();
			}
		});
	}

	/**
	 * Forwards only the new intent's URI; listeners get no notification here.
	 */
	public static void OnNewIntent(final Activity mainActivity, Intent intent) {
		if (intent != null) {
			Uri adjustDeepLink = intent.getData();
			PassDeepLinkToAdjust(adjustDeepLink, mainActivity.getApplicationContext());
		}
	}

	public static void OnActivityResult(final Activity mainActivity, final int requestCode, final int resultCode, final Intent data)
	{
		final AdSystem instance = AdSystem.instance;
		if (instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnActivityResult(requestCode, resultCode, data);
            }
        });
	}

	public static void OnDeepLinkActivated(final Activity mainActivity, String deepLink) {
		if (mainActivity == null || deepLink == null)
			return;

		Uri adjustDeepLink = Uri.parse(deepLink);
		// Unlike the other hooks, this passes the activity itself rather than its application
		// context.
		PassDeepLinkToAdjust(adjustDeepLink, mainActivity);
	}


	public void OnAdvertisingIdReceived(){

		// The flag is set before broadcasting, so a listener added during the broadcast, which
		// iterates a copy, still gets the call through AddListener.
		advertisingIDReceived=true;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification item) {
				item.OnAdvertisingIdReceived();
			}
		});
	}

	


	protected void AddListener(IAdSystemNotification instance)
	{
		synchronized (listeners)
		{
			// WeakReference uses identity equality, so adding the same listener twice stores two
			// entries and it is then notified twice per event.
			listeners.add(new WeakReference<IAdSystemNotification>(instance));
		}

		if (advertisingIDReceived)
			instance.OnAdvertisingIdReceived();
	}

	protected void RemoveListener(final IAdSystemNotification instance)
	{
		synchronized (listeners)
		{
			Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
				@Override
				public boolean perform(IAdSystemNotification notification) {
					return notification == instance;
				}
			});
		}
	}


	/**
	 * Actions run on a copy outside the lock, so a listener may add or remove listeners without a
	 * ConcurrentModificationException; references in the set that Utils.ForEach returns are then
	 * removed from the live set.
	 */
	private void ForEachListener(final Utils.Action<IAdSystemNotification> action)
	{
		Set<WeakReference<IAdSystemNotification>> listenersCopy;

		synchronized (listeners)
		{
			listenersCopy = new HashSet<WeakReference<IAdSystemNotification>>(listeners);
		}

		Set<WeakReference<IAdSystemNotification>> toRemove = Utils.ForEach(listenersCopy, action);


		synchronized (listeners)
		{
			listeners.removeAll(toRemove);
		}
	}

	public void SetBannersLayout(LinearLayout bannersLayout) {
		this.bannersLayout = bannersLayout;
	}

	public void SetRootView(RelativeLayout rootView)
	{
		this.rootView = rootView;
	}

	@Keep
	public static AdSystem GetInstance() {
		// The JUnit assertion throws AssertionError when no AdSystem has been created.
		Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);

		return instance;
	}

	/**
	 * The batch size is fixed before running: with 5 queued and callbacksCount 3, three run and 3
	 * is returned; with -1, all 5 run. Callbacks queued while the batch runs wait for the next
	 * call.
	 */
	@Keep
	public int ExecuteCallbacks()
	{
		if (callbacksCount == EXECUTE_CALLBACK_NONE)
		{
			Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count " + EXECUTE_CALLBACK_NONE + ".");

			return EXECUTE_CALLBACK_NONE;
		}


		Assert.assertNotNull(callbacksQueue);

		int toExecute;
		synchronized (callbacksQueue)
		{
			toExecute = callbacksQueue.size();
			toExecute = Math.min(toExecute, (callbacksCount == EXECUTE_CALLBACK_ALL ? toExecute : callbacksCount));
		}

		final int executed = toExecute;

		while (toExecute-- > 0)
		{
			Runnable callback = null;
			// The lock is held only around each poll, so callbacks may queue further callbacks
			// without deadlocking.
			synchronized (callbacksQueue)
			{
				callback = callbacksQueue.poll();
			}

			// A failing callback is logged and printed, and the remaining callbacks in the batch
			// still run.
			try {
				callback.run();
			}
			catch (Throwable e)
			{
				if (IsInDebugMode()) {
					Log.e("AdSystem", "Exception while executing callback!");
				}

				e.printStackTrace();
			}
		}

		return executed;
	}

	@Keep
	public String GetVersion()
	{
		return Version.GetVersion();
	}

	/**
	 * Every call stores the ID and notifies all live listeners, even if the value is unchanged.
	 */
	@Keep
	public void SetPlayerId(final String playerId)
	{
		Log.d("AdSystem", "SetPlayerId: Updated player ID to \"" + playerId + "\".");

		this.playerId = playerId;

		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification item) {
				item.OnPlayerIdSet(playerId);
			}
		});
	}

	@Keep
	public void SetRemotePushNotificationsToken(final String remotePushToken)
	{
		this.remotePushNotifToken = remotePushToken;

		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification item) {
				item.OnRemotePushNotificationsTokenSet(remotePushToken);
			}
		});
	}

	public String GetPlayerId()
	{
		return playerId;
	}

	public String GetRemotePushNotificationsToken()
	{
		return remotePushNotifToken;
	}

	public void SetCommunicator(Communicator communicator)
	{
		this.communicator = communicator;
	}

	public Communicator GetCommunicator()
	{
		return communicator;
	}

	public boolean IsTestMode()
	{
		// Test mode is off until a communicator is set.
		return communicator != null ? communicator.IsTestMode() : false;
	}

	public Activity GetActivity() {
		return activity;
	}

	public LinearLayout GetBannersLayout()
	{
		return bannersLayout;
	}

	public RelativeLayout GetRootView()
	{
		return rootView;
	}

	protected boolean IsInDebugMode()
	{
		return (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Keep
	public void SetPermissionDialogListener(PermissionDialogListener listener)
	{
		permissionDialogListener = listener;
	}

	public void RequestPermission(String permission, Runnable acceptListener, Runnable declineListener)
	{
		PermissionRequest.getPermissionRequest().RequestPermission(permission, acceptListener, declineListener);
	}

	/**
	 * In deferred mode this returns the queue's offer result; in inline mode the callback runs
	 * right away, any Throwable is printed, and false is returned even when the callback
	 * succeeded.
	 */
	protected boolean AddCallback(Runnable callback)
	{
		if (callbacksCount != EXECUTE_CALLBACK_NONE)
		{
			Assert.assertNotNull(callbacksQueue);

			synchronized (callbacksQueue)
			{
				return callbacksQueue.offer(callback);
			}
		}
		else
		{
			try {
				callback.run();
			}
			catch (Throwable e)
			{
				if (IsInDebugMode()) {
					Log.e("AdSystem", "Exception while execting callback!");
				}

				e.printStackTrace();
			}

			return false;
		}
	}

	@Keep
	public Privacy GetPrivacy()
	{
		return privacy;
	}

	/**
	 * A missing Adjust class is ignored silently, which makes the SDK optional; the static
	 * appWillOpenUrl(Uri, Context) is invoked with a null target, and other failures are only
	 * printed.
	 */
	private static void PassDeepLinkToAdjust(Uri deepLink, Context appContext) {
		Class<?> adjustClass = null;
		try {
			adjustClass = Class.forName("com.adjust.sdk.Adjust");
		} catch (Exception e) {}

		if (adjustClass != null) {
			try {
				Method appWillOpenUrl = adjustClass.getMethod("appWillOpenUrl", Uri.class, Context.class);
				appWillOpenUrl.invoke(null, deepLink, appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The app shows its own rationale UI and must run exactly one of the two runnables, which
	 * drives the request queue onward.
	 */
	public interface PermissionDialogListener
	{
		void OnRequestPermissionDialog(String permission, Runnable acceptListener, Runnable declineListener);
	}

	/**
	 * Built lazily on first use and cached, so the SDK-level choice and the fragment creation
	 * happen only once.
	 */
	private static abstract class PermissionRequest
	{
		private static PermissionRequest reqInstance = null;

		public static PermissionRequest getPermissionRequest()
		{
			if (reqInstance == null)
			{
				reqInstance = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? new AdSystem.PermissionRequest.PermissionRequestBase() : new AdSystem.PermissionRequest.PermissionRequestMarshmallow();
			}

			return reqInstance;
		}

		public abstract void RequestPermission(String permission, Runnable acceptListener, Runnable declineListener);

		/**
		 * Below API 23 permissions are granted at install time, so the accept runnable runs at
		 * once and the decline runnable never does.
		 */
		private static class PermissionRequestBase extends PermissionRequest
		{
			@Override
			public void RequestPermission(String permission, Runnable acceptListener, Runnable declineListener)
			{
				if (acceptListener != null)
					acceptListener.run();
			}
		}

		/**
		 * Only one request is active in current; later ones wait in queue. dialogVisible stops the
		 * fragment's onResume from starting a system prompt while the app's rationale dialog is
		 * showing.
		 */
		@TargetApi(23)
		private static class PermissionRequestMarshmallow extends PermissionRequest
		{
			private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<Pair<String, Pair<Runnable, Runnable>>>();
			private Pair<String, Pair<Runnable, Runnable>> current = null;
			private boolean dialogVisible = false;

			/**
			 * Needs an AdSystem to exist already; it registers itself as the fragment's handler
			 * and adds the headless fragment to that activity.
			 */
			PermissionRequestMarshmallow()
			{
				Assert.assertNotNull(AdSystem.instance);

				PermissionRequestFragment.setHandler(this);
				PermissionRequestFragment.createFragment(AdSystem.instance.GetActivity());
			}

			@Override
			public void RequestPermission(final String permission, Runnable acceptListener, final Runnable declineListener)
			{
				Assert.assertNotNull(AdSystem.instance);

				final Pair<String, Pair<Runnable, Runnable>> pair = Pair.create(permission, Pair.create(acceptListener, declineListener));

				// A request starts right away only when none is active; otherwise Next picks it up
				// later.
				if (current == null)
				{
					current = pair;

					Runnable dialogAcceptListener = new Runnable() {
						@Override
						public void run() {
							dialogVisible = false;

							// if permission granted = call listeners, if denied = show permission dialog again
							RequestSystemPermission(permission);
						}
					};

					// The app's dialog is used only when Android advises showing a rationale and a
					// listener was supplied; otherwise the system prompt is requested directly.
					if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(permission) && AdSystem.instance.permissionDialogListener != null)
					{
						dialogVisible = true;

						AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(permission, dialogAcceptListener, new Runnable() {
							@Override
							public void run() {
								dialogVisible = false;

								if (declineListener != null)
									declineListener.run();

								Next();
							}
						});
					}
					else
					{
						dialogAcceptListener.run();
					}
				}
				else
				{
					queue.offer(pair);
				}
			}

			/**
			 * An already granted permission completes at once without a prompt. If RequestS cannot
			 * start the prompt because no fragment is attached or it is not resumed, the request
			 * stays in current and the fragment's onResume retries it through NextPermission.
			 */
			private void RequestSystemPermission(String permission)
			{
				Assert.assertNotNull(AdSystem.instance);

				if (AdSystem.instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
				{
					OnResult(permission, true);
				}
				else
				{
					PermissionRequestFragment.RequestS(permission);
				}
			}

			/**
			 * Results for a permission other than the active one are ignored and the queue is not
			 * advanced.
			 */
			public void OnResult(String permission, boolean granted)
			{
				if (current != null && permission.equals(current.first))
				{
					Runnable callback = granted ? current.second.first : current.second.second;
					if (callback != null)
					{
						callback.run();
					}

					Next();
				}
			}

			/**
			 * Queue.poll returns null on an empty queue. Queued permissions that are already
			 * granted get their accept runnable and are skipped: with [A granted, B denied], A's
			 * accept runs and B becomes current and is prompted.
			 */
			private void Next()
			{
				do
				{
					try
					{
						current = queue.poll();
					}
					catch (NoSuchElementException e) {
						current = null;
					}

					if (current == null)
						return;

					Assert.assertNotNull(AdSystem.instance);

					if (AdSystem.instance.activity.checkSelfPermission(current.first) != PackageManager.PERMISSION_GRANTED)
					{
						break;
					}

					if (current.second.first != null)
					{
						current.second.first.run();
					}
				}
				while (true);

				// Past the loop, current is a permission that is not granted yet, so it follows
				// the same rationale-or-system path as a fresh request.
				if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(current.first) && AdSystem.instance.permissionDialogListener != null)
				{
					dialogVisible = true;

					AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable() {
						@Override
						public void run() {
							dialogVisible = false;

							// if permission granted = call listeners, if denied = show permission dialog again
							RequestSystemPermission(current.first);
						}
					}, new Runnable() {
						@Override
						public void run() {
							dialogVisible = false;

							if (current.second.second != null)
							{
								current.second.second.run();
							}

							Next();
						}
					});
				}
				else
				{
					RequestSystemPermission(current.first);
				}
			}

			/**
			 * Returns null while the rationale dialog is up, so the fragment never stacks a system
			 * prompt on top of it.
			 */
			String NextPermission()
			{
				return (current != null && !dialogVisible) ? current.first : null;
			}
		}
	}


	/**
	 * A headless fragment that is retained across configuration changes; it issues the system
	 * permission prompt and relays the result to the handler, and the static field tracks the
	 * attached copy.
	 */
	@TargetApi(23)
	public static class PermissionRequestFragment extends Fragment
	{
		/**
		 * Results carrying any other request code are ignored.
		 */
		private static int REQUEST_CODE = 15867;
		private static PermissionRequest.PermissionRequestMarshmallow handler = null;
		static PermissionRequestFragment fragment = null;
		/**
		 * The permission prompt in flight; while it is non-null, Request refuses new prompts.
		 */
		private String permission = null;

		public static void createFragment(Activity activity)
		{
			PermissionRequestFragment fragment = new PermissionRequestFragment();

			FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
			trans.add(fragment, "AdSystemPermissionRequestFragment");
			trans.commit();
		}

		public static void setHandler(PermissionRequest.PermissionRequestMarshmallow permissionRequestMarshmallow) {
			handler = permissionRequestMarshmallow;
		}

		@Override
		public void onAttach(Context context)
		{
			// handle double fragment case
			super.onAttach(context);

			// If a different copy was attached earlier, that copy is removed so that only the
			// newest fragment serves requests.
			if (fragment != this)
			{
				if (fragment != null)
				{
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.remove(fragment);
					trans.commit();
				}

				fragment = this;
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();

			// Retries a request that RequestSystemPermission could not start because the fragment
			// was not resumed.
			if (handler != null && permission == null)
			{
				String next = handler.NextPermission();
				if (next != null)
				{
					Request(next);
				}
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Retaining the instance keeps the in-flight permission field through activity
			// recreation.
			setRetainInstance(true);
		}

		@Override
		public void onDetach()
		{
			super.onDetach();

			if (fragment == this)
				fragment = null;
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			if (handler == null)
				return;

			if (requestCode != REQUEST_CODE)
				return;

			if (permission == null)
				return;

			// an interrupted request arrives with empty permissions
			if (permissions.length == 0)
			{
				String r = permission;
				permission = null;
				handler.OnResult(r, false);
				return;
			}

			// A result for a different permission leaves the pending prompt in place.
			if (!permissions[0].equals(permission))
				return;

			String r = permission;
			permission = null;
			handler.OnResult(r, grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}

		public static boolean RequestS(String permission)
		{
			// Returns false when no fragment is attached.
			return fragment == null ? false : fragment.Request(permission);
		}

		public boolean Request(String permission)
		{
			// Returns false, without prompting, when the fragment is not resumed or another prompt
			// is already pending.
			if (!isResumed())
				return false;

			if (this.permission != null)
				return false;

			this.permission = permission;
			requestPermissions(new String[]{permission}, PermissionRequestFragment.REQUEST_CODE);

			return true;
		}
	}
}
