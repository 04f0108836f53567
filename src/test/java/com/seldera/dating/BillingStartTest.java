/*
 * Checks that Billing.Create(Billing.GOOGLE) returns the Android implementation and reports
 * "ready" to StoreRecorder on the next settle. At that point the activity counts as connected to
 * the store, and a second Create throws "Already created!".
 */
package com.seldera.dating;

import com.seldera.gear.Billing;
import com.seldera.gear.BillingAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreRecorder.BillingNatives.class)
public class BillingStartTest {

    @Test
    public void createConnectsAndIsReadyOnNextTick() {
        DSMainActivity activity = StoreRecorder.start();
        assertTrue(Billing.Create(Billing.GOOGLE) instanceof BillingAndroid);
        // The ready callback is delivered only when pending work is run, so nothing is recorded
        // before this.
        StoreRecorder.settle();
        assertEquals(List.of("ready"), StoreRecorder.calls);
        assertTrue(activity.isAccountConnectedToStore());
        // Billing is a single instance, so creating it again fails with this message.
        RuntimeException second = assertThrows(RuntimeException.class, () -> Billing.Create(Billing.GOOGLE));
        assertEquals("Already created!", second.getMessage());
    }
}
