/*
 * Replaces Billing's and DSMainActivity's native callbacks with shadows that append one short text
 * per call to a static, ordered list, and keep the last products and purchases for inspection.
 * start and startWithStore launch the activity and build a GameLoop on the view's holder. settle
 * then drains the main looper and ticks that loop once.
 */
package com.seldera.dating;

import android.os.Looper;

import com.seldera.gear.Billing;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** For the Billing and Store tests: records, in order, the store calls into the engine (Billing's and DSMainActivity's natives). */
public final class StoreRecorder {
    /**
     * Static and shared by every test in the JVM. Only startWithStore clears it, so a test that
     * uses start() alone sees whatever earlier tests left.
     */
    static final List<String> calls = new ArrayList<>();
    /**
     * Holds the last array given to nativeOnProductsUpdated. Each update replaces it rather than
     * merging, and nothing here clears it.
     */
    static Billing.Product[] products;
    static final List<Billing.PurchasedProduct> purchased = new ArrayList<>();
    /**
     * Set by start() and used by settle(), so settle before any start throws NullPointerException.
     */
    private static GameLoop loop;

    /**
     * isInAndroidSdk false lets Robolectric shadow an app class rather than a framework one.
     */
    @Implements(value = Billing.class, isInAndroidSdk = false)
    public static class BillingNatives {
        @Implementation protected void nativeOnReady() { calls.add("ready"); }
        @Implementation protected void nativeOnProductsUpdated(Billing.Product[] p) { products = p; calls.add("products " + p.length); }
        @Implementation protected void nativeOnPurchased(Billing.PurchasedProduct p) { purchased.add(p); calls.add("purchased"); }
        @Implementation protected void nativeOnRestoreCompleted(int n) { calls.add("restored " + n); }
        @Implementation protected void nativeOnError(String e) { calls.add("error " + e); }
        @Implementation protected void nativeOnCanceled() { calls.add("canceled"); }
    }

    @Implements(value = DSMainActivity.class, isInAndroidSdk = false)
    public static class ActivityNatives extends ShadowActivity {
        @Implementation protected void nativeOnGooglePlayLoginResult(boolean ok) { calls.add("login " + ok); }
        @Implementation protected void nativeRequestProducts(boolean connected) { calls.add("request " + connected); }
    }

    /** Starts the activity as the device does and gives it a game loop to tick on this thread. */
    static DSMainActivity start() {
        DSMainActivity activity = Start.launch().get();
        loop = new GameLoop(GearActivity.getView().getHolder());
        return activity;
    }

    /** start(), then the store as the engine starts it (once per test class), with the calls so far forgotten. */
    static DSMainActivity startWithStore() {
        DSMainActivity activity = start();
        // Billing is created only when no instance exists, so the store is set up once per test
        // class and later tests reuse it.
        if (Billing.Instance() == null) Billing.Create(Billing.GOOGLE);
        settle();
        // The log is cleared after the store's set-up calls have run, so a test sees only its own
        // calls.
        calls.clear();
        purchased.clear();
        return activity;
    }

    /** Runs the stand-ins' callbacks, then one game-loop tick. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first means work the callbacks queue for the next tick runs in this same call.
        loop.Tick();
    }
}
