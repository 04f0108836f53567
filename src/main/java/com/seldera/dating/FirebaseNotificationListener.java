/*
 * Receives Firebase Cloud Messaging events. A message's data map is copied into a Bundle of
 * strings and handed to NotificationService, and a new token goes to DSMainActivity's handler only
 * when one is set.
 */
package com.seldera.dating;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.gcs.NotificationService;

import java.util.Map;

public class FirebaseNotificationListener extends FirebaseMessagingService
{

  @Override
  public void onMessageReceived(RemoteMessage _remoteMessage)
  {
    Bundle data = new Bundle();
    Map<String, String> params = _remoteMessage.getData();

    for (Map.Entry<String, String> param : params.entrySet())
    {
      data.putString(param.getKey(), param.getValue());
    }

    // An exception from the notification handler is printed and not rethrown, so it never leaves
    // this service callback.
    try
    {
      NotificationService.onMessageReceived(data, this);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /** A token refreshed while the game runs goes to the running program's handler. */
  @Override
  public void onNewToken(String _token)
  {
    if (DSMainActivity.remoteNotificationsHandler != null)
      DSMainActivity.remoteNotificationsHandler.onNewToken(_token);
  }

}
