/*
 * Schedules local notifications through AlarmManager, records each scheduled one in a private
 * SharedPreferences file keyed by its PendingIntent request code, and shows them when the alarm
 * broadcast reaches the nested receiver. Scheduling builds a broadcast Intent carrying title,
 * body, notification id, a random request code and a repeat code. It registers that Intent with
 * AlarmManager, saves the notification's toString() text under the code, and enables the receiver
 * component. cancelAll walks the saved keys to cancel matching PendingIntents, clears the store
 * and disables the receiver. On a boot broadcast the receiver reloads every saved entry, clears
 * the store and schedules each one again; on an alarm it posts the notification and drops one-time
 * entries from the store.
 */
package com.seldera.dating;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.seldera.gear.GearActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * can create and cancel notifications
 * can deliver scheduled notification receiving AlarmManager broadcasts
 */
public class LocalNotificationHandler
{
	// ====================================================================================
	//							static fields
	// ====================================================================================

	private final static String LOG_TAG = "LocalNotification";

	/**
	 * Name of the SharedPreferences file; each key is a scheduling id written as decimal text,
	 * each value is the text that loading later parses as JSON.
	 */
	private static final String SHARED_PREFS_NAME = "localNotifications";

	/**
	 * The same id is registered in createNotificationChannel and set on every notification built
	 * by AlarmReceiver, so the two uses must stay identical.
	 */
	private static final String DEFAULT_CHANNEL_ID = "WoC_channel";


	// ====================================================================================
	//							fields
	// ====================================================================================

	//ref to the context for the Android
	private final Context context;

	/** used to generate "unique" ids */
	private final Random randomGenerator = new Random(System.currentTimeMillis());

	/**
	 * AlarmReceiver builds a new handler for every broadcast, so channel creation runs each time;
	 * the platform allows creating a channel whose id already exists.
	 */
	public LocalNotificationHandler(@NonNull Context context)
    {
        this.context = context;

		// Runs before any notification is built, so on API 26+ the channel exists by the time
		// notify() is called.
		createNotificationChannel();
    } // constructor


	// ====================================================================================
	//							public methods - scheduling
	// ====================================================================================

	public void schedule(long afterSeconds,
						 int repeatInterval,
						 String title,
						 String body,
						 int id)
	{
		// For example, afterSeconds = 90 gives a trigger 90000 ms after the current time.
		long triggerTimeInMillis = System.currentTimeMillis()
				+ (afterSeconds * 1000L);

		LocalNotification notification = new LocalNotification(
				triggerTimeInMillis,
				repeatInterval,
				title,
				body,
				id
		);

		// Rejects non-positive delays and any repeatInterval for which the notification reports no
		// repeat value; in that case nothing is scheduled or stored.
		if (afterSeconds <= 0
				|| notification.getRepeat() == null)
		{
			Log.e(LOG_TAG, "Invalid notification requested: "
					+ "after = " + afterSeconds + "   " +
					"repeat = " + repeatInterval);
		}
		else
		{ // all data is valid
			schedule(notification);
		}

	} // schedule


	/**
	 *
	 * @param notif notification
	 */
	public void schedule(LocalNotification notif)
	{
		// check if given trigger time is in future
		long now = System.currentTimeMillis();
		// Trigger times at or before the current time need handling; this happens mostly for
		// entries reloaded after a reboot.
		if (notif.getTriggerTimeInMillis() <= now)
		{ // trigger time is in past
			// only daily repeating notifications are valid
			if (notif.getRepeat() != LocalNotification.ERepeat.DAILY)
			{
				// A past notification that is not daily is dropped silently: no alarm is set and
				// nothing is saved, so after rescheduleAllNotifications it is gone from the store.
				return;
			}

			// add whole days to the trigger time, so it keeps its time of day
			long trigger = notif.getTriggerTimeInMillis();
			// Example: a trigger at 08:00 yesterday with the time now 12:00 today becomes 08:00
			// today after one step, still not later than now, and 08:00 tomorrow after the second
			// step.
			while (trigger <= now)
				trigger += AlarmManager.INTERVAL_DAY;
			notif.setTriggerTimeInMillis(trigger);
		}

		// Returns the random request code under which the PendingIntent was registered.
		int schedulingId = scheduleNotification(notif);

		// The alarm's request code becomes the preference key, so cancelAll and the receiver can
		// find this entry again.
		saveNotificationToPreferences(notif, schedulingId);

		Date notificationDate = new Date(notif.getTriggerTimeInMillis());
		Log.d(LOG_TAG, "Created pending intent with id " + schedulingId
				+ " scheduled at " + (notif.getTriggerTimeInMillis() / 1000L) + " seconds "
				+ "(" + notificationDate + ")");

		// Enabled on every schedule so both alarm and boot broadcasts reach AlarmReceiver.
		enableReceiver();
	} // schedule(1)


