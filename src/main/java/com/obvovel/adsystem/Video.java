package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Provides the Video module.
 * It is  a wrapper of {@link IVideoService} implementors. This class manages them to show a video when available
 * and loads videos by ad category.
 */
@Keep
public class Video extends Module
{
    /**
     * Implemented by the listener of this module.
     * @see Video#AddListener(IVideo, boolean)
     */
    public interface IVideo
    {
        /**
         * Notifies subscribed listeners about a successful video load.
         *
         * @param provider Provider used to load the video.
         * @param adUnitId Id of the video that was loaded.
         */
        void OnVideoLoad(Parameters.EProviders provider, AdUnitId adUnitId);

        /**
         * Notifies subscribed listeners about a video load fail.
         *
         * @param provider Provider used to load the video.
         * @param adUnitId Id of the video that was attempted to be loaded.
         */
        void OnVideoLoadFailed(Parameters.EProviders provider, AdUnitId adUnitId);

        /**
         * Notifies subscribed listeners about the start of video.
         *
         * @param provider Provider that currently shows the video.
         * @param adUnitId Id of the video that started playing.
         */
        void OnVideoOpen(Parameters.EProviders provider, AdUnitId adUnitId);

        /**
         * Notifies subscribed listeners about the failed start of video.
         * Called when video call to open the add fails.
         *
         * @param provider Provider that currently shows the video.
         * @param adUnitId Id of the video that started playing.
         */
        void OnVideoOpenFailed(Parameters.EProviders provider, AdUnitId adUnitId);

        /**
         * Notifies subscribed listeners about the end of video.
         *
         * @param provider Provider that currently shows the video.
         * @param adUnitId Id of video that ended.
         */
        void OnVideoClose(Parameters.EProviders provider, AdUnitId adUnitId);

        /**
         * Notifies subscribed listeners about a successful reward gained by user watching a video.
         *
         * @param provider  Provider used to show the video.
         * @param currency  Full name of currency given to player as reward for watching the video.
         * @param amount    Amount of rewarded currency.
         * @param adUnitId  Id of the video that the reward was received from.
         * @param adRevenue Revenue information gathered by the provider (can be null if not supported)
         */
        void OnVideoReward(Parameters.EProviders provider,
            String currency,
            int amount,
            AdUnitId adUnitId,
            Map<String, String> adRevenue);

        /**
         * Notifies subscribed listeners that a provider has finished initializing.
         */
        void OnVideoProviderInitialized(Parameters.EProviders provider);

        /**
         * Ad unit impression success callback.
         *
         * @param provider         Provider that showed the ad.
         * @param adUnitId         Ad unit ID.
         * @param revenueForEvents Revenue information formatted in a map.
         */
        void OnVideoImpressionSuccess(Parameters.EProviders provider, AdUnitId adUnitId,
            Map<String, String> revenueForEvents);
    }

