/*
 * Tests close, snooze and open actions on push notifications. A push is posted through
 * NotificationService.onMessageReceived on the Robolectric application, and the test then fires
 * the notification's PendingIntents for its action button, delete and content. Three things are
 * checked: what the shadow NotificationManager shows, and the JSON list of recorded actions under
 * "NOTIFICATIONS" in the "GCS::SHARED" preferences. The third is the actions the engine receives
 * through the shadowed Utils.OnPushNotificationAction. Buttons are sent as a JSON array in "btns",
 * each with a title, an id and an optional delay in milliseconds.
 */
package com.obvovel.gcs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.seldera.dating.DSMainActivity;
import com.seldera.dating.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Close, snooze and open from a push notification (issue 5, jobs 7 and 8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifGcsTest.EngineActions.class)
public class NotifGcsTest {

    /** The engine's side of gcs Utils: records the push actions it is handed. */
    @Implements(value = Utils.class, isInAndroidSdk = false)
    public static class EngineActions {
        /**
         * Each entry reads "message action isLocal", e.g. "m2 shop false".
         */
        static final List<String> actions = new ArrayList<>();

        @Implementation
        protected static void OnPushNotificationAction(byte[] message, String action, boolean isLocal) {
            actions.add(new String(message, StandardCharsets.UTF_8) + " " + action + " " + isLocal);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String recorded() {
        // Returns "[]" when nothing is recorded, and also once the engine has taken every entry,
        // as the last test shows.
        return app.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE).getString("NOTIFICATIONS", "[]");
    }

    /**
     * Always returns the first notification the manager holds, which is the one just posted only
     * when the manager was empty.
     */
    private Notification post(String message, String action, String btns) {
        Bundle push = new Bundle();
        push.putString("title", "New date");
        push.putString("body", "Mia is waiting");
        push.putString("message", message);
        push.putString("action", action);
        push.putString("btns", btns);
        NotificationService.onMessageReceived(push, app);
        return notifications().getAllNotifications().get(0);
    }

    @Test
    public void snoozeRecordsCancelsAndPostsAgainAfterTheDelayAndCloseRecordsAndCancels() throws Exception {
        // Pressing the "Later" button with id "snooze" cancels the notification and records a
        // snooze action, before any delay passes.
        post("m1", "date", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":5000}]").actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        assertEquals("[{\"message\":\"m1\",\"action\":\"snooze\"}]", recorded());

        // Advances the looper by the 5000 ms delay, then waits in real time (at most 100 × 50 ms)
        // for the notification to be posted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        for (int i = 0; i < 100 && notifications().size() == 0; i++)
            Thread.sleep(50);
        Notification again = notifications().getAllNotifications().get(0);
        assertEquals("Mia is waiting", again.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The delete intent fires when the notification is swiped away, and it records "close"
        // after the earlier snooze.
        again.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        assertEquals("[{\"message\":\"m1\",\"action\":\"snooze\"},{\"message\":\"m1\",\"action\":\"close\"}]", recorded());
    }

    @Test
    public void eachOfTwoPushesOnScreenOpensAndIsDismissedAsItself() throws Exception {
        Notification first = post("m1", "date", "[]");
        Thread.sleep(1100); // notification ids count seconds
        post("m2", "date", "[]");
        // The first notification's content intent still carries "m1" after the second push, so
        // each notification keeps its own extras.
        assertEquals("m1", shadowOf(first.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));

        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"message\":\"m1\",\"action\":\"close\"}]", recorded());
        // Dismissing the first notification leaves the second on screen.
        assertEquals(1, notifications().size());
    }

    @Test
    public void openingRecordsTheNotificationAtLaunchAndWhileRunningAndEngineGetsEveryEntryOnce() {
        // The saved content intent serves as the launch intent, as if the user opened the game
        // from the notification.
        Intent launch = shadowOf(post("m1", "date", "[]").contentIntent).getSavedIntent();
        Start.reportGles2();
        ActivityController<DSMainActivity> game = Robolectric.buildActivity(DSMainActivity.class, launch).setup();
        // Activity setup creates the "game_news" channel with high importance and this
        // description.
        NotificationChannel news = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("game_news");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
        assertEquals("News from the game", news.getDescription());

        Notification running = post("m2", "shop", "[{\"title\":\"Shop\",\"id\":\"shop\"}]");
        // Opening a button while the game runs arrives through onNewIntent, and the notification
        // is cancelled.
        game.newIntent(shadowOf(running.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, notifications().size());

        // The engine pulls the recorded entries. Each reaches it exactly once, in arrival order
        // and with isLocal false, and the stored list is emptied.
        Utils.CheckPushNotificationActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("m1 date false", "m2 shop false"), EngineActions.actions);
        assertEquals("[]", recorded());
    }
}
