/*
 * Checks Facebook setup at start-up: app events are activated for the activity's Application, and
 * an activity result with the SDK's request code reaches the login callback, which reports "logged
 * in".
 */
package com.seldera.dating;

import android.app.Activity;

import com.facebook.FacebookStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookNatives.class)
public class FacebookInitTest {

    /** The start activates app events, and the login result, as the SDK's activity result (0xface), reaches the login callback. */
    @Test
    public void startActivatesAppEventsAndRegistersLoginCallback() {
        DSMainActivity activity = FacebookNatives.start();
        assertSame(activity.getApplication(), FacebookStandIn.getActivatedApp());

        // Even with null data, a RESULT_OK for request code 0xface is passed to the login
        // callback, which reports "logged in".
        activity.onActivityResult(0xface, Activity.RESULT_OK, null);
        assertEquals(List.of("logged in"), FacebookNatives.calls);
    }
}
