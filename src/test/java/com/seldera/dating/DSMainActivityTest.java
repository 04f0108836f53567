/*
 * Launches DSMainActivity through Start.launch and checks that it reaches RESUMED with the
 * GearView as the root's first child and an ImageView splash after it, drawn on top.
 */
package com.seldera.dating;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DSMainActivityTest {

    @Test
    public void startsWithGameViewAndSplash() {
        DSMainActivity activity = Start.launch().get();

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        ViewGroup root = GearActivity.getRoot();
        assertTrue(root.getChildAt(0) instanceof GearView);
        assertTrue(root.getChildAt(1) instanceof ImageView);
    }
}