    /**
     * Registered on every service. It logs each callback and forwards it to the module's
     * listeners.
     */
    private final IVideo serviceListener = new IVideo()
    {
        @Override
        public void OnVideoLoad(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            Log.d("AdSystem: Video", String.format("Loaded video %s, provider: %s.", videoId, provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    listener.OnVideoLoad(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoLoadFailed(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            Log.d("AdSystem: Video", String.format("Failed to load video %s, provider: %s.", videoId, provider.GetName()));

            IVideoService service = null;
            for (IVideoService serviceFromArray : videoServices)
            {
                // A service is matched by its name. When no service matches, the failure is
                // neither logged further nor forwarded.
                if (serviceFromArray.GetServiceName().equals(provider.GetName()))
                {
                    service = serviceFromArray;
                    break;
                }
            }
            if (service != null)
            {
                boolean categorized;
                synchronized (videoCategoriesByProviders)
                {
                    categorized = videoCategoriesByProviders.containsKey(service);
                }
                // Categorized providers report their load failures through Category, and only
                // after all fallback priorities are used up. Forwarding here as well would notify
                // listeners twice.
                if (!categorized)
                {
                    listeners.ForEach(new Delegates.Action<IVideo>()
                    {
                        @Override
                        public void perform(IVideo listener)
                        {
                            listener.OnVideoLoadFailed(provider, videoId);
                        }
                    });
                }
            }
        }

        @Override
        public void OnVideoOpen(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            Log.d("AdSystem: Video", String.format("Opening video %s, provider: %s.", videoId, provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    listener.OnVideoOpen(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoOpenFailed(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            Log.d("AdSystem: Video", String.format("Failed to open video %s, provider: %s.", videoId, provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    listener.OnVideoOpenFailed(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoClose(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            Log.d("AdSystem: Video", String.format("Closed video %s, provider: %s.", videoId, provider.GetName()));
            // Reloading starts before listeners hear about the close.
            if (automaticVideoLoading)
            {
                LoadAll();
            }
            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    listener.OnVideoClose(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoReward(final Parameters.EProviders provider,
            final String currency,
            final int amount,
            final AdUnitId videoId,
            final Map<String, String> additionalParams)
        {
            Log.d("AdSystem: Video", String.format("Received reward for video %s. Reward name: %s, amount: %d, provider: %s.",
                videoId, currency, amount, provider.GetName()));

            Events eventModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
            // Without the Events module no event is sent, but listeners are still notified.
            if (eventModule != null)
            {
                Map<String, String> params = new HashMap<>();
                params.put("provider", provider.GetName());
                params.put("adUnitId", videoId.GetStringId() != null ? videoId.GetStringId() : "");
                params.put("rewardType", currency != null ? currency : "");
                params.put("rewardAmount", Integer.toString(amount));
                if (additionalParams != null)
                {
                    // Provider-supplied values are put last and can overwrite "provider",
                    // "adUnitId", "rewardType" or "rewardAmount".
                    params.putAll(additionalParams);
                }
                eventModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdReward", params, null);
            }

            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    // Listeners receive the raw provider map, which may be null, not the event
                    // map.
                    listener.OnVideoReward(provider, currency, amount, videoId, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoProviderInitialized(final Parameters.EProviders provider)
        {
            Log.d("AdSystem: Video", String.format("Initialized provider %s.", provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    listener.OnVideoProviderInitialized(provider);
                }
            });
        }

        @Override
        public void OnVideoImpressionSuccess(final Parameters.EProviders provider, final AdUnitId adUnitId,
            final Map<String, String> additionalParams)
        {
            // The mediated provider is used only for the log line.
            String mediatedProvider = "none";
            if (additionalParams != null)
            {
                String fetchedValue = additionalParams.get("mediatedProvider");
                mediatedProvider = (fetchedValue == null) ? "none" : fetchedValue;
            }
            final String adUnitIdString = (adUnitId.GetStringId() == null) ? "" : adUnitId.GetStringId();
            Log.d("AdSystem: Video", String.format("Successful video impression. Video: %s, provider: %s, mediated provider: %s.",
                adUnitId, provider.GetName(), mediatedProvider));

            // Report event to Adjust if the Events module is enabled.
            Events eventModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
            if (eventModule != null)
            {
                Map<String, String> params = new HashMap<>();
                params.put("provider", provider.GetName());
                params.put("adUnitId", adUnitIdString);
                if (additionalParams != null)
                {
                    params.putAll(additionalParams);
                }
                eventModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdImpression", params, null);
            }

            Map<String, String> revenueInfoForListeners;
            if (additionalParams != null)
            {
                // Listeners get a copy, so adding "adUnitId" does not change the provider's map.
                // This value overrides any "adUnitId" the provider sent.
                revenueInfoForListeners = new HashMap<>(additionalParams);
            }
            else
            {
                revenueInfoForListeners = new HashMap<>();
            }
            revenueInfoForListeners.put("adUnitId", adUnitIdString);
            final Map<String, String> paramsForListeners = revenueInfoForListeners;
            listeners.ForEach(new Delegates.Action<IVideo>()
            {
                @Override
                public void perform(IVideo listener)
                {
                    listener.OnVideoImpressionSuccess(provider, adUnitId, paramsForListeners);
                }
            });
        }
    };

    /**
     * The same instance is handed to every VideoCategories and Category created from settings.
     */
    private Delegates<IVideo> listeners = new Delegates<>();
    /**
     * Empty until the first Refresh, so availability, show and reward queries return false, fail
     * or give defaults before that.
     */
    private List<IVideoService> priorities = new LinkedList<>();
    private IVideoService[] videoServices = new IVideoService[0];
    /**
     * Guarded by its own monitor. Lookups copy out the value before calling services.
     */
    private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();
    private final boolean automaticVideoLoading;
    /**
     * Keeps request order and drops duplicate names while loads wait for the player ID.
     */
    private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
    private boolean allCategoriesPendingLoad = false;
    /**
     * Guards the pending-load state and the player ID fields together.
     */
    private final Object pendingLoadLock = new Object();
    private String playerId = null;
    private boolean playerIdWasSet = false;
    private boolean usePlayerIdForRewards = true;

    /**
     * Initializes the video module to manage video offers.
     *
     * @param communicator Reference to communicator which controls module.
     * @param listener     Listener that will receive events from this module.
     * @param parameters   Map of parameters for provider. Implementing class handle casting it to proper types.
     */
    @Keep
    public Video(final Communicator communicator, final IVideo listener, final Map<Integer, Object> parameters)
    {
        super(communicator, "Video");

        if (listener != null)
        {
            listeners.AddThreadSafe(listener);
        }

        try
        {
            // A missing key unboxes null and throws, as does a non-Integer value. Both cases fall
            // to the catch and keep gating enabled. Only a value of 1 turns it off.
            int player_id_rewards = ((Integer) parameters.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS));
            usePlayerIdForRewards = (player_id_rewards != 1);
        }
        catch (Exception e)
        {
            usePlayerIdForRewards = true;
        }

        // Receives player ID changes from AdSystem.
        AdSystem.GetInstance().AddListener(adsystemService);

        // Services are built once, here. Their order does not set priority; Refresh does.
        List<IVideoService> listVideos = Provider.BuildAll(Parameters.EModule.VIDEO, parameters, IVideoService.class);
        videoServices = listVideos.toArray(new IVideoService[listVideos.size()]);
        for (IVideoService service : videoServices)
        {
            service.VideoAddListener(serviceListener);
        }

        // Automatic loading is on only when this key is present and equals 1.
        automaticVideoLoading = (parameters.containsKey(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) &&
            (Integer) parameters.get(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) == 1);

        String playerId = AdSystem.GetInstance().GetPlayerId();
        if (playerId != null)
        {
            // The player ID may already be known before this module exists. It is applied through
            // the same handler so that the gating state is consistent.
            adsystemService.OnPlayerIdSet(playerId);
        }

        // Called last, after the services, listeners and player state are set up.
        PostInit();
    }

    /**
     * Cleans up resources and references held by module instance.
     */
    @Override
    @Keep
    public void Release()
    {
        // Service listeners are removed first so that no callbacks arrive during teardown.
        for (IVideoService service : videoServices)
        {
            service.VideoRemoveListener(serviceListener);
        }

        AdSystem.GetInstance().RemoveListener(adsystemService);

        // Fields are replaced rather than cleared, so code that still holds the old instances is
        // left untouched.
        listeners = new Delegates<>();
        videoServices = new IVideoService[0];
        priorities = new LinkedList<>();
        synchronized (videoCategoriesByProviders)
        {
            for (VideoCategories categories : videoCategoriesByProviders.values()) categories.RemoveAllCategories();
            videoCategoriesByProviders.clear();
        }

        super.Release();
    }

    /**
     * Returns whether a video is available.
     *
     * @param adCategoryName Name of the ad category that the check will be performed for.
     *                       Set this parameter to null to check across all ad categories.
     * @return True if a video is available, false otherwise.
     */
    @Keep
    public boolean IsAvailable(String adCategoryName)
    {
        // With a category name, only providers that have that category are checked. With null,
        // each provider is asked as a whole.
        for (IVideoService service : priorities)
        {
            if (adCategoryName != null)
            {
                Category category = GetVideoCategory(adCategoryName, service);
                if (category != null && category.VideoAvailable())
                {
                    return true;
                }
            }
            else
            {
                if (service.VideoAvailable(null))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows a video, if it's available.
     *
     * @param adCategoryName Name of the ad category from which the first available video will be shown.
     *                       Set this parameter to null to show from the first available ad category.
     */
    @Keep
    public void Show(String adCategoryName)
    {
        boolean shown = false;
        for (IVideoService service : priorities)
        {
            if (adCategoryName != null)
            {
                Category category = GetVideoCategory(adCategoryName, service);
                if (category != null && category.VideoAvailable())
                {
                    // The first provider with an available video is used even if its show call
                    // returns false. No further provider is tried.
                    shown = category.VideoShow();
                    break;
                }
            }
            else
            {
                if (service.VideoAvailable(null))
                {
                    shown = service.VideoShow(null);
                    break;
                }
            }
        }

        // Reports a failed open when nothing was shown.
        if (!shown)
        {
            // A failed open is reported with the UNKNOWN provider, an empty id and the category
            // name, or an empty string when the name is null.
            serviceListener.OnVideoOpenFailed(Parameters.EProviders.UNKNOWN, new AdUnitId("", (adCategoryName == null) ? "" : adCategoryName));
        }
    }

    /**
     * Tries to load a video from the specified ad category.
     *
     * @param adCategoryName Name of the ad category from which a video will be tried to load.
     *                       Set this parameter to null to try to load from all the ad categories.
     */
    @Keep
    public void Load(String adCategoryName)
    {
        boolean loadedCategory = false;

        // Requests made before the player ID is set are queued and the method returns.
        if (DelayVideoLoadIfPlayerIdNotSet(adCategoryName))
        {
            Log.d("AdSystem: Video", "Player ID not set - delaying video load for category '" + adCategoryName + "'.");
            return;
        }

        // A null name loads everything.
        if (adCategoryName == null)
        {
            loadedCategory = true;
            LoadAll();
        }
        else
        {
            for (IVideoService service : priorities)
            {
                Category category = GetVideoCategory(adCategoryName, service);
                // The category lookup happens first, but providers that are not initialized are
                // skipped. If no initialized provider has the category, the error below is logged
                // even though the name exists.
                if (!service.IsInitializedForVideos())
                {
                    Log.d("AdSystem: Video", "Tried to request video load from not initialized provider (" + service.GetServiceName() + ") – ignoring");
                    continue;
                }
                if (category != null)
                {
                    loadedCategory = true;
                    category.VideoLoad();
                }
            }
        }

        // Reached only when no initialized provider has the category.
        if (!loadedCategory)
        {
            Log.e("AdSystem: Video", "Received video load request for non-existent category '" + adCategoryName + "'! Ignoring.");
        }
    }

    /**
     * Returns currency of reward set for currently available video.
     *
     * @return Currency of reward, or null if no video is available.
     */
    @Keep
    public String GetRewardCurrency(String adCategoryName)
    {
        for (IVideoService service : priorities)
        {
            if (adCategoryName != null)
            {
                Category category = GetVideoCategory(adCategoryName, service);
                if (category != null && category.VideoAvailable())
                {
                    return category.GetRewardCurrency();
                }
            }
            else
            {
                if (service.VideoAvailable(null))
                {
                    return service.GetRewardCurrency(null);
                }
            }
        }
        // Returns null when no provider has an available video.
        return null;
    }

    /**
     * Returns amount of reward set for currently available video.
     *
     * @return Amount of reward set for video, or 0 if no video is available.
     */
    @Keep
    public float GetRewardAmount(String adCategoryName)
    {
        for (IVideoService service : priorities)
        {
            if (adCategoryName != null)
            {
                Category category = GetVideoCategory(adCategoryName, service);
                if (category != null && category.VideoAvailable())
                {
                    return category.GetRewardAmount();
                }
            }
            else
            {
                if (service.VideoAvailable(null))
                {
                    return service.GetRewardAmount(null);
                }
            }
        }
        // Returns 0 when no provider has an available video.
        return 0;
    }

    /**
     * Adds listener for events regarding ads and their statuses.
     *
     * @param listener   Listener for video events.
     * @param threadSafe True to add the listener in a thread-safe way; false to add it directly.
     */
    @Keep
    public void AddListener(IVideo listener, boolean threadSafe)
    {
        // The listener is added with AddThreadSafe when requested, otherwise with Add.
        if (threadSafe)
        {
            listeners.AddThreadSafe(listener);
        }
        else
        {
            listeners.Add(listener);
        }
    }

    /**
     * Tries to load videos from all the categories and provider set from backend.
     * Called internally if automatic video loading is enabled.
     */
    private void LoadAll()
    {
        // Queues a full load until the player ID is set.
        if (DelayVideoLoadIfPlayerIdNotSet(null))
        {
            return;
        }

        for (IVideoService service : priorities)
        {
            VideoCategories categories;
            synchronized (videoCategoriesByProviders)
            {
                categories = videoCategoriesByProviders.get(service);
            }

            // Providers that are not initialized are skipped. Categorized providers load every
            // category, and uncategorized ones load as a whole.
            if (!service.IsInitializedForVideos())
            {
                Log.d("AdSystem: Video", "Tried to request video from not initialized provider (" + service.GetServiceName() + ") – ignoring");
            }
            else if (categories != null)
            {
                // GetAllCategories returns a copy, so loading does not hold the category lock.
                for (Category category : categories.GetAllCategories())
                {
                    category.VideoLoad();
                }
            }
            else
            {
                // Providers without categories load as a whole.
                service.VideoLoad(null);
            }
        }
    }

    private void LoadPendingVideos()
    {
        synchronized (pendingLoadLock)
        {
            // A pending full load makes the per-category list unnecessary.
            if (allCategoriesPendingLoad)
            {
                LoadAll();
            }
            else
            {
                // Load re-enters pendingLoadLock, which is reentrant. Because playerIdWasSet is
                // already true, Load never adds to this set, so the set is not modified while it
                // is being iterated.
                for (String category : categoriesPendingLoad)
                {
                    Load(category);
                }
            }
            // Both pending markers are cleared after loading.
            categoriesPendingLoad.clear();
            allCategoriesPendingLoad = false;
        }
    }

    /**
     * Gets pointer to ad category from given provider.
     *
     * @param adCategoryName Name of the Video Category which is looked for.
     * @param service     {@link IVideoService}
     * @return A category pointer.
     */
    private Category GetVideoCategory(String adCategoryName, IVideoService service)
    {
        // A null name never matches a category.
        if (adCategoryName == null)
        {
            return null;
        }
        synchronized (videoCategoriesByProviders)
        {
            if (videoCategoriesByProviders.containsKey(service))
            {
                return videoCategoriesByProviders.get(service).GetCategory(adCategoryName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Passes currently stored video ID's to provider services in correct priority order.
     * To be used after changes to video unit ID's and their priorities.
     */
    private void PassVideoUnitIdsToProviders()
    {
        // Holds the lock so categories do not change while ids are sent.
        synchronized (videoCategoriesByProviders)
        {
            for (IVideoService service : priorities)
            {
                if (videoCategoriesByProviders.containsKey(service))
                {
                    // Concatenate all video IDs from categorized video IDs in correct priority order.
                    ArrayList<AdUnitId> concatenatedVideoIds = videoCategoriesByProviders.get(service).GetAllVideoIds();

                    service.SetVideoUnitIds(concatenatedVideoIds);
                }
                else
                {
                    // A provider without categories receives an empty list rather than keeping ids
                    // from earlier settings.
                    service.SetVideoUnitIds(new ArrayList<AdUnitId>());
                }
            }
        }
    }

    /**
     * Parses video ID's from given JSON object and sorts them into correct places.
     * Removes any video ID's from providers that were absent from json.
     *
     * @param settings A {@link JSONObject} containing settings from Backend.
     */
    private void ParseVideoUnitIdsFromJSON(JSONObject settings)
    {
        // The whole rebuild happens under one lock.
        synchronized (videoCategoriesByProviders)
        {
            ArrayList<IVideoService> providersInJson = new ArrayList<>();
            // Missing or non-object "adkeys" is treated as no keys.
            JSONObject adKeys = settings.optJSONObject("adkeys");
            if (adKeys != null)
            {
                Iterator<String> it = adKeys.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    IVideoService service = null;
                    // Only providers in the current priority list are considered. Ad keys for any
                    // other provider are ignored, and their categories are removed below.
                    for (IVideoService serviceFromArray : priorities)
                    {
                        if (serviceFromArray instanceof Provider)
                        {
                            if (((Provider) serviceFromArray).RespondsTo(key))
                            {
                                service = serviceFromArray;
                                break;
                            }
                        }
                    }
                    if (service != null)
                    {
                        // Records the provider so that its categories survive the removal pass.
                        providersInJson.add(service);
                        JSONObject categoryJsonObj = adKeys.optJSONObject(key);
                        // Existing categories are updated in place rather than recreated.
                        if (videoCategoriesByProviders.containsKey(service))
                        {
                            // Sort video ID's back into correct categories.
                            videoCategoriesByProviders.get(service).UpdateCategories(categoryJsonObj);
                        }
                        else
                        {
                            VideoCategories videoCategories = new VideoCategories(categoryJsonObj, service, listeners);
                            videoCategoriesByProviders.put(service, videoCategories);
                        }
                    }
                }
            }

            // Remove video ID's from any services that were absent from JSON.
            Iterator<Map.Entry<IVideoService, VideoCategories>> iterator = videoCategoriesByProviders.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<IVideoService, VideoCategories> entry = iterator.next();
                IVideoService service = entry.getKey();
                VideoCategories videoCategories = entry.getValue();
                if (!providersInJson.contains(service))
                {
                    // Unregisters the category listeners before the entry is dropped.
                    videoCategories.RemoveAllCategories();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * In case usePlayerIdForRewards is set true, will prevent any new videos from loading until the
     * player ID has been set.
     *
     * @return True if video load should be delayed, false otherwise.
     */
    private boolean DelayVideoLoadIfPlayerIdNotSet(String adCategoryName)
    {
        synchronized (pendingLoadLock)
        {
            // When player ID gating is off, this method never delays anything.
            if (usePlayerIdForRewards && !playerIdWasSet)
            {
                // Once every category is pending, single-category requests are not recorded
                // because LoadAll will cover them. A null request drops the recorded names for the
                // same reason.
                if (!allCategoriesPendingLoad)
                {
                    if (adCategoryName == null)
                    {
                        allCategoriesPendingLoad = true;
                        categoriesPendingLoad.clear();
                    }
                    else
                    {
                        categoriesPendingLoad.add(adCategoryName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void Refresh(int taskId, JSONObject data)
    {
        // An empty or missing "Video" value clears the priority list.
        String priority = data.optString("Video");
        List<IVideoService> list = new LinkedList<>();
        if (!priority.isEmpty())
        {
            // The list may use commas or pipes. "a,b|c" gives three providers, kept in that order
            // as the priority order.
            for (String str : priority.split("[,|]"))
            {
                IVideoService service = null;
                for (IVideoService serviceFromArray : videoServices)
                {
                    if (((Provider) serviceFromArray).RespondsTo(str))
                    {
                        service = serviceFromArray;
                        break;
                    }
                }
                if (service != null)
                {
                    list.add(service);
                }
                else
                {
                    // Unknown provider names are skipped. They are logged only at the ALL log
                    // level.
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    {
                        Log.e("AdSystem: Video", "System received request for video from unknown provider: " + str);
                    }
                }
            }
        }
        // priorities must be replaced before parsing ad keys, because ParseVideoUnitIdsFromJSON
        // only matches providers found in this list.
        priorities = list;

        // Categories are rebuilt first, then ids are pushed to the services, then loading starts.
        // Loading earlier would use ids from the previous settings.
        ParseVideoUnitIdsFromJSON(data);
        PassVideoUnitIdsToProviders();

        // Loads again after settings change when automatic loading is on.
        if (automaticVideoLoading)
        {
            LoadAll();
        }
    }

    @Override
    protected void RefreshFromCache(JSONObject data, long timeSaved, long uptimeSaved)
    {
        // Cached data is applied like a fresh refresh with task id 0. The save times are not used.
        Refresh(0, data);
    }

    @Override
    protected JSONObject BuildRefreshQuery(int taskId, JSONObject data, boolean testMode)
    {
        // Service details are added to the query only in test mode.
        if (testMode)
        {
            Utils.JSONExtendParams(data, videoServices);
        }
        return data;
    }

    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
    {
        public void OnCreate()
        {
        }

        public void OnDestroy()
        {
        }

        public void OnStart()
        {
        }

        public void OnStop()
        {
        }

        public void OnPause()
        {
        }

        public void OnResume()
        {
        }

        public void OnActivityResult(int requestCode, int resultCode, Intent data)
        {
        }

        // Ignored when player ID gating is off.
        public void OnPlayerIdSet(String playerId)
        {
            Log.d("AdSystem: Video", "OnPlayerIdSet: Received new player ID: \"" + playerId + "\".");

            // Without gating, loads were never queued, so there is nothing to release.
            if (!usePlayerIdForRewards)
            {
                Log.d("AdSystem: Video", "OnPlayerIdSet: usePlayerIdForRewards = false. Player ID is ignored.");
                return;
            }

            // Pending state and player ID change together under one lock.
            synchronized (pendingLoadLock)
            {
                // Two nulls count as an unchanged ID. A repeated ID causes no reload and no
                // service notification.
                if (playerIdWasSet && (Video.this.playerId == null ? playerId == null : Video.this.playerId.equals(playerId)))
                {
                    Log.d("AdSystem: Video", "OnPlayerIdSet: Player ID hasn't changed. Ignoring new player ID.");
                    return;
                }

                // From this point on, loads are no longer delayed.
                playerIdWasSet = true;
                Video.this.playerId = playerId;
                Log.d("AdSystem: Video", "OnPlayerIdSet: Updated player ID.");

                // Services learn the new ID before any pending loads are issued, so those loads
                // use it.
                for (IVideoService service : videoServices)
                {
                    service.VideoOnPlayerIdChanged(playerId);
                }

                // Issues the loads that were queued before the ID arrived.
                LoadPendingVideos();
            }
        }

        public void OnAdvertisingIdReceived()
        {
        }

        public void OnRemotePushNotificationsTokenSet(String token)
        {
        }
    };


    /**
     * Holds the categories of one provider, keyed by stripped category name, and keeps them in
     * step with the backend ad keys.
     */
    private class VideoCategories
    {
        private final IVideoService videoService;
        private final Delegates<IVideo> listeners; // To be passed to Actual Categories.
        private final Map<String, Category> videoCategories = new HashMap<>();

        /**
         * All names are new at construction, so every category is created here.
         */
        VideoCategories(JSONObject categorizedIdsJson, IVideoService videoService, Delegates<IVideo> listeners)
        {
            this.videoService = videoService;
            this.listeners = listeners;

            Map<String, ArrayList<Entry>> categories = GetCategorizedEntriesFromJson(categorizedIdsJson);
            for (Map.Entry<String, ArrayList<Entry>> categoryEntriesPair : categories.entrySet())
            {
                String categoryName = categoryEntriesPair.getKey();
                ArrayList<Entry> categoryWithVideoIds = categoryEntriesPair.getValue();
                CreateCategoryIfNotExists(categoryName, categoryWithVideoIds);
            }
        }

        /**
         * Categories missing from the JSON are unregistered and dropped. Existing ones get their
         * ids replaced in place, keeping their listener and load progress, and new ones are
         * created.
         */
        void UpdateCategories(JSONObject categorizedIdsJson)
        {
            Map<String, ArrayList<Entry>> categories = GetCategorizedEntriesFromJson(categorizedIdsJson);

            synchronized (videoCategories)
            {
                // First remove any categories (and their entries) that are absent in json.
                Set<String> catNamesInJson = categories.keySet();
                Iterator<Map.Entry<String, Category>> categoryIterator = videoCategories.entrySet().iterator();
                // Categories missing from the JSON are removed and stop receiving callbacks.
                while (categoryIterator.hasNext())
                {
                    Map.Entry<String, Category> entry = categoryIterator.next();
                    String catName = entry.getKey();
                    Category category = entry.getValue();
                    if (!catNamesInJson.contains(catName))
                    {
                        category.UnregisterVideoServiceListener();
                        categoryIterator.remove();
                    }
                }

                // Substitute entries from existing categories with new ones, or create new categories if didn't exist previously.
                for (Map.Entry<String, ArrayList<Entry>> categoryEntries : categories.entrySet())
                {
                    String categoryName = categoryEntries.getKey();
                    ArrayList<Entry> videoIds = categoryEntries.getValue();
                    // New categories are created only when no category with that name exists.
                    if (!ReplaceExistingCategoryEntries(categoryName, videoIds))
                    {
                        CreateCategoryIfNotExists(categoryName, videoIds);
                    }
                }
            }
        }

        void RemoveAllCategories()
        {
            // Unregisters every category from the service before clearing, so none keeps receiving
            // callbacks.
            synchronized (videoCategories)
            {
                for (Category category : videoCategories.values())
                {
                    category.UnregisterVideoServiceListener();
                }
                // The provider now has no categories.
                videoCategories.clear();
            }
        }

        Category GetCategory(String name)
        {
            synchronized (videoCategories)
            {
                // Null when the provider has no such category.
                return videoCategories.get(name);
            }
        }

        ArrayList<Category> GetAllCategories()
        {
            synchronized (videoCategories)
            {
                // Returns a copy so callers can iterate without the lock.
                return new ArrayList<>(videoCategories.values());
            }
        }

        ArrayList<AdUnitId> GetAllVideoIds()
        {
            // Built outside the lock and filled under it.
            ArrayList<AdUnitId> adUnitIds = new ArrayList<>();
            synchronized (videoCategories)
            {
                for (Category category : videoCategories.values())
                {
                    // Ids are added category by category, each in ascending priority.
                    adUnitIds.addAll(category.GetAllVideoIds());
                }
            }
            return adUnitIds;
        }

        /**
         * Helper data class representing a singular video ID. Contains information about ad category and priority.
         */
        private class Entry
        {
            /**
             * The postfix that marks a priority, as in "rewarded_p5".
             */
            private static final String PRIORITY_SEPARATOR = "_p";
            private static final int MIN_PRIORITY_VALUE = 1;
            /**
             * The priority used when the name has no valid postfix.
             */
            private static final int DEFAULT_PRIORITY = 1000;

            private AdUnitId videoId = null;
            private int priority;

            Entry(String prioritizedCategoryName, String videoId)
            {
                // The last separator is the one used. "a_p1_p2" becomes category "a_p1" with
                // priority 2, and "rewarded_p5" becomes category "rewarded" with priority 5.
                int priorityPostfixStartInName = prioritizedCategoryName.lastIndexOf(PRIORITY_SEPARATOR);

                try
                {
                    if (priorityPostfixStartInName == -1)
                    {
                        throw new IllegalArgumentException();
                        // Category does not contain a priority postfix. Categories without a set priority
                        // will be given a default priority.
                    }

                    // Parse priority.
                    int priorityNumberIndexInName = priorityPostfixStartInName + PRIORITY_SEPARATOR.length();
                    // A name ending in "_p" has no digits and gets the default.
                    if (priorityNumberIndexInName >= prioritizedCategoryName.length())
                    {
                        throw new IllegalArgumentException();
                        // Priority postfix in category name found, but there is no number representing priority.
                    }

                    // NumberFormatException is an IllegalArgumentException, so non-numeric or
                    // overflowing postfixes such as "_pabc" or "_p99999999999" fall through to the
                    // default branch. There the whole raw key is kept as the category name.
                    int parsedPriority = Integer.parseInt(prioritizedCategoryName.substring(priorityNumberIndexInName));
                    if (parsedPriority < MIN_PRIORITY_VALUE)
                    {
                        throw new IllegalArgumentException();
                        // Priority should be in range <MIN_PRIORITY_VALUE; INT_MAX>. Categories without a set
                        // priority will be given a default priority.
                    }

                    // The stored category name drops the priority postfix.
                    this.videoId = new AdUnitId(videoId, prioritizedCategoryName.substring(0, priorityPostfixStartInName));
                    this.priority = parsedPriority;
                }
                catch (IllegalArgumentException e)
                {
                    // The fallback keeps the unstripped key as the category name. "rewarded_p0"
                    // therefore forms its own category "rewarded_p0" with priority 1000, separate
                    // from "rewarded".
                    this.videoId = new AdUnitId(videoId, prioritizedCategoryName);
                    this.priority = DEFAULT_PRIORITY;
                }
            }

            AdUnitId GetVideoId()
            {
                return videoId;
            }

            int GetVideoIdPriority()
            {
                return priority;
            }
        }

        /**
         * Parses given JSON object and sorts contained Video ID's into categorized lists.
         * @param categorizedIdsJson A {@link JSONObject} containing categorized video ID's from backend.
         * @return Map of video ID's sorted into categories.
         * For each category mentioned in given json, mapped to an arraylist containing all the video ID's belonging to that category.
         */
        private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(JSONObject categorizedIdsJson)
        {
            // Maps each stripped category name to its entries.
            Map<String, ArrayList<Entry>> categories = new HashMap<>();
            Iterator<String> it = categorizedIdsJson.keys();
            // Each key of the JSON object becomes one entry.
            while (it.hasNext())
            {
                String rawCategoryName = it.next();
                String videoId = categorizedIdsJson.optString(rawCategoryName);
                Entry entry = new Entry(rawCategoryName, videoId);
                // Entries are grouped by the stripped category name. "rewarded_p1" and
                // "rewarded_p2" end up in one "rewarded" list.
                String category = entry.GetVideoId().GetCategory();
                if (!categories.containsKey(category))
                {
                    categories.put(category, new ArrayList<Entry>());
                }
                categories.get(category).add(entry);
            }
            return categories;
        }

        /**
         * Creates a {@link Category} instance, if a category with the given name was not yet created.
         *
         * @param categoryName Name of the new or already existing category.
         * @param entries      Entries containing come-along video ID data.
         * @return True if new category was created, false if an already existing category with given name was found.
         */
        private boolean CreateCategoryIfNotExists(String categoryName, ArrayList<Entry> entries)
        {
            // Stays false when the category already exists.
            boolean categoryCreated = false;
            synchronized (videoCategories)
            {
                // An existing category is left as is and the given entries are ignored.
                if (!videoCategories.containsKey(categoryName))
                {
                    categoryCreated = true;
                    Category category = new Category(categoryName, videoService, listeners);
                    videoCategories.put(categoryName, category);
                    for (Entry entry : entries)
                    {
                        // The TreeMap also keeps only one id per priority. A later entry with an
                        // equal priority replaces the earlier one.
                        category.PutVideoId(entry.GetVideoId(), entry.GetVideoIdPriority());
                    }
                }
            }
            return categoryCreated;
        }

        /**
         * Tries to replace contained video entries from an existing category with the given name.
         *
         * @param categoryName Name of the existing category for which the entries will be replaced.
         * @param entries      List of entries containing new set of video IDs.
         * @return True if category was found and it's entries replaced, false if category with given name was not found.
         */
        private boolean ReplaceExistingCategoryEntries(String categoryName, ArrayList<Entry> entries)
        {
            // Only the lookup is locked; the replacement takes the category's own lock.
            Category category;
            synchronized (videoCategories)
            {
                category = videoCategories.get(categoryName);
            }

            // A missing category returns false, and the caller then creates it.
            if (category != null)
            {
                // Construct new prioritized set of video IDs.
                Map<Integer, AdUnitId> newSet = new HashMap<>();
                for (Entry vidIdEntry : entries)
                {
                    // Two ids with the same priority collapse into one here. The entry put last
                    // wins, so "x" and "x_p1000" cannot both survive.
                    newSet.put(vidIdEntry.GetVideoIdPriority(), vidIdEntry.GetVideoId());
                }

                category.ReplaceAllVideoIds(newSet);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * One ad category of one provider. It tries ids in ascending priority and falls back to the
     * next id when a load fails.
     */
    private class Category implements IVideo
    {
        private final String name;
        private final IVideoService videoService;
        private final Delegates<IVideo> listeners;
        /**
         * Keys are sorted ascending, so a lower number means a higher priority. Iteration,
         * availability checks and show attempts all follow that order.
         */
        private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();

        private Integer priorityBeingLoaded = null;
        private final Object lock = new Object();

        /**
         * Registers itself on the service at once. It stays registered until
         * UnregisterVideoServiceListener is called.
         */
        Category(String name, IVideoService service, Delegates<IVideo> listeners)
        {
            this.name = name;
            this.videoService = service;
            this.listeners = listeners;

            service.VideoAddListener(this);
        }

        void UnregisterVideoServiceListener()
        {
            // After this call the category no longer receives service callbacks.
            videoService.VideoRemoveListener(this);
        }

        void PutVideoId(AdUnitId videoId, int priority)
        {
            synchronized (lock)
            {
                // An id with an equal priority is replaced.
                prioritizedVideoIds.put(priority, videoId);
            }
        }

        boolean ContainsVideoId(String adUnitId)
        {
            synchronized (lock)
            {
                // Checked while holding the same lock used for every change to the map.
                return prioritizedVideoIds.containsValue(adUnitId);
            }
        }

        /**
         * Returns the ids in ascending priority.
         */
        ArrayList<AdUnitId> GetAllVideoIds()
        {
            synchronized (lock)
            {
                // Returns a snapshot in ascending priority. Callers then query the service without
                // holding the lock.
                return new ArrayList<>(prioritizedVideoIds.values());
            }
        }

        /**
         * The old ids are cleared before the new ones are added.
         */
        void ReplaceAllVideoIds(Map<Integer, AdUnitId> newPrioritizedVideoIds)
        {
            synchronized (lock)
            {
                prioritizedVideoIds.clear();
                // A null map simply empties the category.
                if (newPrioritizedVideoIds != null)
                {
                    prioritizedVideoIds.putAll(newPrioritizedVideoIds);
                }
            }
        }

        /**
         * Available if any id in the category is ready with the service.
         */
        boolean VideoAvailable()
        {
            // Tries ids in ascending priority.
            for (AdUnitId adUnitId : GetAllVideoIds())
            {
                if (videoService.VideoAvailable(adUnitId))
                {
                    return true;
                }
            }
            return false;
        }

        boolean VideoShow()
        {
            boolean success = false;

            // Tries ids in ascending priority.
            for (AdUnitId adUnitId : GetAllVideoIds())
            {
                if (videoService.VideoAvailable(adUnitId))
                {
                    // Only the first available id is shown.
                    success = videoService.VideoShow(adUnitId);
                    break;
                }
            }

            return success;
        }

        void VideoLoad()
        {
            // If any id in the category is already available, nothing is loaded and the fallback
            // progress is reset.
            if (VideoAvailable())
            {
                synchronized (lock)
                {
                    // Progress resets because an id is already available.
                    priorityBeingLoaded = null;
                }
            }
            else
            {
                AdUnitId adUnitId;
                synchronized (lock)
                {
                    // Resumes at the priority that was already in progress if that priority still
                    // exists after a settings refresh. Otherwise it starts at the lowest key. For
                    // keys 1, 5 and 1000, the first load requests the id at 1.
                    if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded))
                    {
                        priorityBeingLoaded = prioritizedVideoIds.firstKey();
                    }
                    // Reads the id for the current priority while holding the lock.
                    adUnitId = prioritizedVideoIds.get(priorityBeingLoaded);
                }
                // The load is requested outside the lock because the service may call
                // OnVideoLoadFailed synchronously, and that path re-enters VideoLoad.
                videoService.VideoLoad(adUnitId);
            }
        }

        String GetRewardCurrency()
        {
            // Tries ids in ascending priority.
            for (AdUnitId adUnitId : GetAllVideoIds())
            {
                if (videoService.VideoAvailable(adUnitId))
                {
                    // The currency comes from the highest-priority available id.
                    return videoService.GetRewardCurrency(adUnitId);
                }
            }
            return null;
        }

        float GetRewardAmount()
        {
            // Tries ids in ascending priority.
            for (AdUnitId adUnitId : GetAllVideoIds())
            {
                if (videoService.VideoAvailable(adUnitId))
                {
                    // The amount comes from the highest-priority available id.
                    return videoService.GetRewardAmount(adUnitId);
                }
            }
            // Returns 0 when no id in the category is available.
            return 0;
        }

        /**
         * Called when a video from the {@link IVideoService} was successfully loaded.
         * Resets the category's video being loaded (used when recursively trying to load a video from the category).
         *
         * @param provider {@link Parameters.EProviders} that is loaded.
         * @param videoId  Id of the video that is loaded.
         */
        @Override
        public void OnVideoLoad(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            if (videoId == null)
            {
                // Callbacks without an id are ignored.
                return;
            }

            synchronized (lock)
            {
                // A successful load of any id in this category ends the fallback sequence.
                if (prioritizedVideoIds.containsValue(videoId))
                {
                    priorityBeingLoaded = null;
                }
            }
        }

        /**
         * Called when a video from the {@link IVideoService} fails to load.
         * If the category contains the failed video, sets a new video id to load and tries to load it.
         * If the category was tried to load and it has no more videos, notifies it's listeners.
         *
         * @param provider {@link Parameters.EProviders} of the failed video.
         * @param videoId  Id of the video that failed to load.
         */
        @Override
        public void OnVideoLoadFailed(final Parameters.EProviders provider, final AdUnitId videoId)
        {
            if (videoId == null)
            {
                // Callbacks without an id are ignored.
                return;
            }

            boolean tryNextVideoId = false;
            synchronized (lock)
            {
                // Every Category of a provider is registered on that same service, so it receives
                // every callback. Only ids stored in this category, compared with AdUnitId.equals,
                // are handled here.
                if (!prioritizedVideoIds.containsValue(videoId))
                {
                    return;
                }
                // A null priorityBeingLoaded means this category did not start the load. The
                // failure then goes straight to the listeners and nothing else is retried.
                if (priorityBeingLoaded != null)
                {
                    // Moves to the next higher priority. For keys 1, 5 and 1000, failures go 1 to
                    // 5 to 1000, and then higherKey returns null. Only at that point are the app
                    // listeners told that the load failed.
                    priorityBeingLoaded = prioritizedVideoIds.higherKey(priorityBeingLoaded);
                    tryNextVideoId = (priorityBeingLoaded != null);
                }
            }

            if (tryNextVideoId)
            {
                // Loads the next priority through the same path.
                VideoLoad();
            }
            else
            {
                // The listeners here are the module's shared delegates.
                listeners.ForEach(new Delegates.Action<IVideo>()
                {
                    @Override
                    public void perform(IVideo listener)
                    {
                        listener.OnVideoLoadFailed(provider, videoId);
                    }
                });
            }
        }

        /**
         * Open, close, reward and impression callbacks reach app listeners through
         * serviceListener, so the category ignores them.
         */
        @Override
        public void OnVideoOpen(final Parameters.EProviders provider, final AdUnitId videoId) { }

        @Override
        public void OnVideoOpenFailed(final Parameters.EProviders provider, final AdUnitId videoId) { }

        @Override
        public void OnVideoClose(final Parameters.EProviders provider, final AdUnitId videoId) { }

        @Override
        public void OnVideoImpressionSuccess(Parameters.EProviders provider,
            AdUnitId adUnitId,
            Map<String, String> revenueInfoForAdjustEvents)
        { }

        @Override
        public void OnVideoReward(final Parameters.EProviders provider,
            final String currency,
            final int amount,
            final AdUnitId videoId,
            final Map<String, String> additionalParams) { }

        @Override
        public void OnVideoProviderInitialized(final Parameters.EProviders provider) { }
    }
}
