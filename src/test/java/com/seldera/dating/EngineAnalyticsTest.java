/*
 * Checks that analytics and crash-report data reach Firebase. The activity's analytics and
 * crash-report entry points are called one after another. The test then reads back user
 * properties, the last logged event, the user id and the custom keys through the test accessors of
 * FirebaseAnalytics and FirebaseCrashlytics. One onPlayerIDReceived call sets the user id in both.
 */
package com.seldera.dating;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Job 18: the engine's analytics and crash-report data reach Firebase. */
@RunWith(RobolectricTestRunner.class)
public class EngineAnalyticsTest {

    @Test
    public void analyticsAndCrashReportDataReachFirebase() {
        DSMainActivity activity = Start.launch().get();
        Bundle properties = new Bundle();
        properties.putString("tier", "gold");
        activity.setPropertiesForAnalytics(properties);
        Bundle event = new Bundle();
        event.putInt("level", 3);
        activity.logEventForAnalytics("level_up", event);
        activity.onPlayerIDReceived("player-9");
        Bundle keys = new Bundle();
        keys.putString("build", "qa");
        keys.putInt("level", 3);
        activity.setPropertiesForCrashlytics(keys);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertEquals(Map.of("tier", "gold"), analytics.getUserPropertiesForTests());
        List<Pair<String, Bundle>> events = analytics.getEventsForTests();
        // Earlier events may already be in the list, so only the last one is checked.
        assertEquals("level_up", events.get(events.size() - 1).first);
        assertEquals(3, events.get(events.size() - 1).second.getInt("level"));
        assertEquals("player-9", analytics.getUserIdForTests());
        com.google.firebase.crashlytics.FirebaseCrashlytics crashes = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        assertEquals("player-9", crashes.getUserIdForTests());
        // Values that are not strings are kept as their text.
        assertEquals(Map.of("build", "qa", "level", "3"), crashes.getCustomKeysForTests());
    }
}
