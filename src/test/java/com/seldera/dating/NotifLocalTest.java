/*
 * Checks local notifications from start to end, from the activity's calls through
 * LocalNotificationHandler, the alarm service, the alarm receiver and the "localNotifications"
 * preference store. A scheduled notification becomes an RTC_WAKEUP alarm whose intent carries the
 * title, body and id. It is also stored as JSON under its intent id, and the alarm receiver is
 * enabled. When the alarm fires, the notification is posted and a one-time entry is removed from
 * the store; a daily entry repeats and stays. A boot rebuilds alarms from the store, and removing
 * all notifications clears the alarms and the store and disables the receiver again.
 */
package com.seldera.dating;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashSet;
import java.util.List;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications: schedule, deliver, reboot, cancel (issue 5, jobs 1-4). */
@RunWith(RobolectricTestRunner.class)
public class NotifLocalTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences store() {
        // Entries are keyed by intent id, each holding one notification as a JSON string.
        return app.getSharedPreferences("localNotifications", Context.MODE_PRIVATE);
    }

    private int receiverState() {
        // The alarm receiver's component state, which changes as notifications are scheduled and
        // removed.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LocalNotificationHandler.AlarmReceiver.class));
    }

    private static DSMainActivity start() {
        return Start.launch().get();
    }

    @Test
    public void addNotificationSetsAlarmInMinutesWithGameNameStoresItAndReusesId0On102ndCall() throws Exception {
        DSMainActivity activity = start();
        long before = System.currentTimeMillis();
        activity.addNotification("Come back", 10);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 10 minutes is 600,000 ms, so the trigger must fall within the same window around the
        // call.
        assertTrue(alarm.getTriggerAtMs() >= before + 600_000 && alarm.getTriggerAtMs() <= after + 600_000);
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        // The title is always the game's name; the caller supplies only the body.
        assertEquals("Dating Game", fires.getStringExtra("title"));
        assertEquals("Come back", fires.getStringExtra("body"));
        assertEquals(0, fires.getIntExtra("id", -1));
        // The store key comes from the intent's "intentId" extra, and the stored trigger time must
        // match the alarm's.
        JSONObject stored = new JSONObject(store().getString(String.valueOf(fires.getIntExtra("intentId", 0)), "{}"));
        assertEquals(alarm.getTriggerAtMs(), stored.getLong("triggerTimeInMillis"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // Together with the first call, this makes 102; the 102nd ("call 101") gets id 0 again, so
        // ids repeat after 101 values.
        for (int i = 1; i <= 101; i++)
            activity.addNotification("call " + i, 10);
        for (Object entry : store().getAll().values()) {
            JSONObject n = new JSONObject((String) entry);
            if (n.getString("body").equals("call 101"))
                assertEquals(0, n.getInt("id"));
        }
        // Store keys stay distinct even when ids repeat, so all 102 entries are kept.
        assertEquals(102, store().getAll().size());
    }

    @Test
    public void alarmPostsNotificationThatOpensGameAndDropsOneTimeEntry() {
        // Repeat type 0 is one-time; the last argument is the id the notification is posted under.
        new LocalNotificationHandler(app).schedule(60, 0, "Dating Game", "Mia is waiting", 7);

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Runs the receiver's broadcast, which the fired alarm posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications()).getNotification(7);
        // The channel is created with the game's name as its visible name.
        assertEquals("WoC_channel", posted.getChannelId());
        assertEquals("Dating Game", notifications().getNotificationChannel("WoC_channel").getName());
        assertEquals(R.drawable.ic_stat_notify, posted.getSmallIcon().getResId());
        assertEquals("Dating Game", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mia is waiting", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent());
        assertEquals(DSMainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Delivering a one-time notification removes its stored entry.
        assertTrue(store().getAll().isEmpty());
    }

    @Test
    public void dailyAlarmRepeatsAndItsEntryStaysStoredWhenDelivered() {
        new LocalNotificationHandler(app).schedule(60, 1, "Dating Game", "daily gift", 3);
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Repeat type 1 makes a daily repeating alarm.
        assertEquals(DAY, alarm.getIntervalMs());

        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notifications()).size());
        // The daily entry remains so that a boot can rebuild its alarm.
        assertEquals(1, store().getAll().size());
    }

    @Test
    public void bootReschedulesEveryStoredNotification() {
        LocalNotificationHandler handler = new LocalNotificationHandler(app);
        handler.schedule(60, 0, "Dating Game", "once", 1);
        handler.schedule(120, 1, "Dating Game", "daily", 2);
        HashSet<Object> stored = new HashSet<>(store().getAll().values());
        List<ScheduledAlarm> before = alarms().getScheduledAlarms();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : before)
            alarmManager.cancel(alarm.operation); // a reboot drops every alarm

        // The receiver must rebuild both alarms from the store alone.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> after = alarms().getScheduledAlarms();
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            // Trigger time and interval are restored unchanged and in the same order.
            assertEquals(before.get(i).getTriggerAtMs(), after.get(i).getTriggerAtMs());
            assertEquals(before.get(i).getIntervalMs(), after.get(i).getIntervalMs());
        }
        // Rescheduling does not rewrite or add stored entries.
        assertEquals(stored, new HashSet<>(store().getAll().values()));
    }

    @Test
    public void bootMovesPastDueDailyEntryADayOnAndDropsPastDueOneTimeEntry() {
        // One second overdue, as if the device had been off when the alarm was due.
        long past = System.currentTimeMillis() - 1000;
        // Entries are written directly in the store's own format, keyed by id, bypassing schedule.
        store().edit()
                .putString("5", new LocalNotification(past, 1, "Dating Game", "daily", 5).toString())
                .putString("6", new LocalNotification(past, 0, "Dating Game", "missed", 6).toString())
                .commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> after = alarms().getScheduledAlarms();
        assertEquals(1, after.size());
        assertEquals("daily", shadowOf(after.get(0).operation).getSavedIntent().getStringExtra("body"));
        // The overdue daily entry moves exactly one day on: past + DAY.
        assertEquals(past + DAY, after.get(0).getTriggerAtMs());
        // The overdue one-time entry is dropped from the store rather than fired late.
        assertEquals(1, store().getAll().size());
    }

    @Test
    public void invalidRequestsScheduleNothing() {
        LocalNotificationHandler handler = new LocalNotificationHandler(app);
        // A zero delay and repeat type 7 are both rejected: no alarm, no entry and the receiver is
        // not enabled.
        handler.schedule(0, 0, "Dating Game", "now", 1);
        handler.schedule(60, 7, "Dating Game", "weekly", 2);

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(store().getAll().isEmpty());
        assertFalse(receiverState() == COMPONENT_ENABLED_STATE_ENABLED);
    }

    @Test
    public void removeNotificationsCancelsAlarmsClearsStoreAndDisablesReceiverAndEnabledFollowsSystem() {
        DSMainActivity activity = start();
        activity.addNotification("a", 5);
        activity.addNotification("b", 50);

        // Cancels both alarms, clears the store and disables the receiver.
        activity.removeNotifications();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(store().getAll().isEmpty());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        // The enabled check follows the system's notification setting, not the stored
        // notifications.
        assertTrue(activity.isPushNotificationsEnabled());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(activity.isPushNotificationsEnabled());
    }
}
