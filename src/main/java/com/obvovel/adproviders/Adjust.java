package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider that forwards game events, session parameters, the player ID, the test-mode flag and
 * the push token to the Adjust SDK. Events are looked up by name in a token map that is replaced
 * whole through UpdateEventKeys; names without a token are never tracked.
 */
@Keep
class Adjust
    extends Provider
    implements AdSystem.IAdSystemNotification,
               Communicator.IInternalCommunicatorEvents,
               IEventsService
{
    private static final String TAG = "AdSystem: Adjust";

    private String environment = null;
    private String playerId = null;

    // Tokens used to save registered events. Event tokens are entered in association to the corresponding event's name.
    private Map<String, String> eventTokens = new HashMap<>();
    /**
     * Guards the eventTokens reference. It is both read and replaced while holding this lock,
     * because UpdateEventKeys may run on a different thread from SendEvent.
     */
    private final Object tokensLock = new Object();

    @Keep
    public static class Factory
        implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(Map<Integer, Object> parameters, int keyBase)
        {
            // Without an app token no Adjust instance is made, and null is returned instead of a
            // provider.
            if(parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) != null)
            {
                return new Adjust(parameters);
            }

            return null;
        }
    }

    @Override
    public void OnCreate()
    {
    }

    @Override
    public void OnStart()
    {
    }

    @Override
    public void OnStop()
    {
    }

    @Override
    public void OnResume()
    {
        com.adjust.sdk.Adjust.onResume();
    }

    @Override
    public void OnPause()
    {
        com.adjust.sdk.Adjust.onPause();
    }

    @Override
    public void OnDestroy()
    {
    }

    @Override
    public void OnPlayerIdSet(String playerId)
    {
        Log.d(TAG, String.format("OnPlayerIdSet: Updated player ID to \"%s\".", playerId));

        // Save player id.
        this.playerId = playerId;

        // Set shared parameter for all future events.
        com.adjust.sdk.Adjust.addSessionCallbackParameter("pid", playerId);
    }

    @Override
    public void OnRemotePushNotificationsTokenSet(String token)
    {
        com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
    }

    @Override
    public void OnTestModeChanged(final boolean bEnabled)
    {
        if(bEnabled)
        {
            // Session callback parameters go with every later session and event, so test traffic
            // stays marked until test mode is turned off.
            com.adjust.sdk.Adjust.addSessionCallbackParameter("adsystem_test", "1");
        }
        else
        {
            com.adjust.sdk.Adjust.removeSessionCallbackParameter("adsystem_test");
        }
    }

    @Override
    public void OnAdvertisingIdReceived()
    {
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    protected JSONObject GetParameters(JSONObject json)
    {
        json = Utils.JSONEmptyIfNull(json);

        Utils.JSONPut(json, "App token", parameters.get(Parameters.EKey.ADJUST_APP_TOKEN));
        synchronized (tokensLock)
        {
            Utils.JSONPut(json, "Event tokens", eventTokens);
        }
        Utils.JSONPut(json, "Environment", environment);

        // getAdid is null until the SDK has an Adjust device ID, so "-" is reported in its place.
        String adjustDeviceId = com.adjust.sdk.Adjust.getAdid();
        if(adjustDeviceId == null)
        {
            adjustDeviceId = "-";
        }
        Log.d(TAG, String.format("Adjust device ID: %s", adjustDeviceId));
        Utils.JSONPut(json, "Adjust device ID", adjustDeviceId);

        String playerIdToLog = playerId != null ? playerId : "-";
        Utils.JSONPut(json, "Player ID", playerIdToLog);

        Utils.JSONPut(json, "Version", com.adjust.sdk.Adjust.getSdkVersion());
        Utils.JSONPut(json, "Status", com.adjust.sdk.Adjust.isEnabled() ? "enabled" : "disabled");

        Class<?> adjustSignerClass = null;
        try
        {
            // Looked up by reflection so this class builds and runs without the signature SDK. A
            // missing class leaves adjustSignerClass null and reports "-".
            adjustSignerClass = Class.forName("com.adjust.sdk.sig.Signer");
        }
        catch (Exception exception)
        {
            // These are safe to ignore, as the project may not have the signature SDK installed.
        }
        String signerVersion = "-";
        if(adjustSignerClass != null)
        {
            try
            {
                // getVersion is invoked as a static method, so the receiver is null. The result is
                // cast to String.
                Object version = adjustSignerClass.getMethod("getVersion").invoke(null);
                if(version != null)
                {
                    signerVersion = (String)version;
                }
            }
            catch (Exception exception)
            {
                // Should be impossible to reach here, but just in case.
            }
        }
        Utils.JSONPut(json, "Signature SDK version", signerVersion);

        WriteConnectedModulesToJson(json);

        return json;
    }

    /**
     * Event receivers; pass calls to Adjust SDK. Start.
     */
    @Override
    public void SendEvent(int eventId, int param)
    {
    }

    /**
     * Notification of event without additional info (e.g. virtual currency amount to convert).
     *
     * @param event     Logged event (e.g. "Level Completed" or "Tutorial Finished")
     */
    @Override
    public void SendEvent(String event)
    {
        // Unknown event names are logged in getEventTokenFromName and then dropped.
        String eventToken = getEventTokenFromName(event);
        if(eventToken == null)
        {
            return;
        }

        Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\"", event, eventToken));

        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void SendEvent(String event, Map<String, String> stringParams, Map<String, Object> nonstringParams)
    {
        String eventToken = getEventTokenFromName(event);
        if(eventToken == null)
        {
            return;
        }

        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        // A purchase is tracked only with both "product" and "transaction" parameters. If either
        // is missing, or the product does not parse as JSON, nothing at all is tracked.
        if(event.equals("Purchase"))
        {
            if(!stringParams.containsKey("product"))
            {
                Log.e(TAG, "Received purchase event without product parameter. Not registering event.");
                return;
            }
            if(!stringParams.containsKey("transaction"))
            {
                Log.e(TAG, "Received purchase event without transaction parameter. Not registering event.");
                return;
            }

            String product = stringParams.get("product");
            JSONObject productJson = Utils.JSONParse(product);
            if(productJson == null)
            {
                Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + product + "\". Not registering event.");
                return;
            }

            Double revenue = null;
            String currency = null;

            // Amount is saved in micros.
            try
            {
                // Prices arrive in micros, e.g. 1990000 becomes 1.99. If getDouble throws, revenue
                // stays null and the price-string fallback below runs. If only getString throws,
                // revenue is kept and currency stays null.
                revenue = productJson.getDouble("price_amount_micros") / 1000000;
                currency = productJson.getString("price_currency_code");
            }
            catch (JSONException exception)
            {
                // Price not available. This is handled immediately below this block.
            }

            // If price was not available (only applicable to Amazon), parse locally. This is returned as a formatted string. Strip out the numbers.
            if(revenue == null)
            {
                // optString gives "" when "price" is absent, and that string then goes to the
                // parser.
                String stringPrice = productJson.optString("price", "");

                // The country code is needed only on this fallback path, where PriceParser uses it
                // to read the formatted price.
                if(!stringParams.containsKey("store_country_code"))
                {
                    Log.e(TAG, "Received Amazon purchase event without store country code parameter. Not registering event.");
                    return;
                }

                String countryCode = stringParams.get("store_country_code");

                try
                {
                    // Attempt parsing the price string. This may fail, which means that completely custom currencies or otherwise unformatted (and thus unparsable) results in a total revenue of 0.
                    Utils.PriceParser.Price price = Utils.PriceParser.Parse(stringPrice, countryCode);
                    revenue = price.GetValue();
                    currency = price.GetCurrency();
                }
                catch (InvalidParameterException e)
                {
                    // Parsing failure will cause the value to remain constant at 0, therefore the String price is passed as well.
                    revenue = 0.0;
                    adjustEvent.addCallbackParameter("revenue_string", stringPrice);
                }
            }

            adjustEvent.setRevenue(revenue, currency);

            String orderId = null;
            String sku = null;

            JSONObject transactionJson = Utils.JSONParse(stringParams.get("transaction"));
            if(transactionJson != null)
            {
                // optString returns "" rather than null for missing fields, so isEmpty() is enough
                // to detect them and switch to receiptId and sku.
                orderId = transactionJson.optString("orderId");
                sku = transactionJson.optString("productId");

                // If the "orderId" field is null or empty, the purchase is from Amazon; use the receipt ID instead.
                if(orderId.isEmpty())
                {
                    orderId = transactionJson.optString("receiptId");
                }

                // If the "productId" field is null or empty, the purchase is from Amazon; use the "sku" property from the transaction JSON instead.
                if(sku.isEmpty())
                {
                    sku = transactionJson.optString("sku");
                }


                // If the transaction does not parse, the event is still tracked with revenue but
                // with no order ID or sku.
                adjustEvent.setOrderId(orderId);
                adjustEvent.addCallbackParameter("transaction_id", orderId);
                adjustEvent.addCallbackParameter("sku", sku);
                adjustEvent.addPartnerParameter("sku", sku);
            }

            Log.d(TAG, String.format("Registering purchase event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"", eventToken, revenue, currency, sku, orderId));
        }
        else
        {
            // Every string parameter becomes both a callback and a partner parameter.
            // nonstringParams is not used in either branch.
            for(Map.Entry<String, String> param : stringParams.entrySet())
            {
                adjustEvent.addCallbackParameter(param.getKey(), param.getValue());
                adjustEvent.addPartnerParameter(param.getKey(), param.getValue());
            }

            Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\", parameters: %s", event, eventToken, new JSONObject(stringParams).toString()));
        }

        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    /**
     * Set shared session parameters.
     * @param name
     * @param value
     */
    @Override
    public void SetSessionParameter(String name, String value)
    {
        Log.d(TAG, String.format("Registering session parameter \"%s\" with value \"%s\"", name, value));

        com.adjust.sdk.Adjust.addSessionCallbackParameter(name, value);
    }

    @Override
    public void UpdateEventKeys(Map<String, String> dictionary)
    {
        synchronized (tokensLock)
        {
            // The caller's map is stored as given, not copied.
            this.eventTokens = dictionary;
        }
    }
    /**
     * Event receivers; pass calls to Adjust SDK. End.
     */

    private Adjust(final Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.ADJUST.GetName());

        this.parameters = parameters;

        // Add the provider as an internal events listener to receive UpdateEventKeys callback.
        GetAdSystem().GetCommunicator().AddInternalEventsListener(this);

        boolean useSandboxEnvironment = false;
        int useSandboxEnvironmentKey = Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT;
        // Only an integer 1 turns on the sandbox; a missing key means production. A value that is
        // not an Integer throws on the cast.
        if(parameters.containsKey(useSandboxEnvironmentKey) && (int)parameters.get(useSandboxEnvironmentKey) == 1)
        {
            useSandboxEnvironment = true;
        }

        String appToken  = (String)parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);

        // Stored in the field as well, so GetParameters can report the environment in use.
        environment = useSandboxEnvironment ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);
        // Verbose SDK logging is used in both sandbox and production.
        config.setLogLevel(LogLevel.VERBOSE);

        // Notify the SDK about its current player ID, if possible.
        String playerId = GetAdSystem().GetPlayerId();
        if(playerId != null)
        {
            OnPlayerIdSet(playerId);
        }

        // Notify the SDK about test mode status.
        OnTestModeChanged(GetAdSystem().IsTestMode());

        com.adjust.sdk.Adjust.onCreate(config);

        // Activity may not be available yet. Therefore, call OnResume in a runnable on the UI thread, to assure everything is ready.
        GetAdSystem().GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                OnResume();
            }
        });

        // Forwards a push token the ad system already holds. Later tokens arrive through
        // OnRemotePushNotificationsTokenSet.
        String remotePushToken = GetAdSystem().GetRemotePushNotificationsToken();
        if(remotePushToken != null)
        {
            OnRemotePushNotificationsTokenSet(remotePushToken);
        }
    }

    @Override
    protected void OnDeviceIdGenerated(String deviceId)
    {
    }

    /**
     * Returns null, and logs an error, when no token is registered for the name.
     */
    private String getEventTokenFromName(String eventName)
    {
        String eventToken = null;
        synchronized (tokensLock)
        {
            eventToken = this.eventTokens.get(eventName);
        }

        if(eventToken == null)
        {
            Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", eventName));
        }

        return eventToken;
    }
}
