package com.obvovel.adproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Base64;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class dealing with storing event-records locally.
 */
@Keep
class Obvovel
    extends Provider
    implements IEventsService,
               IObvovelEventsService
{
    private static final String TAG = "AdSystem: Obvovel";

    @Keep
    public static class Factory
        implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(Map<Integer, Object> parameters, int keyBase)
        {
            // Always built, whatever the parameters.
            return new Obvovel(parameters);
        }
    }

    @Override
    protected void OnDeviceIdGenerated(String deviceId)
    {
    }

    /**
     * Event receivers; pass calls to internal saving. Start.
     */
    @Override
    public synchronized void SendEvent(int eventId, int param)
    {
        // A null result means the stored data could not be read. The event is dropped instead of
        // overwriting the stored counts.
        JSONObject events = GetEvents();

        if(events == null)
        {
            Log.d(TAG, "Couldn't log event!");
            return;
        }

        String eventKey = String.valueOf(eventId);
        // Adds to the stored count, e.g. stored 3 plus param 2 gives 5. A missing key counts as 0.
        Utils.JSONPut(events, eventKey, events.optInt(eventKey, 0) + param);

        // apply() writes asynchronously. The synchronized methods keep read-modify-write updates
        // on this instance from interleaving with ConsumeEvents.
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Events", events.toString());
        editor.apply();
    }

    @Override
    public void SendEvent(String event)
    {
    }

    @Override
    public void SendEvent(String event, Map<String, String> stringParams, Map<String, Object> nonstringParams)
    {
    }

    @Override
    public void SetSessionParameter(String name, String value)
    {
        Log.w(TAG, "Obvovel events provider doesn't support session parameters!");
    }

    @Override
    public void UpdateEventKeys(Map<String, String> newKeys)
    {
    }

    /**
     * Event receivers; pass calls to internal saving. End.
     */

    /**
     * Stores the store locale locally.
     */
    @Override
    public synchronized void SetStoreLocale(final String locale)
    {
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Locale", locale);
        editor.apply();
    }

    /**
     * Returns the locally stored store locale, or null if none is stored.
     */
    @Override
    public String GetStoreLocale()
    {
        SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        return preferences.getString("AdSystem_Locale", null);
    }

    /**
     * Returns the locally logged event counts, or null if they couldn't be read.
     */
    @Override
    public JSONObject GetEvents()
    {
        JSONObject events;

        SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        String serializedEvents = preferences.getString("AdSystem_Events", null);

        // When nothing is stored yet this returns an empty object, not null. Null means only that
        // the stored data could not be read.
        if(serializedEvents == null)
        {
            // Return empty json object to prevent crashes from usage of live data in the case that resumed data is not present.

            return new JSONObject();
        }

        try
        {
            events = new JSONObject(serializedEvents);
        }
        catch(JSONException jsonException)
        {
            try
            {
                // May be stored as a Base64 string of a serialized HashMap instead of JSON. Try loading that.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(serializedEvents));
                ObjectInputStream ois = new ObjectInputStream(bais);
                HashMap<String, Integer> serializedHashMap = (HashMap<String, Integer>)ois.readObject();

                // Parse to convert to JSON.
                events = new JSONObject(serializedHashMap);
            }
            catch(Exception exception)
            {
                events = null;
            }
        }

        if(events == null)
        {
            Log.d(TAG, "Couldn't get logged events!");
        }

        return events;
    }

    /**
     * Removes the corresponding stored events from storage.
     * @param consumedEvents Collection of "event key"-mapped integers which are to be consumed.
     */
    @Override
    public synchronized void ConsumeEvents(JSONObject consumedEvents)
    {
        JSONObject logEvents = GetEvents();
        if(logEvents == null)
        {
            Log.d(TAG, "Couldn't consume events!");
            return;
        }

        // Each consumed count is subtracted from the stored one, e.g. stored 5 minus consumed 3
        // leaves 2. Consuming 5 or more writes null so the key is dropped. A key that is not
        // stored counts as 0 and is also written as null.
        for(Iterator<String> i = consumedEvents.keys(); i.hasNext(); )
        {
            String key = i.next();

            int consumedCount = consumedEvents.optInt(key);
            int logCount = logEvents.optInt(key);

            // Subtract the consumed value from the locally stored event count.
            int updatedValue = logCount - consumedCount;

            // If zero or less, simply remove it from the map (to avoid future query adding empty events).
            Utils.JSONPut(logEvents, key, updatedValue > 0 ? updatedValue : null);
        }

        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Events", logEvents.toString());
        editor.apply();
    }

    @Override
    public JSONObject GetParameters(JSONObject json)
    {
        json = Utils.JSONEmptyIfNull(json);

        // Fixed values; this provider has no state of its own to report.
        Utils.JSONPut(json, "Exists", "Yes");
        Utils.JSONPut(json, "Status", "initialized");

        WriteConnectedModulesToJson(json);

        return json;
    }

    private Obvovel(final Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.OBVOVEL.GetName());

        this.parameters = parameters;
    }
}
