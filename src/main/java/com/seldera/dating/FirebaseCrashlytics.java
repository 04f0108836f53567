/*
 * Static helpers that pass a player ID and key-value parameters to the Firebase Crashlytics
 * singleton, turning values that are not strings into strings.
 */
package com.seldera.dating;

import android.os.Bundle;

import java.util.Set;

public class FirebaseCrashlytics
{
  public static com.google.firebase.crashlytics.FirebaseCrashlytics getCrashlyticsInstance()
  {
    return com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
  }

  public static void setPlayerId(String playerId)
  {
    getCrashlyticsInstance().setUserId(playerId);
  }

  /**
   * Values that are not strings are stored through toString; for example, Integer 5 becomes "5".
   */
  public static void setParameter(String key, Object value)
  {
    if (value instanceof String)
    {
      getCrashlyticsInstance().setCustomKey(key, (String)value);
    }
    else
    {
      getCrashlyticsInstance().setCustomKey(key, value.toString());
    }
  }

  /**
   * Each bundle key becomes one Crashlytics custom key.
   */
  public static void setParameters(Bundle parameters)
  {
    Set<String> keys = parameters.keySet();
    for (String key : keys)
    {
      setParameter(key, parameters.get(key));
    }
  }
}
