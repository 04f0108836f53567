/*
 * Shadows GameLoop's native methods so that each engine call becomes one text entry in a shared
 * list, while ShadowGameLoop's own nativeLoop still runs. startProgram resets GameLoop's static
 * queues, exit flag and keyboard text, clears GearView's loop, launches the activity and idles the
 * main looper. It then clears the log so each test starts from an empty record.
 */
package com.seldera.gear;

import android.os.Looper;

import com.seldera.dating.DSMainActivity;
import com.seldera.dating.Start;
import com.seldera.standin.ShadowGameLoop;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The tests' engine: records the calls into GameLoop's natives; the stand-in still runs nativeLoop. */
@Implements(value = GameLoop.class, isInAndroidSdk = false)
public class RecordingEngine extends ShadowGameLoop {
    /**
     * A copy-on-write list, because the loop thread and tickAside's threads append while the test
     * thread reads.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The value nativeProcessBack returns, where true means the engine handled Back. startProgram
     * resets it to false.
     */
    static volatile boolean takesBack;
    /**
     * Controller of the launched activity, which tests use to pause and resume it and to reach
     * forceResize.
     */
    static ActivityController<DSMainActivity> activity;

    /** Starts the program (the view, no loop thread) and returns a loop made as GearView makes it. */
    static GameLoop newLoop() {
        startProgram();
        // The loop is not stored in GearView.s_loop; tests that need the view to reach it assign
        // it themselves.
        return new GameLoop(GearActivity.getView().getHolder());
    }

    static void startProgram() {
        takesBack = false;
        // These statics outlive a test, so without this reset a queued task, an exit or keyboard
        // text would carry into the next test.
        GameLoop.s_queueRunOnNextTick.clear();
        GameLoop.s_queueRunOnTimerTick.clear();
        GameLoop.s_exited = false;
        GameLoop.s_bOSK = false;
        GameLoop.s_strTextOSK = "";
        GearView.s_loop = null;
        activity = Start.launch();
        idle();
        // Drops the calls made during launch.
        calls.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implementation protected void nativeOnPause() { calls.add("onPause"); }
    @Implementation protected void nativeOnResume() { calls.add("onResume"); }
    @Implementation protected void nativeExit() { calls.add("exit"); }
    @Implementation protected void nativeShouldPause() { calls.add("shouldPause"); }
    @Implementation protected void nativeSetSize(int w, int h) { calls.add("setSize " + w + "x" + h); }
    @Implementation protected void nativeUpdateTouchData(float[] xy) { calls.add("touch " + Arrays.toString(xy)); }
    @Implementation protected void nativeInvalidate() { calls.add("invalidate"); }
    @Implementation protected void nativeSetDataFile(String path) { calls.add("dataFile " + path); }
    @Implementation protected void nativeSetExtFiles(String path) { calls.add("extFiles " + path); }
    @Implementation protected void nativeSetLanguage(String code) { calls.add("language " + code); }
    @Implementation protected void nativeDialogResult(int id, int res) { calls.add("dialog " + id + " " + res); }
    @Implementation protected void nativeTimePause() { calls.add("timePause"); }
    @Implementation protected void nativeTimeResume() { calls.add("timeResume"); }
    @Implementation protected void nativeSetAndroidSpecial(int n, String renderer) { calls.add("special " + n + " " + renderer); }
    /**
     * Static because the GameLoop native it shadows is static, and Robolectric matches the
     * signature.
     */
    @Implementation protected static void nativeAddTextBuffer(CharSequence text) { calls.add("text " + text); }

    @Implementation
    protected boolean nativeProcessBack() {
        calls.add("processBack");
        return takesBack;
    }
}
