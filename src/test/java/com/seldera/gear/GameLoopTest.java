/*
 * Drives a GameLoop built on the view's holder straight from the test thread and reads
 * RecordingEngine's call log after each Tick or frame. Covered are rendering set-up, the static
 * next-tick and timer queues, pause and exit, surface sizes, engine dialogs and asset lookup.
 * Where Tick must block, it runs on a daemon thread so that the test thread can pause, resume or
 * exit around it.
 */
package com.seldera.gear;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.View;

import com.seldera.standin.ShadowGLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import static com.seldera.gear.RecordingEngine.calls;
import static com.seldera.gear.RecordingEngine.idle;
import static com.seldera.gear.RecordingEngine.newLoop;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GameLoop on the test thread (its own thread is never started here). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingEngine.class)
public class GameLoopTest {

    /** Tick on another thread, as the engine calls it, so that a test can see it wait. */
    static FutureTask<Boolean> tickAside(GameLoop loop) {
        FutureTask<Boolean> tick = new FutureTask<>(loop::Tick);
        Thread t = new Thread(tick);
        // Daemon, so a Tick left waiting by a failed test does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return tick;
    }

    static void frame(GameLoop loop) {
        // A false FrameStart (no surface) fails the test at once rather than calling FrameFinish
        // without a frame.
        assertTrue(loop.FrameStart());
        loop.FrameFinish();
    }

    @Test
    public void renderStartSetsTheRendererFlags() {
        newLoop();
        // Each renderer string is paired with the flag value the engine must receive, and a new
        // loop is built for every entry.
        String[][] flags = { { "Adreno (TM) 205", "1" }, { "Adreno (TM) 320", "0" }, { "Mali-T860", "2" },
                { "NVIDIA Tegra 3", "8" }, { "Stand-in Renderer", "0" } };
        for (String[] f : flags) {
            ShadowGLES20.renderer = f[0];
            calls.clear();
            GameLoop loop = new GameLoop(GearActivity.getView().getHolder());
            loop.CanRender(true);
            loop.InitGL();
            assertTrue(loop.SurfaceAvailable());
            String upper = f[0].toUpperCase();
            // The renderer arrives upper-cased, e.g. "Mali-T860" as "MALI-T860" with flag 2, and
            // the flag call sits between timePause and invalidate.
            assertEquals(Arrays.asList("timePause", "special " + f[1] + " " + upper, "invalidate", "timeResume"), calls);
            assertEquals(upper, GameLoop.getOpenGLRenderer());
            // Only flag 1, here "Adreno (TM) 205", turns on ShouldForceMinimizeOnResume.
            assertEquals(f[1].equals("1"), GameLoop.ShouldForceMinimizeOnResume());
        }
    }

    @Test
    public void newSurfaceRedrawsWithoutSettingFlagsAgain() {
        GameLoop loop = newLoop();
        loop.CanRender(true);
        loop.InitGL();
        frame(loop);
        calls.clear();
        // Losing the surface makes FrameStart return false. When the surface returns, the next
        // frame redraws with pause, invalidate and resume, but the flags call is not repeated.
        loop.CanRender(false);
        assertFalse(loop.FrameStart());
        loop.CanRender(true);
        frame(loop);
        assertEquals(Arrays.asList("timePause", "invalidate", "timeResume"), calls);
    }

    @Test
    public void tickRunsQueuedTasksInOrderAndTimerTasksWhenDue() {
        GameLoop loop = newLoop();
        List<String> ran = new ArrayList<>();
        // A task queued from inside a running task still runs in the same Tick, after those
        // already queued, so the order is a, b, then c.
        GameLoop.RunOnNextTick(() -> {
            ran.add("a");
            GameLoop.RunOnNextTick(() -> ran.add("c"));
        });
        GameLoop.RunOnNextTick(() -> ran.add("b"));
        TimerTask replaced = GameLoop.RunOnTimerTick(() -> ran.add("replaced"), 500, null);
        // Passing the earlier handle replaces that task, so after 500 ms only "timer" runs, never
        // "replaced".
        GameLoop.RunOnTimerTick(() -> ran.add("timer"), 500, replaced);
        assertTrue(loop.Tick());
        assertEquals(Arrays.asList("a", "b", "c"), ran);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        loop.Tick();
        // Two ticks after the clock moves 500 ms, yet "timer" appears once: a timer task that has
        // run is not run again.
        loop.Tick();
        assertEquals(Arrays.asList("a", "b", "c", "timer"), ran);

        // A due task that reschedules itself with its own handle stays queued, as does the next one.
        TimerTask[] self = new TimerTask[1];
        Runnable again = () -> ran.add("again");
        self[0] = GameLoop.RunOnTimerTick(() -> self[0] = GameLoop.RunOnTimerTick(again, 500, self[0]), 0, null);
        GameLoop.RunOnTimerTick(() -> ran.add("later"), 1000, null);
        // This tick runs the 0 ms task, which queues "again" 500 ms ahead under its own handle.
        // After the 1000 ms step both are due, and "later", queued first, runs before "again".
        loop.Tick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        loop.Tick();
        assertEquals(Arrays.asList("a", "b", "c", "timer", "later", "again"), ran);
    }

