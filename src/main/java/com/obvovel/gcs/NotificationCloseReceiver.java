/*
 * Handles the broadcasts sent when a notification is swiped away or when one of its close or
 * snooze buttons is tapped. They carry the bundle NotificationService built. The receiver appends
 * the action and message to a JSON array kept in shared preferences and cancels the notification
 * by its id. For a snooze with a positive delay, it hands the original message bundle back to
 * NotificationService.onMessageReceived after that delay, so the message is posted again under a
 * new id.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCloseReceiver extends BroadcastReceiver {
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without this bundle the broadcast is ignored entirely: nothing is logged, cancelled or
        // snoozed.
        Bundle notification = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        if(notification != null) {
            //Get notification parameters
            String action = intent.getAction();
            String message = notification.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE);

            //Save notification to preferences
            if(action != null && message != null) {
                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                // The log only grows here: each accepted broadcast appends one object, and nothing
                // in this receiver removes entries.
                String notificationData = sharedPreferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
                JSONArray notificationArray;
                try {
                    notificationArray = new JSONArray(notificationData);
                } catch (Exception e) {
                    // A stored value that is not a JSON array is replaced, so earlier entries are
                    // dropped on the next write.
                    notificationArray = new JSONArray();
                }
                try {
                    JSONObject object = new JSONObject();
                    object.put(NotificationService.INTENT_NOTIFICATION_MESSAGE, message);
                    object.put("action", action);
                    notificationArray.put(object);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(PREFERENCES_NOTIFICATION_KEY, notificationArray.toString());
                    editor.apply();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            //Cancel notification
            int id = notification.getInt(NotificationService.INTENT_NOTIFICATION_ID, -1);
            // The default of -1 marks a missing id; ids from NotificationService.createIdentifier
            // are never negative.
            if(id >= 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    notificationManager.cancel(id);
                }
            }

            //Set notification snooze
            long delay = notification.getLong("snooze", 0);
            // Only snooze buttons put a "snooze" value, so close buttons and swipes pass 0 and
            // snooze does nothing.
            snooze(context, notification, delay);
        }
    }

    private void snooze(final Context context, Bundle notification, final long delay) {
        if(delay > 0) {
            final Bundle snoozeBundle = notification.getBundle(NotificationService.INTENT_BUNDLE);
            if(snoozeBundle != null) {
                // The Handler is bound to the looper of the calling thread, which for onReceive is
                // the main thread, so the delayed post runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onMessageReceived may download an attachment image over HTTP, which is
                        // not allowed on the main thread, so it is moved to a fresh thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NotificationService.onMessageReceived(snoozeBundle, context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }, delay);
            }
        }
    }
}
