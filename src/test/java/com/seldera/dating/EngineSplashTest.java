/*
 * Checks two paths between the activity and the engine: the splash image leaves the root layout
 * once RemoveSplashScreen is called, and focus and termination events reach the engine's listener
 * once a handle is set. The Listener shadow replaces UnicornActivity's listener calls with entries
 * in a static list, so a test can compare the exact order of events. The main looper is stepped by
 * hand, so the splash hold and fade run on a fake clock.
 */
package com.seldera.dating;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvovel.unicorn.UnicornActivity;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the splash leaves when the engine says so; the native listener hears focus and termination. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineSplashTest.Listener.class)
public class EngineSplashTest {

    /** The engine's listener side of UnicornActivity: records the calls it gets. */
    @Implements(value = UnicornActivity.class, isInAndroidSdk = false)
    public static class Listener extends ShadowActivity {
        /**
         * Static, so it collects the calls of every activity instance the tests create; each entry
         * pairs the event word with the handle, such as "focus 42".
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation protected void OnFocusReceived(long listener) { calls.add("focus " + listener); }
        @Implementation protected void OnFocusLost(long listener) { calls.add("lost " + listener); }
        @Implementation protected void OnTerminate(long listener) { calls.add("terminate " + listener); }
    }

    /**
     * Clears the static terminated and exited flags that a destroyed activity or an ended loop may
     * leave set, so the next test's launch starts with both false.
     */
    @After
    public void allowAnotherStart() {
        GearActivity.s_terminated = false;
        GameLoop.s_exited = false;
    }

    @Test
    public void removeSplashScreenFadesItOutOfTheRoot() {
        DSMainActivity activity = Start.launch().get();
        RelativeLayout root = GearActivity.getRoot();
        // The splash sits at index 1, above the game view at index 0.
        View splash = root.getChildAt(1);
        assertTrue(splash instanceof ImageView);

        activity.RemoveSplashScreen();
        // It stays 2 s, then fades for 1 s.
        for (int i = 0; i < 19; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 19 steps of 100 ms (1.9 s, inside the 2 s hold) the splash is still child 1 but
        // already has its animation attached.
        assertEquals(1, root.indexOfChild(splash));
        assertNotNull(splash.getAnimation());
        // Another 2 s takes the clock past the 3 s of hold and fade, so the splash is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(-1, root.indexOfChild(splash));
        assertTrue(root.getChildAt(0) instanceof GearView);
    }

    @Test
    public void focusAndTerminationReachTheListenerOnceSet() {
        ActivityController<DSMainActivity> controller = Start.launch();
        // Pause and resume before a handle is set produce no entries, so events are dropped until
        // SetNativeListener is called.
        controller.pause().resume();
        assertEquals(List.of(), Listener.calls);

        controller.get().SetNativeListener(42);
        // Pause gives "lost", resume gives "focus", the second pause gives "lost", stop adds
        // nothing and destroy gives "terminate".
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("lost 42", "focus 42", "lost 42", "terminate 42"), Listener.calls);
    }
}