	// ====================================================================================
	//							public methods
	// ====================================================================================

	public void cancelAll()
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		try {
			// If the store cannot be opened, the method returns before cancelling anything and
			// leaves the receiver enabled.
			sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception in cancelAll() while opening SharedPreferences: " + ex.getMessage());
			ex.printStackTrace();
			return;
		}

		try
		{
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Used only for matching: PendingIntent lookup ignores extras, so this component plus
			// a saved request code identifies the registered alarm.
			Intent intentToMatchAgainst = new Intent(context, AlarmReceiver.class);

			Map<String, ?> entries = sharedPreferences.getAll();

			if (entries != null)
			{
				Log.d(LOG_TAG, "Found " + entries.size() + " notifications to be cancelled and removed");
				for(String key : entries.keySet())
				{
					try
					{
						// A key that is not a number throws here; the catch below skips just that
						// entry and the loop continues.
						int pendingId = Integer.parseInt(key);

						// flags must match the ones used when scheduling
						PendingIntent intentToCancel = PendingIntent.getBroadcast(
								context,
								pendingId,
								intentToMatchAgainst,
								PendingIntent.FLAG_IMMUTABLE);

						alarmManager.cancel(intentToCancel);
						// Cancelling the PendingIntent token too means a later getBroadcast with
						// the same code creates a fresh one.
						intentToCancel.cancel();

						Log.d(LOG_TAG, "Canceled pending intent with id " + pendingId);
					}
					catch (Exception ex)
					{
						Log.e(LOG_TAG, "Exception while cancelling notification: " + ex.getMessage());
						ex.printStackTrace();
					}
				} // iterate through all entries
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception in cancelAll() while cancelling notifications: " + ex.getMessage());
			ex.printStackTrace();
		}

		// remove all
		try
		{
			// The store is cleared whatever number of cancellations succeeded above.
			editor.clear();
			editor.apply();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception in cancelAll() while clearing preferences: " + ex.getMessage());
			ex.printStackTrace();
		}

		// Disabling the component also stops boot broadcasts from reaching AlarmReceiver until the
		// next schedule call.
		disableReceiver();
	} // cancel all


	public boolean isEnabled()
	{
		// Reads the app-wide notification setting through the context returned by
		// GearActivity.getInstance(), not through the handler's own context.
		return NotificationManagerCompat.from(GearActivity.getInstance()).areNotificationsEnabled();
	} // isEnabled


	public void rescheduleAllNotifications()
	{
		// Loads before clearing: each schedule call saves under a newly drawn request code, so the
		// old keys have to be removed or every notification would be stored twice.
		List<LocalNotification> allNotifications = loadAllNotificationsFromPreferences();

		// Entries that failed to parse were already skipped during loading, so clearing discards
		// them for good.
		removeAllNotificationsFromPreferences();

		Log.d(LOG_TAG, "rescheduleAllNotifications() called: " +
				allNotifications.size() + " notifications found");

		for(LocalNotification notification : allNotifications)
		{
			// Past one-time notifications are dropped inside schedule; past daily ones are moved
			// forward.
			schedule(notification);
		}
	} // rescheduleAllNotifications


	// ====================================================================================
	//							private methods
	// ====================================================================================

