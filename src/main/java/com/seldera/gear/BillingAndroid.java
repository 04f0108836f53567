/*
 * Google Play Billing Library implementation of Billing, built through Billing.Create. One
 * BillingClient, with this object as its purchase listener, is connected in the constructor.
 * Product queries fill the products map with ProductAndroid wrappers, and purchases from
 * onPurchasesUpdated or GetPurchasedProducts are wrapped as PurchasedProductAndroid and reported
 * through OnPurchased. ProductAndroid.Purchase starts a purchase and
 * PurchasedProductAndroid.Finish consumes its token, while readiness and errors go to the base
 * class's On* methods.
 */
package com.seldera.gear;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the class and its public constructor when the code is shrunk, so the Class.forName lookup
 * in Billing.Create still finds it.
 */
@Keep
public class BillingAndroid extends Billing implements PurchasesUpdatedListener {
    /**
     * Keyed by SKU; entries are added by each successful GetProducts and never removed, so
     * products from earlier queries stay listed.
     */
    private final HashMap<String, ProductAndroid> products = new HashMap<>();

    /**
     * Starts at 0, the library's OK code, and changes only when a product query answers.
     */
    private int lastResponseCode = 0;

    private Map<String, Boolean> skus = null;

    /// Android billing API factories and helpers
    private final Activity activity = GearActivity.getInstance();
    /**
     * Field initializers run in textual order, so activity is set before this line reads it, and
     * both are set before the constructor body runs.
     */
    private final BillingClient billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

    @Keep
    public Object GetBillingClient() {
        return billingClient;
    }

    /**
     * Set by the constructor and cleared by Release.
     */
    private static BillingAndroid instance; // for proper destruction

