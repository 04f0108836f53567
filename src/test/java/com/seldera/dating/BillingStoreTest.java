/*
 * Tests product queries, purchases and restores against TestBillingStore. The store is reset
 * before each test and seeded with one in-app product "gems". StoreRecorder.startWithStore
 * launches the activity with the store in place. StoreRecorder's calls list and its products and
 * purchased collections capture what reaches the engine and the activity. Every store action is
 * followed by settle so that its asynchronous reply is delivered before the assertions read these.
 */
package com.seldera.dating;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestBillingStore;
import com.seldera.gear.Billing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static com.seldera.dating.StoreRecorder.calls;
import static com.seldera.dating.StoreRecorder.purchased;
import static com.seldera.dating.StoreRecorder.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Products, purchase and restore through the store Billing.Create built (one per class: tests share it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StoreRecorder.BillingNatives.class, StoreRecorder.ActivityNatives.class})
public class BillingStoreTest {
    private DSMainActivity activity;

    @Before
    public void setUp() {
        TestBillingStore.reset();
        // The price is given in micros, so 1_990_000 becomes the 1.99 amount asserted later, next
        // to the formatted "€1,99" and "EUR".
        TestBillingStore.addProduct("gems", "Gems", "100 gems", "€1,99", 1_990_000, "EUR", BillingClient.SkuType.INAPP);
        activity = StoreRecorder.startWithStore();
    }

    // Queries the single "gems" id, runs the reply through settle and returns the first product
    // the engine received.
    private Billing.Product gems() {
        Billing.Instance().GetProducts(Map.of("gems", true));
        settle();
        return StoreRecorder.products[0];
    }

    @Test
    public void productsReachEngineAndActivityWhichReportsLoginOnce() {
        activity.onBillingReady();
        Billing.Product product = gems();
        gems();
        // Products arrive twice but login is reported only once, between the two deliveries.
        assertEquals(List.of("products 1", "login true", "products 1"), calls);
        assertEquals("€1,99", activity.getProductPrice(product));
        assertEquals(1.99, activity.getProductPriceAmount(product), 1e-9);
        assertEquals("EUR", activity.getProductCurrency(product));
    }

    @Test
    public void failedQueryReachesEngineAndActivity() {
        // With billing unavailable the query fails, the engine gets the error text and the
        // activity reports login false.
        TestBillingStore.setBillingUnavailable(true);
        activity.onBillingReady();
        Billing.Instance().GetProducts(Map.of("gems", true));
        settle();
        assertEquals(List.of("error Billing service is not connected", "login false"), calls);
        assertFalse(activity.isAccountConnectedToStore());
    }

    @Test
    public void purchaseIsCanceledUnlessApprovedThenFinishConsumesIt() {
        Billing.Product product = gems();
        calls.clear();
        // Purchase returns true when the flow starts, but the store cancels any purchase it has
        // not been told to approve.
        assertTrue(product.Purchase());
        settle();
        assertEquals(List.of("canceled"), calls);

        TestBillingStore.approvePurchase("gems");
        product.Purchase();
        settle();
        assertEquals(List.of("canceled", "purchased"), calls);
        Billing.PurchasedProduct bought = purchased.get(0);
        // The purchase handed on matches the store's owned purchase: the order id is its Id, the
        // purchase token its receipt, plus the signature and the original JSON.
        Purchase owned = TestBillingStore.getOwnedPurchases().get(0);
        assertEquals("gems", bought.Product().Sku());
        assertEquals(owned.getOrderId(), bought.Id());
        assertEquals(owned.getPurchaseToken(), activity.getPurchasedProductReceipt(bought));
        assertEquals(owned.getSignature(), activity.getPurchasedProductReceiptSignature(bought));
        assertEquals(owned.getOriginalJson(), bought.ToJson());

        // "gems" is still owned because it was not consumed, so a third purchase fails, and its
        // error is the third recorded call.
        product.Purchase();
        settle();
        assertEquals("error Item is already owned", calls.get(2));

        // Finish consumes the purchase, and the store no longer lists it as owned.
        bought.Finish();
        settle();
        assertTrue(TestBillingStore.getOwnedPurchases().isEmpty());
    }

    @Test
    public void restoreHandsOnOwnedPurchasesThenTheirCount() {
        TestBillingStore.approvePurchase("gems");
        gems().Purchase();
        settle();
        calls.clear();
        // A restore hands each owned purchase on as "purchased" again, then reports their count.
        // The restored entry carries the same receipt as the original purchase.
        Billing.Instance().GetPurchasedProducts();
        settle();
        assertEquals(List.of("purchased", "restored 1"), calls);
        assertEquals(purchased.get(0).Receipt(), purchased.get(1).Receipt());
    }
}
