/*
 * Abstract base for store billing: Create picks one store-specific subclass by reflection and
 * keeps it as the process-wide instance that Instance returns. Subclasses talk to their store and
 * report events through the protected On* methods. These queue the native callbacks with
 * GameLoop.RunOnNextTick and notify Java product listeners directly. Purchases are recorded in a
 * private SharedPreferences file under the purchase id, plus ":result" and ":given" keys, so
 * consumption and rewarding survive restarts. A 100-slot ring of ids filters repeated OnPurchased
 * reports, and PersistPurchaseCompletion marks a reward as given so later consumption checks
 * return false.
 */
package com.seldera.gear;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles billing API (Google, Amazon ...)
 */
public abstract class Billing {
    public static final int GOOGLE = 0;
    public static final int AMAZON = 1;

    /**
     * Parses a store-formatted price into a number by taking the first digit run and normalising
     * separators, e.g. "$1,234.56" gives "1,234.56", which has a dot, so commas are dropped and
     * the result is 1234.56.
     */
    public static double extractNumericalPrice(String strPrice) throws InvalidParameterException {
        // Only the first match is used, so in "2 for 3,99" the result comes from "2 " alone.
        Matcher m = pricePattern.matcher(strPrice);
        if (m.find()) {
            String result = m.group();
            if (result.contains(" ")) {
                // Removes grouping spaces such as the one in "1 234,56", along with any trailing
                // space the match picked up.
                result = result.replace(" ", "");
            }
            if (result.contains(",")) {
                // Countries using a comma as decimal point will not have dots in the price, nor extra commas.
                boolean commaMeansDecimalPoint = !result.contains(".") && result.length() - result.replace(",", "").length() <= 1;
                // With "1234,56", one comma and no dot, the comma becomes a dot (1234.56); with
                // "1,234,567", two commas, both are dropped (1234567).
                if (commaMeansDecimalPoint) {
                    result = result.replace(",", ".");
                } else {
                    result = result.replace(",", "");
                }
            }
            return Double.parseDouble(result);
        } else {
            // Reached when the string holds no digit at all.
            throw new InvalidParameterException(strPrice + " is not a valid parameter.");
        }
    }

    /**
     * Returns null until Create has succeeded.
     */
    public static Billing Instance() {
        return ms_instance;
    }
    /**
     * forStore indexes STORE_NAMES, so it must be GOOGLE or AMAZON; any other value throws
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static Billing Create(int forStore) {
        // There should be a single point of creation
        if (ms_instance != null) {
            throw new RuntimeException("Already created!");
        }

        final String STORE_NAMES[] = { "Android", "Amazon" };
        try {
            Class billingClass =
                    Class.forName(Billing.class.getCanonicalName() + STORE_NAMES[forStore]);
            java.lang.reflect.Constructor ctor = billingClass.getConstructor();
            java.lang.Object created = ctor.newInstance();
            // A loaded class that is not a Billing subclass leaves ms_instance null without any
            // log.
            if (created instanceof Billing) {
                ms_instance = (Billing) created;
            }
        } catch (ClassNotFoundException ex) {
            // Every reflective failure is only logged, and the method then returns null; because
            // ms_instance stays null, a later Create call is not rejected.
            Log.w("Gear", ex.getMessage());
        } catch (NoSuchMethodException ex) {
            Log.w("Gear", ex.getMessage());
        } catch (InstantiationException ex) {
            Log.w("Gear", ex.getMessage());
        } catch (IllegalAccessException ex) {
            Log.w("Gear", ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.w("Gear", ex.getMessage());
        } catch (InvocationTargetException ex) {
            Log.w("Gear", ex.getMessage());
        }
        return ms_instance;
    }

    abstract public void Release();


    abstract public boolean IsAccountConnectedToStore();

    public interface ConnectToStoreListener {
        void OnConnectionSuccess();
        void OnConnectionFailure();
    }
    abstract public void ConnectToStore(final ConnectToStoreListener listener);

    // In-App Products
    public interface Product
    {
        String Sku();
        String Title();
        String Description();
        String Price();
        double  PriceAmount();
        String Currency();
        int Type();
        boolean Purchase();
        String ToJson();
    }
    public interface PurchasedProduct
    {
        String DATA_STORAGE_FORMAT_KEY = "gear_format";
        String Id();
        Product Product();
        String ToJson();
        String Receipt();
        String ReceiptSignature();
        void Finish();



        /**
         * allowStorage is true when a purchase comes from the store and false when
         * ProcessPersistedPurchases replays a cached receipt.
         */
        void ProcessPurchase(boolean allowStorage);

