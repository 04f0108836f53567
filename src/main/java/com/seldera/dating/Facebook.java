/*
 * Bridges the Facebook Android SDK to the game's native code: it logs the player in and out,
 * fetches the friend list and avatars, sends and collects game requests tagged ICE or INVITE, and
 * logs purchases as app events. Results reach native code through the native methods at the end of
 * the class, with the friend list and avatar pixels delivered by way of GameLoop.RunOnNextTick.
 * onCreate must run before onActivityResult, sendIceToFBFriend and inviteFBFriends, since they all
 * use the callbackManager it creates. processReceivedFBRequests gathers pages of received requests
 * into receivedRequests and deletes them in one batch, collecting ICE senders in iceSenders until
 * that batch finishes.
 */
package com.seldera.dating;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.seldera.gear.GameLoop;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
  private static final String TAG = "Facebook";

  private final DSMainActivity activity;
  private CallbackManager callbackManager = null;
  private AppEventsLogger appEventsLogger;

  /**
   * Accumulates the request objects from every page of a me/apprequests query, and is cleared once
   * a delete batch has been built from them.
   */
  private List<JSONObject> receivedRequests = new ArrayList<>();
  /**
   * Holds the sender IDs of ICE requests whose deletion succeeded; as a set, a sender with several
   * ICE requests is passed to nativeProcessIceSenders only once.
   */
  private Set<String> iceSenders = new HashSet<>();

  /**
   * Registered with LoginManager in onCreate; only a success is reported to native code, while
   * cancel and error are just logged.
   */
  private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>()
  {
    @Override
    public void onSuccess(LoginResult loginResult)
    {
      Log.d(TAG, "FB Success!\n");
      nativeOnFBLoggedIn();
    }

    @Override
    public void onCancel()
    {
      Log.d(TAG, "FB user canceled!\n");
    }

    @Override
    public void onError(FacebookException exception)
    {
      Log.d(TAG, "Error while connecting to facebook.. " + exception.getMessage());
    }
  };

  /**
   * SDK debug logging of app events is turned on only when native code asks for it, automatic app
   * activation follows the SDK's own setting, and the SDK is fully initialized last.
   */
  public Facebook(final DSMainActivity _activity)
  {
    activity = _activity;

    appEventsLogger = AppEventsLogger.newLogger(_activity);

    if (_activity.nativeAreFBDebugEventsEnabled())
    {
      FacebookSdk.setIsDebugEnabled(true);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    if (FacebookSdk.getAutoLogAppEventsEnabled())
    {
      AppEventsLogger.activateApp(_activity.getApplication());
    }

    FacebookSdk.fullyInitialize();
  }

  /**
   * Must run before any method that uses callbackManager. It also refreshes a stored token, and
   * the profile tracker reports the first name to native code, or an empty string when the profile
   * is cleared.
   */
  public void onCreate()
  {
    callbackManager = CallbackManager.Factory.create();

    LoginManager
      .getInstance()
      .registerCallback(callbackManager, loginCallback);

    refreshFBToken();

    ProfileTracker profileTracker = new ProfileTracker()
    {
      @Override
      protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
      {
        if (currentProfile != null)
        {
          nativeOnPlayerNameReceived(currentProfile.getFirstName());
        }
        else
        {
          nativeOnPlayerNameReceived("");
        }
      }
    };

    // Fetching the profile sets a current profile, which fires the tracker above so the name still
    // reaches native code.
    if (isLoggedIn() && Profile.getCurrentProfile() == null)
    {
      // the profile may be missing on start even though the user is logged in
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Profile.fetchProfileForCurrentAccessToken();
        }
      });
    }
  }
  
  /**
   * Requires onCreate to have run, because callbackManager starts out null; it delivers login and
   * game-request dialog results to their registered callbacks.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Asks only for public_profile; the outcome arrives through loginCallback once onActivityResult
   * forwards the result.
   */
  public void login()
  {
    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
  }
  
  /**
   * Native code is told of the logout here directly, since loginCallback only reports logins.
   */
  public void logout()
  {
    LoginManager.getInstance().logOut();
    nativeOnFBLoggedOut();
  }
  
  public boolean isLoggedIn()
  {
    return AccessToken.isCurrentAccessTokenActive();
  }
  
  /**
   * Returns an empty string rather than null when there is no active token.
   */
  public String getUserID()
  {
    return isLoggedIn() ? AccessToken.getCurrentAccessToken().getUserId() : "";
  }

  /**
   * Empty when logged out, or when the profile has not loaded yet (see the fetch in onCreate).
   */
  public String getUserFirstName()
  {
    return isLoggedIn() && Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getFirstName() : "";
  }
  
  /**
   * Does nothing when logged out. Asks for up to 50 friends' first names and fetches only this
   * first page; a null array is dropped without telling native code.
   */
  public void fetchFBFriendList()
  {
    if (!isLoggedIn())
    {
      return;
    }

    GraphRequest graphRequest = GraphRequest.newMyFriendsRequest
    (
      AccessToken.getCurrentAccessToken(),
      new GraphRequest.GraphJSONArrayCallback()
      {
        @Override
        public void onCompleted(final JSONArray array, GraphResponse response)
        {
          if (array != null)
          {
            // The array is handed over as its JSON string on the game loop's next tick, not from
            // inside the SDK callback.
            GameLoop.RunOnNextTick(new Runnable()
            {
              @Override
              public void run()
              {
                nativeFriendListResponse(array.toString());
              }
            });
          }
        }
      }
    );

    Bundle params = new Bundle();
    params.putString("fields", "first_name");
    params.putString("limit", "50");
    graphRequest.setParameters(params);

    graphRequest.executeAsync();
  }
  
  public void fetchFBAvatar(String userID)
  {
    // The Graph base address can be overridden by the facebook.graph.address system property;
    // download and decoding run on an AsyncTask.
    new ImageFetcher(userID).execute(System.getProperty("facebook.graph.address", "https://graph.facebook.com/") + userID + "/picture?type=normal");
  }

  /**
   * Opens a game request dialog addressed to one friend, with data ICE; native code hears only of
   * success, keyed by the recipient ID captured here.
   */
  public void sendIceToFBFriend(final String userID)
  {
    GameRequestDialog dialog = new GameRequestDialog(activity);
    dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
    {
      @Override
      public void onSuccess(GameRequestDialog.Result result)
      {
        nativeOnSendIceSuccess(userID);
      }

      @Override
      public void onCancel()
      {
      }

      @Override
      public void onError(FacebookException exception)
      {
      }
    });
    dialog.show(new GameRequestContent.Builder().setMessage("Here is some ice for you!").setRecipients(Arrays.asList(userID)).setData("ICE").build());
  }

  /**
   * Fetches one page of path and appends each object in its data array to receivedRequests. While
   * paging has both next and cursors and the after cursor is non-empty, it calls itself with that
   * cursor for the next page. onComplete fires once after the last page; onError fires on the
   * first failed page and leaves the earlier pages in receivedRequests.
   */
  private void requestFromGraphPath(final String path, final Bundle params, final CustomGraphRequestCallback callback)
  {
    GraphRequest request = GraphRequest.newGraphPathRequest
    (
      AccessToken.getCurrentAccessToken(),
      path,
      new GraphRequest.Callback()
      {
        @Override
        public void onCompleted(GraphResponse response)
        {
          if (response.getError() != null)
          {
            if (callback != null)
            {
              callback.onError(response.getError());
            }

            return;
          }

          JSONArray array = response.getJSONObject().optJSONArray("data");

          if (array != null)
          {
            for (int i = 0; i < array.length(); i++)
            {
              JSONObject obj = array.optJSONObject(i);

              if (obj != null)
              {
                receivedRequests.add(obj);
              }
            }
          }

          JSONObject paging = response.getJSONObject().optJSONObject("paging");
          String after = null;

          // The last page has no next link, so after stays null and the recursion stops; for
          // example, two pages put the data of both into receivedRequests and produce one
          // onComplete.
          if (paging != null && !paging.isNull("next") && !paging.isNull("cursors"))
          {
            JSONObject cursor = paging.optJSONObject("cursors");
            after = cursor.optString("after");
          }

          if (after != null && !after.isEmpty())
          {
            // Later pages ask for the same fields that processReceivedFBRequests sets for the
            // first page, plus the cursor.
            Bundle newParams = new Bundle();
            newParams.putString("fields", "from,id,data");
            newParams.putString("after", after);

            requestFromGraphPath(path, newParams, callback);
          }
          else
          {
            if (callback != null)
            {
              callback.onComplete();
            }
          }
        }
      }
    );
    request.setParameters(params);
    request.executeAsync();
  }

  /**
   * Does nothing when logged out. Once every page of me/apprequests is in receivedRequests, all
   * the requests are deleted in one batch. Each successful deletion of an ICE request adds its
   * sender to iceSenders, and when the whole batch finishes the collected senders go to
   * nativeProcessIceSenders.
   */
  public void processReceivedFBRequests()
  {
    if (!isLoggedIn())
    {
      return;
    }

    Bundle params = new Bundle();
    params.putString("fields", "from,id,data");

    requestFromGraphPath("me/apprequests",  params, new CustomGraphRequestCallback()
    {
      @Override
      public void onComplete()
      {
        if (receivedRequests != null && !receivedRequests.isEmpty())
        {
          GraphRequestBatch batch = null;

          for (JSONObject req : receivedRequests)
          {
            Log.d(TAG, "Received request. Processing...");

            final boolean iceReceived;

            // A request lacking data, from.id or id throws here and is skipped, so it is neither
            // deleted nor counted as ice.
            try
            {
              iceReceived = req.getString("data").equals("ICE");
              final String senderID = req.getJSONObject("from").getString("id");

              GraphRequest deleteRequest = GraphRequest.newDeleteObjectRequest
                (
                  AccessToken.getCurrentAccessToken(),
                  req.getString("id"),
                  new GraphRequest.Callback()
                  {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                      if (response.getError() != null)
                      {
                        Log.d(TAG, "Delete game request error: " + response.getError().getErrorMessage());
                      }
                      else
                      {
                        if (iceReceived)
                        {
                          Log.d(TAG, "Request was deleted. Also trying to register ice sender");

                          iceSenders.add(senderID);
                        }
                      }
                    }
                  }
                );

              // The batch is created only when the first request parses, so a list in which every
              // request fails sends nothing.
              if (batch == null)
              {
                batch = new GraphRequestBatch();
              }

              batch.add(deleteRequest);
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
          }

          if (batch != null && !batch.isEmpty())
          {
            // Runs after every delete callback in the batch, so iceSenders then holds all
            // successful ICE deletions; clearing it after the hand-off lets the next run start
            // empty.
            batch.addCallback(new GraphRequestBatch.Callback()
            {
              @Override
              public void onBatchCompleted(GraphRequestBatch graphRequests)
              {
                Log.d(TAG, "Graph request connection fully finished");

                nativeProcessIceSenders(iceSenders.toArray(new String[0]));
                iceSenders.clear();
              }
            });

            batch.executeAsync();
          }

          // Cleared while deletions are still in flight, which works because each delete callback
          // captured its own flag and sender ID.
          receivedRequests.clear();
        }
      }

      @Override
      public void onError(FacebookRequestError error)
      {
        Log.d(TAG, "Receiving requests error ---- " + error.getErrorMessage());
      }
    });
  }

  public void inviteFBFriends()
  {
    // Results come back under one request code for every game request: the null callback replaces
    // the ICE one, so an invite is not reported as ice. The data lets processReceivedFBRequests
    // delete the invite, which it skips when "data" is missing.
    GameRequestDialog dialog = new GameRequestDialog(activity);
    dialog.registerCallback(callbackManager, null);
    dialog.show(new GameRequestContent.Builder().setMessage("Come and play with me!").setData("INVITE").build());
  }
  
  /**
   * Does nothing when logged out. A failed refresh logs the player out, which also notifies native
   * code; a successful refresh needs no handling here.
   */
  public void refreshFBToken()
  {
    if (!isLoggedIn())
    {
      return;
    }

    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback()
    {
      @Override
      public void OnTokenRefreshed(AccessToken accessToken)
      {
      }

      @Override
      public void OnTokenRefreshFailed(FacebookException e)
      {
        Facebook.this.logout();
      }
    });
  }

  /**
   * BigDecimal.valueOf fails for NaN or infinite prices, and Currency.getInstance needs an ISO
   * 4217 code such as USD; either failure logs the problem and drops the event. A non-empty
   * environment is attached as the Environment parameter.
   */
  public void logPurchase(double price, String currencyStr, String environment)
  {
    BigDecimal decimal = null;

    try
    {
      decimal = BigDecimal.valueOf(price);
    }
    catch(Exception e)
    {
      Log.e(TAG, "logPurchase: received wrong price! price = " + price);
      e.printStackTrace();
      return;
    }

    Currency currency = null;

    try
    {
      currency = Currency.getInstance(currencyStr);
    }
    catch(Exception e)
    {
      Log.e(TAG, "logPurchase: received wrong currency! currency = " + currencyStr);
      e.printStackTrace();
      return;
    }

    if (environment != null && environment.length() > 0)
    {
      Bundle params = new Bundle();
      params.putString("Environment", environment);

      appEventsLogger.logPurchase(decimal, currency, params);
    }
    else
    {
      appEventsLogger.logPurchase(decimal, currency);
    }
  }

  native void nativeFriendListResponse(String friendList);
  native void nativeProcessIceSenders(String[] iceSenders);
  native void nativeFBAvatarResponse(byte[] imgData, int width, int height, String userID);
  native void nativeOnFBLoggedIn();
  native void nativeOnFBLoggedOut();
  native void nativeOnPlayerNameReceived(String playerName);
  native void nativeOnSendIceSuccess(String receiverID);

  /**
   * Lets requestFromGraphPath report either the end of paging or the first error.
   */
  interface CustomGraphRequestCallback
  {
    void onComplete();

    void onError(FacebookRequestError error);
  }
  
  /**
   * Downloads one avatar off the UI thread and passes its raw pixels, size and user ID to native
   * code on the next game tick. fetchBitmap writes width and height on the background thread, and
   * onPostExecute reads them afterwards.
   */
  class ImageFetcher extends AsyncTask<String, Void, byte[]>
  {
    private String id;
    private int width;
    private int height;
    
    public ImageFetcher(String _id)
    {
      width = 0;
      height = 0;
      id = _id;
    }

    protected byte[] doInBackground(String... urls)
    {
      try
      {
        return fetchBitmap(urls[0]);
      }
      catch (Exception e)
      {
        Log.d(TAG, "Friend texture connection failed! " + e.getMessage());
      }

      return null;
    }

    /**
     * Nothing is sent when the task was cancelled, or when the download or decode gave null.
     */
    protected void onPostExecute(final byte[] buffer)
    {
      if (isCancelled() || buffer == null) return;
        
      GameLoop.RunOnNextTick(new Runnable()
      {
        @Override
        public void run()
        {
          nativeFBAvatarResponse(buffer, ImageFetcher.this.width, ImageFetcher.this.height, ImageFetcher.this.id);
        }
      });
    }

    /**
     * Follows redirects and treats any status other than 200 as failure. It returns the flipped
     * bitmap's pixels in copyPixelsToBuffer's layout and sets width and height as a side effect;
     * any exception gives null.
     */
    private byte[] fetchBitmap(String imageURL)
    {
      HttpURLConnection connection = null;

      try
      {
        connection = (HttpURLConnection) new URL(imageURL).openConnection();
        connection.setInstanceFollowRedirects(true);

        int responseCode = connection.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK)
        {
          return null;
        }

        InputStream is = connection.getInputStream();

        if (is != null)
        {
          Bitmap bitmap = BitmapFactory.decodeStream(is);

          // flip the image vertically
          bitmap = flipYBitmap(bitmap);

          is.close();

          // The flipped copy has the same size as the decoded image, so these are the image's own
          // dimensions.
          width = bitmap.getWidth();
          height = bitmap.getHeight();

          // getByteCount is row bytes times height; for example, a 100 by 100 ARGB_8888 image
          // gives 4 x 100 x 100 = 40000 bytes.
          ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
          bitmap.copyPixelsToBuffer(buf);

          return buf.array();
        }
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (connection != null)
        {
          connection.disconnect();
        }
      }
      
      return null;
    }

    /**
     * The -1 y scale mirrors rows about the horizontal axis, and createBitmap maps the result back
     * into a bitmap of the same size, so row 0 of the output is the source's last row.
     */
    private Bitmap flipYBitmap(Bitmap source)
    {
      Matrix matrix = new Matrix();
      matrix.postScale(1f, -1f);

      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
  }
}
