/*
 * Drives the offerwall module: the constructor builds every provider whose modules mask includes
 * the offerwall bit and attaches one shared forwarding listener to each. Provider events are not
 * passed straight to the app listener; they are queued through the ad system's callback runner.
 * Each server or cached response names one offerwall, and Refresh makes the matching provider
 * current and refreshes it. Show then displays only that provider, and Release detaches the
 * forwarding listener and empties the list before the base class releases.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Offerwalls extends Module {

    private final static String TAG = "AdSystem: Offerwalls";

    @Keep
    public interface IOfferwalls {
        void OnOfferwallsPointsReceived(Parameters.EProviders providerId, int points);

        void OnOfferwallsShow(Parameters.EProviders providerId);

        void OnOfferwallsHide(Parameters.EProviders providerId);
    }

    /**
     * App-supplied receiver, which may be null; in that case forwarded events are dropped when the
     * queued callback runs.
     */
    final IOfferwalls listener;
    /**
     * All providers share this one listener, so Release detaches the same object the constructor
     * attached. Each method defers delivery through AddCallback and checks listener only when the
     * callback runs.
     */
    private final IOfferwalls providersListener = new IOfferwalls() {
        @Override
        public void OnOfferwallsPointsReceived(final Parameters.EProviders provider, final int points) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnOfferwallsPointsReceived(provider, points);
                    }
                }
            });
        }

        @Override
        public void OnOfferwallsShow(final Parameters.EProviders provider) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnOfferwallsShow(provider);
                    }
                }
            });
        }

        @Override
        public void OnOfferwallsHide(final Parameters.EProviders provider) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnOfferwallsHide(provider);
                    }
                }
            });
        }
    };

    /**
     * Starts as an empty array so the loops in Release, Refresh and BuildRefreshQuery run safely
     * with no providers.
     */
    private IOfferwallsService[] offerwalls = new IOfferwallsService[0];
    private IOfferwallsService currentOfferwall = null;

    @Keep
    public Offerwalls(Communicator communicator, IOfferwalls listener, Map<Integer, Object> parameters) {
        super(communicator, "Offerwalls");

        this.listener = listener;

        List<IOfferwallsService> list = Provider.BuildAll(
                Parameters.EModule.OFFERWALLS,
                parameters,
                IOfferwallsService.class
        );
        offerwalls = list.toArray(new IOfferwallsService[list.size()]);

        for (IOfferwallsService offerwall : offerwalls) {
            offerwall.OfferwallsAddListener(providersListener);
        }

        PostInit();
    }

    @Override
    @Keep
    public void Release() {
        for (IOfferwallsService offerwall : offerwalls) {
            offerwall.OfferwallsRemoveListener(providersListener);
        }

        // Cleared so that Show returns false after release instead of reaching a detached
        // provider.
        currentOfferwall = null;

        offerwalls = new IOfferwallsService[0];

        super.Release();
    }

    @Keep
    public boolean Show() {
        // False while no response has selected a provider; otherwise this is the selected
        // provider's own result.
        return currentOfferwall != null && currentOfferwall.OfferwallsShow();
    }

    @Override
    public void Refresh(int refId, final JSONObject response) {
        // optString returns an empty string when the key is missing, so RespondsTo never receives
        // null here.
        String targetOfferwallName = response.optString("Offerwall");

        // The first provider whose name matches wins, ignoring case and surrounding spaces. If
        // none matches, the previously selected provider stays current and is refreshed again.
        for (IOfferwallsService offerwall : offerwalls) {
            // The cast holds because the services come from Provider.BuildAll, which only returns
            // Provider instances.
            if (((Provider) offerwall).RespondsTo(targetOfferwallName)) {
                currentOfferwall = offerwall;
                break;
            }
        }

        if (currentOfferwall != null) {
            currentOfferwall.Refresh();
        } else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.e(TAG, "System received request for Offerwalls from unknown provider: " + targetOfferwallName);
        }
    }

    @Override
    protected void RefreshFromCache(JSONObject cache, long cacheTimestamp, long cacheUptime) {
        // Replays the cached response as if it had come from the server, using request id 0.
        Refresh(0, cache);
    }

    @Override
    protected JSONObject BuildRefreshQuery(int refId, JSONObject requestQuery, boolean testMode) {
        // Add info about all possible targets for the offerwall in test mode
        if (testMode) {
            // Only in test mode does the query carry details of every offerwall provider, not just
            // the selected one.
            Utils.JSONExtendParams(requestQuery, offerwalls);
        }

        return requestQuery;
    }
}
