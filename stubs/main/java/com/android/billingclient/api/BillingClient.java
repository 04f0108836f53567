// Stand-in for Play Billing 4.0 (stubs/, not the real SDK): connects at once and answers from TestBillingStore,
// which only tests fill. A purchase is unpaid (USER_CANCELED) unless a test approved it. Callbacks are posted
// to the main Looper. While a test makes billing unavailable, clients are not ready and connecting fails.
// No store or server is contacted.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public abstract class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ConnectionState {
        int CONNECTED = 2;
    }

    // Values this stand-in answers with that the project never names.
    private static final int DISCONNECTED = 0;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Only the listener is checked here and enablePendingPurchases records nothing, unlike the
         * real Builder.build, which also throws when enablePendingPurchases was not called.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(context, listener) { };
        }
    }

    /**
     * Connecting succeeds or fails at once from TestBillingStore's flag, and the listener's
     * onBillingServiceDisconnected is never called, unlike the real client, which calls it when
     * the service connection drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = !TestBillingStore.isUnavailable();
        final BillingResult result = connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    public boolean isReady() {
        return connected && !TestBillingStore.isUnavailable();
    }

    public int getConnectionState() {
        return isReady() ? ConnectionState.CONNECTED : DISCONNECTED;
    }

    /** Returns OK when the flow starts; the outcome goes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        SkuDetails details = params.skuDetails;
        final BillingResult outcome;
        final List<Purchase> purchases;
        synchronized (TestBillingStore.class) {
            if (TestBillingStore.isOwned(details.getSku())) {
                outcome = new BillingResult(ITEM_ALREADY_OWNED, "Item is already owned");
                purchases = null;
            } else if (TestBillingStore.takeApproval(details.getSku())) {
                Purchase purchase = new Purchase(context.getPackageName(), details.getSku(), details.getType());
                TestBillingStore.addOwned(purchase);
                outcome = new BillingResult(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(purchase);
            } else {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
                purchases = null;
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final BillingResult result;
        if (!isReady()) {
            result = disconnected();
        } else if (TestBillingStore.consume(token)) {
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(ITEM_NOT_OWNED, "No owned purchase has this token");
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> details = TestBillingStore.details(params.skus, params.type);
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                TestBillingStore.owned(skuType));
    }

    private static BillingResult disconnected() {
        return new BillingResult(SERVICE_DISCONNECTED, "Billing service is not connected");
    }
}
