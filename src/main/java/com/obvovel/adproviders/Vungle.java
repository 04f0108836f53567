/*
 * Adapts the Vungle video ad SDK to the ad system's provider and video service interfaces.
 * Building it through Factory reads the app ID from the parameter map and at once starts SDK
 * initialization, registers for privacy changes and sends the current GDPR consent. Public video
 * calls are forwarded to an AdUnitsService, which creates one VideoUnit per ad unit ID. Each unit
 * drives the SDK's load and play calls and relays their callbacks to every registered IVideo
 * listener, tagged with the VUNGLE provider. Player ID changes pass through the service's override
 * into the SDK, and an SDK error with code 9 on load or play starts initialization again.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
class Vungle extends Provider implements IVideoService, Privacy.IPrivacyListener {
    /**
     * Read once in the constructor; a missing map entry leaves it null. Every init call, including
     * retries, reuses this value, and GetParameters reports it under "App ID".
     */
    private String appId = null;
    /**
     * Stays null until the first player ID change, in which case GetParameters shows "-" instead.
     */
    private String playerId = null;
    /**
     * Shared by all video units and the init callback, so listeners hear about init, load, open,
     * close, reward and impression events for every placement of this provider.
     */
    private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();
    private final AdUnitsService adUnitsService = new AdUnitsService() {
        @Override
        public AdUnit CreateAdUnit(AdUnitId id) {
            return new VideoUnit(id);
        }

        @Override
        public void OnPlayerIdChanged(String playerId) {
            // Reached both from VideoOnPlayerIdChanged and from a successful init. It stores the
            // ID for diagnostics and passes it to the SDK as its first incentivized field before
            // the base implementation runs.
            Log.d("AdSystem: Video", "Vungle: Updated player ID to \"" + playerId + "\".");
            Vungle.this.playerId = playerId;
            com.vungle.warren.Vungle.setIncentivizedFields(playerId, null, null, null, null);
            super.OnPlayerIdChanged(playerId);
        }
    };

    @Keep
    public static class Factory implements Provider.Factory {
        @Override
        @Keep
        public Provider Build(Map<Integer, Object> parameters, int keyBase) {
            return new Vungle(parameters);
        }
    }

    @Override
    public void VideoLoad(AdUnitId id) {
        adUnitsService.Load(id);
    }

    @Override
    public boolean VideoShow(AdUnitId id) {
        return adUnitsService.Show(id);
    }

    @Override
    public boolean VideoAvailable(AdUnitId id) {
        return adUnitsService.IsAvailable(id);
    }

    @Override
    public void VideoAddListener(final Video.IVideo iVideoListener) {
        iVideoListeners.Add(iVideoListener);
    }

    @Override
    public void VideoRemoveListener(final Video.IVideo iVideoListener) {
        iVideoListeners.Remove(iVideoListener);
    }

    @Override
    public void VideoOnPlayerIdChanged(String playerId) { adUnitsService.OnPlayerIdChanged(playerId); }

    @Override
    public String GetServiceName() {
        return GetName();
    }

    @Override
    protected void OnDeviceIdGenerated(String deviceId) {

    }

    @Override
    public void SetVideoUnitIds(List<AdUnitId> videoIds) {
        adUnitsService.SetAdUnitIds(videoIds);
    }

    @Override
    public boolean IsInitializedForVideos() {
        return com.vungle.warren.Vungle.isInitialized();
    }

    @Override
    public String GetRewardCurrency(AdUnitId id) {
        return adUnitsService.GetRewardCurrency(id);
    }

    @Override
    public float GetRewardAmount(AdUnitId id) {
        return adUnitsService.GetRewardAmount(id);
    }

    @Override
    public JSONObject GetParameters(JSONObject json) {
        json = Utils.JSONEmptyIfNull(json);
        Utils.JSONPut(json, "App ID", appId);
        Utils.JSONPut(json, "Player ID", playerId == null ? "-" : playerId);
        Utils.JSONPut(json, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
        Utils.JSONPut(json, "Status", (IsInitializedForVideos()) ? "initialized" : "not-initialized");
        Utils.JSONPut(json, "Version", "6.12.0");
        WriteGDPRConsentStatusToJson(json);
        WriteConnectedModulesToJson(json);
        return json;
    }

    @Override
    public void OnGDPRConsentStatusUpdated(Privacy.EGDPRConsentStatus newConsentStatus) {
        SetGDPRConsentStatus();
    }

    private Vungle(final Map<Integer, Object> loadSettings) {
        // parameters and appId must be set before InitVungleSDK, because init reads appId.
        super(Parameters.EProviders.VUNGLE.GetName());
        parameters = loadSettings;
        appId = (String)loadSettings.get(Parameters.EKey.VUNGLE_APP_ID);
        InitVungleSDK();
    }

    private void InitVungleSDK() {
        // Called from the constructor and again whenever a load or play fails with code 9. Each
        // call adds this object as a privacy listener again and sends consent straight away,
        // without waiting for the init callback.
        com.vungle.warren.Vungle.init(appId, GetAdSystem().GetActivity().getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                // Sends a player ID that was already known before init finished, so the SDK gets
                // it even if no change event arrives later; a null ID is skipped.
                final String initPlayerId = GetAdSystem().GetPlayerId();
                if (initPlayerId != null) {
                    adUnitsService.OnPlayerIdChanged(initPlayerId);
                }
                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                    @Override
                    public void perform(Video.IVideo delegate) {
                        delegate.OnVideoProviderInitialized(Parameters.EProviders.VUNGLE);
                    }
                });
            }

            @Override
            public void onError(final VungleException e) {
                Log.e("AdSystem: Video", "Vungle: Failed to initialize! Error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            @Override
            public void onAutoCacheAdAvailable(final String placementId) {
            }
        });
        GetAdSystem().GetPrivacy().AddListener(this);
        SetGDPRConsentStatus();
    }

    private void SetGDPRConsentStatus() {
        // Only GRANTED maps to OPTED_IN; any other status, including one not yet decided, is sent
        // as OPTED_OUT.
        com.vungle.warren.Vungle.updateConsentStatus((GetAdSystem().GetPrivacy().GetGDPRConsentStatus() == Privacy.EGDPRConsentStatus.GRANTED) ? com.vungle.warren.Vungle.Consent.OPTED_IN : com.vungle.warren.Vungle.Consent.OPTED_OUT, "1.0.0");
    }

    private void WriteGDPRConsentStatusToJson(JSONObject json) {
        // A null status from the SDK is shown as "UNKNOWN"; a value missing from the two-entry map
        // would show as null.
        final com.vungle.warren.Vungle.Consent status = com.vungle.warren.Vungle.getConsentStatus();
        String statusStr;
        if (status != null) {
            Map<com.vungle.warren.Vungle.Consent, String> map = new HashMap<>();
            map.put(com.vungle.warren.Vungle.Consent.OPTED_IN, "YES");
            map.put(com.vungle.warren.Vungle.Consent.OPTED_OUT, "NO");
            statusStr = map.get(status);
        } else {
            statusStr = "UNKNOWN";
        }
        Utils.JSONPut(json, "GDPR consent status", statusStr);
    }

    /**
     * The isLoading, isShowing and isObsolete flags are written under this unit's monitor. Whether
     * an ad is ready is not stored here but asked from the SDK each time.
     */
    private class VideoUnit implements AdUnitsService.AdUnit {
        private AdUnitId id;
        private boolean isLoading = false;
        private boolean isShowing = false;
        private boolean isObsolete = false;

        VideoUnit(AdUnitId id) {
            this.id = id;
        }

        @Override
        public void Load() {
            synchronized (this) {
                // Set before the request is sent, so IsLoading reports true for as long as the
                // request is in flight.
                isLoading = true;
            }
            com.vungle.warren.Vungle.loadAd(GetId().GetStringId(), new LoadAdCallback() {
                @Override
                public void onAdLoad(final String placementId) {
                    // If the unit is marked obsolete, the result is dropped: the flag is cleared
                    // and a new load is started. isLoading stays true through that reload, and
                    // listeners are not told.
                    synchronized (VideoUnit.this) {
                        if (VideoUnit.this.isObsolete) {
                            Log.d("AdSystem: Video", "Vungle: Loaded obsolete video " + GetId() + ", reloading.");
                            VideoUnit.this.isObsolete = false;
                            VideoUnit.this.Load();
                            return;
                        }
                        // The flag is cleared under the lock, but listeners are notified outside
                        // it, so a listener that calls Load again does not run while the lock is
                        // held.
                        VideoUnit.this.isLoading = false;
                    }

                    Log.d("AdSystem: Video", "Vungle: Loaded video " + GetId());
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(Video.IVideo delegate) {
                            delegate.OnVideoLoad(Parameters.EProviders.VUNGLE, GetId());
                        }
                    });
                }

                @Override
                public void onError(final String placementId, final VungleException e) {
                    synchronized (VideoUnit.this) {
                        if (VideoUnit.this.isObsolete) {
                            Log.d("AdSystem: Video", "Vungle: Failed to load obsolete video " + GetId() + ", reloading.");
                            VideoUnit.this.isObsolete = false;
                            VideoUnit.this.Load();
                            return;
                        }
                        VideoUnit.this.isLoading = false;
                    }

                    Log.e("AdSystem: Video", "Vungle: Failed to load video " + GetId() + ", error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(Video.IVideo delegate) {
                            delegate.OnVideoLoadFailed(Parameters.EProviders.VUNGLE, GetId());
                        }
                    });
                    // Listeners hear about the failure first; after that the SDK is initialized
                    // again so that a later load can succeed.
                    if (e.getExceptionCode() == 9) // Plugin not initialized -error code
                    {
                        InitVungleSDK();
                    }
                }
            });
            Log.d("AdSystem: Video", "Vungle: Requested video load for id " + GetId());
        }

        @Override
        public void SetPlayerId(final String playerId) {

        }

        @Override
        public boolean IsLoading() {
            // Read without the lock, so a caller on another thread may briefly see an older value.
            return isLoading;
        }

        @Override
        public boolean IsLoaded() {
            // Asks the SDK directly, so it stays correct even for ads the SDK cached on its own.
            return com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId());
        }

        @Override
        public boolean IsShowing() {
            return isShowing;
        }

        @Override
        public boolean Show() {
            synchronized (this) {
                // Returns false without changing any flag or notifying listeners when the SDK has
                // no playable ad for this ID.
                if (!com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId())) {
                    return false;
                }

                Log.d("AdSystem: Video", "Vungle: Opening video " + GetId());
                final AdConfig adConfig = new AdConfig();
                adConfig.setAdOrientation(2);
                com.vungle.warren.Vungle.playAd(GetId().GetStringId(), adConfig, new PlayAdCallback() {
                    @Override
                    public void onAdStart(final String placementId) {
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(Video.IVideo delegate) {
                                delegate.OnVideoOpen(Parameters.EProviders.VUNGLE, GetId());
                            }
                        });
                    }

                    @Override
                    public void onAdEnd(final String placementId) {
                        synchronized (VideoUnit.this) {
                            // isShowing is cleared before the close event, so a listener that
                            // queries the unit during OnVideoClose sees it as no longer showing.
                            isShowing = false;
                        }
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(Video.IVideo delegate) {
                                delegate.OnVideoClose(Parameters.EProviders.VUNGLE, GetId());
                            }
                        });
                    }

                    @Override
                    public void onAdEnd(final String placementId, final boolean completed, final boolean isCTAClicked) {

                    }

                    @Override
                    public void onAdRewarded(String placementId) {
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(Video.IVideo delegate) {
                                // Each reward is reported with the fixed currency "default",
                                // amount 1 and no extra data.
                                delegate.OnVideoReward(Parameters.EProviders.VUNGLE, "default", 1, GetId(), null);
                            }
                        });
                    }

                    @Override
                    public void onError(final String placementId, final VungleException e) {
                        // Clears the showing state, so after a play failure the unit can be shown
                        // again once the SDK has an ad.
                        synchronized (VideoUnit.this) {
                            isShowing = false;
                        }

                        Log.e("AdSystem: Video", "Vungle: Error while opening/playing video " + GetId() + ", error: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(Video.IVideo delegate) {
                                delegate.OnVideoOpenFailed(Parameters.EProviders.VUNGLE, GetId());
                            }
                        });
                        // Treated the same way as in the load path: notify listeners first, then
                        // initialize again.
                        if (e.getExceptionCode() == 9) // Plugin not initialized -error code
                        {
                            InitVungleSDK();
                        }
                    }

                    @Override
                    public void onAdViewed(String placementId) {
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(Video.IVideo delegate) {
                                delegate.OnVideoImpressionSuccess(Parameters.EProviders.VUNGLE, GetId(), null);
                            }
                        });
                    }

                    @Override
                    public void onAdClick(String placementId) {
                    }

                    @Override
                    public void onAdLeftApplication(String placementId) {
                    }

                    @Override
                    public void creativeId(String creativeId) {
                    }
                });
                // This runs while the unit's lock is still held, so an end or error callback on
                // another thread that clears the flag must wait until this assignment is done.
                isShowing = true;
                return true;
            }
        }

        @Override
        public AdUnitId GetId() {
            return id;
        }

        @Override
        public String GetRewardCurrency() {
            // Always null; rewarded values reach listeners only through OnVideoReward.
            return null;
        }

        @Override
        public float GetRewardAmount() {
            return 0;
        }
    }
}