	/**
	 * press the ON button for the AlarmReceiver broadcast listener
	 */
	private void enableReceiver()
	{
		try
		{
			// DONT_KILL_APP lets the running process continue after the component state changes.
			ComponentName component = new ComponentName(context, AlarmReceiver.class.getName());
			PackageManager packageManager = context.getPackageManager();

			packageManager.setComponentEnabledSetting(
					component,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception in enableReceiver(): " + ex.getMessage());
			ex.printStackTrace();
		}

	} // enableReceiver


	/**
	 * press the OFF button for the AlarmReceiver broadcast listener
	 */
	private void disableReceiver()
	{
		try
		{
			ComponentName component = new ComponentName(context, AlarmReceiver.class.getName());
			PackageManager packageManager = context.getPackageManager();

			packageManager.setComponentEnabledSetting(
					component,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception in disableReceiver(): " + ex.getMessage());
			ex.printStackTrace();
		}
	} // disableReceiver


	private Intent createIntentForNotification(@NonNull LocalNotification notif)
	{
		// Each call draws a new random intentId, so building the Intent twice for one notification
		// yields two different request codes.
		return new Intent(this.context, AlarmReceiver.class)
				.putExtra("title", notif.getTitle())
				.putExtra("body", notif.getBody())
				.putExtra("id", notif.getId())
				.putExtra("intentId", createIntentId())
				.putExtra("repeat", notif.getRepeat().asInt());
	}


	/**
	 *
	 * @param notif notification
	 * @return scheduling id for notification AlarmManager
	 */
	private int scheduleNotification(@NonNull LocalNotification notif)
	{
		AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = createIntentForNotification(notif);
		// Reads back the code stored just above; the fallback argument is still evaluated and
		// draws one extra random number, but its value is not used because the extra is present.
		int schedulingId = intent.getIntExtra("intentId", createIntentId());
		// FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with this request code
		// already exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this.context,
				schedulingId,
				intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// notification.getRepeat() is not null
		long interval = notif.getRepeat().getIntervalInMillis();
		// A positive interval sets a repeating alarm; zero or less gives a one-shot alarm.
		if (interval > 0)
		{ // repeating alarm
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notif.getTriggerTimeInMillis(),
					interval, pendingIntent);
		}
		else
		{ // one-time alarm
			// From API 31 the inexact set() is used, so delivery may be deferred by the system;
			// exact alarms on those versions need a special permission.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, notif.getTriggerTimeInMillis(), pendingIntent);
			}
			else
			{
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, notif.getTriggerTimeInMillis(), pendingIntent);
			}
		}

