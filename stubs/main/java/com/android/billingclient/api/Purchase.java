// Stand-in for Play Billing 4.0 (stubs/, not the real SDK): a purchase made through the stand-in store. The
// signature is a Base64 SHA-256 digest of the original JSON, not a Google signature.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    /**
     * Only PURCHASED is defined here; Play Billing's PurchaseState also has UNSPECIFIED_STATE (0)
     * and PENDING (2).
     */
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final String type;
    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    /**
     * Built from a package name, sku and type, unlike Play Billing's Purchase, which is built from
     * the store's JSON and signature; here the order id and token are random UUIDs.
     */
    Purchase(String packageName, String sku, String type) {
        this.type = type;
        this.sku = sku;
        this.orderId = "GPA.standin-" + UUID.randomUUID();
        this.purchaseToken = UUID.randomUUID().toString();
        try {
            this.originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            this.signature = Base64.getEncoder().encodeToString(digest);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** Only paid purchases exist in the stand-in. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
