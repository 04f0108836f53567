// Stand-in for Play Billing 4.0 (stubs/, not the real SDK): a product from the test-filled catalog
// (TestBillingStore.addProduct).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String type;
    private final String originalJson;

    /**
     * Built field by field and only by TestBillingStore, unlike the real SkuDetails, which has a
     * public constructor that parses the product's JSON string.
     */
    SkuDetails(String sku, String title, String description, String price, long priceAmountMicros,
            String priceCurrencyCode, String type) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.type = type;
        try {
            this.originalJson = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("description", description)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", priceCurrencyCode)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getType() {
        return type;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