		return schedulingId;
	} // scheduleNotification


	private void saveNotificationToPreferences(@NonNull LocalNotification notification, int schedulingId)
	{
		try
		{
			SharedPreferences sharedPreferences =
					context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor =
					sharedPreferences.edit();
			// The receiver later gets this same code from the "intentId" extra and passes it to
			// removeNotificationFromPreferences.
			sharedPreferencesEditor.putString(
					Integer.toString(schedulingId),
					notification.toString()
			);
			// apply() writes to disk asynchronously; the in-memory preferences reflect the change
			// at once.
			sharedPreferencesEditor.apply();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Could not save notification to preferences: " + ex.getMessage());
			ex.printStackTrace();
		}
	} // saveNotificationToPreferences


	@NonNull
	private List<LocalNotification> loadAllNotificationsFromPreferences()
	{
		List<LocalNotification> loadedNotifications = new ArrayList<>();
		SharedPreferences sharedPreferences;
		Map<String, ?> entries;
		try {
			sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			entries = sharedPreferences.getAll();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Could not load notifications from preferences: " + ex.getMessage());
			ex.printStackTrace();
			return loadedNotifications;
		}

		if (entries != null)
		{
			Log.d(LOG_TAG, "loadAllNotificationsFromPreferences(): entries size = " +
					entries.size());
			for(String key : entries.keySet())
			{
				JSONObject jsonNotification;
				try {
					// A missing value, a value that is not a String, or text that is not valid
					// JSON is logged and the entry skipped.
					String value = sharedPreferences.getString(key, null);
					jsonNotification = new JSONObject(value);
				}
				catch(Exception ex)
				{
					Log.d(LOG_TAG, "loadAllNotificationsFromPreferences(): exception while parsing notification: " + ex.getMessage());
					ex.printStackTrace();
					continue;
				}

				// try to deserialize this object
				LocalNotification notif = LocalNotification.fromJSON(jsonNotification);
				// fromJSON can return null; such entries are left out of the result.
				if (notif != null)
				{
					loadedNotifications.add(notif);
				}
				else
				{
					Log.d(LOG_TAG, "loadAllNotificationsFromPreferences(): created null notification");
				}

			} // iterate through all preferences entries
		}
		return loadedNotifications;
	} // loadAllNotificationsFromPreferences()


	private void removeNotificationFromPreferences(int schedulingId)
	{
		try
		{
			SharedPreferences sharedPreferences =
					context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor =
					sharedPreferences.edit();
			// Removing a key that is not present is a no-op.
			sharedPreferencesEditor.remove(Integer.toString(schedulingId));
			sharedPreferencesEditor.apply();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Could not remove notification " + schedulingId + " from preferences: " + ex.getMessage());
			ex.printStackTrace();
		}
	} // removeNotificationFromPreferences


	private void removeAllNotificationsFromPreferences()
	{
		try
		{
			SharedPreferences sharedPreferences =
					context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor =
					sharedPreferences.edit();
			sharedPreferencesEditor.clear();
			sharedPreferencesEditor.apply();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Could not remove all notifications from preferences: " + ex.getMessage());
			ex.printStackTrace();
		}
	} // removeAllNotificationsFromPreferences()


	private void createNotificationChannel()
	{
		// Channels exist only from API 26; on older versions the builder's priority setting
		// governs behaviour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = context.getResources().getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	} // createNotificationChannel()


	/**
	 * generate "unique" Id
	 * @return unique int
	 */
	private int createIntentId()
	{
		// Any int can come back, including negative values and zero; the result is not checked
		// against keys already stored.
		return randomGenerator.nextInt();
	}


	// ====================================================================================
	//							AlarmReceiver
	// ====================================================================================

	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// prepare a Notification Handler
			LocalNotificationHandler handler = new LocalNotificationHandler(context);

			// Alarm Intents are built with a component and extras but no action, so only boot
			// broadcasts enter this branch; alarms fall through to delivery.
			if (intent.getAction() != null && context != null)
			{
				// Boot handling reschedules everything; AlarmManager alarms do not survive a
				// reboot.
				if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
				{
					Log.d(LOG_TAG, "onReceive: BOOT_COMPLETED");

					// re-enqueue the jobs
					handler.rescheduleAllNotifications();

					return;
				}
			}

			Log.d(LOG_TAG, "Ring ring ring!");

			// create the notification
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Tapping opens DSMainActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance
			// instead of stacking a new one.
			Intent notificationIntent = new Intent(context, DSMainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one content
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			int smallIcon = R.mipmap.ic_launcher;
			// From Lollipop a dedicated status-bar icon is used in place of the launcher icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				smallIcon = R.drawable.ic_stat_notify;
			}

			// The builder is given no channel in its constructor; the channel comes from
			// setChannelId below.
			Notification notification =
					new NotificationCompat.Builder(context)
							.setAutoCancel(true)
							.setContentTitle(intent.getCharSequenceExtra("title"))
							.setContentText(intent.getCharSequenceExtra("body"))
							.setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getCharSequenceExtra("body")))
							.setDefaults(NotificationCompat.DEFAULT_ALL)
							.setPriority(NotificationCompat.PRIORITY_DEFAULT)
							.setSmallIcon(smallIcon)
							.setContentIntent(pendingIntent)
							.setChannelId(DEFAULT_CHANNEL_ID)
							.build();

			try {
				// The notification id comes from the "id" extra with 1 as default; posting again
				// with an id already shown replaces that notification.
				notificationManager.notify(intent.getIntExtra("id", 1), notification);
			} catch (SecurityException ex) {
				// fail gracefully if delivering the notification is not permitted
				Log.w(LOG_TAG, "Exception while trying to deliver notification: " +
						ex.getMessage());
				//noinspection CallToPrintStackTrace
				ex.printStackTrace();
			}

			// if notification is setup not to repeat, remove it from preferences
			int pendingIntentId = intent.getIntExtra("intentId", -1);
			// A missing "repeat" extra defaults to the NEVER code, so such an alarm counts as
			// one-time.
			LocalNotification.ERepeat repeat = LocalNotification.ERepeat.NEVER;
			if (LocalNotification.ERepeat.fromInt(
					intent.getIntExtra("repeat", repeat.asInt()))
					== repeat)
			{
				// Only non-repeating entries are removed; repeating ones stay so they are
				// rescheduled after a reboot. Without an "intentId" extra the key "-1" is removed.
				handler.removeNotificationFromPreferences(pendingIntentId);
			}

			Log.d(LOG_TAG, "Successfully delivered a notification with intentId = " + pendingIntentId);
		} // onReceive


	} // AlarmReceiver


} // LocalNotificationHandler
