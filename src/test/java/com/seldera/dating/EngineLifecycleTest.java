/*
 * Tests that the activity's lifecycle, connectivity broadcasts and launch extras reach the engine.
 * start builds DSMainActivity with a "level" extra, creates a GameLoop on the GearView's holder
 * and ticks it once, then clears the recorded calls so each test sees only what it causes. The
 * Engine shadow records the activity's native calls. A dynamic proxy registered through the
 * private AdSystem.AddListener records the ad system's lifecycle notifications. Pause and resume
 * reach the engine only on the next Tick, while stop, restart and destroy arrive without one.
 */
package com.seldera.dating;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obvovel.adsystem.AdSystem;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the activity's lifecycle, connectivity and debug arguments reach the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineLifecycleTest.Engine.class)
public class EngineLifecycleTest {

    /** The engine's side of DSMainActivity: records the calls it gets. */
    @Implements(value = DSMainActivity.class, isInAndroidSdk = false)
    public static class Engine extends ShadowActivity {
        static final List<String> calls = new ArrayList<>();
        /**
         * Static and read by the shadow, so a test that sets it resets it in a finally block.
         */
        static boolean cheats;

        @Implementation protected void nativeOnPause() { calls.add("pause"); }
        @Implementation protected void nativeOnResume() { calls.add("resume"); }
        @Implementation protected void nativeOnMainActivityStopped() { calls.add("stopped"); }
        @Implementation protected void nativeOnMainActivityRestarted() { calls.add("restarted"); }
        @Implementation protected void nativeOnMainActivityDestroyed() { calls.add("destroyed"); }
        @Implementation protected void nativeSetConnectionStatus(boolean connected) { calls.add("connected " + connected); }
        @Implementation protected boolean nativeAreCheatsEnabled() { return cheats; }
    }

    private final List<String> adSystemCalls = new ArrayList<>();
    private Object adListener;
    private ActivityController<DSMainActivity> controller;
    private DSMainActivity activity;
    private GameLoop loop;

    @Before
    public void start() throws Exception {
        Start.reportGles2();
        // The "level" extra of 7 is what getDebugArguments hands back when cheats are on.
        controller = Robolectric.buildActivity(DSMainActivity.class, new Intent().putExtra("level", 7)).setup();
        activity = controller.get();
        loop = new GameLoop(GearActivity.getView().getHolder());
        // One tick delivers the startup calls, which are then cleared.
        loop.Tick();
        Engine.calls.clear();
        // A module joins the ad system's lifecycle as a listener (AdSystem.AddListener).
        adListener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AdSystem.IAdSystemNotification.class},
                (proxy, method, args) -> method.getName().equals("hashCode") ? 0 : adSystemCalls.add(method.getName()) && false);
        // AddListener is reached by reflection with setAccessible.
        Method add = AdSystem.class.getDeclaredMethod("AddListener", AdSystem.IAdSystemNotification.class);
        add.setAccessible(true);
        add.invoke(AdSystem.GetInstance(), adListener);
        adSystemCalls.clear();
    }

    @After
    public void allowAnotherStart() {
        GearActivity.s_terminated = false;
        GameLoop.s_exited = false;
    }

    @Test
    public void pauseAndResumeReachTheEngineOnTheNextTick() {
        controller.pause();
        assertTrue(activity.isPausedWithoutStop());
        controller.resume();
        // Both changes are still queued, so the engine has heard nothing and the activity still
        // counts as paused without stop.
        assertEquals(List.of(), Engine.calls);
        assertTrue(activity.isPausedWithoutStop());

        loop.Tick();
        // The tick delivers pause and then resume, and clears the flag, while the ad system got
        // OnPause and OnResume directly.
        assertEquals(Arrays.asList("pause", "resume"), Engine.calls);
        assertFalse(activity.isPausedWithoutStop());
        assertEquals(Arrays.asList("OnPause", "OnResume"), adSystemCalls);
    }

    @Test
    public void stopRestartAndDestroyReachTheEngineAndTheAdSystem() {
        controller.pause().stop();
        // Stopping clears the paused-without-stop flag. The queued pause never reaches the engine
        // because no Tick runs, so only "stopped" is recorded.
        assertFalse(activity.isPausedWithoutStop());
        controller.restart().resume().pause().stop().destroy();

        assertEquals(Arrays.asList("stopped", "restarted", "stopped", "destroyed"), Engine.calls);
        assertEquals(Arrays.asList("OnPause", "OnStop", "OnStart", "OnResume", "OnPause", "OnStop", "OnDestroy"), adSystemCalls);
        // The connectivity receiver went with the activity.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Still 4 calls, so the broadcast after destroy reached nobody.
        assertEquals(4, Engine.calls.size());
    }

    @Test
    public void connectivityBroadcastReachesTheEngine() {
        // The "no connectivity" extra reports false, and a plain broadcast reports true.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 1).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("connected false", "connected true"), Engine.calls);
    }

    @Test
    public void debugArgumentsAreTheLaunchExtrasOnlyWithCheats() {
        // Without cheats the launch extras are hidden, even though "level" was passed.
        assertNull(activity.getDebugArguments());
        Engine.cheats = true;
        try {
            assertEquals(7, activity.getDebugArguments().getInt("level"));
        } finally {
            Engine.cheats = false;
        }
    }
}
