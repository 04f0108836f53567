// Stand-in for the native engine's main loop (stubs/, libnative.so is absent): Robolectric runs
// this in place of GameLoop.nativeLoop. All other natives of GameLoop keep returning defaults.
package com.seldera.standin;

import com.seldera.gear.GameLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GameLoop.class, isInAndroidSdk = false)
public class ShadowGameLoop {
    /** Frames drawn so far, for the start's report. */
    public static volatile int frames;

    @RealObject
    protected GameLoop loop;

    /** While Tick returns true: one frame (FrameStart, and FrameFinish when it began), then a short pause. */
    @Implementation
    protected void nativeLoop() {
        while (loop.Tick()) {
            if (loop.FrameStart()) {
                loop.FrameFinish();
                frames++;
            }
            GameLoop.Sleep(16);
        }
    }
}
