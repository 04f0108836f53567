// Stand-in for the Adjust SDK's AdjustEvent (stubs/, not the real SDK): keeps the event token,
// revenue, currency, order id and the callback parameters, so tests can read them.
package com.adjust.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue = null;
    private String currency = null;
    private String orderId = null;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    /** No partner receives anything here. */
    public void addPartnerParameter(String key, String value) {
    }

    // ---- test hooks ----

    public String getEventTokenForTests() {
        return eventToken;
    }

    /** Null until setRevenue is called. */
    public Double getRevenueForTests() {
        return revenue;
    }

    public String getCurrencyForTests() {
        return currency;
    }

    public String getOrderIdForTests() {
        return orderId;
    }

    public Map<String, String> getCallbackParametersForTests() {
        return Collections.unmodifiableMap(callbackParameters);
    }
}
