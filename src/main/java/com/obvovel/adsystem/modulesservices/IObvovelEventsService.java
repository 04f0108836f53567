/*
 * Event counts come out as JSON from GetEvents and are reduced by ConsumeEvents with the counts to
 * remove; the store locale is held alongside.
 */
package com.obvovel.adsystem.modulesservices;

import org.json.JSONObject;

/**
 * The house provider's event counters and store locale, sent with the server queries.
 */
public interface IObvovelEventsService {
    void SetStoreLocale(String locale);
    String GetStoreLocale();
    JSONObject GetEvents();
    void ConsumeEvents(JSONObject consumedEvents);
}
