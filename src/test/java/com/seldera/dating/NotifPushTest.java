/*
 * Checks how push tokens reach the engine and how data pushes become notifications. The
 * EngineTokens shadow stands in for the native token callback and records each token in a static
 * list. The token tests show that a token, whether fetched at launch or refreshed later, reaches
 * the engine only when a GameLoop ticks. The push tests call FirebaseNotificationListener directly
 * with a data map and read the result from the shadowed NotificationManager or from shared
 * preferences. A push with both title and body is posted with picture, intents and buttons; any
 * other push is only recorded.
 */
package com.seldera.dating;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.gcs.NotificationCloseReceiver;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push token and pushes (issue 5, jobs 5 and 6). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifPushTest.EngineTokens.class)
public class NotifPushTest {

    /** The engine's side of RemoteNotificationsHandler: records the tokens it is handed. */
    @Implements(value = RemoteNotificationsHandler.class, isInAndroidSdk = false)
    public static class EngineTokens {
        /**
         * Static so the tests can read it through the class. The refresh test compares only the
         * last entry, so any earlier tokens in the list do not affect it.
         */
        static final List<String> tokens = new ArrayList<>();

        /**
         * Replaces the native method, so a token is recorded in the list instead of going through
         * JNI into engine code.
         */
        @Implementation
        protected void nativeOnTokenGenerated(String token) {
            tokens.add(token);
        }
    }

    /**
     * Both the notification manager and the preferences file are read from this application
     * object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(Map<String, String> data) {
        // Builds a fresh service for every push and calls onMessageReceived itself, so no Firebase
        // delivery is involved and the call completes before the assertions run.
        Robolectric.buildService(FirebaseNotificationListener.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static Intent sent(PendingIntent pending) {
        // The shadow keeps the Intent the PendingIntent was built from, so its action, target and
        // extras can be checked without firing it.
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void startHandsTheTokenToTheEngineOnTheNextTick() {
        Start.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // Launching and idling the main looper is not enough: until the game loop ticks, nothing
        // has been handed to the engine.
        assertTrue(EngineTokens.tokens.isEmpty());

        // One Tick of a new loop on the game view's holder is what delivers the queued token.
        new GameLoop(GearActivity.getView().getHolder()).Tick();

        // Exactly one token arrives, and it is the same one that FirebaseMessaging reports.
        assertEquals(Collections.singletonList(FirebaseMessaging.getInstance().getToken().getResult()), EngineTokens.tokens);
    }

    @Test
    public void aTokenRefreshedWhileTheGameRunsReachesTheEngine() {
        Start.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // A token refreshed after launch is queued the same way and also waits for the next Tick.
        Robolectric.buildService(FirebaseNotificationListener.class).create().get().onNewToken("refreshed");

        new GameLoop(GearActivity.getView().getHolder()).Tick();

        assertEquals("refreshed", EngineTokens.tokens.get(EngineTokens.tokens.size() - 1));
    }

    @Test
    public void pushWithTitleAndBodyIsPostedWithPictureFromUrlAndButtons() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 picture, so a width of 3 on the large icon proves the downloaded image was
        // used.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port on the loopback address, and the URL below is
        // built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/date.png", exchange -> {
            // The length sent is the exact byte count of the PNG, so the client reads a complete
            // image.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        // The server stops in the finally block, before the assertions. The picture must therefore
        // be downloaded while onMessageReceived is still running.
        server.start();
        try {
            // There are four buttons: a plain id, an http id, an id with a delay, and one without
            // any id. Each one tests a different way of building a button intent.
            push(Map.of("title", "New date", "body", "Mia is waiting", "message", "m1", "action", "date",
                    "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/date.png",
                    "btns", "[{\"title\":\"Chat\",\"id\":\"chat\"},{\"title\":\"Offer\",\"id\":\"http://127.0.0.1/offer\"},"
                            + "{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":60000},{\"title\":\"No\"}]"));
        } finally {
            server.stop(0);
        }

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("game_news", n.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        assertEquals("New date", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mia is waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A width of 3 matches the served 3 by 2 PNG, so the large icon comes from the "url"
        // field.
        assertEquals(3, n.getLargeIcon().getBitmap().getWidth());
        Intent open = sent(n.contentIntent);
        assertEquals(DSMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("date", open.getAction());
        // The content intent carries the push's "action" as its action and keeps "message" inside
        // a "notification" bundle extra.
        assertEquals("m1", open.getBundleExtra("notification").getString("message"));
        // Dismissing the notification sends a "close" action to NotificationCloseReceiver.
        assertEquals("close", sent(n.deleteIntent).getAction());
        assertEquals(NotificationCloseReceiver.class.getName(), sent(n.deleteIntent).getComponent().getClassName());

        // Every button becomes an action, including the one that has no id.
        assertEquals(4, n.actions.length);
        assertEquals(R.drawable.ic_notification_action, n.actions[0].getIcon().getResId());
        assertEquals("Chat", n.actions[0].title.toString());
        assertEquals("chat", sent(n.actions[0].actionIntent).getAction());
        assertEquals(DSMainActivity.class.getName(), sent(n.actions[0].actionIntent).getComponent().getClassName());
        // An id that is an http URL becomes a VIEW intent carrying that URL as its data, instead
        // of an action sent to the activity.
        assertEquals(Intent.ACTION_VIEW, sent(n.actions[1].actionIntent).getAction());
        assertEquals("http://127.0.0.1/offer", sent(n.actions[1].actionIntent).getDataString());
        Intent snooze = sent(n.actions[2].actionIntent);
        assertEquals("snooze", snooze.getAction());
        // The delay of 60000 ms is passed on as the long "snooze" in the bundle extra.
        assertEquals(60000, snooze.getBundleExtra("notification").getLong("snooze"));
        assertEquals("close", sent(n.actions[3].actionIntent).getAction());
        // A button without an id falls back to "close", sent as a broadcast and not to the
        // activity.
        assertTrue(shadowOf(n.actions[3].actionIntent).isBroadcastIntent());
    }

    @Test
    public void pushWithoutTitleAndBodyOnlyRecordsMessageAndAction() {
        // The first push has a title but no body, and the second has neither. Neither is posted.
        push(Map.of("title", "New date", "message", "m2", "action", "gift"));
        push(Map.of("message", "m3"));

        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Both pushes are appended in arrival order to a JSON array stored under NOTIFICATIONS.
        // The title is dropped, and a missing action is stored as "default".
        assertEquals("[{\"message\":\"m2\",\"action\":\"gift\"},{\"message\":\"m3\",\"action\":\"default\"}]",
                app.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE).getString("NOTIFICATIONS", null));
    }
}
