/*
 * Starts the real loop thread through the surface and polls up to about ten seconds (500 × 20 ms)
 * for ShadowGameLoop to count five frames. It then checks the engine's start-up calls in order and
 * that a Saves folder exists under the external files directory.
 */
package com.seldera.gear;

import com.seldera.dating.Start;
import com.seldera.standin.ShadowGameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import static com.seldera.gear.RecordingEngine.calls;
import static org.junit.Assert.*;

/**
 * The surface starts the loop thread as on the device. The thread is never ended here (its end
 * exits the JVM): it runs until this test class's JVM stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingEngine.class)
public class GameLoopStartTest {

    @Test
    public void surfaceStartsTheLoopWhichSetsUpTheEngineAndDrawsFrames() throws Exception {
        RecordingEngine.startProgram();
        GearActivity activity = GearActivity.getInstance();
        Start.createSurface(GearActivity.getView());
        for (int i = 0; i < 500 && ShadowGameLoop.frames < 5; i++)
            Thread.sleep(20);
        assertTrue(ShadowGameLoop.frames >= 5);
        assertTrue(GearView.s_loop.isAlive());

        File ext = activity.getExternalFilesDir(null);
        // Language comes first, then the renderer flag (0, with the name upper-cased) between
        // timePause and invalidate/timeResume, then the APK path as data file and the external
        // files path.
        assertEquals(Arrays.asList("language " + Locale.getDefault(), "timePause", "special 0 STAND-IN RENDERER",
                "invalidate", "timeResume", "dataFile " + activity.getPackageResourcePath(),
                "extFiles " + ext.getAbsolutePath()), calls);
        assertTrue(new File(ext, "Saves").isDirectory());
    }
}
