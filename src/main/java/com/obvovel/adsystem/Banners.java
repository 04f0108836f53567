/*
 * Manages a set of banner ad providers inside the shared banners layout and shows at most one
 * provider's view at a time. The constructor builds the providers, adds their views hidden, and
 * subscribes to provider and app lifecycle events. Refresh turns the server's comma-separated
 * "Banner" value into a priority list, and ShowBanner shows the first available provider in that
 * list. Provider load or failure events re-run that choice. While Show is in effect and the app is
 * started, a timer asks every prioritized provider to refresh every 30 seconds.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Keep
public class Banners extends Module
{
	public interface IBanners
	{
		void OnBannersOpen(Parameters.EProviders provider);
		void OnBannersClose(Parameters.EProviders provider);
		void OnBannersLoaded(Parameters.EProviders provider);
		void OnBannersLoadFailed(Parameters.EProviders provider);
	}

	/**
	 * App lifecycle hooks: start resumes the refresh timer if Show is in effect, and stop cancels
	 * it and nulls it so a later StartSchedule can create a new one.
	 */
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
	{
		@Override
		public void OnStart()
		{
			appActive = true;
			StartSchedule();
		}

		@Override
		public void OnStop()
		{
			appActive = false;
			if(timer != null) timer.cancel();
			timer = null;
		}

		@Override
		public void OnActivityResult(int requestCode, int responseCode, Intent data) { }

		@Override public void OnCreate() { }
		@Override public void OnDestroy() { }
		@Override public void OnPause() { }
		@Override public void OnResume() { }
		@Override public void OnPlayerIdSet(String value) { }
		@Override public void OnRemotePushNotificationsTokenSet(String value) { }
		@Override public void OnAdvertisingIdReceived() { }
	};

	/**
	 * Receives events from every provider and forwards each one to the outside listener through
	 * AddCallback, after adjusting which banner is shown where needed.
	 */
	private final IBanners providersListener = new IBanners()
	{
		@Override
		public void OnBannersOpen(final Parameters.EProviders provider)
		{
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.d("AdSystem: Banners", "OnBannersOpen(" + provider + ")");
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if(listener != null) listener.OnBannersOpen(provider);
				}
			});
		}

		@Override
		public void OnBannersClose(final Parameters.EProviders provider)
		{
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.d("AdSystem: Banners", "OnBannersClose(" + provider + ")");
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if(listener != null) listener.OnBannersClose(provider);
				}
			});
		}

		@Override
		public void OnBannersLoaded(final Parameters.EProviders provider)
		{
			if(Communicator().LogLevelEnabled((Parameters.ELogLevels.ALL))) Log.d("AdSystem: Banners", "OnBannersLoaded(" + provider + ")");
			// Walks the priority list from the top until it reaches the shown provider, so only a
			// provider ranked above it (or any ranked one if none is shown) takes over. Example:
			// priorities [A, B], B shown, A loads: A is found before B, B is hidden and ShowBanner
			// picks A.
			for(IBannersService banner : priorities)
			{
				if(banner == currentProvider) break;
				if(((Provider)banner).GetId() == provider.asInt())
				{
					HideBanner();
					ShowBanner();
					break;
				}
			}
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if(listener != null) listener.OnBannersLoaded(provider);
				}
			});
		}

		@Override
		public void OnBannersLoadFailed(final Parameters.EProviders provider)
		{
			if(Communicator().LogLevelEnabled((Parameters.ELogLevels.ALL))) Log.d("AdSystem: Banners", "OnBannersLoadFailed(" + provider + ")");
			// When the shown provider fails, hiding clears currentProvider and ShowBanner falls
			// through to the next available provider in priority order.
			if(currentProvider != null && ((Provider)currentProvider).GetId() == provider.asInt())
			{
				HideBanner();
				ShowBanner();
			}
			GetAdSystem().AddCallback(new Runnable()
			{
				public void run()
				{
					if(listener != null) listener.OnBannersLoadFailed(provider);
				}
			});
		}
	};

	/**
	 * Outside listener; null is allowed, and every forwarded event checks for it.
	 */
	final IBanners listener;
	private Timer timer = null;
	/**
	 * True between Show and Hide; it gates both ShowBanner and the refresh timer.
	 */
	private boolean show = false;
	private boolean appActive = true;
	/**
	 * The provider whose view is visible, or null when none is shown.
	 */
	private IBannersService currentProvider = null;
	private List<IBannersService> priorities = new LinkedList<IBannersService>();
	private IBannersService[] banners = new IBannersService[0];

	@Keep
	public Banners(final Communicator communicator, final IBanners listener, final Map<Integer, Object> parameters)
	{
		super(communicator, "Banners");
		this.listener = listener;

		GetAdSystem().AddListener(adsystemService);

		// Without a banners layout no providers are built, banners stays empty and Show returns at
		// once.
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		if(layout != null)
		{
			List<IBannersService> banners = Provider.BuildAll(Parameters.EModule.BANNERS, parameters, IBannersService.class);
			this.banners = banners.toArray(new IBannersService[banners.size()]);

			for(final IBannersService banner : this.banners)
			{
				banner.BannersAddListener(providersListener);
				// Views are added on the layout's own thread and start as GONE until ShowBanner
				// picks one.
				layout.post(new Runnable()
				{
					public void run()
					{
						layout.addView(banner.BannersGetView());
						banner.BannersGetView().setVisibility(View.GONE);
					}
				});
			}
		}

		PostInit();
	}

	@Override
	@Keep
	public void Release()
	{
		GetAdSystem().RemoveListener(adsystemService);
		if(timer != null) timer.cancel();
		timer = null;

		// Providers are detached and the lists emptied, so a late provider event finds nothing to
		// show.
		for(IBannersService banner : banners) banner.BannersRemoveListener(providersListener);

		currentProvider = null;
		banners = new IBannersService[0];
		priorities = new LinkedList<IBannersService>();

		super.Release();
	}

	@Keep
	public void Show()
	{
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		// A repeated Show is a no-op, so it never starts a second timer or re-shows the banner.
		if(layout == null || show) return;
		show = true;
		StartSchedule();
		layout.post(new Runnable() { public void run() { layout.setVisibility(View.VISIBLE); layout.bringToFront(); }});
		ShowBanner();
	}

	@Keep
	public void Hide()
	{
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		show = false;
		// The timer is cancelled even when there is no layout, so no refreshes keep running after
		// Hide.
		if(timer != null) timer.cancel();
		timer = null;
		if(layout == null) return;
		layout.post(new Runnable() { public void run() { layout.setVisibility(View.GONE); }});
		HideBanner();
	}

	@Keep
	public boolean AllowedToShow()
	{
		return show;
	}

	private void ShowBanner()
	{
		if(!AllowedToShow()) return;
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		if(layout == null) return;
		// Takes only the first provider that reports content available and stops there; if none is
		// available nothing is shown and currentProvider stays as it was.
		for(final IBannersService banner : priorities) if(banner != null && banner.BannersAvailable())
		{
			currentProvider = banner;
			banner.BannersShow();

			layout.post(new Runnable() { public void run()
			{
				View bannerView = banner.BannersGetView();
				bannerView.setVisibility(View.VISIBLE);
				bannerView.setBackgroundColor(0x00000000);
				bannerView.bringToFront();
				bannerView.refreshDrawableState();
			}});
			break;
		}
	}

	private void HideBanner()
	{
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		final IBannersService banner = currentProvider;
		if(banner == null || layout == null) return;

		// Cleared before BannersHide so the field never points at a provider that is being hidden.
		currentProvider = null;
		banner.BannersHide();
		layout.post(new Runnable() { public void run() { banner.BannersGetView().setVisibility(View.GONE); }});
	}

	private void StartSchedule()
	{
		// Runs only while shown and the app is active, and never replaces a running timer.
		if(!show || !appActive || timer != null) return;

		timer = new Timer();
		// The first run fires at once, then every 30000 ms on the timer's thread, refreshing every
		// provider in the current priority list.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				for(IBannersService service : priorities)
				{
					if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.d("AdSystem: Banners", "Requesting " + ((Provider)service).GetName() + " for content.");
					service.BannersRefresh();
				}
			}
		}, 0, 30000);
	}

	@Override
	protected void Refresh(int taskId, JSONObject response)
	{
		// Example: "A,X" where only A matches a built provider gives [A] and logs X as unknown; a
		// missing or empty value gives an empty list, which hides any shown banner.
		String priority = response.optString("Banner");
		List<IBannersService> priorities = new LinkedList<IBannersService>();
		if(!priority.isEmpty())
		{
			String[] names = priority.split(",");
			for(String name : names)
			{
				IBannersService banner = null;
				for(IBannersService service : this.banners) if (((Provider)service).RespondsTo(name))
				{
					banner = service;
					break;
				}
				if(banner != null) priorities.add(banner);
				else if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.e("AdSystem: Banners", "System received request for banner from unknown provider: " + name);
			}
		}
		this.priorities = priorities;
		// The new list never holds null, so with no banner shown this also runs and tries to show
		// one.
		if(!priorities.contains(currentProvider))
		{
			HideBanner();
			ShowBanner();
		}
	}

	@Override
	protected void RefreshFromCache(JSONObject response, long cacheTime, long cacheUptime)
	{
		// A cached response is applied exactly like a fresh one.
		Refresh(0, response);
	}

	@Override
	protected JSONObject BuildRefreshQuery(int taskId, JSONObject request, boolean testMode)
	{
		// Provider parameters are added to the request only in test mode.
		if(testMode) Utils.JSONExtendParams(request, banners);
		return request;
	}
}
