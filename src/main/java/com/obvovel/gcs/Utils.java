/*
 * Static bridge between an Android activity and native code. It offers device and app queries,
 * key-value caching, file and data hashing, resumable HTTP downloads, connectivity checks and
 * queued notification actions, and it reports results back through the native callbacks declared
 * below. Most methods depend on the static activity reference, which OnCreate sets and OnDestroy
 * clears, so OnCreate must run first or they log a warning and return a default. Downloads and
 * connectivity checks share one worker pool, and hashing uses a second pool. Their completion
 * callbacks are passed through RunOnMainThread, which drops them once the activity is gone.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Tracks connectivity broadcasts registered in OnCreate. On each broadcast it reads the active
     * network, stores the result in the shared flag, and forwards a connected or disconnected
     * event to native code on the main thread.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context _context, Intent _intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated the same as having no active network, so
            // the flag becomes false.
            NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;

            connected = networkInfo != null && networkInfo.isConnected();

            if(connected) {
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnected();
                    }
                });
            } else {
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetDisconnected();
                    }
                });
            }
        }

        /**
         * Written on each connectivity broadcast and read by the runnable that OnDLCDownloadFailed
         * posts through RunOnMainThread. It stays true until the first broadcast.
         */
        public static boolean connected = true;
    }

    /**
     * Lets the caller choose where "main thread" work runs. When one is supplied through the
     * two-argument OnCreate, RunOnMainThread hands every runnable to it instead of using
     * runOnUiThread.
     */
    public interface RunnableHandler {
        void handle(Runnable _runnable);
    }

    /**
     * These methods are declared native and are implemented in native code. Init is called once
     * from OnCreate. The others are callbacks that this class invokes, mostly from the main
     * thread, to deliver results.
     */
    public static native void Init();

    /**
     * The listener and id are the values that DownloadFile received and returned, so native code
     * can match a result to its request.
     */
    public static native void OnFinish(long _listener, int _id);

    /**
     * Called from the download worker thread for every chunk read, not through RunOnMainThread.
     * The total may equal the downloaded count when the server sends no Content-Length.
     */
    public static native void OnRegisterProgress(long _listener, int _id, long _downloaded, long _total);

    public static native void OnFail(long _listener, int _id, int _errorCode);

    public static native void OnCalculatedHash(int _id, String _data);

    public static native void OnInternetConnectionCheck(boolean _available);

    public static native void OnAdvertiserId(String _id);

    public static native void OnInternetConnected();

    public static native void OnInternetDisconnected();

    public static native void OnPushNotificationAction(byte[] _message, String _action, boolean _isLocal);

    public static native void OnRunnable();

    /**
     * Set only by OnCreate and cleared by OnDestroy. A non-null value is the "initialized" state
     * that nearly every method checks.
     */
    @SuppressLint("StaticFieldLeak")
	private static Activity activity;

    /**
     * Created during class initialization, so it is bound to the Looper of the thread that first
     * loads this class. PostRunnable posts to that Looper.
     */
    private static Handler handler = new Handler();

    /**
     * Holds only the most recently posted delayed runnable, so RemoveRunnable can cancel only that
     * one.
     */
    private static Runnable runnable = null;

    /**
     * Incremented for each GetFileHashAsync call, so the first request returns id 1.
     */
    private static int dlcCheckIndex = 0;

    /**
     * Kept in the range 0 to 999 by DownloadFile, so ids are reused after 1000 downloads.
     */
    private static int downloadIndex;

    /**
     * The error codes passed to OnFail. NO_INTERNET_CONNECTION is substituted by
     * OnDLCDownloadFailed whenever the receiver last saw no connection.
     */
    private static int DLC_ERROR_NOT_ENOUGH_SPACE = 0;

    private static int DLC_ERROR_NO_INTERNET_CONNECTION = 1;

    private static int DLC_ERROR_TIMEOUT = 2;

    private static int DLC_ERROR_CANNOT_CONNECT = 3;

    private static int DLC_ERROR_UNRESOLVED_HOST = 4;

    private static int DLC_ERROR_UNKNOWN = 5;

    private static int REQUEST_ERROR_NO_INTERNET_CONNECTION = 9;

    /**
     * Timeouts in milliseconds for download connections: 10 seconds to connect and 20 seconds
     * between reads.
     */
    private static int CONNECTION_CONNECT_TIMEOUT = 10000;

    private static int CONNECTION_READ_TIMEOUT = 20000;

    private static NetworkChangeReceiver networkChangeReceiver = null;

    private static HttpURLConnection prevConnection = null;
    private static final ReentrantLock connectionLock = new ReentrantLock();

    private static RunnableHandler runnableHandler = null;

    private static String TAG = "GCSUtils";
    
    /**
     * Four threads are shared by DownloadFile and CheckInternetConnection, so at most four of
     * those tasks run at once and the rest wait in the queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * A separate four-thread pool, so hashing is not queued behind long downloads.
     */
    private static ExecutorService fileHashExecutorService = Executors.newFixedThreadPool(4);

    /**
     * Registers the connectivity receiver, starts the native side, then replays the launch intent.
     * Init must run before OnNewIntent because the notification handling there belongs to an
     * initialized session. A second call while an activity is set is ignored, so the receiver is
     * registered only once.
     */
    public static void OnCreate(Activity _activity) {
        if(activity != null) {
            Log.w(TAG, "OnCreate already called.");
            return;
        }

        activity = _activity;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        _activity.registerReceiver(networkChangeReceiver, intentFilter);

        Utils.Init();
        OnNewIntent(activity.getIntent());

        NotificationManager notificationManager = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            // Notification channels exist only from Android O onward. The channel id, name and
            // description come from the application's manifest meta-data, and any failure, such as
            // missing meta-data, is only logged.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

                    String notificationChannelId = applicationInfo.metaData.getString("com.obvovel.gcs.notification_channel_id");
                    String notificationChannelName = applicationInfo.metaData.getString("com.obvovel.gcs.notification_channel_name");
                    String notificationChannelDescription = applicationInfo.metaData.getString("com.obvovel.gcs.notification_channel_description");

                    NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(notificationChannelDescription);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clears every notification currently shown by this app whenever the bridge is
            // created.
            notificationManager.cancelAll();
        }
    }

    /**
     * The handler is stored before delegating, so it is replaced even when OnCreate returns early
     * because an activity is already set.
     */
    public static void OnCreate(Activity _activity, RunnableHandler _runnableHandler) {
        runnableHandler = _runnableHandler;
        OnCreate(_activity);
    }

    /**
     * Queues the action of a notification-launched intent for native code. The message and action
     * are appended as a JSON object to the "NOTIFICATIONS" array in the "GCS::SHARED" preferences,
     * which CheckPushNotificationActions later drains. A valid id (0 or more) in the bundle also
     * cancels that notification.
     */
    public static void OnNewIntent(Intent _intent) {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        Bundle notificationBundle = _intent.getBundleExtra("notification");

        if(notificationBundle != null) {
            String action = _intent.getAction();
            String message = notificationBundle.getString("message");

            if(action != null && message != null) {
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                String data = preferences.getString("NOTIFICATIONS", "[]");

                JSONArray notifications;
                try {
                    // A stored value that is not a valid JSON array is discarded and replaced by
                    // an empty array, so one corrupt write does not block later entries.
                    notifications = new JSONArray(data);
                } catch (Exception e) {
                    notifications = new JSONArray();
                }

                try {
                    JSONObject notification = new JSONObject();
                    notification.put("message", message);
                    notification.put("action", action);

                    notifications.put(notification);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("NOTIFICATIONS", notifications.toString());
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int notificationId = notificationBundle.getInt("id", -1);

            if (notificationId >= 0) {
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        }
    }

    /**
     * Unregisters the receiver and clears the activity. After this, RunOnMainThread drops
     * callbacks, so downloads still running will not report to native code. An
     * IllegalArgumentException from an unregistered receiver is only logged.
     */
    public static void OnDestroy() {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            activity.unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException _e) {
            _e.printStackTrace();
        }

        networkChangeReceiver = null;
        activity = null;
    }

    /**
     * Uses the activity's own private preferences (getPreferences), not the "GCS::SHARED" file
     * used for notifications, so the two stores never collide.
     */
    public static void SaveCache(String _key, String _value) {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_key, _value);
        editor.apply();
    }

    /**
     * Returns "" both for a missing key and when OnCreate has not run, so callers cannot tell
     * those cases from a stored empty string.
     */
    public static String LoadCache(String _key) {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        return activity.getPreferences(Context.MODE_PRIVATE).getString(_key, "");
    }

    public static void RemoveCache(String _key) {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(_key);
        editor.apply();
    }

    /**
     * Returns the manifest versionName, or "" when there is no activity or the package lookup
     * fails.
     */
    public static String GetVersion() {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        String version = "";

        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns the integer versionCode, with -1 meaning either no activity or a failed lookup.
     */
    public static int GetBuild() {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return -1;
        }

        int build = -1;

        try {
            build = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return build;
    }

    public static String GetDeviceModel() {
        return Build.MODEL;
    }

    public static String GetDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Prefers the mobile network's country code and falls back to the default locale's country.
     * Any exception, including one caused by a null activity, also falls through to the locale.
     * Both sources are upper-cased, so "gb" and "GB" give "GB".
     */
    public static String GetDeviceRegion() {
        String region = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            if(telephonyManager != null) {
                region = telephonyManager.getNetworkCountryIso();

                if(region.length() > 0) {
                    return region.toUpperCase();
                }
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }

        region = Locale.getDefault().getCountry();

        return region.toUpperCase();
    }

    /**
     * Reads the per-device ANDROID_ID setting. Any exception, including one from a missing
     * activity, leaves the result as "".
     */
    @SuppressLint("HardwareIds")
    public static String GetDeviceIdentifier() {
        String deviceIdentifier = "";

        try {
            deviceIdentifier = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception _e) {
            _e.printStackTrace();
        }

        return deviceIdentifier;
    }

    /**
     * Digests the first signing certificate reported for this package with SHA and Base64-encodes
     * the result. Returns "" when OnCreate has not run, when there are no signatures, or when any
     * step throws.
     */
    @SuppressLint("HardwareIds")
    public static String GetCertificateHash() {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        try {
            PackageInfo info =   activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if(info.signatures.length > 0){
                Signature signature = info.signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // The DEFAULT flag wraps lines and ends with a newline, so whitespace is
                // stripped. A 20-byte digest gives 28 characters.
                return new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT))
                        .replaceAll("[\\n\\t ]", "");
            }
        }
        catch(PackageManager.NameNotFoundException e){
            Log.e("name not found", e.toString());
        }
        catch(NoSuchAlgorithmException e){
            Log.e("no such an algorithm", e.toString());
        }
        catch(Exception e){
            Log.e("exception", e.toString());
        }

        return "";
    }

    /**
     * Reads the same ANDROID_ID setting as GetDeviceIdentifier, but logs a tagged message on
     * failure before returning "".
     */
    public static String GetAndroidID() {
        String androidID = "";

        try {
            androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "GetAndroidID error");
            e.printStackTrace();
        }

        return androidID;
    }

    /**
     * Reports its result through OnAdvertiserId on the calling thread instead of returning it.
     * Only when the build manufacturer equals the string checked here is the "advertising_id"
     * secure setting read. Every other device, and any failure, reports "".
     */
    public static void GetAdvertiserID() {
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        String advertiserID = "";

        if (deviceManufacturer.equals("Amazon")){

            try {
                advertiserID = Settings.Secure.getString(activity.getContentResolver(),"advertising_id");
                OnAdvertiserId(advertiserID);
            } catch (Exception e) {
                Log.e(TAG, "GetAdvertiserID Amazon error");
                e.printStackTrace();
                OnAdvertiserId("");
            }

        } else {

            OnAdvertiserId(advertiserID);
        }
    }

    public static String GetDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Computes the lowercase hex MD5 of a file whose path is relative to GetPathToRootFolder,
     * reading 8 KiB at a time. Any failure, such as a missing file, returns "", and the stream is
     * closed in every case.
     */
    public static String GetFileHash(String _path) {
        String path = GetPathToRootFolder() + _path;
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                // read returns -1 at the end of the stream, so only positive counts are fed to the
                // digest. The loop exits on the next check after -1 is returned.
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte [] md5Bytes = digest.digest();
            return ConvertHashToString(md5Bytes);
        } catch (Exception _e) {
            _e.printStackTrace();
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * Returns the request id right away. The worker later calls OnCalculatedHash with that id and
     * the hash, from a pool thread, and passes "" if hashing failed.
     */
    public static int GetFileHashAsync(final String _path) {
        final int index = ++dlcCheckIndex;

        fileHashExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                String hash = GetFileHash(_path);
                OnCalculatedHash(index, hash);
            }
        });

        return index;
    }

    /**
     * Returns the SHA1 of the whole array as 40 lowercase hex characters, or "" if the algorithm
     * is unavailable.
     */
    public static String GetDataHash(byte[] _data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        digest.update(_data);
        return AsHex(digest.digest());
    }

    /**
     * Starts a resumable download of _url into _path, relative to the root folder, and returns its
     * id immediately. Example: after id 999 the next id is 0. Data goes to "<path>.tmp" first and
     * is renamed over the target only when the stream ends. Progress, success and failure are
     * reported to native code under the returned id.
     */
    public static int DownloadFile(final long _listener, final String _url, final String _path, final String _player, final int _totalSize) {
        final int index = downloadIndex = (downloadIndex + 1) % 1000;

        executorService.execute(new Runnable() {

            @Override
            public void run() {

                int i;
                // Only a SocketException leads to another pass, after a 500 ms pause. Each pass
                // resumes from the .tmp length, and three such failures end the loop with i at 0.
                for(i = 3; i > 0; i--) {

                    try {
                        String targetPath = GetPathToRootFolder() + _path;
                        File folder = new File(targetPath).getParentFile();
                        folder.mkdirs();

                        long downloaded = 0;
                        File tempFile = new File(targetPath + ".tmp");

                        boolean append = false;

                        try {
                            // A leftover .tmp file from an earlier attempt makes this a resume.
                            // Its length becomes the starting offset sent in the Range header.
                            append = tempFile.exists();
                        } catch (Exception _e) {
                            _e.printStackTrace();
                        }

                        if(append) {
                            downloaded = tempFile.length();
                        }

                        URL url = new URL(_url);

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                        connection.setReadTimeout(CONNECTION_READ_TIMEOUT);

                        if (append) {
                            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                        }

                        // Every request carries the caller's _player value in a "Player" header.
                        connection.setRequestProperty("Player", _player);

                        connection.connect();

                        int responseCode = connection.getResponseCode();

                        // Any status other than 200 or 206 ends the download without retrying. 408
                        // and 504 map to a timeout, and every other status maps to unknown.
                        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)  {
                            if(responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                            } else {
                                OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            }
                            return;
                        }

                        // A 200 to a Range request is the whole body, so the partial file is
                        // started over.
                        if (append && responseCode == HttpURLConnection.HTTP_OK) {
                            append = false;
                            downloaded = 0;
                        }

                        String contentLength = connection.getHeaderField("Content-Length");
                        // Content-Length covers only the bytes being sent, so the existing offset
                        // is added. Example: 4000 bytes already on disk plus a 206 with
                        // Content-Length 6000 gives a total of 10000. Without the header, the
                        // total equals the bytes downloaded so far.
                        long total = (contentLength != null && contentLength.length() > 0) ? downloaded + Long.parseLong(contentLength) : downloaded;

                        InputStream inputStream = connection.getInputStream();
                        // Opens in append mode only when resuming on a 206. A 200 response
                        // truncates the .tmp file because append was reset above.
                        OutputStream outputStream = new FileOutputStream(targetPath + ".tmp", append);

                        byte[] buffer = new byte[8 * 1024];

                        for (int length; (length = inputStream.read(buffer)) != -1;) {
                            downloaded += length;
                            OnRegisterProgress(_listener, index, downloaded, total);

                            try {
                                outputStream.write(buffer, 0, length);
                                outputStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                                OnDLCDownloadFailed(_listener, index, DLC_ERROR_NOT_ENOUGH_SPACE);
                                outputStream.close();
                                inputStream.close();
                                return;
                            }
                        }

                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();

                        File realFile = new File(targetPath);
                        // The existing target is deleted first so the rename can replace it.
                        // OnFinish is then posted to the main thread.
                        realFile.delete();
                        tempFile.renameTo(realFile);
                        RunOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                OnFinish(_listener, index);
                            }
                        });
                        return;

                    } catch (UnknownHostException e) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNRESOLVED_HOST);
                        return;

                    } catch (SocketException _e2) {
                        // Connection dropped: wait a bit and retry
                        try {
                            Thread.sleep(500);
                        } catch (Exception _e1) {
                            OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            return;
                        }

                    } catch (SocketTimeoutException _e2) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                        return;

                    } catch (IOException _e2) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_CANNOT_CONNECT);
                        return;

                    } catch (Exception _e2) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                        return;
                    }
                }

                // Reached only after three SocketException passes, which are reported as an
                // unknown error.
                if(i <= 0) {
                    OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                    return;
                }
            }
        });

        return index;
    }


    /**
     * Free bytes available to the app on the primary external storage, computed as available
     * blocks multiplied by block size.
     */
    public static long GetFreeSpaceOnDevice() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blocks = GetAvailableBlocks(statFs);
        long bs = GetBlocksSize(statFs);
        return blocks * bs;
    }

    public static long GetUpTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage when
     * external storage is unavailable. The trailing "/" lets callers append relative paths
     * directly. Without an activity it returns "", which leaves those paths relative.
     */
    public static String GetPathToRootFolder() {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        File folder = activity.getExternalFilesDir(null);

        if(folder == null) {
            folder = new File(activity.getFilesDir(), "");
        }

        return folder.getAbsolutePath() + "/";
    }

    /**
     * Queries the current network state directly, so unlike NetworkChangeReceiver.connected it
     * does not wait for a broadcast.
     */
    public static boolean IsConnectedToInternet() {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Schedules OnRunnable after _millis on the handler's Looper. The runnable clears its own
     * reference before calling into native code, so RemoveRunnable is a no-op once it has fired.
     */
    public static void PostRunnable(int _millis) {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                runnable = null;
                Utils.OnRunnable();
            }
        };

        handler.postDelayed(runnable, _millis);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. Example: byte 0xA7 gives
     * high nibble 10, written as 'a', then low nibble 7, so the result is "a7". The & 0x0F removes
     * the sign bits that the byte-to-int promotion adds.
     */
    private static String convertToHex(byte[] _data) {
        StringBuilder buf = new StringBuilder();

        for (byte b : _data) {
            int halfByte = (b >>> 4) & 0x0F;

            int i = 0;
            while(i <= 1) {
                if(halfByte >= 0 && halfByte <= 9) {
                    buf.append((char)('0' + halfByte));
                } else {
                    buf.append((char)('a' + (halfByte - 10)));
                }

                halfByte = b & 0x0F;
                i++;
            }
        }

        return buf.toString();
    }

    public static void RemoveRunnable() {
        if(runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Tries the first _size URLs in order on the worker pool with a 5 second connect timeout. The
     * first URL that answers 200 reports true. If none does, false is reported after the loop, and
     * exceptions, including an index past the array's end, just move on to the next URL.
     */
    public static void CheckInternetConnection(final String[] _urls, final int _size) {
        executorService.execute(new Runnable() {

            @Override
            public void run() {

                for (int i = 0; i < _size; i++) {

                    try {
                        URL url = new URL(_urls[i]);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("User-Agent", "Test");
                        conn.setRequestProperty("Connection", "close");
                        conn.setConnectTimeout(5000);
                        conn.connect();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    OnInternetConnectionCheck(true);
                                }
                            });
                            return;

                        } else {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnectionCheck(false);
                    }
                });
            }
        });
    }

    /**
     * Delivers every queued notification action to native code on the main thread. The stored
     * array is parsed on the calling thread, so later changes do not affect this snapshot. If the
     * stored data fails to parse, nothing is delivered and the stored value is left unchanged.
     */
    public static void CheckPushNotificationActions() {

        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        final SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);

        String data = preferences.getString("NOTIFICATIONS", "[]");
        
        try {
            final JSONArray pendingNotifications = new JSONArray(data);
            
            RunOnMainThread(new Runnable() {
                @Override
                public void run() {

                    for(int i = 0; i < pendingNotifications.length(); i++) {
                        JSONObject notification = null;

                        try {
                            notification = pendingNotifications.getJSONObject(i);
                        } catch (JSONException _e) {
                            _e.printStackTrace();
                        }

                        if(notification != null) {
                            try {
                                // Entries written by OnNewIntent have no "local" key, so they are
                                // delivered with isLocal set to false.
                                OnPushNotificationAction(notification.getString("message").getBytes(StandardCharsets.UTF_8), notification.getString("action"), notification.optBoolean("local", false));
                            } catch (JSONException _e) {
                                _e.printStackTrace();
                            }

                            // After an entry is handed over, the stored list is replaced with an
                            // empty array, while the loop continues over the parsed snapshot.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("NOTIFICATIONS", "[]");
                            editor.apply();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The long-returning StatFs methods exist only from API 18 (JELLY_BEAN_MR2). Older versions
     * use the int variants.
     */
    private static long GetAvailableBlocks(StatFs _statFs) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return _statFs.getAvailableBlocksLong();
        } else {
            return _statFs.getAvailableBlocks();
        }
    }

    private static long GetBlocksSize(StatFs _statFs) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return _statFs.getBlockSizeLong();
        } else {
            return _statFs.getBlockSize();
        }
    }

    /**
     * The error code is chosen when the runnable runs on the main thread. If the receiver then
     * reports no connection, any error is replaced by DLC_ERROR_NO_INTERNET_CONNECTION. Example: a
     * timeout while offline is reported as code 1.
     */
    private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode) {

        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                OnFail(_listener, _id, NetworkChangeReceiver.connected ? _errorCode : DLC_ERROR_NO_INTERNET_CONNECTION);
            }
        });
    }

    /**
     * Without an activity the runnable is dropped after a warning, so callbacks are not delivered
     * after OnDestroy.
     */
    private static void RunOnMainThread(Runnable _runnable) {
        if(activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if(runnableHandler != null) {
            runnableHandler.handle(_runnable);
        } else {
            activity.runOnUiThread(_runnable);
        }
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which preserves
     * leading zeros. Example: byte 0x0a gives 10 + 256 = 266, which is "10a" and becomes "0a".
     */
    private static String ConvertHashToString(byte[] _md5Bytes) {
        StringBuilder md5 = new StringBuilder();

        for (byte md5Byte : _md5Bytes) {
            md5.append(Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1));
        }

        return md5.toString();
    }

    /**
     * Decodes the whole stream as UTF-8 in 512-character reads. The first read happens in the loop
     * initializer and each later read at the end of the body.
     */
    private static String InputStreamToString(InputStream _inputStream) throws IOException {
        Reader reader = new InputStreamReader(_inputStream, "UTF-8");
        StringWriter stringWriter = new StringWriter();

        char[] data = new char[512];

        for(int length = reader.read(data); length != -1;) {
            stringWriter.write(data, 0, length);
            length = reader.read(data);
        }

        return stringWriter.toString();
    }

    /**
     * Gives the same two-digit lowercase format by padding explicitly. Example: value 5 is written
     * as "0" followed by "5", while 200 is written as "c8".
     */
    private static String AsHex(byte[] buf) {
        StringBuilder stringBuilder = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            int i = b & 255;
            if (i < 16) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Long.toString(i, 16));
        }
        return stringBuilder.toString();
    }
}
