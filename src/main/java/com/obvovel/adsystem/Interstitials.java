/*
 * Wraps a set of interstitial ad providers and tracks one current provider through a status of
 * NONE, LOADING, PREPARED or BEING_DISPLAYED. A refresh reply names a provider in "Feature",
 * Refresh picks it and Load starts it. The providers report back through providersListener, which
 * updates the status, forwards each event to the app listener via GetAdSystem().AddCallback and
 * reloads after a hide or a failed load.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Interstitials extends Module {
    @Keep
    public interface IInterstitials {
        void OnInterstitialsLoadStarted(Parameters.EProviders provider);

        void OnInterstitialsLoadCompleted(Parameters.EProviders provider);

        void OnInterstitialsLoadFailed(Parameters.EProviders provider);

        void OnInterstitialsShow(Parameters.EProviders provider);

        void OnInterstitialsHide(Parameters.EProviders provider);
    }

    @Keep
    private enum InterstitialStatus
    {
        NONE,
        LOADING,
        PREPARED,
        BEING_DISPLAYED
    }

    private static final String TAG = "AdSystem: Interstitials";
    final IInterstitials listener;

    private InterstitialStatus interstitialStatus = InterstitialStatus.NONE;
    private IInterstitialsService currentInterstitial = null;

    private IInterstitialsService[] interstitials = new IInterstitialsService[0];

    @Keep
    public Interstitials(final Communicator communicator, final IInterstitials listener, final Map<Integer, Object> parametrizedProviders) {
        super(communicator, "Interstitials");
        this.listener = listener;

        // providersListener is already set here because field initializers run before the
        // constructor body.
        List<IInterstitialsService> ls = Provider.BuildAll(Parameters.EModule.INTERSTITIALS, parametrizedProviders, IInterstitialsService.class);
        this.interstitials = ls.toArray(new IInterstitialsService[0]);
        for(IInterstitialsService provider : this.interstitials) {
            provider.InterstitialAddListener(providersListener);
        }
        PostInit();
    }

    /**
     * Detaches providersListener from every provider and clears the status, current provider and
     * array before Module.Release unregisters the module.
     */
    @Override
    @Keep
    public void Release() {
        for(IInterstitialsService provider : this.interstitials) {
            provider.InterstitialRemoveListener(providersListener);
        }

        this.interstitialStatus = InterstitialStatus.NONE;
        this.currentInterstitial = null;
        this.interstitials = new IInterstitialsService[0];
        super.Release();
    }

    /**
     * Works only once the current provider has finished loading; the status moves to
     * BEING_DISPLAYED first, so a second Show returns false until a hide and reload make it
     * PREPARED again.
     */
    @Keep
    public boolean Show() {
        if (this.interstitialStatus == InterstitialStatus.PREPARED && this.currentInterstitial != null) {
            this.interstitialStatus = InterstitialStatus.BEING_DISPLAYED;
            this.currentInterstitial.InterstitialShow();
            return true;
        }
        return false;
    }

    /**
     * The guard stops a repeated refresh naming a provider that is loading, prepared or shown from
     * restarting its load. A null provider clears currentInterstitial and leaves the status alone,
     * so Show returns false.
     */
    private void Load(IInterstitialsService provider) {
        if (provider == currentInterstitial && interstitialStatus != InterstitialStatus.NONE) return;
        currentInterstitial = provider;
        if (provider != null) {
            this.interstitialStatus = InterstitialStatus.LOADING;
            provider.InterstitialLoad();
        }
    }

    @Keep
    private IInterstitials providersListener = new Interstitials.IInterstitials() {
            @Override
            public void OnInterstitialsLoadStarted(final Parameters.EProviders provider) {
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.OnInterstitialsLoadStarted(provider);
                    }
                });
            }

            @Override
            public void OnInterstitialsLoadCompleted(final Parameters.EProviders provider) {
                interstitialStatus = InterstitialStatus.PREPARED;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.OnInterstitialsLoadCompleted(provider);
                    }
                });
            }

            @Override
            public void OnInterstitialsLoadFailed(final Parameters.EProviders provider) {
                interstitialStatus = InterstitialStatus.NONE;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.OnInterstitialsLoadFailed(provider);
                    }
                });

                // Retry loading after a delay
                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        // The retry reads currentInterstitial when it runs, so it loads whichever
                        // provider is current then, or nothing if it is null.
                        Interstitials.this.Load(Interstitials.this.currentInterstitial);
                    }
                }, 15000);
            }

            @Override
            public void OnInterstitialsShow(final Parameters.EProviders provider) {
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.OnInterstitialsShow(provider);
                    }
                });
            }

            @Override
            public void OnInterstitialsHide(final Parameters.EProviders provider) {
                interstitialStatus = InterstitialStatus.NONE;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.OnInterstitialsHide(provider);
                    }
                });

                // The status is NONE now, so Load passes its guard and reloads the same provider.
                Interstitials.this.Load(Interstitials.this.currentInterstitial);
            }
    };

    @Override
    protected void Refresh(int taskId, JSONObject data) {
        String providerName = data.optString("Feature");
        IInterstitialsService desired = null;
        // Each service is cast to Provider for the name check; the first match wins.
        for(IInterstitialsService provider : this.interstitials) if (((Provider) provider).RespondsTo(providerName)) {
            desired = provider;
            break;
        }

        if (desired == null && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.e(TAG, "System received request for interstitial from unknown provider: " + providerName);
        }

        Load(desired);
    }

    /**
     * Cached data goes through Refresh with task id 0.
     */
    @Override
    protected void RefreshFromCache(JSONObject data, long cacheTime, long cacheTimeElapsedRealtime) {
        Refresh(0, data);
    }

    @Override
    protected JSONObject BuildRefreshQuery(int taskId, JSONObject data, boolean testMode) {
        // Outside test mode the query is returned unchanged.
        if (testMode) Utils.JSONExtendParams(data, this.interstitials);
        return data;
    }
}
