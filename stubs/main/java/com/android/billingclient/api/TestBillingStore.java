// Stand-in for Play Billing 4.0 (stubs/, not the real SDK): the test-only store behind BillingClient: the
// product catalog, the purchases a test approved, the purchases owned and not yet consumed, and whether
// billing is unavailable on the device. Only tests fill it; reset() empties it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TestBillingStore {
    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static final Set<String> approvedSkus = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean unavailable;

    private TestBillingStore() {
    }

    // ---- test hooks ----

    /** Adds (or replaces) a product; type is BillingClient.SkuType.INAPP or SUBS. */
    public static synchronized void addProduct(String sku, String title, String description, String price,
            long priceAmountMicros, String priceCurrencyCode, String type) {
        catalog.put(sku, new SkuDetails(sku, title, description, price, priceAmountMicros, priceCurrencyCode, type));
    }

    /** The next launchBillingFlow for this sku is paid (one purchase per call). */
    public static synchronized void approvePurchase(String sku) {
        approvedSkus.add(sku);
    }

    /** Purchases owned and not yet consumed. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** While true, billing is unavailable on the device: no client is ready, and connecting answers BILLING_UNAVAILABLE. */
    public static synchronized void setBillingUnavailable(boolean value) {
        unavailable = value;
    }

    public static synchronized void reset() {
        catalog.clear();
        approvedSkus.clear();
        owned.clear();
        unavailable = false;
    }

    // ---- used by BillingClient ----

    static synchronized boolean isUnavailable() {
        return unavailable;
    }

    static synchronized List<SkuDetails> details(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = catalog.get(sku);
            if (details != null && details.getType().equals(type)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized boolean isOwned(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    static synchronized boolean takeApproval(String sku) {
        return approvedSkus.remove(sku);
    }

    static synchronized void addOwned(Purchase purchase) {
        owned.add(purchase);
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(skuType)) {
                found.add(purchase);
            }
        }
        return found;
    }
}
