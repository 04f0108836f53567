/*
 * Turns a message bundle into a posted notification, reading the activity class, channel id and
 * icons from the app's manifest metadata. Tapping the content, or a button whose id is an action
 * name, opens that activity with a bundle holding the notification id and message. A button whose
 * id is a URL opens the URL with ACTION_VIEW. Swiping away and close or snooze buttons go to
 * NotificationCloseReceiver, which shares the preferences log and may call onMessageReceived again
 * for a snooze. A message without both title and body is not shown; its action and message are
 * appended to that log instead.
 */
package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {

    /**
     * Extra key under which every intent built here carries its small bundle of notification id
     * and message.
     */
    public static final String INTENT_NOTIFICATION = "notification";
    public static final String INTENT_NOTIFICATION_ID = "id";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    /**
     * Key under which a snooze button's bundle holds the whole original message bundle, so the
     * receiver can repost it.
     */
    public static final String INTENT_BUNDLE = "bundle";

    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_SNOOZE = "snooze";
    /**
     * These two must match NotificationCloseReceiver's constants, because both classes append to
     * the same stored array.
     */
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_BODY = "body";
    private static final String JSON_KEY_ACTION = "action";
    private static final String JSON_KEY_URL = "url";
    /**
     * The "btns" value is a JSON array string; each object needs "title" and may have "id" and
     * "delay".
     */
    private static final String JSON_KEY_BUTTONS = "btns";
    private static final String JSON_KEY_BUTTON_TITLE = "title";
    private static final String JSON_KEY_BUTTON_ID = INTENT_NOTIFICATION_ID;
    private static final String JSON_KEY_MESSAGE = INTENT_NOTIFICATION_MESSAGE;
    /**
     * Snooze delay in milliseconds, since the receiver passes it straight to Handler.postDelayed.
     */
    private static final String JSON_KEY_SNOOZE_DELAY = "delay";

    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    private static final int DEFAULT_INTENT_REQUEST_CODE = 1;
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = {"jpg", "png", "gif", "jpeg"};

    /**
     * Every exception in this method is caught and printed, so a bad field or failed call means no
     * notification and no log entry from this call.
     */
    public static void onMessageReceived(Bundle bundle, Context context) {
        try {
            // get metadata from application
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            // create notification id
            int notificationId = createIdentifier();
            // Example: id 15143022 gives request code 242288353 for the content intent and
            // 242288354 for the delete intent; button 0 gets 242288355.
            int requestCode = notificationId * 16 + DEFAULT_INTENT_REQUEST_CODE;

            // create main intent (activity)
            Intent intent = new Intent();
            Bundle intentBundle = new Bundle();
            intentBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
            intentBundle.putString(INTENT_NOTIFICATION_MESSAGE, bundle.getString(INTENT_NOTIFICATION_MESSAGE));
            // An empty string is used when the metadata entry is absent.
            String activityClassName = metaData.getString("com.obvovel.gcs.notification_activity", "");
            intent.setClassName(context.getApplicationContext().getPackageName(), activityClassName);
            intent.putExtra(INTENT_NOTIFICATION, intentBundle);
            // Reuses the activity when it is already on top instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The activity tells taps apart by this action: the bundle's "action" value, or
            // "default" when absent.
            if (bundle.containsKey(JSON_KEY_ACTION)) {
                intent.setAction(bundle.getString(JSON_KEY_ACTION));
            } else {
                intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }

            //get channel id
            String channelId = metaData.getString("com.obvovel.gcs.notification_channel_id", "");

            //build the notification
            if (bundle.containsKey(JSON_KEY_TITLE) && bundle.containsKey(JSON_KEY_BODY)) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

                if (bundle.containsKey(JSON_KEY_URL)) {
                    // The case-insensitive suffix test means ".../pic.JPG" passes but
                    // ".../pic.jpg?size=2" does not.
                    if (checkAttachmentExtension(bundle.getString(JSON_KEY_URL))) {
                        // The download runs synchronously on the calling thread; a null result
                        // just leaves the image out.
                        Bitmap imageBitmap = getBitmapFromUrl(bundle.getString(JSON_KEY_URL));
                        if (imageBitmap != null) {
                            builder.setLargeIcon(imageBitmap);
                            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap));
                        }
                    }
                }

                if (bundle.containsKey(JSON_KEY_BUTTONS)) {
                    // Malformed JSON, or a button without "title", throws and aborts the whole
                    // notification through the outer catch.
                    JSONArray btns = new JSONArray(bundle.getString(JSON_KEY_BUTTONS));
                    for (int i = 0; i < btns.length(); i++) {
                        JSONObject btn = btns.getJSONObject(i);
                        String title = btn.getString(JSON_KEY_BUTTON_TITLE);
                        Bundle intentActionBundle = new Bundle();
                        intentActionBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
                        intentActionBundle.putString(INTENT_NOTIFICATION_MESSAGE, bundle.getString(INTENT_NOTIFICATION_MESSAGE));

                        // Bundle.getInt returns 0 when this metadata entry is absent.
                        int actionIcon = metaData.getInt("com.obvovel.gcs.notification_action_icon");

                        // Ids other than "snooze" open a URL or the activity; a missing id or
                        // "snooze" goes to the receiver.
                        if (btn.has(JSON_KEY_BUTTON_ID) && !btn.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {
                            Intent intentAction;
                            final String id = btn.getString(JSON_KEY_BUTTON_ID);
                            // With a URL id the intent carries no notification bundle and does not
                            // touch the app's activity.
                            if (URLUtil.isValidUrl(id)) {
                                intentAction = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
                            } else {
                                intentAction = new Intent();
                                intentAction.setClassName(context.getApplicationContext().getPackageName(), activityClassName);
                                intentAction.setAction(id);
                                intentAction.putExtra(INTENT_NOTIFICATION, intentActionBundle);
                                intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                            // Request codes are 1 for the content intent, 2 for the delete intent
                            // and 3+i for button i, offset by 16 times the notification id, so no
                            // two PendingIntents of one notification or of two notifications collide.
                            PendingIntent pendingIntentAction = PendingIntent.getActivity(context.getApplicationContext(), i+requestCode+2, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.addAction(actionIcon, title, pendingIntentAction);
                        } else {
                            // A button without an id becomes a close button.
                            boolean isSnooze = btn.has(JSON_KEY_BUTTON_ID) && btn.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);
                            Intent intentAction = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                            intentAction.setAction(isSnooze ? ACTION_SNOOZE : ACTION_CLOSE);
                            intentAction.putExtra(INTENT_NOTIFICATION, intentActionBundle);
                            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if(isSnooze) {
                                // A missing delay gives 0, so the snooze button then only cancels
                                // and logs like a close button.
                                long delay = btn.has(JSON_KEY_SNOOZE_DELAY) ? btn.getLong(JSON_KEY_SNOOZE_DELAY) : 0;
                                intentActionBundle.putLong("snooze", delay);
                                intentActionBundle.putBundle(INTENT_BUNDLE, bundle);
                            }
                            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this
                            // request code, so stale extras from another notification are not
                            // reused.
                            PendingIntent pendingIntentAction = PendingIntent.getBroadcast(context.getApplicationContext(), i+requestCode+2, intentAction, PendingIntent.FLAG_CANCEL_CURRENT);
                            builder.addAction(actionIcon, title, pendingIntentAction);
                        }
                    }
                }

                if (bundle.containsKey(JSON_KEY_TITLE))
                    builder.setContentTitle(bundle.getString(JSON_KEY_TITLE));

                if (bundle.containsKey(JSON_KEY_BODY)) {
                    String body = bundle.getString(JSON_KEY_BODY);
                    builder.setContentText(body);
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                }

                builder.setSmallIcon(metaData.getInt("com.obvovel.gcs.notification_icon"));
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Request code offset 1 within this notification's block of 16.
                builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setOngoing(false);
                Intent intentClose = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                Bundle intentCloseBundle = new Bundle();
                intentCloseBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
                intentCloseBundle.putString(INTENT_NOTIFICATION_MESSAGE, bundle.getString(INTENT_NOTIFICATION_MESSAGE));
                intentClose.setAction(ACTION_CLOSE);
                intentClose.putExtra(INTENT_NOTIFICATION, intentCloseBundle);
                intentClose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Fires when the user swipes the notification away; the receiver logs "close" and
                // cancels by id.
                PendingIntent pCloseIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + 1, intentClose, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setDeleteIntent(pCloseIntent);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id also lets the receiver cancel this notification later.
                manager.notify(notificationId, builder.build());

            } else {
                // The action is the bundle's "action" value or "default", set earlier on the main
                // intent.
                String action = intent.getAction();
                String message = intentBundle.getString(INTENT_NOTIFICATION_MESSAGE);
                // Entries use the same {message, action} shape the receiver writes, so readers of
                // the log see one format.
                if(action != null && message != null) {
                    SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    String notificationData = sharedPreferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
                    JSONArray notificationArray;
                    try {
                        notificationArray = new JSONArray(notificationData);
                    } catch (Exception e) {
                        notificationArray = new JSONArray();
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put(INTENT_NOTIFICATION_MESSAGE, message);
                        object.put(JSON_KEY_ACTION, action);
                        notificationArray.put(object);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(PREFERENCES_NOTIFICATION_KEY, notificationArray.toString());
                        editor.apply();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the string ends with one of the listed extensions, compared in lower case.
     */
    private static boolean checkAttachmentExtension(String attachment) {
        for(String ext : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if(attachment.toLowerCase().endsWith(ext))
                return true;
        }
        return false;
    }

    private static int createIdentifier() {
        // Day, hour, minute and second as digits, e.g. the 15th at 14:30:22 gives 15143022; the
        // largest value, 31235959, times 16 still fits in an int.
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date()));
    }

    private static Bitmap getBitmapFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // Returns null when the stream is not a decodable image; any exception, including a
            // bad URL or HTTP failure, also yields null.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