    /**
     * Setup success reports OnReady; failure reports OnError with the library's debug message.
     */
    public BillingAndroid(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    OnReady();
                } else {
                    Log.w("Gear", "Could not enable billing: " + billingResult.getDebugMessage());
                    OnError(billingResult.getDebugMessage());
                }
            }
        });
        // Runs right after the first connection is started; with no listener, its only effects are
        // OnReady or a log line from its own setup callback.
        ConnectToStore(null);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Release only clears the static reference.
        if (instance != null) instance.Release();
    }

    private final class ProductAndroid implements Product 
    {
        public ProductAndroid(SkuDetails details) {
            skuDetails = details;
        }
        public String Sku() {
            return skuDetails.getSku();
        }
        public String Title() {
            return skuDetails.getTitle();
        }
        public String Description() {
            return skuDetails.getDescription();
        }
        public String Price() {
            return skuDetails.getPrice();
        }
        public double  PriceAmount() {
            // Converts the library's micro-units to the currency unit, e.g. 1990000 becomes 1.99;
            // a negative value is returned unchanged.
            double price = skuDetails.getPriceAmountMicros();
            if (price >= 0.f) {
                price = price / 1e6;
            }
            return price;
        }
        public String Currency() {
            return skuDetails.getPriceCurrencyCode();
        }
        public int Type() {
            String productType = OriginalType();
            // Maps INAPP to 1, SUBS to 16 and any other type to 0.
            switch (productType) {
                case BillingClient.SkuType.INAPP:
                    return 1;
                case BillingClient.SkuType.SUBS:
                    return 16;
                default: return 0;
            }
        }
        private String OriginalType() {
            return skuDetails.getType();
        }

        public boolean Purchase() {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // Always returns true; the outcome arrives later through onPurchasesUpdated.
            billingClient.launchBillingFlow(activity, flowParams);
            return true;
        }
        public String ToJson() {
            return skuDetails.getOriginalJson();
        }

        private final SkuDetails skuDetails;
    };

    private final class PurchasedProductAndroid implements PurchasedProduct
    {
        PurchasedProductAndroid(Purchase in_purchase) { this.purchase = in_purchase; }
        public String Id() { return purchase.getOrderId(); }
        /**
         * Null when GetProducts has not loaded this SKU.
         */
        public Product Product() {
            return products.get(Sku());
        }
        public String Sku() {
            // Only the first SKU of the purchase is used; an empty list gives "".
            ArrayList<String> skuList = purchase.getSkus();
            if (skuList.isEmpty()) {
                return "";
            }
            return skuList.get(0);
        }
        public String Token() {
            return purchase.getPurchaseToken();
        }
        public String Receipt() {
            // Returns the purchase token, the same value as Token.
            return purchase.getPurchaseToken();
        }
        public String ReceiptSignature() { return purchase.getSignature(); }

        /**
         * Consumes the purchase asynchronously; a failure is only logged and nothing is reported
         * to the base class.
         */
        public void Finish() {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(Token())
                            .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.w("Gear", "In-app consumption error: " + billingResult.getDebugMessage());
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }

        public String ToJson() {
            return purchase.getOriginalJson();
        }

        /**
         * allowStorage is not used here; only PURCHASED purchases are reported (pending ones
         * return early), and OnPurchased is called directly, without the base class's persistence
         * or onPurchasedTracker checks.
         */
        @Override
        public void ProcessPurchase(boolean allowStorage) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                return;
            }
            BillingAndroid.this.OnPurchased(this);
        }

        private final Purchase purchase;
    };

    /**
     * OK reports each purchase, USER_CANCELED falls through to the null check, and any other code
     * reports OnError and returns early.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase purchase : purchases) {
                    PurchasedProductAndroid wrappedPurchase = new PurchasedProductAndroid(purchase);
                    wrappedPurchase.ProcessPurchase(true);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;
            default:
                Log.w("Gear", "Purchase error: " + billingResult.getDebugMessage());
                OnError(billingResult.getDebugMessage());
                return;
        }
        // OnCanceled fires only when the result carried no purchase list, e.g. a user cancel with
        // null purchases.
        if (purchases == null) {
            OnCanceled();
        }
   }

    /**
     * Only clears the static reference; the billing client connection is left open.
     */
    @Override
    public void Release() {
        instance = null;
    }

    /**
     * Queries in-app SKU details asynchronously; on failure both OnError and
     * OnProductsUpdateFailed are reported.
     */
    @Override
    public void GetProducts(final Map<String, Boolean> skus) {
        this.skus = skus;
        List<String> skuList = new ArrayList<>(skus.keySet());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        lastResponseCode = billingResult.getResponseCode();
                        if (lastResponseCode != BillingClient.BillingResponseCode.OK) {
                            Log.w("Gear", "Could not get products: " + billingResult.getDebugMessage());
                            OnError(billingResult.getDebugMessage());
                            OnProductsUpdateFailed();
                            return;
                        }
                        for (SkuDetails sku : skuDetailsList) {
                            products.put(sku.getSku(), new ProductAndroid(sku));
                        }
                        // Sends every known product, including those loaded by earlier calls, not
                        // only the SKUs in this request.
                        OnProductsUpdated(products.values().toArray(new Product[products.size()]));
                    }
                }
        );
    }
    /**
     * queryPurchases answers synchronously from the library, so the whole restore runs on the
     * calling thread.
     */
    @Override
    public void GetPurchasedProducts() {
        Purchase.PurchasesResult purchases = null;
        purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        BillingResult billingResult = purchases.getBillingResult();
        int responseCode = billingResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("Gear", "Could not query purchases: " + billingResult.getDebugMessage());
            OnError(billingResult.getDebugMessage());
        }
        else {
            List<Purchase> purchaseList = purchases.getPurchasesList();
            // Reset before processing, so each OnPurchased below adds one and OnRestoreCompleted
            // reports this restore's count.
            restored.set(0);

            for (Purchase purchase : purchaseList) {
                PurchasedProductAndroid wrappedPurchase = new PurchasedProductAndroid(purchase);
                wrappedPurchase.ProcessPurchase(true);
            }
            OnRestoreCompleted();
        }
    }

    @Override
    public Object GetInAppBillingService()
    {
        // Callers must use GetBillingClient instead; this override always throws.
        throw new RuntimeException("GetInAppBillingService is deprecated");
    }
    @Override
    public boolean IsAccountConnectedToStore()
    {
        // True only while the client is ready and the last product query did not report
        // BILLING_UNAVAILABLE.
        return billingClient.isReady() && lastResponseCode != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    }
    /**
     * When the client is already connected, the listener succeeds at once; otherwise a new
     * connection reports OnReady on success and only logs on failure, and a null listener is
     * allowed.
     */
    @Override
    public void ConnectToStore(final ConnectToStoreListener listener)
    {
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        OnReady();
                        if (listener != null) listener.OnConnectionSuccess();
                    } else {
                        Log.w("Gear", "Could not enable billing: " + billingResult.getDebugMessage());
                        if (listener != null) listener.OnConnectionFailure();
                    }
                }
            });
        } else if (listener != null) {
            listener.OnConnectionSuccess();
        }
    }

    @Override
    protected PurchasedProduct PurchasedProductFromCachedJson(JSONObject json) {
        return null;
    }
};
