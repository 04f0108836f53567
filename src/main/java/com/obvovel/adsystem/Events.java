/*
 * Holds the event-capable providers built for this module and forwards each call to the first one
 * whose id matches, logging the attempt and whether a provider was found. BuildRefreshQuery
 * attaches one pending Obvovel batch and records the query id. Refresh with that id hands the
 * batch to ConsumeEvents, and RefreshFailed with that id drops it. Every refresh also hands out
 * per-provider event keys from the response's adkeys object. consumingEvents and consumingEventsId
 * are shared across these calls and guarded by synchronizing on the instance.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routes events to provider services by provider id. The Obvovel provider also queues events
 * that ride along with refresh queries and are consumed once the server answers.
 */
@Keep
@SuppressWarnings("unused")
public class Events extends Module {
    private static final String TAG = "AdSystem: Events";
    /**
     * The constants are compile-time constants, so they can be read as Events.Names.PURCHASE
     * without an Events instance.
     */
    public class Names {
        public static final String PURCHASE = "Purchase";
        public static final String AD_IMPRESSION = "AdImpression";
        public static final String AD_REWARD = "AdReward";
    }

    /**
     * Some keys share the same text across events. For example, AD_IMPRESSION_PROVIDER and
     * AD_REWARD_PROVIDER are both "provider".
     */
    public class ParameterNames {
        public static final String PURCHASE_STORE_COUNTRY_CODE = "store_country_code";
        public static final String PURCHASE_TRANSACTION = "transaction";
        public static final String PURCHASE_PRODUCT = "product";

        public static final String AD_IMPRESSION_PROVIDER = "provider";
        public static final String AD_IMPRESSION_MEDIATED_PROVIDER = "mediatedProvider";
        public static final String AD_IMPRESSION_AD_UNIT_ID = "adUnitId";
        public static final String AD_IMPRESSION_AD_SOURCE_ID = "adSourceId";
        public static final String AD_IMPRESSION_AD_FORMAT = "adFormat";
        public static final String AD_IMPRESSION_VALUE_IN_MICROS = "valueInMicros";
        public static final String AD_IMPRESSION_PRECISION = "precision";
        public static final String AD_IMPRESSION_CURRENCY_CODE = "currencyCode";
        public static final String AD_IMPRESSION_CREDENTIALS = "credentials";
        public static final String AD_IMPRESSION_RESPONSE_ID = "responseId";

        public static final String AD_REWARD_PROVIDER = "provider";
        public static final String AD_REWARD_MEDIATED_PROVIDER = "mediatedProvider";
        public static final String AD_REWARD_AD_UNIT_ID = "adUnitId";
        public static final String AD_REWARD_RESPONSE_ID = "responseId";
        public static final String AD_REWARD_REWARD_TYPE = "rewardType";
        public static final String AD_REWARD_REWARD_AMOUNT = "rewardAmount";
    }

    @Keep
    public Events(Communicator communicator, Map<Integer, Object> rawProviders)
    {
        super(communicator, "Events");

        // Fields start empty so the object is in a consistent state before BuildAll returns the
        // real list.
        eventServices = new IEventsService[0];
        consumingEventsId = 0;

        // BuildAll is given the interface class so the returned list is typed. The array copy is
        // what every routing method iterates.
        List<IEventsService> eventServicesList = Provider.BuildAll(Parameters.EModule.EVENTS, rawProviders, IEventsService.class);
        eventServices = eventServicesList.toArray(new IEventsService[eventServicesList.size()]);

        // Only the first service with the Obvovel id is kept. The cast requires that provider
        // to implement IObvovelEventsService.
        for (IEventsService service : eventServices) {
            Provider provider = (Provider) service;
            if (provider.GetId() == Parameters.EProviders.OBVOVEL.asInt()) {
                obvovel = (IObvovelEventsService) provider;
                break;
            }
        }

        // PostInit runs last, after eventServices and obvovel are both assigned.
        PostInit();
    }

    @Override
    @Keep
    public void Release()
    {
        // After release, routed calls find no provider and log a failure. Numeric events and
        // SetStoreLocale stop reaching a provider.
        eventServices = new IEventsService[0];
        obvovel = null;

        super.Release();
    }