        /**
         * asInt is the value stored under the ":result" key; FAILURE (0) doubles as the default
         * for a missing key in PersistPurchaseConsumption.
         */
        enum EPurchaseResult {
            FAILURE(0),
            SUCCESS(1),
            ITEM_NOT_OWNED(2);
            private final int value;
            EPurchaseResult(int value) { this.value = value; }
            public int asInt() { return value; }
        };
    };

    /**
     * The Android subclass reads only the keys of this map, as the SKUs to query.
     */
    abstract public void GetProducts(final Map<String, Boolean> SKUs);
    abstract public void GetPurchasedProducts();

    /**
     * Rebuilds a purchase from the receipt JSON stored by PersistPurchase or
     * PersistPurchaseConsumption; ProcessPersistedPurchases relies on it to replay cached
     * purchases.
     */
    abstract protected PurchasedProduct PurchasedProductFromCachedJson(JSONObject cachedJSON);

    // Get link to store-specific object for platform-dependant calls and add-ons
    public Object GetInAppBillingService()
    {
        // Default for stores that expose no extra service object.
        return null;
    }

    public interface ProductsUpdateListener {
        void OnProductsUpdated(final Product[] products);
        void OnProductsUpdateFailed();
    }
    /**
     * The set ignores a second add of the same listener, so each listener is notified at most once
     * per update.
     */
    public void AddProductsUpdateListener(ProductsUpdateListener listener) {
        synchronized (productsUpdateListeners) {
            productsUpdateListeners.add(listener);
        }
    }
    public void RemoveProductsUpdateListener(ProductsUpdateListener listener) {
        synchronized (productsUpdateListeners) {
            productsUpdateListeners.remove(listener);
        }
    }

    // Native
    private native void nativeOnReady();
    /**
     * Implemented natively and called only from runnables queued with GameLoop.RunOnNextTick,
     * never straight from store callbacks.
     */
    private native void nativeOnProductsUpdated(Product products[]);
    private native void nativeOnPurchasedProductsUpdated(PurchasedProduct products[]);
    private native void nativeOnPurchased(PurchasedProduct product);
    private native void nativeOnRestoreCompleted(int num_restored);
    private native void nativeOnError(String errorDescr);
    private native void nativeOnCanceled();


    /// Life Cycle Entry Points

    protected Billing() {
        // Fills all 100 slots so RegisterOnPurchasedCall can set any index from 0 to 99; the
        // capacity given at construction leaves the list's size at 0, and set would throw without
        // this.
        onPurchasedTracker.addAll(Collections.nCopies(NUM_TRACKED_ON_PURCHASED_CALLS, ""));
    }
    /**
     * Lifecycle hooks are empty by default; subclasses override the ones they need.
     */
    public void onCreate(Bundle savedInstanceState){
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }
    public void onResume(){
    }
    public void onPause(){
    }
    public void onDestroy(){
    }

    /// Data
    private static Billing ms_instance = null;
    /**
     * The nested brackets form a single character class, so the pattern matches digits followed by
     * any run of digits, '.', ',', '+' or whitespace.
     */
    private static Pattern pricePattern = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)");
    private boolean restoreStarted = false;
    private boolean purchaseStarted = false;
    /**
     * Counts every OnPurchased call; a subclass resets it before a restore so that
     * OnRestoreCompleted can report how many purchases came back.
     */
    AtomicInteger restored = new AtomicInteger(0);

    /** Can handle up to NUM_TRACKED_ON_PURCHASED_CALLS purchases */
    protected final static int NUM_TRACKED_ON_PURCHASED_CALLS = 100;
    /** We keep track of a number of onPurchased calls, to avoid calling twice for the same purchase */
    protected final ArrayList<String> onPurchasedTracker = new ArrayList<>(NUM_TRACKED_ON_PURCHASED_CALLS);
    /**
     * Next ring slot to overwrite, kept in 0..99 and changed only while holding the
     * onPurchasedTracker lock.
     */
    protected int onPurchasedCnt = 0;

    /**
     * Guarded by synchronizing on the set itself.
     */
    protected final HashSet<ProductsUpdateListener> productsUpdateListeners = new HashSet<>();

    /// Messaging
    protected void OnReady()
    {
        // Defers the ready signal to the next tick, like every other native callback in this
        // class.
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                // This method is called when the billing client is ready to use.
                Billing.this.nativeOnReady();
            }
        });
    }
    protected void OnProductsUpdated(final Product[] products)
    {
        // Send as event to join the render thread
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                Billing.this.nativeOnProductsUpdated(products);
            }
        });
        // The listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners without a ConcurrentModificationException.
        HashSet<ProductsUpdateListener> listeners;
        synchronized (productsUpdateListeners) {
            // The native dispatch is already queued, so returning here skips only the Java
            // listeners.
            if (productsUpdateListeners.isEmpty()) return;
            listeners = new HashSet<>(productsUpdateListeners);
        }
        for (ProductsUpdateListener listener : listeners) {
            // Listeners run immediately on the calling thread, before the queued native callback.
            listener.OnProductsUpdated(products);
        }
    }
    /**
     * Only Java listeners are told of the failure; no native callback is queued.
     */
    protected void OnProductsUpdateFailed() {
        HashSet<ProductsUpdateListener> listeners;
        synchronized (productsUpdateListeners) {
            if (productsUpdateListeners.isEmpty()) return;
            listeners = new HashSet<>(productsUpdateListeners);
        }
        for (ProductsUpdateListener listener : listeners) {
            listener.OnProductsUpdateFailed();
        }
    }
    protected void OnPurchasedProductsUpdated(final PurchasedProduct products[])
    {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                Billing.this.nativeOnPurchasedProductsUpdated(products);
            }
        });
    }
    protected void OnPurchased(final PurchasedProduct product)
    {
        // Count during the restore
        restored.getAndIncrement();

        // Send as event to join the render thread
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                Billing.this.nativeOnPurchased(product);
            }
        });
    }
    protected void OnRestoreCompleted()
    {
        // Send as event to join the render thread
        final int finalRestored = restored.get();
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                Billing.this.nativeOnRestoreCompleted(finalRestored);
            }
        });
    }
    protected void OnError(final String errorDescr)
    {
        // Send as event to join the render thread
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                Billing.this.nativeOnError(errorDescr);
            }
        });
    }
    protected void OnCanceled()
    {
        // Send as event to join the render thread
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                Billing.this.nativeOnCanceled();
            }
        });
    }

    /**
     * Linear scan over all 100 slots.
     */
    protected boolean OnPurchasedWasAlreadyCalled(String purchaseId) {
        synchronized (onPurchasedTracker) {
            return onPurchasedTracker.contains(purchaseId);
        }
    }
    protected void RegisterOnPurchasedCall(String purchaseId) {
        synchronized (onPurchasedTracker) {
            // With the counter at 99, slot 99 is written and the counter becomes 100, which wraps
            // to 0; the 101st id then overwrites the first, which is no longer recognised.
            onPurchasedTracker.set(onPurchasedCnt++, purchaseId);
            if (onPurchasedCnt >= NUM_TRACKED_ON_PURCHASED_CALLS) onPurchasedCnt -= NUM_TRACKED_ON_PURCHASED_CALLS;
        }
    }

    /**
     * All purchase state lives in "<package>.InApps"; this needs GearActivity.getInstance() to
     * return an activity.
     */
    protected SharedPreferences GetInAppCache() {
        Activity activity = GearActivity.getInstance();
        return activity.getSharedPreferences(activity.getPackageName() + ".InApps", Activity.MODE_PRIVATE);
    }

    /**
     * Replays every cached receipt and then deletes the entries whose reward is recorded as given
     * with a non-failure result; others stay cached for the next run.
     */
    protected void ProcessPersistedPurchases() {
        List<String> pendingRewardKeys = new LinkedList<>();

        SharedPreferences purchasesCache = GetInAppCache();
        // Android returns the same SharedPreferences object for a given name, so this lock is
        // shared with the other Persist methods.
        synchronized (purchasesCache) {
            Map<String, ?> cachedInApps = purchasesCache.getAll();
            Set<String> purchaseIds = cachedInApps.keySet();
            for (String purchaseId : purchaseIds) {
                // Check if processing entry from the previous run
                if (purchaseId.endsWith(":result") || purchaseId.endsWith(":given")) {
                    continue;
                }
                Object cachedJSONStr = cachedInApps.get(purchaseId);
                // Non-string values are skipped, and receipts that fail to parse are skipped but
                // left in the cache.
                if (cachedJSONStr instanceof String) {
                    String jsonStr = (String)cachedJSONStr;
                    JSONObject json;
                    try {
                        json = new JSONObject(jsonStr);
                    } catch (JSONException error) {
                        continue;
                    }

                    PurchasedProduct product = PurchasedProductFromCachedJson(json);
                    // false tells ProcessPurchase the receipt is already in storage.
                    product.ProcessPurchase(false);
                }
                Object cachedResult = cachedInApps.get(purchaseId + ":result");
                Object cachedGiven = cachedInApps.get(purchaseId + ":given");
                if (cachedResult instanceof Integer && cachedGiven instanceof Boolean) {
                    int result = (Integer) cachedResult;
                    boolean given = (Boolean) cachedGiven;
                    // An entry is finished only when it has both a stored non-failure result and
                    // the given flag set.
                    if (result != PurchasedProduct.EPurchaseResult.FAILURE.asInt() && given) {
                        pendingRewardKeys.add(purchaseId);
                    }
                }
            }
            // Forget the accepted purchases
            for (String key : pendingRewardKeys) {
                // Keys are collected during the scan and removed afterwards, so the scan never
                // sees a half-cleared entry.
                ClearPersistedPurchases(key);
            }
        }
    }
    /**
     * Removes the receipt and both status keys in one apply.
     */
    protected void ClearPersistedPurchases(String purchaseId) {
        SharedPreferences purchasesCache = GetInAppCache();
        synchronized (purchasesCache) {
            SharedPreferences.Editor editor = purchasesCache.edit();
            editor.remove("" + purchaseId);
            editor.remove(purchaseId + ":result");
            editor.remove(purchaseId + ":given");
            editor.apply();
        }
    }

    /**
     * Stores only the first receipt seen for an id; later calls with the same id change nothing.
     */
    protected void PersistPurchase(String purchaseId, String receiptJSON) {
        SharedPreferences purchasesCache = GetInAppCache();
        synchronized(purchasesCache) {
            if (!purchasesCache.contains(purchaseId)) {
                SharedPreferences.Editor editor = purchasesCache.edit();
                editor.putString(purchaseId, receiptJSON);
                editor.apply();
            }
        }
    }
    /** Returns true if it's time to give points */
    protected boolean PersistPurchaseConsumption(String purchaseId, String receiptJSON,
                                                                 PurchasedProduct.EPurchaseResult consumptionResult) {
        // On a first call with SUCCESS, ":result" becomes 1, the receipt is stored and true is
        // returned; once PersistPurchaseCompletion sets ":given", the same call returns false.
        SharedPreferences purchasesCache = GetInAppCache();
        synchronized (purchasesCache) {
            // Begin a commit
            SharedPreferences.Editor cacheEditor = null;

            // Persist result if it's a first time and it's good
            String resultKey = purchaseId + ":result";
            PurchasedProduct.EPurchaseResult defaultResult = PurchasedProduct.EPurchaseResult.FAILURE;
            // Only a stored FAILURE or missing result is replaced, and never by FAILURE, so a
            // recorded SUCCESS is not overwritten by a later ITEM_NOT_OWNED.
            if (purchasesCache.getInt(resultKey, defaultResult.asInt()) == defaultResult.asInt() &&
                    consumptionResult != PurchasedProduct.EPurchaseResult.FAILURE) {
                // Begin the edit if not began yet
                cacheEditor = purchasesCache.edit();
                cacheEditor.putInt(purchaseId + ":result", consumptionResult.asInt());
            }

            if (!purchasesCache.contains(purchaseId)) {   // If it's a first time
                // Begin the edit if not began yet
                if (cacheEditor == null) {
                    cacheEditor = purchasesCache.edit();
                }
                cacheEditor.putString(purchaseId, receiptJSON);
            }

            // Commit if began
            if (cacheEditor != null) cacheEditor.apply();

            // Say if it's time to give rewards: there was a purchase, and it was not given yet
            return (
                    consumptionResult != PurchasedProduct.EPurchaseResult.ITEM_NOT_OWNED &&
                            !purchasesCache.getBoolean(purchaseId + ":given", false));
        }
    }
    /**
     * junit's Assert throws AssertionFailedError if the reward was already marked as given.
     */
    protected void PersistPurchaseCompletion(String purchaseId) {
        SharedPreferences purchasesCache = GetInAppCache();
        synchronized (purchasesCache) {
            Assert.assertFalse("Points given twice?", purchasesCache.getBoolean(purchaseId + ":given", false));

            SharedPreferences.Editor editor = purchasesCache.edit();
            editor.putBoolean(purchaseId + ":given", true);
            editor.apply();
        }
    }

    /**
     * The onPurchasedTracker lock is reentrant, so the nested calls that lock it again make the
     * check and the registration one atomic step.
     */
    protected void ConsumePurchaseIfNeeded(final PurchasedProduct product, String purchaseId,
                                           String receiptJSON, PurchasedProduct.EPurchaseResult consumptionResult) {
        if (PersistPurchaseConsumption(purchaseId, receiptJSON, consumptionResult)) {
            synchronized (onPurchasedTracker) {
                if (!OnPurchasedWasAlreadyCalled(purchaseId)) {
                    RegisterOnPurchasedCall(purchaseId);
                    OnPurchased(product);
                }
            }
        }
    }
}
