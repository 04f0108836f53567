/*
 * Holds one scheduled local notification (trigger time, repeat mode, title, body and ID) and
 * converts it to and from JSON under the same five keys, so fromJSON can read back what toJSON
 * writes. ERepeat maps the stored integer to a repeat mode and supplies its interval.
 */
package com.seldera.dating;

import android.app.AlarmManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification
{
  private static final String LOG_TAG = "LocalNotification";

  public enum ERepeat
  {
    NEVER   (0),
    DAILY   (1);

    private final int value;

    /**
     * Any value other than 0 or 1 gives null.
     */
    public static ERepeat fromInt(final int _i)
    {
      switch (_i)
      {
        case 0:
          return NEVER;
        case 1:
          return DAILY;
      }
      return null;
    }

    private ERepeat(final int _i)
    {
      value = _i;
    }

    public int asInt()
    {
      return value;
    }

    /**
     * DAILY gives one day in milliseconds (AlarmManager.INTERVAL_DAY, 86,400,000), and NEVER gives
     * 0.
     */
    public long getIntervalInMillis()
    {
      switch (this)
      {
        case DAILY:
        {
          return AlarmManager.INTERVAL_DAY;
        }
        default:
          break;
      }
      return 0;
    }
  }

  private long    triggerTimeInMillis;
  private ERepeat repeat;
  private String  title;
  private String  body;
  private int     id;

  public LocalNotification(final long _triggerTimeInMillis, final int _repeat, final String _title, final String _body, final int _id)
  {
    triggerTimeInMillis = _triggerTimeInMillis;
    repeat = ERepeat.fromInt(_repeat);
    title = _title;
    body = _body;
    id = _id;
  }

  void setTriggerTimeInMillis(final long _val)
  {
    triggerTimeInMillis = _val;
  }

  long getTriggerTimeInMillis()
  {
    return triggerTimeInMillis;
  }

  ERepeat getRepeat()
  {
    return repeat;
  }

  String getTitle()
  {
    return title;
  }

  String getBody()
  {
    return body;
  }

  int getId()
  {
    return id;
  }

  /**
   * If JSONObject.put throws, the whole object is dropped and null is returned.
   */
  public JSONObject toJSON()
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("triggerTimeInMillis", triggerTimeInMillis);
      data.put("repeat", repeat.asInt());
      data.put("title", title);
      data.put("body", body);
      data.put("id", id);
    }
    catch(JSONException e)
    {
      return null;
    }
    return data;
  }

  /**
   * Null when toJSON fails.
   */
  @Override
  public String toString()
  {
    JSONObject data = toJSON();
    if(data != null)
    {
      return data.toString();
    }

    return null;
  }

  /**
   * title is optional and comes back null when absent, while triggerTimeInMillis, repeat, body and
   * id are required; a missing or mistyped required key is logged and gives null. For example,
   * {"triggerTimeInMillis":1000,"repeat":1,"body":"b","id":3} yields a daily notification with a
   * null title.
   */
  public static LocalNotification fromJSON(final JSONObject _json)
  {
    LocalNotification data = null;

    String title = null;
    try
    {
      long triggerTimeInMillis = _json.getLong("triggerTimeInMillis");
      int repeat = _json.getInt("repeat");
      title = _json.optString("title", null);
      String body = _json.getString("body");
      int id = _json.getInt("id");

      data = new LocalNotification(triggerTimeInMillis, repeat, title, body, id);
    }
    catch(JSONException e)
    {
      Log.d(LOG_TAG, "JSONException while creating LocalNotification: " + e.getMessage());
      e.printStackTrace();
    }

    return data;
  }

}
