/*
 * Contract for event tracking: events by name, by name with two parameter maps, or by numeric id
 * and count, plus session parameters and event keys.
 */
package com.obvovel.adsystem.modulesservices;

import java.util.Map;

/**
 * A provider that tracks events. Implementers extend com.obvovel.adsystem.Provider.
 */
public interface IEventsService {
    void SendEvent(String event);
    void SendEvent(String event, Map<String, String> params, Map<String, Object> eventParams);
    void SendEvent(int eventId, int count);
    void SetSessionParameter(String key, String value);
    void UpdateEventKeys(Map<String, String> keys);
}