    @Keep
    public void SendEvent(final String event, int providerID)
    {
        LogEventAttempt(Parameters.EProviders.fromInt(providerID), event, null);

        // Linear search by provider id. Only the first match receives the event, so a later
        // service with the same id is never reached. Success is logged before dispatch, so it
        // records that a provider was found, not that sending worked.
        for(IEventsService eventService : eventServices)
        {
            Provider provider = (Provider) eventService;
            if(provider.GetId() == providerID) {
                LogEventSuccess(Parameters.EProviders.fromInt(providerID), event);
                eventService.SendEvent(event);
                return;
            }
        }
        LogEventFailure(Parameters.EProviders.fromInt(providerID), event);
    }

    @Keep
    public void SendEvent(final int providerID, final String event, final Map<String, String> params, final Map<String, Object> eventParams)
    {
        LogEventAttempt(Parameters.EProviders.fromInt(providerID), event, params);

        // Same routing as the two-argument overload. Only params is logged, and both maps are
        // handed to the matching provider.
        for(IEventsService eventService : eventServices)
        {
            Provider provider = (Provider) eventService;
            if(provider.GetId() == providerID) {
                LogEventSuccess(Parameters.EProviders.fromInt(providerID), event);
                eventService.SendEvent(event, params, eventParams);
                return;
            }
        }
        LogEventFailure(Parameters.EProviders.fromInt(providerID), event);
    }

    /**
     * Numeric events go only to the Obvovel provider.
     */
    @Keep
    public void SendEvent(final int eventId, final int actionCount)
    {
        // The log label is fixed to OBVOVEL whatever providers exist, and the count is logged as a
        // string. For example, eventId 7 with actionCount 3 logs event "7" with {"count":"3"}.
        Parameters.EProviders provider = Parameters.EProviders.OBVOVEL;
        LogEventAttempt(provider, Integer.toString(eventId), Collections.singletonMap("count", Integer.toString(actionCount)));

        if(obvovel != null) {
            LogEventSuccess(provider, Integer.toString(eventId));
            ((IEventsService) obvovel).SendEvent(eventId, actionCount);
        } else {
            LogEventFailure(provider, Integer.toString(eventId));
        }
    }

    @Keep
    public void SetSessionParameter(int providerID, final String key, final String value) {
        // As with SendEvent, only the first provider with a matching id receives the parameter. A
        // miss is logged as a warning and the value goes nowhere.
        for(IEventsService eventService : eventServices)
        {
            Provider provider = (Provider) eventService;
            if(provider.GetId() == providerID) {
                Log.d(TAG, String.format("Session parameter \"%s\" passed to %s provider.", key, provider.GetName()));
                eventService.SetSessionParameter(key, value);
                return;
            }
        }
        Log.w(TAG, String.format("Couldn't pass session parameter \"%s\" to %s. No such event provider could be found.",
                key, Parameters.EProviders.fromInt(providerID)));
    }

    @Keep
    public void SetStoreLocale(final String locale)
    {
        // Without an Obvovel provider the locale is dropped. The error is logged only in test mode
        // at the ALL log level.
        if(obvovel != null) {
            obvovel.SetStoreLocale(locale);
        } else if(IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.e(TAG, "Could not set store locale for communicator, Obvovel provider does not exist.");
        }
    }

    @Override
    protected void Refresh(int id, JSONObject json) {
        synchronized (this)
        {
            // Cache refreshes arrive with id 0, and the id != 0 check keeps them from consuming a
            // batch. The batch is consumed only when the answer matches the query that carried it.
            // Example: query 5 carried events, so Refresh(5, ...) consumes them, while Refresh(4,
            // ...) leaves them pending.
            if (id != 0 && id == consumingEventsId)
            {
                if (consumingEvents != null && obvovel != null)
                {
                    obvovel.ConsumeEvents(consumingEvents);
                }
                // Cleared even when obvovel was released in the meantime, so the next query can
                // attach a fresh batch.
                consumingEvents = null;
                consumingEventsId = 0;
            }
        }
        // Event keys are parsed outside the lock and on every refresh, including cached ones.
        ParseEventKeys(json);
    }

    @Override
    protected void RefreshFailed(int id) {
        synchronized (this)
        {
            // On failure the batch is never passed to ConsumeEvents, and the next query calls
            // GetEvents again.
            if (id == consumingEventsId)
            {
                consumingEvents = null;
                consumingEventsId = 0;
            }
        }
    }