    @Test
    public void pauseHoldsTickUntilResumeAndExitEndsIt() throws Exception {
        GameLoop loop = newLoop();
        RecordingEngine.activity.pause();
        // With the activity paused, Tick waits; not finishing within 300 ms is taken as proof that
        // it is waiting.
        FutureTask<Boolean> tick = tickAside(loop);
        Thread.sleep(300);
        assertFalse(tick.isDone());
        RecordingEngine.activity.resume();
        // Resume releases it with true, and the engine sees exactly onPause then onResume.
        assertTrue(tick.get(5, SECONDS));
        assertEquals(Arrays.asList("onPause", "onResume"), calls);

        RecordingEngine.activity.pause();
        tick = tickAside(loop);
        // Exit wakes the paused Tick, which returns false. From then on Tick returns false even
        // after resume, and the engine has been told "exit".
        GameLoop.Exit();
        assertFalse(tick.get(5, SECONDS));
        RecordingEngine.activity.resume();
        assertFalse(loop.Tick());
        assertTrue(calls.contains("exit"));
    }

    @Test
    public void pauseIsSkippedWhileVideoPlaysAndVideoReleasesPausedTick() throws Exception {
        GameLoop loop = newLoop();
        // While a video plays, Pause is ignored: Tick neither waits nor sends anything to the
        // engine.
        GearActivity.getInstance().m_isVideoPlaying.set(true);
        GameLoop.Pause();
        assertTrue(loop.Tick());
        assertEquals(Arrays.asList(), calls);

        GearActivity.getInstance().m_isVideoPlaying.set(false);
        GameLoop.Pause();
        FutureTask<Boolean> tick = tickAside(loop);
        Thread.sleep(300);
        assertFalse(tick.isDone());
        // A video starting while Tick waits paused releases it as a resume would, and the engine
        // still gets onPause and onResume.
        GearActivity.getInstance().m_isVideoPlaying.set(true);
        assertTrue(tick.get(5, SECONDS));
        assertEquals(Arrays.asList("onPause", "onResume"), calls);
    }

    @Test
    public void surfaceSizeReachesEngineAtNextFrameAfterTimer() {
        GameLoop loop = newLoop();
        loop.CanRender(true);
        loop.InitGL();
        GearView.s_loop = loop;
        GearView view = GearActivity.getView();
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 100, 100);
        // Two sizes in a row; only the last, 800x480, is expected to reach the engine.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
        calls.clear();
        loop.Tick();
        frame(loop);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        loop.Tick();
        // The size waits on a timer. Nothing is sent after the first tick and frame, nor by the
        // tick after 1000 ms on its own.
        assertEquals(Arrays.asList(), calls);
        frame(loop);
        frame(loop);
        // Two frames after that tick bring setSize 800x480 and one redraw, with no trace of
        // 100x100.
        assertEquals(Arrays.asList("setSize 800x480", "timePause", "invalidate", "timeResume"), calls);
    }

    @Test
    public void everyForceResizeReachesTheEngine() {
        GameLoop loop = newLoop();
        loop.CanRender(true);
        loop.InitGL();
        GearView.s_loop = loop;
        calls.clear();
        RecordingEngine.activity.get().forceResize(1000, 600);
        RecordingEngine.activity.get().forceResize(720, 1280);
        RecordingEngine.activity.get().forceResize(1920, 1080);
        // forceResize sends every size in order, with none merged. Redraw calls are filtered out
        // before comparing.
        calls.removeIf(call -> !call.startsWith("setSize"));
        assertEquals(Arrays.asList("setSize 1000x600", "setSize 720x1280", "setSize 1920x1080"), calls);
    }

    @Test
    public void engineDialogReportsButtonOrCancelOnNextTick() {
        GameLoop loop = newLoop();
        int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0 };
        // Positive is reported as 0, negative as 1 and cancel as 255, each as "dialog id result".
        int[] result = { 0, 1, 255 };
        for (int i = 0; i < 3; i++) {
            loop.ShowDialog(7, "Sure?", "Yes", "No");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Sure?", shadowOf(d).getMessage());
            assertEquals("Yes", d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            assertEquals("No", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
            if (which[i] != 0)
                d.getButton(which[i]).performClick();
            else
                d.cancel();
            idle();
            // The choice is held after the click and the looper idle; only the next Tick hands it
            // to the engine.
            assertEquals(Arrays.asList(), calls);
            loop.Tick();
            assertEquals(Arrays.asList("dialog 7 " + result[i]), calls);
            calls.clear();
        }
    }

    @Test
    public void dialogDefaultsAndMessageBox() {
        GameLoop loop = newLoop();
        loop.ShowDialog(8, "Saved", null, null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Null button texts give a positive "OK" and a hidden negative button.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        loop.MsgBox("No network", "Close");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(d.isShowing());
        loop.Tick();
        // Closing a MsgBox reports nothing to the engine, even on the next Tick.
        assertEquals(Arrays.asList(), calls);
    }

    @Test
    public void fileInfoLocatesAnUncompressedAssetAndNullForMissing() throws Exception {
        GameLoop loop = newLoop();
        byte[] asset = Files.readAllBytes(Paths.get("src/test/assets/tune.bin"));
        // The result is {offset, length} of the asset inside the APK: reading length bytes at
        // offset must give the file's own bytes. A missing asset gives null.
        long[] info = loop.GetFileInfo("tune.bin");
        assertEquals(asset.length, info[1]);
        try (RandomAccessFile apk = new RandomAccessFile(GearActivity.getInstance().getPackageResourcePath(), "r")) {
            byte[] read = new byte[asset.length];
            apk.seek(info[0]);
            apk.readFully(read);
            assertArrayEquals(asset, read);
        }
        assertNull(loop.GetFileInfo("missing.bin"));
    }
}
