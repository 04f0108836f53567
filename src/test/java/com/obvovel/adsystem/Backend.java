/*
 * Base of the Backend tests: each test gets its own BackendServer, and static lists record what
 * reached the engine through Robolectric shadows of the native adapter methods. launch resets the
 * process-wide state left by earlier tests, including the recorded calls, the started
 * communicators and the kept modules, then starts the activity; start then builds a communicator
 * the way the engine does. awaitEngine and count read the recorded calls under the class monitor,
 * which engine writes under too, so calls arriving from background threads wake waiters. Tests
 * call launch or startActivity before start, and answerPermission whenever a system prompt is
 * expected.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obvovel.standin.BackendServer;
import com.seldera.dating.DSMainActivity;
import com.seldera.dating.Start;
import com.seldera.gear.GearActivity;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** What the Backend tests share: the server stand-in, the started program, the engine's parameters and the engine's side of its adapters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, Backend.EngineModule.class})
abstract class Backend {
    // The server is built with this key and params() hands it to the Communicator; an answer made
    // under another key, as BackendModulesTest does with answerKey, ends in RefreshFailed.
    static final String KEY = "shared-key";
    BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(KEY);
    }

    @After
    public void stopServer() {
        server.close();
        // A static flag outlives a single test in the same JVM, so it is set back to false for the
        // next activity.
        ReflectionHelpers.setStaticField(GearActivity.class, "s_terminated", false);
    }

    /** Calls that reached the engine: "name peer args...". */
    static final List<String> engine = new ArrayList<>();

    // Static synchronized, so it locks Backend.class like awaitEngine; arguments are joined with
    // single spaces through String.valueOf, so engine("Refresh", 2L, 3, data) is stored as
    // "Refresh 2 3 " followed by the data, and null prints as "null".
    static synchronized void engine(Object... call) {
        engine.add(Arrays.stream(call).map(String::valueOf).collect(Collectors.joining(" ")));
        // Wakes every thread blocked in awaitEngine so it rescans the list.
        Backend.class.notifyAll();
    }

    /** Waits up to 10 s for a call to the engine starting with prefix, and returns it. */
    static synchronized String awaitEngine(String prefix) throws InterruptedException {
        // The deadline is fixed once, so wake-ups from unrelated calls do not extend the total
        // wait beyond 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The whole list is scanned on every pass, so a call recorded before the wait began
            // also matches; the earliest matching call is returned.
            for (String call : engine)
                if (call.startsWith(prefix))
                    return call;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new AssertionError("no engine call " + prefix + " in " + engine);
            // wait releases the monitor, letting engine calls from other threads record while this
            // thread sleeps.
            Backend.class.wait(left);
        }
    }

    static synchronized int count(String prefix) {
        return (int) engine.stream().filter(call -> call.startsWith(prefix)).count();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each sleep, so an already true condition returns at once;
        // 200 tries of 50 ms give the 10 s limit, and the condition is read without holding any
        // lock.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200)
                throw new AssertionError("condition not met within 10 s");
            Thread.sleep(50);
        }
    }

    /** The program as the device starts it, the ad system's permissions granted or not. */
    static ActivityController<DSMainActivity> launch(boolean grant) {
        synchronized (Backend.class) {
            // Cleared under the same lock engine() takes, since calls of an earlier test may still
            // arrive on other threads.
            engine.clear();
        }
        // Communicators of earlier starts are released before their references are dropped.
        started.forEach(Communicator::Release);
        started.clear();
        // Dropping the strong references lets modules of earlier tests be collected by the weakly
        // holding Communicator.
        keep.clear();
        // A fresh process: no permission handler or providers of an earlier activity.
        ReflectionHelpers.setStaticField(AdSystem.PermissionRequestFragment.class, "fragment", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Backend.class.getClassLoader(), "com.obvovel.adsystem.AdSystem$PermissionRequest"), "reqInstance", null);
        Provider.ClearInstances();
        // Clearing the static ids makes the device id be chosen anew for this launch.
        Device.IMEI = Device.DEVICE_ID = null;
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives the "android-id" that tests expect whenever no IMEI is chosen.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "android-id");
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<DSMainActivity> controller = Start.launch();
        // Runs everything the launch posted to the main thread before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static DSMainActivity startActivity(boolean grant) {
        return launch(grant).get();
    }

    /** The user answers the system's permission prompt; returns the permission asked. */
    static String answerPermission(Activity activity, boolean grant) {
        // Pending permission requests are posted, so the looper is idled before looking for the
        // prompt.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call consumes the next started prompt, so successive calls answer prompts in the
        // order they were raised.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt == null)
            throw new AssertionError("no permission prompt");
        String[] names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, result);
        return names[0];
    }

    /** The parameters the engine hands the Communicator: app id, shared key, language. */
    static Map<Integer, Object> params() {
        // A new map on each call, so a test may add module entries without affecting other tests.
        Map<Integer, Object> params = new HashMap<>();
        params.put(66048, "dating");
        params.put(66049, KEY);
        params.put(66050, "en");
        return params;
    }

    private static final List<Communicator> started = new ArrayList<>();

    /** As the engine starts it: the Communicator (adapter peer), the modules, a module adapter (peer + 1, so it hears each refresh last), Start. */
    static Communicator start(Map<Integer, Object> params, long peer, java.util.function.Function<Communicator, Object> modules) throws Exception {
        // Registered in started so the next launch releases it.
        Communicator communicator = new Communicator(adapter("Communicator", peer), params);
        started.add(communicator);
        // The modules function is optional; whatever it returns is kept strongly until the next
        // launch.
        if (modules != null)
            keep.add(modules.apply(communicator));
        // Its peer is peer + 1, so for peer 1 its engine calls appear as "Refresh 2 ..." and
        // "BuildRefreshQuery 2 ...".
        com.obvovel.adsystemnative.Module module = new com.obvovel.adsystemnative.Module(peer + 1, communicator, "Engine");
        module.PostInit();
        keep.add(module);
        communicator.Start();
        return communicator;
    }

    /** Modules are held weakly by the Communicator, as the engine holds them. */
    static final List<Object> keep = new ArrayList<>();

    /** An adapter of com.obvovel.adsystemnative, as native code builds it. */
    @SuppressWarnings("unchecked")
    static <T> T adapter(String name, long peer) {
        // Loads the class by name and calls its constructor taking the peer as a long; the cast is
        // unchecked, so a wrong T fails only where the caller uses the result.
        return (T) ReflectionHelpers.callConstructor((Class<Object>) ReflectionHelpers.loadClass(Backend.class.getClassLoader(), "com.obvovel.adsystemnative." + name), ReflectionHelpers.ClassParameter.from(long.class, peer));
    }

    /** The engine's side of the Communicator adapter. */
    @Implements(value = com.obvovel.adsystemnative.Communicator.class, isInAndroidSdk = false)
    public static class EngineCommunicator {
        /**
         * p is the adapter's peer, so tests can tell communicators apart, as in "ResponseReceived
         * 1".
         */
        @Implementation protected void nativeOnCommunicatorResponseReceived(long p) { engine("ResponseReceived", p); }
        @Implementation protected void nativeOnCommunicatorResponseReceiveFailed(long p) { engine("ResponseReceiveFailed", p); }
        @Implementation protected void nativeOnCommunicatorDeviceIdLoaded(long p) { engine("DeviceIdLoaded", p); }
    }

    /** The engine's side of a Module adapter: its query adds "engine" with the peer address. */
    @Implements(value = com.obvovel.adsystemnative.Module.class, isInAndroidSdk = false)
    public static class EngineModule {
        /**
         * Puts the peer into the outgoing query under "engine" before recording the call.
         */
        @Implementation protected void nativeBuildRefreshQuery(long p, int id, JSONObject base, boolean clean) throws Exception {
            base.put("engine", p);
            engine("BuildRefreshQuery", p, id);
        }
        @Implementation protected void nativeOnLanguageChanged(long p, String lang) { engine("OnLanguageChanged", p, lang); }
        @Implementation protected void nativeRefresh(long p, int id, JSONObject data) { engine("Refresh", p, id, data); }
        @Implementation protected void nativeRefreshFailed(long p, int id) { engine("RefreshFailed", p, id); }
        /**
         * Only the peer and data are recorded; the two long arguments are not.
         */
        @Implementation protected void nativeRefreshFromCache(long p, JSONObject data, long t, long up) { engine("RefreshFromCache", p, data); }
        @Implementation protected void nativeStart(long p) { engine("Start", p); }
    }
}