    @Override
    protected void RefreshFromCache(JSONObject json, long refreshTime, long refreshUptime) {
        Refresh(0, json);
    }

    @Override
    protected JSONObject BuildRefreshQuery(int id, JSONObject json, boolean runningInTestMode) {
        synchronized (this)
        {
            // Only one batch may be in flight. While consumingEvents is set, later queries carry
            // no events until the matching Refresh or RefreshFailed clears it.
            if (consumingEvents == null && obvovel != null)
            {
                JSONObject events = obvovel.GetEvents();
                // A null or empty result records no query id, so no later refresh will try to
                // consume anything.
                if (events != null && events.length() > 0)
                {
                    consumingEvents = events;
                    consumingEventsId = id;
                    Utils.JSONPut(json, "events", consumingEvents);
                    // The store locale travels with the events under the key "sc".
                    Utils.JSONPut(json, "sc", obvovel.GetStoreLocale());
                }
            }
        }
        if(runningInTestMode) {
            Utils.JSONExtendParams(json, eventServices);
        }
        return json;
    }

    private void ParseEventKeys(JSONObject json) {
        JSONObject adkeys = json.optJSONObject("adkeys");
        if (adkeys == null)
            return;

        Iterator<String> iter = adkeys.keys();

        List<String> updatedProviders = new ArrayList<String>();

        // Each adkeys entry goes to the first provider that responds to its id. Entries that no
        // provider answers are ignored.
        while (iter.hasNext()) {
            String id = iter.next();
            for (IEventsService eventsService : eventServices) {
                Provider provider = (Provider) eventsService;
                if (provider.RespondsTo(id)) {
                    updatedProviders.add(provider.GetName());
                    JSONObject rawKeys = adkeys.optJSONObject(id);
                    eventsService.UpdateEventKeys(ConvertEventKeysToMap(rawKeys));
                    break;
                }
            }
        }

        // Providers that received no keys get an empty key map
        for (IEventsService eventsService : eventServices) {
            // Matching is by provider name, so a provider updated above is not reset to an empty
            // map here.
            if (!updatedProviders.contains(((Provider) eventsService).GetName())) {
                eventsService.UpdateEventKeys(ConvertEventKeysToMap(null));
            }
        }
    }

    private Map<String, String> ConvertEventKeysToMap(JSONObject eventKeysObject) {
        Map<String, String> eventKeys = new HashMap<String, String>();

        // A null object, which ParseEventKeys passes for providers that got no keys, yields an
        // empty map rather than null.
        if (eventKeysObject == null) {
            return eventKeys;
        }

        Iterator<String> iter = eventKeysObject.keys();
        while (iter.hasNext()) {
            String keyName = iter.next();
            // optString returns an empty string for a missing key and converts numbers to text.
            // Empty values are dropped. Example: {"a":"x","b":"","c":5} gives {a=x, c=5}.
            String value = eventKeysObject.optString(keyName);
            if (!value.isEmpty()) {
                eventKeys.put(keyName, value);
            }
        }

        return eventKeys;
    }

    private void LogEventAttempt(Parameters.EProviders provider, String eventName, Map<String, String> params) {
        String logString = String.format("Trying to send event \"%s\" to %s.", eventName, provider.GetName());
        if(params != null) {
            logString = logString + String.format(" Parameters: %s", new JSONObject(params).toString());
        }
        Log.d(TAG, logString);
    }

    private void LogEventSuccess(Parameters.EProviders provider, String eventName) {
        Log.d(TAG, String.format("Event \"%s\" passed to %s provider.", eventName, provider.GetName()));
    }

    private void LogEventFailure(Parameters.EProviders provider, String eventName) {
        Log.w(TAG, String.format("Couldn't send event \"%s\" to %s. No such event provider could be found.",
                eventName, provider.GetName()));
    }

    /**
     * Routing order follows the order in which BuildAll returned the services.
     */
    private IEventsService[] eventServices;
    /**
     * Package-private. Set in the constructor from the first service with the Obvovel id and
     * cleared by Release.
     */
    IObvovelEventsService obvovel;

    /**
     * The batch currently riding on a query, paired with that query's id. An id of 0 means no
     * batch is pending.
     */
    private JSONObject consumingEvents;
    private int consumingEventsId;

    {
        // The instance initializer runs before the constructor body, so these fields are already
        // null when the constructor starts.
        obvovel = null;
        consumingEvents = null;
    }
}
