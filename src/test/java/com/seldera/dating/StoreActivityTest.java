/*
 * Runs DSMainActivity under Robolectric as the engine would for Google sign-in, the store review
 * and purchase logging. Each outcome is read from StoreRecorder's log of native calls or from the
 * test counters of the Google, review and Facebook classes. StoreRecorder's shadows take the place
 * of the natives. Its static call list is shared by every test, which is why startWithStore clears
 * it before a test checks it.
 */
package com.seldera.dating;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.TestBillingStore;
import com.facebook.FacebookStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.play.core.review.ReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in, the store review and the purchase event, as the engine asks the activity for them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StoreRecorder.BillingNatives.class, StoreRecorder.ActivityNatives.class})
public class StoreActivityTest {

    /** logIntoGooglePlay, then the sign-in screen's result as the system delivers it. */
    private static void signIn(DSMainActivity activity, int resultCode) {
        activity.logIntoGooglePlay();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(14475, started.requestCode);
        // receiveResult hands back the result under the request code the activity started with.
        // Idling the looper then runs whatever the activity posted in response, so the calls are
        // recorded before the caller asserts.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInResultConnectsStoreAndRequestsProducts() {
        DSMainActivity activity = StoreRecorder.startWithStore();
        GoogleSignIn.signInForTests();
        // A signed-in account with RESULT_OK gives one product request with connected true, and no
        // login callback is logged.
        signIn(activity, Activity.RESULT_OK);
        assertEquals(List.of("request true"), StoreRecorder.calls);

        GoogleSignIn.signOutForTests();
        TestBillingStore.setBillingUnavailable(true);
        // With no account and billing switched off, even a cancelled sign-in still requests
        // products, now with connected false.
        signIn(activity, Activity.RESULT_CANCELED);
        assertEquals(List.of("request true", "request false"), StoreRecorder.calls);
        // The unavailable flag is static on TestBillingStore, so it is reset here or it would
        // carry into later tests.
        TestBillingStore.reset();
    }

    @Test
    public void requestReviewLaunchesTheFlow() {
        DSMainActivity activity = StoreRecorder.start();
        activity.requestReview();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from ReviewManager's test counter: one requestReview after idling gives exactly one
        // launch.
        assertEquals(1, ReviewManager.getLaunchCountForTests());
    }

    @Test
    public void registerPurchaseLogsValidCurrenciesOnly() {
        DSMainActivity activity = StoreRecorder.start();
        activity.registerPurchase(1.99, "EUR", "sandbox");
        activity.registerPurchase(0.5, "USD", "");
        // "gems" is not a currency code, so this purchase is dropped and only two are logged.
        activity.registerPurchase(2.0, "gems", "sandbox");
        List<FacebookStandIn.Purchase> logged = FacebookStandIn.getLoggedPurchases();
        assertEquals(2, logged.size());
        // BigDecimal.equals also compares scale, so the amount must be 1.99 with two decimals, as
        // BigDecimal.valueOf(1.99) gives it. new BigDecimal(1.99) would hold the binary expansion
        // and not match.
        assertEquals(new BigDecimal("1.99"), logged.get(0).amount);
        assertEquals("EUR", logged.get(0).currency.getCurrencyCode());
        assertEquals("sandbox", logged.get(0).parameters.getString("Environment"));
        assertEquals("USD", logged.get(1).currency.getCurrencyCode());
        // An empty environment string gives a null parameter bundle, not an empty one.
        assertNull(logged.get(1).parameters);
    }
}
