/*
 * Holds the launch helpers that every test here uses, plus a runnable check that brings the whole
 * program up. launch reports OpenGL ES 2.0 and then builds DSMainActivity through the full
 * lifecycle. createSurface plays the window system, calling the game view's surface callbacks with
 * the view's current size. start prints the activity's stage, the root views and the ad system. It
 * then starts the surface and waits for frames counted by ShadowGameLoop before saving a picture
 * of the window.
 */
package com.seldera.dating;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.obvovel.adsystem.AdSystem;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.standin.ShadowGameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, Robolectric (README: the start command). Not part of the test
 * run: it does what the device does, launches DSMainActivity, hands the game view its surface,
 * lets the game loop run and saves a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The device: OpenGL ES 2.0. */
    public static void reportGles2() {
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(gles);
    }

    /** Starts DSMainActivity as the device does: created, started, resumed and visible. */
    public static ActivityController<DSMainActivity> launch() {
        // The GLES version is reported before the activity is built, so the startup code already
        // sees it.
        reportGles2();
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(DSMainActivity.class).setup();
    }

    /** The device's window system: the game view's surface is created and sized. */
    public static void createSurface(View view) {
        // The fake holder keeps the callbacks the game view registered, so calling them has the
        // same effect as a real surface appearing.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Each callback gets surfaceCreated before surfaceChanged, which is the order the
            // window system uses, with the view's measured width and height.
            callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    @Test
    public void start() throws Exception {
        ActivityController<DSMainActivity> controller = launch();
        DSMainActivity activity = controller.get();
        // Runs the startup work that is still queued on the main looper before the views are
        // inspected.
        ShadowLooper.idleMainLooper();
        System.out.println("Activity: " + activity.getClass().getName() + ", stage: " + androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        ViewGroup root = GearActivity.getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
            System.out.println("Root view " + i + ": " + root.getChildAt(i).getClass().getName());
        System.out.println("AdSystem: " + AdSystem.GetInstance());

        createSurface(GearActivity.getView());
        // Waits at most 100 times 50 ms, about 5 s, and stops early once 10 frames are counted.
        // The frames are drawn while this thread sleeps.
        for (int i = 0; i < 100 && ShadowGameLoop.frames < 10; i++)
            Thread.sleep(50);
        System.out.println("Renderer: " + GameLoop.getOpenGLRenderer() + ", frames: " + ShadowGameLoop.frames);

        View window = activity.getWindow().getDecorView();
        // The native graphics mode makes Bitmap and Canvas draw real pixels, so the saved picture
        // shows the window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png");
        // The stream is closed even if compressing fails. The target folder has to exist already,
        // or opening the file fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
    }
}
