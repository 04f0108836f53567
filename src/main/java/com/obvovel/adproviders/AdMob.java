/*
 * Connects the Mobile Ads SDK to the ad system's provider interface, serving one banner view plus
 * interstitial and rewarded full-screen ad units. The constructor reads flags from the parameter
 * map, registers for privacy and communicator events, starts SDK initialization on the UI thread
 * and, when the banners bit is set, builds a banner that loads and then pauses. Full-screen units
 * are created per AdUnitId by an AdUnitsService subclass and share the provider's video listeners
 * and current player ID; their load, show and SDK callbacks post to the UI thread and take the
 * unit's own monitor for state changes. When initialization completes, consent is pushed by
 * reflection into whichever optional mediation SDKs are on the classpath. GetParameters gathers a
 * diagnostic JSON snapshot of IDs, status, consent and versions.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One instance backs both the banners and the video module through IBannersService and
 * IVideoService. The constructor is private, so instances come only from Factory.Build.
 */
@Keep class AdMob extends Provider
	implements AdSystem.IAdSystemNotification, Communicator.IInternalCommunicatorEvents,
                IBannersService, IVideoService, Privacy.IPrivacyListener
{
    /**
     * Ignores base_key and hands the whole parameter map to the constructor. Every Build call
     * therefore makes a new provider, which registers its listeners again and calls
     * MobileAds.initialize again.
     */
    @Keep public static class Factory implements Provider.Factory { @Keep public Provider Build(Map<Integer, Object> params, int base_key) { return new AdMob(params); } }

    /**
     * Start, stop, player-ID, push-token and device-ID notifications need no handling here; the
     * player ID used for rewards arrives through VideoOnPlayerIdChanged instead.
     */
    public void OnStart() {}
    public void OnStop() {}
    public void OnPlayerIdSet(String player_id) {}
    public void OnRemotePushNotificationsTokenSet(String token) {}
    @Override protected void OnDeviceIdGenerated(String generated_device_id) {}
    /**
     * Forwards resume to an optional mediation SDK by calling its static onResume(Activity)
     * through reflection. If the class is absent nothing happens, but a missing method or a
     * failing call is rethrown as RuntimeException, so a changed SDK signature crashes instead of
     * degrading quietly.
     */
    public void OnResume()
    {
        final String ironsrc_name = "com.ironsource.mediationsdk.IronSource";
        Class ironsrc_class = null;
        // A failed Class.forName is swallowed because the SDK being absent is an expected case;
        // ironsrc_class simply stays null and the whole block is skipped.
        try { ironsrc_class = Class.forName(ironsrc_name); } catch (Exception e) {}
        if (ironsrc_class != null)
        {
            java.lang.reflect.Method on_resume_method = null;
            try
            {
                final String on_resume_method_name = "onResume";
                on_resume_method = ironsrc_class.getMethod(on_resume_method_name, Activity.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnResume: Exception while passing OnResume event to ironSource API via reflection. Probably API has changed.", e);
            }
            if (on_resume_method != null)
            {
                // The method is static, so the receiver is null; the activity is read from the ad
                // system at call time, not cached.
                try { on_resume_method.invoke(null, GetAdSystem().GetActivity()); }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new RuntimeException("AdSystem: AdMob.OnResume: Exception while passing OnResume event to ironSource API via reflection. Probably API has changed.", e);
                }
            }
        }
    }

    /**
     * Mirrors OnResume with the static onPause(Activity), under the same rule: an absent class is
     * ignored, while a missing method or failing invoke throws.
     */
    public void OnPause()
    {
        final String ironsrc_name = "com.ironsource.mediationsdk.IronSource";
        Class ironsrc_class = null;
        try { ironsrc_class = Class.forName(ironsrc_name); } catch (Exception e) {}
        if (ironsrc_class != null)
        {
            java.lang.reflect.Method on_pause_method = null;
            try
            {
                final String on_pause_method_name = "onPause";
                on_pause_method = ironsrc_class.getMethod(on_pause_method_name, Activity.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnPause: Exception while passing OnPause event to ironSource API via reflection. Probably API has changed.", e);
            }
            if (on_pause_method != null)
            {
                try { on_pause_method.invoke(null, GetAdSystem().GetActivity()); }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new RuntimeException("AdSystem: AdMob.OnPause: Exception while passing OnPause event to ironSource API via reflection. Probably API has changed.", e);
                }
            }
        }
    }

    /**
     * Create, destroy, activity-result and advertising-ID events are not used by this provider.
     */
    public void OnCreate() {}
    public void OnDestroy() {}
    public void OnActivityResult(int request_code, int result_code, Intent data) {}
    public void OnAdvertisingIdReceived() {}

    /**
     * Recomputes test-device configuration so that toggling test mode at runtime affects requests
     * made afterwards.
     */
    public void OnTestModeChanged(boolean is_test_mode) { RefreshTestModeStatus(); }

    /**
     * Video calls delegate to ad_units_service, which holds one unit per id built by the
     * CreateAdUnit override in the constructor.
     */
    @Override public void VideoLoad(AdUnitId id) { ad_units_service.Load(id); }

    /**
     * AdUnit.Show always returns true once it has queued the show, so a missing ad is reported
     * later through OnVideoOpenFailed rather than through this return value.
     */
    @Override public boolean VideoShow(AdUnitId id) { return ad_units_service.Show(id); }

    @Override public boolean VideoAvailable(AdUnitId id) { return ad_units_service.IsAvailable(id); }

    @Override public void VideoAddListener(Video.IVideo listener) { iVideoListeners.Add(listener); }

    @Override public void VideoRemoveListener(final Video.IVideo listener) { iVideoListeners.Remove(listener); }

    /**
     * Goes through the service so that the anonymous override in the constructor stores the ID in
     * player_id before the service's own handling runs.
     */
    @Override public void VideoOnPlayerIdChanged(String player_id) { ad_units_service.OnPlayerIdChanged(player_id); }

    @Override public String GetServiceName() { return GetName(); }

    @Override public void SetVideoUnitIds(List<AdUnitId> video_ad_units) { ad_units_service.SetAdUnitIds(video_ad_units); }

    /**
     * True only after the Mobile Ads initialization callback has run; banner creation does not
     * wait for it.
     */
    @Override public boolean IsInitializedForVideos() { return initialized; }

    @Override public String GetRewardCurrency(AdUnitId id) { return ad_units_service.GetRewardCurrency(id); }

    /**
     * Both reward getters return cached values; interstitial units always give null currency and
     * zero amount.
     */
    @Override public float GetRewardAmount(AdUnitId id) { return ad_units_service.GetRewardAmount(id); }

    /**
     * Banner resume, pause and load are posted to the banner layout so they run on its UI thread.
     * Each call is a no-op when there is no layout or when the banner view has not been created
     * yet, since the constructor creates it asynchronously.
     */
    @Override public void BannersShow()
    {
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout == null)
            return;
        if (adMobView == null)
            return;
        // The banner is left paused after its first load, so showing it means resuming it.
        layout.post(new Runnable() { public void run() {adMobView.resume();} });
    }

    @Override public void BannersHide()
    {
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout == null)
            return;
        if (adMobView == null)
            return;
        // Pausing keeps the view and its loaded ad; BannersShow resumes the same view.
        layout.post(new Runnable() { public void run() {adMobView.pause();} });
    }

    /**
     * Issues a fresh request on the existing view; the AdListener set in the constructor then
     * updates bannerAvailable and notifies banner listeners.
     */
    @Override public void BannersRefresh()
    {
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (layout == null)
            return;
        if (adMobView == null)
            return;
        layout.post(new Runnable() { public void run() {
          AdRequest req = new AdRequest.Builder().build();
          adMobView.loadAd(req);
        } });
    }

    /**
     * Set true by onAdLoaded and false by onAdFailedToLoad, so it reflects only the latest banner
     * load and stays false until the first one finishes.
     */
    @Override public boolean BannersAvailable() { return bannerAvailable; }

    /**
     * May be null before the constructor's UI-thread runnable has run, or when the banners bit was
     * not set.
     */
    @Override public View BannersGetView() { return adMobView; }

    /**
     * Listeners are held through weak references, so this provider does not keep a banner listener
     * alive.
     */
    @Override public void BannersAddListener(Banners.IBanners listener) { iBannersListeners.add(new WeakReference<Banners.IBanners>(listener)); }

    /**
     * The action matches by reference identity, not equals; what Utils.ForEach does with a true
     * result decides the removal.
     */
    @Override public void BannersRemoveListener(final Banners.IBanners listener)
    {
        Utils.ForEach(iBannersListeners, new Utils.Action<Banners.IBanners>()
        {
            @Override public boolean perform(Banners.IBanners object) { return object == listener; }
        });
    }

    /**
     * Builds the diagnostic snapshot; a null json is first replaced by an empty object, so callers
     * may pass null and use the returned object.
     */
    @Override public JSONObject GetParameters(JSONObject json)
    {
        json = Utils.JSONEmptyIfNull(json);
        // app_id is null when the manifest meta-data could not be read in the constructor.
        Utils.JSONPut(json, "App ID", app_id);
        // The banner unit ID is read straight from parameters, so it appears even when the banner
        // view was never created.
        Utils.JSONPut(json, "Banners ad unit ID", parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
        Utils.JSONPut(json, "Video ad unit IDs", ad_units_service.GetAllAdUnitIdsJson());
        // A dash stands in for a player ID that has not been set yet.
        Utils.JSONPut(json, "Player ID", player_id != null ? player_id : "-");
        // Locked because RegisterActiveMediatedProvider adds to this set from SDK callbacks on
        // other threads.
        synchronized(activeMediatedProviders)
        {
            Utils.JSONPut(json, "Active mediated providers", activeMediatedProviders);
        }
        // Combines two independent flags. Banner view plus finished initialization gives
        // initialized, banner view alone gives banners-initialized, initialization alone gives
        // video-initialized, and neither gives not-initialized.
        Utils.JSONPut(json, "Status", adMobView != null ? (initialized ? "initialized" : "banners-initialized") : (initialized ? "video-initialized" : "not-initialized"));
        Utils.JSONPut(json, "Version", MobileAds.getVersion().toString());
        // The GDPR, mediated-provider and adapter-version helpers each add one string-valued entry
        // built by probing classes on the classpath.
        WriteGDPRConsentStatusToJson(json);
        WriteConnectedModulesToJson(json);
        WriteMediatedProvidersVersionsToJson(json);
        WriteMediationAdaptersVersionsToJson(json);
        return json;
    }

    /**
     * Pushes consent into each optional mediation SDK found on the classpath, one independent
     * block per SDK. It returns at once before initialization; the init callback calls it with the
     * current status, so a change made earlier is still applied. Only GRANTED counts as consent;
     * every other status is sent as no consent.
     */
    public void OnGDPRConsentStatusUpdated(Privacy.EGDPRConsentStatus new_consent_status)
    {
        if (!initialized)
            return;
        boolean has_consent = new_consent_status == Privacy.EGDPRConsentStatus.GRANTED;
        {
            final String applovin_name = "com.applovin.sdk.AppLovinSdk";
            Class applovin_class = null;
            // A missing SDK class skips its block silently; only an SDK that is present but has an
            // unexpected API makes this method throw.
            try { applovin_class = Class.forName(applovin_name); } catch (Exception e) {}
            if (applovin_class != null)
            {
                java.lang.reflect.Method applovin_method = null;
                {
                    final String privacysettings_class_name = "com.applovin.sdk.AppLovinPrivacySettings";
                    try
                    {
                        Class privacysettings_class = Class.forName(privacysettings_class_name);
                        final String sethasconsent_method_name = "setHasUserConsent";
                        // Boolean.TYPE selects the primitive boolean parameter; getMethod matches
                        // parameter types exactly, so the wrapper Boolean class would not find
                        // this method.
                        applovin_method = privacysettings_class.getMethod(sethasconsent_method_name, java.lang.Boolean.TYPE, Context.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing AppLovin API via reflection. Probably API has changed.", e);
                    }
                }
                if (applovin_method != null)
                {
                    // Static call with a null receiver; invoke unboxes has_consent into the
                    // boolean parameter.
                    try { applovin_method.invoke(null, has_consent, AdSystem.GetInstance().GetActivity()); }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing AppLovin API via reflection. Probably API has changed.", e);
                    }
                }
            }
        }

        {
            final String unityads_name = "com.unity3d.ads.UnityAds";
            Class unityads_class = null;
            try { unityads_class = Class.forName(unityads_name); } catch (Exception e) {}
            if (unityads_class != null)
            {
                java.lang.reflect.Method set_consent_method = null;
                Object consent_metadata_instance = null;

                {
                    final String metadata_class_name = "com.unity3d.ads.metadata.MetaData";
                    try
                    {
                        // The metadata object is built with the current activity; values set on it
                        // are followed by a commit call, which is why commit is looked up and
                        // invoked after set.
                        Class metadata_class = Class.forName(metadata_class_name);
                        java.lang.reflect.Constructor metadata_ctor = metadata_class.getConstructor(Context.class);
                        consent_metadata_instance = metadata_ctor.newInstance(AdSystem.GetInstance().GetActivity());
                        final String set_consent_method_name = "set";
                        set_consent_method = metadata_class.getMethod(set_consent_method_name, String.class, Object.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Unity Ads API via reflection. Probably API has changed.", e);
                    }
                }

                if (set_consent_method != null && consent_metadata_instance != null)
                {
                    try
                    {
                        final String gdpr_metadata_key_str = "gdpr.consent";
                        // Stores the boolean under a fixed string key on the metadata instance.
                        set_consent_method.invoke(consent_metadata_instance, gdpr_metadata_key_str, has_consent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Unity Ads API via reflection. Probably API has changed.", e);
                    }

                    java.lang.reflect.Method commit_method = null;
                    try
                    {
                        final String commit_method_name = "commit";
                        // Resolved on the instance's runtime class, which is metadata_class itself
                        // because the object came from its constructor.
                        commit_method = consent_metadata_instance.getClass().getMethod(commit_method_name);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Unity Ads API via reflection. Probably API has changed.", e);
                    }

                    // Commit runs only after set succeeded; a failure in either step surfaces as
                    // RuntimeException.
                    try { commit_method.invoke(consent_metadata_instance); }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Unity Ads API via reflection. Probably API has changed.", e);
                    }
                }
            }
        }

        {
            final String vungle_name = "com.vungle.warren.Vungle";
            Class vungle_class = null;
            try { vungle_class = Class.forName(vungle_name); } catch (Exception e) {}
            if (vungle_class != null)
            {
                java.lang.reflect.Method update_method = null;
                Object consent_status_instance = null;
                {
                    // The consent value is an enum constant chosen by name and obtained through
                    // the enum's static valueOf, so a name the enum lacks throws and becomes the
                    // RuntimeException below.
                    final String vungle_consent_name = has_consent ? "OPTED_IN" : "OPTED_OUT";
                    // The dollar sign is how Class.forName names a nested class.
                    final String consent_class_name = "com.vungle.warren.Vungle$Consent";
                    try
                    {
                        Class consent_class = Class.forName(consent_class_name);
                        java.lang.reflect.Method consent_name_method = consent_class.getMethod("valueOf", String.class);
                        consent_status_instance = consent_name_method.invoke(null, vungle_consent_name);
                        final String update_method_name = "updateConsentStatus";
                        update_method = vungle_class.getMethod(update_method_name, consent_class, String.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Vungle API via reflection. Probably API has changed.", e);
                    }
                }

                if (update_method != null && consent_status_instance != null)
                {
                    try
                    {
                        final String consent_version_str = "1.0.0";
                        // updateConsentStatus is static, so the receiver is null; the status is
                        // passed together with a fixed version string on every call.
                        update_method.invoke(null, consent_status_instance, consent_version_str);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Vungle API via reflection. Probably API has changed.", e);
                    }
                }
            }
        }

        {
            final String ironsrc_name = "com.ironsource.mediationsdk.IronSource";
            Class ironsrc_class = null;
            try { ironsrc_class = Class.forName(ironsrc_name); } catch (Exception e) {}
            if (ironsrc_class != null)
            {
                java.lang.reflect.Method set_consent_method = null;
                {
                    final String set_consent_method_name = "setConsent";
                    // setConsent takes a primitive boolean and is static, so it is invoked with a
                    // null receiver.
                    try { set_consent_method = ironsrc_class.getMethod(set_consent_method_name, java.lang.Boolean.TYPE); }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing ironSource API via reflection. Probably API has changed.", e);
                    }
                }

                if (set_consent_method != null)
                {
                    try { set_consent_method.invoke(null, has_consent); }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing ironSource API via reflection. Probably API has changed.", e);
                    }
                }
            }
        }

        {
            final String pangle_name = "com.bytedance.sdk.openadsdk.api.init.PAGConfig";
            Class pangle_class = null;
            try { pangle_class = Class.forName(pangle_name); } catch (Exception e) {}
            if (pangle_class != null)
            {
                java.lang.reflect.Method set_consent_method = null;
                Object consent_type = null;
                {
                    // The consent value is a named public static constant of the consent-type
                    // class, read with Field.get(null).
                    final String consent_type_name = has_consent ? "PAG_GDPR_CONSENT_TYPE_CONSENT" : "PAG_GDPR_CONSENT_TYPE_NO_CONSENT";
                    final String gdpr_consent_type_str = "com.bytedance.sdk.openadsdk.api.PAGConstant$PAGGDPRConsentType";
                    try
                    {
                        Class consent_type_class = Class.forName(gdpr_consent_type_str);
                        java.lang.reflect.Field consent_type_field = consent_type_class.getField(consent_type_name);
                        consent_type = consent_type_field.get(null);
                        final String set_consent_method_name = "setGDPRConsent";
                        // The setter takes an int, so invoke must be able to unbox the constant
                        // read above into an int.
                        set_consent_method = pangle_class.getMethod(set_consent_method_name, int.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Pangle API via reflection. Probably API has changed.", e);
                    }
                }

                if (set_consent_method != null && consent_type != null)
                {
                    try { set_consent_method.invoke(null, consent_type); }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Pangle API via reflection. Probably API has changed.", e);
                    }
                }
            }
        }
    }

    /**
     * Every field is set before parameters are read, so an early return still leaves a provider
     * whose getters work but which reports not initialized.
     */
    private AdMob(final Map<Integer, Object> params)
    {
        super(Parameters.EProviders.ADMOB.GetName());
        adMobView = null;
        bannerAvailable = false;
        iBannersListeners = new HashSet<>();
        iVideoListeners = new Delegates<>();
        activeMediatedProviders = new HashSet<String>();
        ad_units_service = new AdUnitsService()
        {
          @Override public AdUnitsService.AdUnit CreateAdUnit(AdUnitId id)
          {
            // Categories containing interstitial in any letter case get an interstitial unit;
            // every other category is rewarded. For example Video_Interstitial gives
            // InterstitialAdUnit and rewarded gives RewardedVideoUnit.
            return id.GetCategory().toLowerCase().contains("interstitial") ? new InterstitialAdUnit(id) : new RewardedVideoUnit(id);
          }
          @Override public void OnPlayerIdChanged(String player_id)
          {
            // Stored on the provider before delegating, so any unit that reloads in response reads
            // the new ID in DoLoad and in its onAdLoaded callback.
            AdMob.this.player_id = player_id;
            Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Updated player ID to \"" + AdMob.this.player_id + "\".");
            super.OnPlayerIdChanged(player_id);
          }
        };
        player_id = null;
        app_id = null;
        test_device_id = null;
        initialized = false;
        // Defaults to true, meaning rewarded loads require a player ID; only
        // VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS equal to 1 turns it off.
        use_player_id_for_rewards = true;

        parameters = params;
        int admob_mask = 0;
        // A missing or non-integer ADMOB_FLAGS value makes the cast throw, and the constructor
        // returns before registering listeners, starting the SDK or building banners.
        try { admob_mask = (int) params.get(Parameters.EKey.ADMOB_FLAGS); }
        catch (Exception e) { return; }

        // A missing key throws on unboxing and is ignored, keeping the default of true.
        try { use_player_id_for_rewards = (int)params.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1; }
        catch (Exception e) {}

        // Registration happens only after ADMOB_FLAGS was read, so a provider that returned early
        // never receives privacy or communicator callbacks.
        GetAdSystem().GetPrivacy().AddListener(this);
        GetAdSystem().GetCommunicator().AddInternalEventsListener(this);

        final Activity activity = GetAdSystem().GetActivity();
        try
        {
            // Reads the application ID from manifest meta-data. If the package lookup fails or the
            // meta-data bundle is null, the exception is caught and app_id stays null; it is used
            // only in GetParameters.
            Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            app_id = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
        }
        catch(PackageManager.NameNotFoundException | NullPointerException e) {}

        // Applied before initialize is queued, so the test-device configuration is already in
        // place when the SDK starts.
        RefreshTestModeStatus();

        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // Initialization is started on the UI thread. The completion listener sets
                // initialized, records every adapter in READY state as an active mediated
                // provider, replays consent, and tells video listeners the provider is ready.
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        initialized = true;
                        for (Map.Entry<String, AdapterStatus> entry : initializationStatus.getAdapterStatusMap().entrySet())
                        {
                            AdapterStatus status = entry.getValue();
                            if (status.getInitializationState() == AdapterStatus.State.READY)
                                RegisterActiveMediatedProvider(entry.getKey());
                        }

                        // Must come after initialized is set to true, otherwise
                        // OnGDPRConsentStatusUpdated would return immediately and no consent would
                        // reach the mediated SDKs.
                        OnGDPRConsentStatusUpdated(GetAdSystem().GetPrivacy().GetGDPRConsentStatus());

                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override public void perform(Video.IVideo object)
                            {
                                object.OnVideoProviderInitialized(Parameters.EProviders.ADMOB);
                            }
                        });
                    }
                });
            }
        });

        // Banners are built only when every bit of BANNERS is set in the flags mask and a banner
        // layout exists; a mask with only other module bits leaves adMobView null and all banner
        // calls inert.
        if ((admob_mask & Parameters.EModule.BANNERS) == Parameters.EModule.BANNERS)
        {
            LinearLayout linear_layout = GetAdSystem().GetBannersLayout();
            if (linear_layout != null)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Created on the UI thread because it is a View; the banner unit ID is
                        // cast to String from the parameter map.
                        adMobView = new com.google.android.gms.ads.AdView(activity);
                        adMobView.setAdSize(AdSize.SMART_BANNER);
                        adMobView.setAdUnitId((String)parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
                        // Listener setup and the first load are posted to the layout, so they run
                        // on its thread after the view exists.
                        linear_layout.post(new Runnable() {
                            public void run() {
                                adMobView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        // Banner listeners learn about every load outcome,
                                        // including reloads started by BannersRefresh.
                                        bannerAvailable = true;
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>()
                                        {
                                            @Override public void simplePerform(Banners.IBanners object)
                                            {
                                                object.OnBannersLoaded(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        bannerAvailable = false;
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>()
                                        {
                                            @Override public void simplePerform(Banners.IBanners object)
                                            {
                                                object.OnBannersLoadFailed(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onAdOpened() {
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>()
                                        {
                                            @Override public void simplePerform(Banners.IBanners object)
                                            {
                                                object.OnBannersOpen(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onAdClosed() {
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>()
                                        {
                                            @Override public void simplePerform(Banners.IBanners object)
                                            {
                                                object.OnBannersClose(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }
                                });
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adMobView.loadAd(adRequest);
                                // Banner starts paused.
                                adMobView.pause();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shared state for one full-screen unit. Load clears ad and marks loading, the subclass DoLoad
     * stores the ad when the SDK reports success, Show queues DoShow, and the full-screen
     * callbacks clear ad again when the ad is dismissed or fails to show. The unit itself is
     * registered as the ad's content callback and paid-event listener, so those callbacks land
     * here.
     */
    private abstract class AdUnit extends FullScreenContentCallback implements AdUnitsService.AdUnit, OnPaidEventListener
    {
        AdUnit(AdUnitId id)
        {
            this.id = id;
        }

        /**
         * Clears any previous ad before queuing the request, so IsLoaded turns false at once and
         * an old ad cannot be shown while the reload is pending.
         */
        public void Load()
        {
            synchronized (this)
            {
                ad = null;
                is_loading = true;
            }

            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    // DoLoad runs under the unit's monitor; the SDK load callbacks take the same
                    // monitor later, so is_loading, is_obsolete and ad change together.
                    synchronized (AdUnit.this)
                    {
                        DoLoad();
                    }
                }
            });
        }

        /**
         * Returns true as soon as the show is queued. When DoShow finds no ad, is_showing is reset
         * and the failure is reported through OnVideoOpenFailed.
         */
        public boolean Show()
        {
            synchronized (this) { is_showing = true; }
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    synchronized (AdUnit.this)
                    {
                        if (!DoShow())
                        {
                            is_showing = false;
                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override public void perform(Video.IVideo object)
                                {
                                    object.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId());
                                }
                            });
                        }
                    }
                }
            });
            return true;
        }

        /**
         * The base unit ignores player ID changes; only rewarded units reload for them.
         */
        @Override public void SetPlayerId(String player_id) {}

        @Override public boolean IsLoading() { return is_loading; }

        /**
         * Loaded means an ad object is held; it becomes false again after dismissal, failure to
         * show, or a new Load.
         */
        @Override public boolean IsLoaded()
        {
            synchronized(this)
            {
                return ad != null;
            }
        }

        @Override public boolean IsShowing() { return is_showing; }

        @Override public AdUnitId GetId() { return id; }

        @Override public String GetRewardCurrency() { return null; }

        @Override public float GetRewardAmount() { return 0; }

        protected abstract void DoLoad();

        protected abstract boolean DoShow();

        /**
         * Returns the mediation adapter class name from the current ad's response, or null when no
         * ad is held or the response is missing.
         */
        @Nullable
        protected String GetMediationProviderName()
        {
            ResponseInfo response_info = GetResponseInfo();
            if (response_info == null)
                return null;
            return response_info.getMediationAdapterClassName();
        }

        @Nullable
        protected abstract ResponseInfo GetResponseInfo();

        /**
         * Takes the pending impression map and clears it under the lock, so each collected map is
         * sent at most once even when callbacks race. Precision is filled with the string 9 when
         * no paid event supplied one.
         */
        protected void SendAdImpressionEvent()
        {
            Map<String, String> params;
            synchronized(this)
            {
                if (adImpressionParams == null)
                    return;
                else
                {
                    // Copied so listeners receive a map that later callbacks cannot change.
                    params = new HashMap<String, String>(adImpressionParams);
                    adImpressionParams = null;
                }
            }

            final String precision_key = "precision";
            if (!params.containsKey(precision_key))
                params.put(precision_key, "9");

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override public void perform(Video.IVideo object)
                {
                    object.OnVideoImpressionSuccess(Parameters.EProviders.ADMOB, GetId(), params);
                }
            });
        }

        /**
         * Sends data that was collected but not yet sent, for example when only onAdImpression
         * fired before the ad closed, so a half-filled impression is not lost.
         */
        protected void FlushAdImpressionEvent()
        {
            if (adImpressionParams != null)
                SendAdImpressionEvent();
        }

        /**
         * Clearing ad means the unit must be loaded again before it can be shown again.
         */
        @Override public void onAdFailedToShowFullScreenContent(AdError adError)
        {
            synchronized(this)
            {
                ad = null;
                is_showing = false;
            }

            Log.e("AdSystem: Video", AdMob.class.getSimpleName() + ": Failed to show ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());

            FlushAdImpressionEvent();

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override public void perform(Video.IVideo object)
                {
                    object.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId());
                }
            });
        }

        /**
         * Only notifies listeners; is_showing stays true until dismissal or failure to show.
         */
        @Override public void onAdShowedFullScreenContent()
        {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override public void perform(Video.IVideo object)
                {
                    object.OnVideoOpen(Parameters.EProviders.ADMOB, GetId());
                }
            });
        }

        /**
         * Clears ad before flushing, so any impression or paid callback arriving afterwards is
         * dropped by its null-ad check.
         */
        @Override public void onAdDismissedFullScreenContent()
        {
            synchronized(this)
            {
                ad = null;
                is_showing = false;
            }

            FlushAdImpressionEvent();

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override public void perform(Video.IVideo object)
                {
                    object.OnVideoClose(Parameters.EProviders.ADMOB, GetId());
                }
            });
        }

        /**
         * Impression and paid-event data arrive in separate callbacks in either order; whichever
         * comes first creates adImpressionParams and the second sends the merged map. Trace:
         * onPaidEvent creates the map and stores value fields without sending; onAdImpression then
         * finds the map present, adds format and response fields, and sends.
         */
        @Override public void onAdImpression()
        {
            boolean send = false;
            synchronized(this)
            {
                // Callbacks after the ad was cleared are ignored.
                if (ad == null)
                    return;
                send = adImpressionParams != null;
                if (adImpressionParams == null)
                    adImpressionParams = new HashMap<>();

                adImpressionParams.put("adFormat", GetFormat());

                ResponseInfo response_info = GetResponseInfo();
                if (response_info != null)
                {
                    AdapterResponseInfo loaded_info = response_info.getLoadedAdapterResponseInfo();
                    // Missing values become empty strings, so the map holds no nulls from these
                    // fields.
                    String adSourceId = loaded_info != null ? loaded_info.getAdSourceId() : "";
                    adImpressionParams.put("adSourceId", adSourceId);
                    adImpressionParams.put("responseId", response_info.getResponseId() != null ? response_info.getResponseId() : "");
                    adImpressionParams.put("mediatedProvider", response_info.getMediationAdapterClassName() != null ? response_info.getMediationAdapterClassName() : "");
                    List<AdapterResponseInfo> responses = response_info.getAdapterResponses();
                    // Only the first adapter response without an error supplies credentials;
                    // credentials that do not parse become an empty JSON object.
                    for (AdapterResponseInfo info : responses)
                    {
                        if (info.getAdError() == null)
                        {
                            JSONObject credentials = Utils.JSONParse(info.getCredentials());
                            credentials = Utils.JSONEmptyIfNull(credentials);
                            adImpressionParams.put("credentials", credentials.toString());
                            break;
                        }
                    }
                }
            }
            if (send)
                SendAdImpressionEvent();
        }

        @Override public void onPaidEvent(AdValue adValue)
        {
            boolean send = false;
            synchronized(this)
            {
                if (ad == null)
                    return;
                send = adImpressionParams != null;
                if (adImpressionParams == null)
                    adImpressionParams = new HashMap<>();

                // The value is stored as whole micros, and the precision type as its integer in
                // string form, overriding the default used at send time.
                long valueInMicros = adValue.getValueMicros();
                String currencyCode = adValue.getCurrencyCode();
                int precision = adValue.getPrecisionType();

                adImpressionParams.put("valueInMicros", String.valueOf(valueInMicros));
                adImpressionParams.put("currencyCode", currencyCode);
                adImpressionParams.put("precision", String.valueOf(precision));
            }

            if (send)
                SendAdImpressionEvent();
        }

        public abstract String GetFormat();

        protected boolean is_loading = false;
        /**
         * Set when the player ID changes during a load; the rewarded load callbacks then discard
         * the result and start a fresh Load.
         */
        protected boolean is_obsolete = false;
        protected boolean is_showing = false;
        /**
         * Holds the SDK ad object matching the subclass; null means there is nothing to show.
         */
        protected Object ad;
        /**
         * Pending impression data; non-null only between the first of onAdImpression and
         * onPaidEvent and the send.
         */
        protected Map<String, String> adImpressionParams = null;

        protected final AdUnitId id;
    };

    /**
     * Loads interstitials without player ID checks, consent extras or reward info.
     */
    private class InterstitialAdUnit extends AdUnit
    {
        InterstitialAdUnit(AdUnitId id) { super(id); }

        public InterstitialAd GetInterstitialAd()
        {
            synchronized (this)
            {
                return (InterstitialAd) ad;
            }
        }

        @Override protected void DoLoad()
        {
            Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Requested interstitial load for id " + GetId());

            AdRequest ad_request = (new AdRequest.Builder()).build();
            // The callback arrives later; success stores the ad and registers this unit as its
            // callbacks, failure clears is_loading and notifies listeners.
            InterstitialAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), ad_request,
            new InterstitialAdLoadCallback()
            {
                @Override public void onAdLoaded(@NonNull InterstitialAd interstitialAd)
                {
                    synchronized(InterstitialAdUnit.this)
                    {
                        ad = interstitialAd;
                        is_loading = false;
                        // Records which mediated network served the ad, for the diagnostic
                        // snapshot.
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                    }
                    // Callbacks are attached after ad is stored, so onAdImpression and onPaidEvent
                    // find a non-null ad.
                    interstitialAd.setFullScreenContentCallback(InterstitialAdUnit.this);
                    interstitialAd.setOnPaidEventListener(InterstitialAdUnit.this);
                    Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Loaded interstitial " + GetId() + " from mediated provider " + GetMediationProviderName());
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override public void perform(Video.IVideo object)
                        {
                            object.OnVideoLoad(Parameters.EProviders.ADMOB, GetId());
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
                {
                    synchronized(InterstitialAdUnit.this) { is_loading = false; }

                    Log.e("AdSystem: Video", AdMob.class.getSimpleName() + ": Failed to load interstitial " + GetId() +
                        ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override public void perform(Video.IVideo object)
                        {
                            object.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId());
                        }
                    });
                }
            });
        }

        @Override protected boolean DoShow()
        {
            // Runs under the monitor taken by Show's runnable; returning false lets Show report
            // the open failure.
            if (ad != null)
            {
                Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Opening interstitial " + GetId() + " from " + GetMediationProviderName() + " provider.");
                InterstitialAd interstitial_ad = GetInterstitialAd();
                interstitial_ad.show(GetAdSystem().GetActivity());
                return true;
            }
            else
                return false;
        }

        /**
         * Reads under the monitor so the response always belongs to the ad currently held.
         */
        @Nullable
        protected ResponseInfo GetResponseInfo()
        {
            synchronized(this)
            {
                if (ad != null)
                    return GetInterstitialAd().getResponseInfo();
            }
            return null;
        }

        public String GetFormat() { return "Interstitial"; }
    };

    /**
     * Adds player-ID handling, consent extras on requests and cached reward info on top of AdUnit.
     */
    private class RewardedVideoUnit extends AdUnit
    {
        RewardedVideoUnit(AdUnitId id) { super(id); }

        /**
         * A loading unit is marked obsolete so its pending result is discarded and reloaded; a
         * loaded unit reloads at once, because the player ID is attached to the ad only at load
         * time. An idle unit is left as it is.
         */
        @Override public void SetPlayerId(final String player_id)
        {
            synchronized(this)
            {
                final AdUnitId id = GetId();
                Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Ad unit " + id + " received new player ID \"" + player_id + "\".");
                if (IsLoading())
                {
                    Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Ad unit " + id + " was in the process of loading. Marking load result as obsolete.");
                    is_obsolete = true;
                }
                else if (IsLoaded())
                {
                    Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Ad unit " + id + " was already loaded. Requesting reload.");
                    // Load takes the same monitor again, which Java allows on the same thread.
                    Load();
                }
            }
        }

        public RewardedAd GetRewardedAd()
        {
            synchronized (this)
            {
                return (RewardedAd) ad;
            }
        }

        @Override protected void DoLoad()
        {
            Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Requested rewarded video load for id " + GetId());

            // Without a player ID, and unless the parameter disabled its use, the load ends
            // immediately with OnVideoLoadFailed, so callers see an ordinary failure rather than a
            // silent skip.
            if (use_player_id_for_rewards && player_id == null)
            {
                Log.w("AdSystem: Video", AdMob.class.getSimpleName() + ": WARNING: Tried to load a rewarded video without setting player ID first! Ignoring. If you really want to do this, pass parameter VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS to AdSystem.");
                synchronized(this) { is_loading = false; }
                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                    @Override public void perform(Video.IVideo object)
                    {
                        object.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId());
                    }
                });
                return;
            }

            AdRequest.Builder request_builder = new AdRequest.Builder();
            // Any consent status other than GRANTED adds a network extras bundle for AdMobAdapter
            // with the key npa set to 1.
            if (AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus() != Privacy.EGDPRConsentStatus.GRANTED)
            {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                request_builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest ad_request = request_builder.build();
            RewardedAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), ad_request,
            new RewardedAdLoadCallback()
            {
                @Override public void onAdLoaded(final @NonNull RewardedAd rewardedAd)
                {
                    synchronized(RewardedVideoUnit.this)
                    {
                        is_loading = false;
                        // A result loaded for an outdated player ID is dropped and a new Load
                        // starts; the new request reads the current player_id.
                        if (is_obsolete)
                        {
                            Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Loaded obsolete video " + GetId() + ", reloading.");
                            is_obsolete = false;
                            Load();
                            return;
                        }
                        ad = rewardedAd;
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                        // Reward info is read on the UI thread afterwards, so the reward getters
                        // keep their previous values until that runnable runs.
                        UpdateRewardInfo();
                    }
                    rewardedAd.setFullScreenContentCallback(RewardedVideoUnit.this);
                    rewardedAd.setOnPaidEventListener(RewardedVideoUnit.this);
                    Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Loaded video " + GetId() + " from mediated provider " + GetMediationProviderName());
                    // The player ID becomes the server-side verification user ID; when it is null
                    // the ad still loads and is shown, but no ID is attached to it.
                    if (player_id != null)
                    {
                        rewardedAd.setServerSideVerificationOptions((new ServerSideVerificationOptions.Builder()).setUserId(player_id).build());
                        Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Passed player ID \"" + player_id + "\" to ad unit " + GetId() + ".");
                    }
                    else
                    {
                        Log.w("AdSystem: Video", AdMob.class.getSimpleName() + ": WARNING: Player ID isn't set, so it's not possible to pass it to ad unit " + GetId() + ". Reward won't be sent to the game server!");
                    }
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override public void perform(Video.IVideo object)
                        {
                            object.OnVideoLoad(Parameters.EProviders.ADMOB, GetId());
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
                {
                    synchronized(RewardedVideoUnit.this)
                    {
                        is_loading = false;

                        // A failure for an obsolete request also retries, so a player ID change
                        // during a load always ends in a fresh request.
                        if (is_obsolete)
                        {
                            Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Failed to load obsolete video " + GetId() + ", reloading.");
                            is_obsolete = false;
                            Load();
                            return;
                        }
                    }

                    Log.e("AdSystem: Video", AdMob.class.getSimpleName() + ": Failed to load video " + GetId() +
                        ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override public void perform(Video.IVideo object)
                        {
                            object.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId());
                        }
                    });
                }
            });
        }

        @Override protected boolean DoShow()
        {
            if (ad != null)
            {
                // Runs under the monitor taken by Show's runnable, so ad cannot be cleared between
                // the check and this read.
                RewardedAd rewarded_ad = GetRewardedAd();
                Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Opening video " + GetId() + " from " + GetMediationProviderName() + " provider.");
                // Read only for logging; the reward reported to listeners comes from the
                // earned-reward callback.
                RewardItem expected_reward = rewarded_ad.getRewardItem();
                Log.d("AdSystem: Video", AdMob.class.getSimpleName() + ": Expected reward: type = " + expected_reward.getType() + ", amount = " + expected_reward.getAmount());
                rewarded_ad.show(GetAdSystem().GetActivity(), new OnUserEarnedRewardListener()
                {
                    @Override public void onUserEarnedReward(final RewardItem reward_item)
                    {
                        // Response info is read from the ad held at callback time; if it has been
                        // cleared already, both provider fields become empty strings.
                        final String mediated_provider_name = GetMediationProviderName();
                        ResponseInfo response_info = GetResponseInfo();
                        String response_id = response_info != null ? response_info.getResponseId() : "";
                        final Map<String, String> provider_params = new HashMap<>();
                        provider_params.put("mediatedProvider", mediated_provider_name != null ? mediated_provider_name : "");
                        provider_params.put("responseId", response_id != null ? response_id : "");
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override public void perform(Video.IVideo object)
                            {
                                object.OnVideoReward(Parameters.EProviders.ADMOB, reward_item.getType(), reward_item.getAmount(), GetId(), provider_params);
                            }
                        });
                    }
                });
                return true;
            }
            else
                return false;
        }

        /**
         * Cached by UpdateRewardInfo and kept after the ad is cleared, so they describe the last
         * ad loaded.
         */
        @Override
        public String GetRewardCurrency() { return reward_currency; }

        @Override
        public float GetRewardAmount() { return reward_amount; }

        @Nullable
        protected ResponseInfo GetResponseInfo()
        {
            synchronized(this)
            {
                if (ad != null)
                    return GetRewardedAd().getResponseInfo();
            }
            return null;
        }

        public String GetFormat() { return "Rewarded"; }

        /**
         * Copies amount and type from the loaded ad under the unit's monitor; skipped when the ad
         * was cleared before the runnable ran.
         */
        private void UpdateRewardInfo()
        {
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    synchronized(AdMob.RewardedVideoUnit.this)
                    {
                        if (ad != null)
                        {
                            RewardItem item = GetRewardedAd().getRewardItem();
                            reward_amount = (float) item.getAmount();
                            reward_currency = item.getType();
                        }
                    }
                }
            });
        }

        private float reward_amount;
        private String reward_currency;
    };

    /**
     * Turns an adapter class name into a short upper-case key. Example:
     * com.example.FooMediationAdapter gives FooMediationAdapter, then FOO; a bare MobileAds or
     * AdMobAdapter becomes ADMOB. Null names are ignored and repeats collapse in the set.
     */
    private void RegisterActiveMediatedProvider(@Nullable String name)
    {
        if (name == null)
            return;

        final int last_dot_pos = name.lastIndexOf(".");
        // The length test skips stripping when the name ends with a dot, which would otherwise
        // leave an empty string.
        if (last_dot_pos >= 0 && name.length() >= last_dot_pos + 2)
            name = name.substring(last_dot_pos + 1);

        // These class names are reported as AdMob itself.
        final String substitute_class_names[] = { "MobileAds", "AdMobAdapter" };
        // The bound of 2 equals the length of substitute_class_names and must change with it.
        for (int ci = 0; ci < 2; ++ci)
        {
            if (name.equals(substitute_class_names[ci]))
            {
                name = "AdMob";
                break;
            }
        }

        // replace removes every occurrence of Adapter and Mediation, not only a suffix.
        String key = name.replace("Adapter", "").replace("Mediation", "").toUpperCase();
        synchronized (activeMediatedProviders)
        {
            activeMediatedProviders.add(key);
        }
    }

    /**
     * Reports the ad system's own consent status plus, for each optional SDK present, what that
     * SDK reports: YES, NO, UNKNOWN, or N_A where no getter is read. Reflection failures here are
     * printed and reported as UNKNOWN, not thrown as in OnGDPRConsentStatusUpdated.
     */
    private void WriteGDPRConsentStatusToJson(JSONObject json)
    {
        JSONObject gdpr_status_json = new JSONObject();
        Utils.JSONPut(gdpr_status_json, "AdMob", AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus().GetName());

        final String applovin_name = "com.applovin.sdk.AppLovinSdk";
        Class applovin_class = null;
        try { applovin_class = Class.forName(applovin_name); } catch (Exception e) {}
        if (applovin_class != null)
        {
            String consent_status = "UNKNOWN";
            final String privacysettings_class_name = "com.applovin.sdk.AppLovinPrivacySettings";
            java.lang.reflect.Method get_method = null;
            try
            {
                Class privacysettings_class = Class.forName(privacysettings_class_name);
                final String gethasuserconsent_methodname = "hasUserConsent";
                get_method = privacysettings_class.getMethod(gethasuserconsent_methodname, Context.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                get_method = null;
            }

            if (get_method != null)
            {
                try
                {
                    // A null return fails unboxing and is caught, giving UNKNOWN.
                    Boolean has_consent = (Boolean) get_method.invoke(null, AdSystem.GetInstance().GetActivity());
                    consent_status = has_consent ? "YES" : "NO";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    consent_status = "UNKNOWN";
                }
            }
            Utils.JSONPut(gdpr_status_json, "AppLovin", consent_status);
        }

        final String fbads_name = "com.facebook.ads.AudienceNetworkAds";
        try
        {
            // Presence alone is reported; N_A marks SDKs whose consent is not read back.
            Class.forName(fbads_name);
            Utils.JSONPut(gdpr_status_json, "Facebook Audience Network", "N_A");
        }
        catch (Exception e) {}

        final String vungle_name = "com.vungle.warren.Vungle";
        Class vungle_class = null;
        try { vungle_class = Class.forName(vungle_name); } catch (Exception e) {}
        if (vungle_class != null)
        {
            String consent_status = "UNKNOWN";
            java.lang.reflect.Method get_method = null;
            // Maps the consent enum's constant names to YES and NO.
            Map<String, String> consent_status_map = new HashMap<>();
            consent_status_map.put("OPTED_IN", "YES");
            consent_status_map.put("OPTED_OUT", "NO");
            final String get_method_name = "getConsentStatus";
            try
            {
                get_method = vungle_class.getMethod(get_method_name);
                // getConsentStatus is static, so it is invoked with a null receiver; name() then
                // gives the enum constant's name.
                Object vungle_status = get_method.invoke(null);
                final String name_method_name = "name";
                final String class_name = "com.vungle.warren.Vungle$Consent";
                Class vungle_status_class = Class.forName(class_name);
                java.lang.reflect.Method status_name_method = vungle_status_class.getMethod(name_method_name);
                Object status_name_obj = status_name_method.invoke(vungle_status);
                if (status_name_obj != null)
                {
                    String status_name = (String) status_name_obj;
                    consent_status = consent_status_map.get(status_name);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                consent_status = "UNKNOWN";
            }

            Utils.JSONPut(gdpr_status_json, "Vungle", consent_status);
        }

        final String unityads_name = "com.unity3d.ads.UnityAds";
        try
        {
            Class.forName(unityads_name);
            Utils.JSONPut(gdpr_status_json, "Unity Ads", "N_A");
        }
        catch (Exception e) {}

        final String ironsrc_name = "com.ironsource.mediationsdk.IronSource";
        try
        {
            Class.forName(ironsrc_name);
            Utils.JSONPut(gdpr_status_json, "ironSource", "N_A");
        }
        catch (Exception e) {}

        final String pangle_name = "com.bytedance.sdk.openadsdk.api.init.PAGConfig";
        Class pangle_class = null;
        try { pangle_class = Class.forName(pangle_name); } catch (Exception e) {}
        if (pangle_class != null)
        {
            String consent_status = "UNKNOWN";
            // The getter's int result arrives boxed as an Integer and matches these keys; any
            // other value keeps UNKNOWN.
            Map<Integer, String> consent_status_map = new HashMap<>();
            consent_status_map.put(1, "YES");
            consent_status_map.put(0, "NO");
            consent_status_map.put(-1, "UNKNOWN");
            try
            {
                final String get_method_name = "getGDPRConsent";
                java.lang.reflect.Method get_method = pangle_class.getMethod(get_method_name);
                Object consent_status_obj = get_method.invoke(null);
                if (consent_status_map.containsKey(consent_status_obj))
                    consent_status = consent_status_map.get(consent_status_obj);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Utils.JSONPut(gdpr_status_json, "Pangle", consent_status);
        }

        // The nested object is stored as its string form, not as a JSON object.
        Utils.JSONPut(json, "GDPR consent status", gdpr_status_json.toString());
    }

    /**
     * Reports each mediated network's SDK version only when both its mediation adapter class and
     * its versioning class load. A version comes from a public static String field or, when the
     * field name is empty, from a static no-argument method.
     */
    private void WriteMediatedProvidersVersionsToJson(JSONObject json)
    {
        JSONObject providers_json = new JSONObject();

        class ProviderInfo
        {
            ProviderInfo(final String provider_name, final String adapter_class_name, final String versioning_class_name, final String version_field_name, final String version_method_name)
            {
                this.provider_name = provider_name;
                this.adapter_class_name = adapter_class_name;
                this.versioning_class_name = versioning_class_name;
                this.version_field_name = version_field_name;
                this.version_method_name = version_method_name;
            }
            public String provider_name, adapter_class_name, versioning_class_name, version_field_name, version_method_name;
        }

        List<ProviderInfo> providers_info = new ArrayList<ProviderInfo>();
        providers_info.add(new ProviderInfo(
          "AppLovin",
          "com.google.ads.mediation.applovin.AppLovinMediationAdapter",
          "com.applovin.sdk.AppLovinSdk", "VERSION", ""
        ));
        providers_info.add(new ProviderInfo(
          "Facebook Audience Network",
          "com.google.ads.mediation.facebook.FacebookMediationAdapter",
          "com.facebook.ads.BuildConfig", "VERSION_NAME", ""
        ));
        providers_info.add(new ProviderInfo(
          "ironSource",
          "com.google.ads.mediation.ironsource.IronSourceMediationAdapter",
          "com.ironsource.mediationsdk.config.VersionInfo", "VERSION", ""
        ));
        providers_info.add(new ProviderInfo(
          "Pangle",
          "com.google.ads.mediation.pangle.PangleMediationAdapter",
          "com.bytedance.sdk.openadsdk.api.init.PAGSdk", "", "getSDKVersion"
        ));
        providers_info.add(new ProviderInfo(
          "Unity Ads",
          "com.google.ads.mediation.unity.UnityMediationAdapter",
          "com.unity3d.ads.BuildConfig", "VERSION_NAME", ""
        ));
        providers_info.add(new ProviderInfo(
          "Vungle",
          "com.google.ads.mediation.vungle.VungleMediationAdapter",
          "com.vungle.warren.BuildConfig", "VERSION_NAME", ""
        ));

        for (ProviderInfo pi : providers_info)
        {
            Class versioning_class = null, adapter_class = null;
            try { versioning_class = Class.forName(pi.versioning_class_name); } catch (Exception e) {}
            try { adapter_class = Class.forName(pi.adapter_class_name); } catch (Exception e) {}
            if (versioning_class != null && adapter_class != null)
            {
                String version_str = null;
                try
                {
                    // The field takes precedence over the method; an entry with both names empty
                    // adds nothing.
                    if (!pi.version_field_name.isEmpty())
                    {
                        java.lang.reflect.Field field = versioning_class.getField(pi.version_field_name);
                        version_str = (String) field.get(null);
                    }
                    else if (!pi.version_method_name.isEmpty())
                    {
                        java.lang.reflect.Method method = versioning_class.getMethod(pi.version_method_name);
                        version_str = (String) method.invoke(null);
                    }
                    if (version_str != null)
                        Utils.JSONPut(providers_json, pi.provider_name, version_str);
                }
                catch (Exception e)
                {
                    // A lookup or cast failure is printed and only that network's entry is left
                    // out.
                    e.printStackTrace();
                }
            }
        }
        Utils.JSONPut(json, "Mediated providers' versions", providers_json.toString());
    }

    /**
     * Reads each adapter's public static ADAPTER_VERSION field, needing only the adapter's
     * BuildConfig class to load; a failing entry is printed and skipped.
     */
    private void WriteMediationAdaptersVersionsToJson(JSONObject json)
    {
        JSONObject adapters_json = new JSONObject();

        class AdapterInfo
        {
            AdapterInfo(final String provider_name, final String versioning_class_name, final String version_field_name)
            {
                this.provider_name = provider_name;
                this.versioning_class_name = versioning_class_name;
                this.version_field_name = version_field_name;
            }
            public String provider_name, versioning_class_name, version_field_name;
        }

        List<AdapterInfo> providers_info = new ArrayList<AdapterInfo>();
        providers_info.add(new AdapterInfo("AppLovin", "com.applovin.mediation.BuildConfig", "ADAPTER_VERSION"));
        providers_info.add(new AdapterInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.BuildConfig", "ADAPTER_VERSION"));
        providers_info.add(new AdapterInfo("ironSource", "com.google.ads.mediation.ironsource.BuildConfig", "ADAPTER_VERSION"));
        providers_info.add(new AdapterInfo("Pangle", "com.google.ads.mediation.pangle.BuildConfig", "ADAPTER_VERSION"));
        providers_info.add(new AdapterInfo("Unity Ads", "com.google.ads.mediation.unity.BuildConfig", "ADAPTER_VERSION"));
        providers_info.add(new AdapterInfo("Vungle", "com.vungle.mediation.BuildConfig", "ADAPTER_VERSION"));

        for (AdapterInfo pi : providers_info)
        {
            Class versioning_class = null;
            try { versioning_class = Class.forName(pi.versioning_class_name); } catch (Exception e) {}
            if (versioning_class != null)
            {
                String version_str = null;
                try
                {
                    java.lang.reflect.Field field = versioning_class.getField(pi.version_field_name);
                    version_str = (String) field.get(null);
                    Utils.JSONPut(adapters_json, pi.provider_name, version_str);
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        }
        Utils.JSONPut(json, "Mediation adapters' versions", adapters_json.toString());
    }

    /**
     * Clears the test-device list, then sets it again only when the ad system is in test mode and
     * ADMOB_ENABLE_TEST_ADS equals 1. Example: test mode on with the key absent leaves no test
     * devices and test_device_id null.
     */
    private void RefreshTestModeStatus()
    {
        // Reset test devices first.
        PassTestDeviceIdToAdMob(null);
        // containsKey is checked first because unboxing a missing value would throw.
        final boolean is_test = AdSystem.GetInstance().IsTestMode() && parameters.containsKey(Parameters.EKey.ADMOB_ENABLE_TEST_ADS) && (int) parameters.get(Parameters.EKey.ADMOB_ENABLE_TEST_ADS) == 1;
        if (is_test)
        {
            CalcTestDeviceId();
            PassTestDeviceIdToAdMob(test_device_id);
        }
        else
        {
            test_device_id = null;
        }
    }

    /**
     * Derives the test device ID as the upper-case hex MD5 digest of the ANDROID_ID string. If
     * hashing fails, including when ANDROID_ID is null, the field becomes null.
     */
    private void CalcTestDeviceId()
    {
        final String ANDROID_ID = Settings.Secure.getString(GetAdSystem().GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String test_device_id = null;
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(ANDROID_ID.getBytes());
            test_device_id = Utils.AsHex(digest);
            test_device_id = test_device_id.toUpperCase();
        } catch (Exception e) {}
        // Written once at the end, so readers of the volatile field never see the lower-case
        // intermediate value.
        this.test_device_id  = test_device_id;
    }

    /**
     * A null ID gives a null list; RefreshTestModeStatus calls this with null first to reset the
     * configuration before deciding.
     */
    private void PassTestDeviceIdToAdMob(String test_device_id)
    {
        List<String> test_device_ids = null;
        if (test_device_id != null)
            test_device_ids = Arrays.asList(test_device_id);
        // A fresh configuration is built each time from the test-device list alone.
        RequestConfiguration config = (new RequestConfiguration.Builder()).setTestDeviceIds(test_device_ids).build();
        MobileAds.setRequestConfiguration(config);
    }

    private boolean bannerAvailable;

    /**
     * Created asynchronously on the UI thread; every banner method checks it for null.
     */
    private AdView adMobView;
    /**
     * Weak references, so listeners can be collected while still registered.
     */
    private final Set<WeakReference<Banners.IBanners>> iBannersListeners;
    private final Delegates<Video.IVideo> iVideoListeners;
    /**
     * Guarded by its own monitor; written from initialization and load callbacks, read by
     * GetParameters.
     */
    final private Set<String> activeMediatedProviders;
    final private AdUnitsService ad_units_service;
    /**
     * player_id is written by the service override and read by rewarded loads; app_id is used only
     * for diagnostics.
     */
    private String player_id, app_id;
    private boolean initialized;
    private boolean use_player_id_for_rewards;
    /**
     * Volatile; computed by CalcTestDeviceId and null whenever test ads are off.
     */
    private volatile String test_device_id;
};
