/*
 * Maintains an offerwall list of game ads. It requests the app list from the server, stores each
 * app's JSON, icon and a hash marker file on disk per app and language, and publishes only the ads
 * that load back from that cache. Every refresh or language switch runs as a Task through a
 * one-at-a-time queue, and adding a task makes the running one see IsTaskCanceled and end early,
 * so only the newest request completes. Results are built in a separate list and swapped into
 * currentAds inside an AddCallback runnable, after which the listener gets the count. If the
 * request fails, the last good response saved in SharedPreferences is reloaded without downloading
 * anything.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@Keep
public class ObvovelOfferwall extends Module
{
    @Keep
    public interface IObvovelOfferwall
    {
        void OnObvovelOfferwallLoaded(int count);
        void OnObvovelOfferwallLoadFailed();
    }
    /**
     * May be null; every posted runnable checks it before calling.
     */
    final IObvovelOfferwall listener;
    private final Session.Listener sessionListener = new Session.Listener()
    {

    };

    /**
     * Fields are filled only by LoadAd from a cached cache.json, and an ad is published only when
     * all of them, including a valid link and a png or jpg icon file on disk, could be set.
     */
    @Keep
    public static class GameAd
    {
        /**
         * The type comes from the icon file's extension through GetTextureType.
         */
        public static final int TEXTURE_TYPE_UNKNOWN = 0;
        public static final int TEXTURE_TYPE_JPEG = 1;
        public static final int TEXTURE_TYPE_PNG = 2;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(flag = true, value = {
                TEXTURE_TYPE_UNKNOWN,
                TEXTURE_TYPE_JPEG,
                TEXTURE_TYPE_PNG,
        })
        public @interface TextureType {}
        
        public String gameTitle = null;
        public String gameDescription = null;
        public URL link = null;
        public String texturePath = null;
        public int textureType = TEXTURE_TYPE_UNKNOWN;
    }

    /**
     * The value under key 67584 of parameters is sent as the market in the list request and as
     * Market ID in the test-mode query.
     */
    @Keep
    public ObvovelOfferwall(final Communicator communicator, final IObvovelOfferwall listener, final Map<Integer, Object> parameters)
    {
        super(communicator, "ObvovelOfferwall");

        this.listener = listener;
        this.parameters = parameters;
        // The session is opened and given its listener before PostInit runs.
        session = OpenSession();
        session.SetListener(sessionListener);
        PostInit();
    }

    /**
     * Reads under the currentAds lock and returns null when index is at or past the count, e.g.
     * index 3 when three ads are loaded.
     */
    @Keep
    public GameAd GetAdByIndex(int index)
    {
        synchronized (currentAds)
        {
            if (currentAds.size() <= index)
                return null;
            return currentAds.get(index);
        }
    }

    @Keep
    public int GetAdCount()
    {
        synchronized (currentAds)
        {
            return currentAds.size();
        }
    }

    /**
     * Queueing this refresh cancels any task still running; that task finishes early, and this one
     * then runs.
     */
    @Keep
    public void RefreshAdsList()
    {
        AddTask(new Task() {
            @Override
            public void run(final Runnable onFinish) {
            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    RefreshAdsListSync(onFinish);
                }
            }, 0L);
            }
        });
    }

    /**
     * Its monitor also guards language and started. The list is replaced as a whole only inside
     * the AddCallback runnable of LoadAds, or cleared in OnLanguageChanged.
     */
    final ArrayList<GameAd> currentAds = new ArrayList<>();
    private final Map<Integer, Object> parameters;
    private final Session session;

    /**
     * Tries a network refresh first. When RefreshAds returns false because the reply was null or
     * not a JSON array, it reloads the last saved response with update false, so only ads already
     * cached on disk load. onFinish is called exactly once on every path, which the task queue
     * needs in order to move on.
     */
    final void RefreshAdsListSync(final Runnable onFinish)
    {
        if(IsTaskCanceled())
        { onFinish.run(); return; }

        if(RefreshAds(onFinish))
            return;

        if(IsTaskCanceled())
        { onFinish.run(); return; }

        SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        try {
            // If no response was ever saved, parsing fails and the catch only ends the task.
            final JSONArray jsonArray = new JSONArray(preferences.getString("AdSystemObvovelOfferwallResponse", ""));
            LoadAds(jsonArray, false, onFinish);
        }
        catch(JSONException e)
        {
            onFinish.run();
        }
    }

    /**
     * Returns true when onFinish has already been handed on (canceled, or parsed and passed to
     * LoadAds). Returns false after posting OnObvovelOfferwallLoadFailed, leaving the caller to
     * fall back to the saved response.
     */
    private boolean RefreshAds(final Runnable onFinish)
    {
        if(IsTaskCanceled())
        { onFinish.run(); return true; }

        JSONObject param = new JSONObject();
        Utils.JSONPut(param, "cm", "appsWall");
        Utils.JSONPut(param, "market", parameters.get(67584));
        // SyncRequest waits for the reply, so cancellation is checked again because a newer task
        // may have been queued meanwhile.
        final String result = Connection().SyncRequest(new Request.Data(param));
        if(IsTaskCanceled())
        { onFinish.run(); return true; }

        JSONArray jsonArray;
        if(result == null) {
            if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(TAG, "Damaged response received!");
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnObvovelOfferwallLoadFailed();
                }
            });
            return false;
        }

        try {
            jsonArray = new JSONArray(result);
            LoadAds(jsonArray, true, onFinish);
        } catch (JSONException e) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(TAG, "Error parsing json data: " + e.getMessage());
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnObvovelOfferwallLoadFailed();
                }
            });
            return false;
        }

        // The raw response is saved only after it parsed as a JSON array, so the fallback in
        // RefreshAdsListSync reads a response that parsed when it was stored.
        synchronized (currentAds)
        {
            final SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("AdSystemObvovelOfferwallResponse", result);
            editor.apply();
            return true;
        }
    }

    /**
     * With update true, each item is first brought into the disk cache by UpdateAd, and every item
     * must then pass LoadAd. Items that fail are skipped, but an entry that is not an object stops
     * the whole load without publishing anything. E.g. three items whose second icon download
     * fails yield two ads.
     */
    private void LoadAds(JSONArray jsonArray, boolean update, final Runnable onFinish)
    {
        if(IsTaskCanceled())
        { onFinish.run(); return; }

        //Save ads
        final int length = jsonArray.length();
        final ArrayList<GameAd> newAds = new ArrayList<>(length);
        for(int i = 0; i < length; ++i)
        {
            if(IsTaskCanceled())
            { onFinish.run(); return; }

            final JSONObject item = jsonArray.optJSONObject(i);
            if(item == null) { onFinish.run(); return; }

            GameAd ad = new GameAd();
            if((!update || UpdateAd(item)) && LoadAd(item, ad))
                newAds.add(ad);
        }

        // Cancellation is checked once more inside the callback, so a list built by a superseded
        // task is never swapped in or reported.
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if(IsTaskCanceled())
                { onFinish.run(); return; }
                int count;
                synchronized (currentAds) {
                    currentAds.clear();
                    for (GameAd ad : newAds)
                        currentAds.add(ad);
                    count = currentAds.size();
                }
                if (listener != null)
                    listener.OnObvovelOfferwallLoaded(count);
                onFinish.run();
            }
        });
    }

    /**
     * Rebuilds an ad only from disk under cacheDir/appId/language/. It needs cache.json (the item
     * JSON written by UpdateAd), a marker named after its h value plus .hash, and the icon named
     * after the last segment of Icon. Any missing or invalid piece deletes the whole directory so
     * a later update downloads it again. AppID 0 is rejected without touching disk.
     */
    boolean LoadAd(JSONObject object, GameAd ad)
    {
        int appId = Utils.OptIntFormJson(object, "AppID", 0);
        if(appId == 0) return false;
        final String path;
        synchronized (currentAds) {
            // language is read under the currentAds lock because the language-change task writes
            // it there.
            path = new File(getCacheDir(), appId + "/" + language) + "/";
        }
        final JSONObject cache = ParseJSONData(path, "cache.json");
        if(cache == null)
        { DeleteRecursive(new File(path)); return false;}

        // The marker must match the h stored in cache.json itself, not the one in the current
        // server item.
        final String hash = cache.optString("h", "");
        final File hashFile = new File(path + hash + ".hash");
        if (!hashFile.exists())
        { DeleteRecursive(new File(path)); return false;}

        final String textureName = GetTextureName(cache.optString("Icon", ""));
        final File textureFile = new File(path + textureName);
        if (!textureFile.exists())
            { DeleteRecursive(new File(path)); return false;}

        int textureType = GetTextureType(textureName);
        if (textureType == GameAd.TEXTURE_TYPE_UNKNOWN)
            { DeleteRecursive(new File(path)); return false;}

        ad.textureType = textureType;
        ad.texturePath = path + textureName;
        ad.gameTitle = cache.optString("Name", "");
        ad.gameDescription = cache.optString("Desc", "");
        try {
            ad.link = new URL(cache.optString("Link", ""));
        }
        catch (MalformedURLException ignored)
        {
            ad.link = null;
        }
        if(ad.link == null)
            { DeleteRecursive(new File(path)); return false;}

        return true;
    }

    /**
     * Returns true with no download when the marker for the item's current h, the icon and
     * cache.json all exist. Otherwise it wipes the app directory and rebuilds it in order:
     * directory, empty marker file, cache.json holding this item's JSON, then the icon. Any
     * failing step wipes the directory again and returns false, so a new h value from the server
     * forces a fresh download of that app.
     */
    private boolean UpdateAd(JSONObject object)
    {
        final int appId = Utils.OptIntFormJson(object, "AppID", 0);
        final String textureLink = object.optString("Icon","");
        final String textureName = GetTextureName(textureLink);
        final int textureType = GetTextureType(textureName);
        // Items with no AppID, or whose icon name does not end in png or jpg, are skipped before
        // any file work.
        if(appId == 0 || textureType == GameAd.TEXTURE_TYPE_UNKNOWN) return false;

        final String path;
        synchronized (currentAds)
        {
            path = new File(getCacheDir(), appId + "/" + language) + "/";
        }
        final String hashPath = path + object.optString("h", "") + ".hash";
        final String texturePath = path + textureName;
        final String cachePath = path + "cache.json";
        {
            final File hashFile = new File(hashPath);
            final File textureFile = new File(texturePath);
            final File cacheFile = new File(cachePath);
            if (hashFile.exists() && textureFile.exists() && cacheFile.exists()) return true;
        }
        DeleteRecursive(new File(path));
        boolean result = new File(path).mkdirs();
        {
            try {
                result = result && new File(hashPath).createNewFile();
            } catch (IOException e) {
                result = false;
            }
        }
        if (result) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cachePath);
                fos.write(object.toString().getBytes(Charset.forName("UTF-8")));
                fos.close();
            } catch (IOException e) {
                result = false;
            }
        }
        if (result) {
            //Loading bitmap
            try {
                // The icon is decoded and re-encoded at quality 100 in the format its extension
                // names, so the written file matches its name. A failed decode leaves icon null,
                // and the catch then treats it like any other failure.
                final HttpURLConnection connection = (HttpURLConnection) new URL(textureLink).openConnection();
                connection.setDoInput(true);
                connection.connect();
                final Bitmap icon = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();

                //Saving bitmap
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                icon.compress(textureType == GameAd.TEXTURE_TYPE_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, bytes);
                final byte[] byteArray = bytes.toByteArray();
                final FileOutputStream fos = new FileOutputStream(texturePath);
                fos.write(byteArray);
                fos.close();
            } catch (final Exception exception) {
                result = false;
            }
        }
        
        if(!result) {
            DeleteRecursive(new File(path));
            return false;
        }
        return true;
    }

    /**
     * Compares the text after the last dot, ignoring case: "a.PNG" gives PNG and "a.jpg" gives
     * JPEG, while "a.jpeg" gives UNKNOWN. "icon", which has no dot, is compared whole and also
     * gives UNKNOWN.
     */
    int GetTextureType(String textureName)
    {
        String type = textureName.substring(textureName.lastIndexOf('.') + 1);
        if(type.compareToIgnoreCase("png") == 0)
            return GameAd.TEXTURE_TYPE_PNG;
        if(type.compareToIgnoreCase("jpg") == 0)
            return GameAd.TEXTURE_TYPE_JPEG;
        return GameAd.TEXTURE_TYPE_UNKNOWN;
    }

    /**
     * Keeps what follows the last slash, e.g. "img/a.png" gives "a.png"; a string without a slash
     * is returned whole.
     */
    String GetTextureName(String linkToTexture)
    {
        return linkToTexture.substring(linkToTexture.lastIndexOf('/') + 1);
    }

    /**
     * Children are removed first because File.delete only removes empty directories.
     */
    private void DeleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns null when the file is missing, unreadable or not a JSON object, which LoadAd treats
     * as a missing cache.
     */
    private static JSONObject ParseJSONData(String path, String name)
    {
        try {
            FileInputStream is = new FileInputStream(path + name);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new JSONObject(new String(buffer, "UTF-8"));

        } catch (IOException|JSONException e) {
            return null;
        }
    }

    /**
     * A task must call onFinish exactly once, whether it completes or is canceled; until it does,
     * no later task starts.
     */
    interface Task {
        void run(Runnable onFinish);
    }

    /**
     * Each task is paired with the token it took from targetToken when it was queued.
     */
    private final Queue<Pair<Task, Integer>> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Written under the currentAds lock. Until it is set, language changes only store the new
     * language.
     */
    private boolean started = false;
    String language = "en";

    /**
     * Bumping targetToken makes IsTaskCanceled true for the running task. While a task runs,
     * NextTask(0) does nothing because currentToken is nonzero.
     */
    private void AddTask(Task task)
    {
        synchronized (taskQueue)
        {
            int currentTask = ++targetToken;
            taskQueue.add(new Pair<>(task, currentTask));
        }
        NextTask(0);
    }

    /**
     * targetToken is the token of the newest queued task; currentToken is that of the running
     * task, or 0 when idle.
     */
    private int targetToken = 0;
    private int currentToken = 0;

    /**
     * Starts the next task only if the finishing task is still current, or the queue is idle when
     * lastToken is 0, so one task runs at a time. Trace: when idle, A is queued with token 1 and
     * runs. Queueing B sets target to 2, and its NextTask(0) is ignored. A sees it is canceled and
     * finishes, then NextTask(1) starts B with current 2, which is not canceled.
     */
    private void NextTask(final int lastToken)
    {
        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
               Pair<Task, Integer> pair;
               final int myToken;
               synchronized (taskQueue)
               {
                   if(lastToken != currentToken) return;
                   pair = taskQueue.poll();
                   // With the queue drained it marks itself idle, so the next AddTask's
                   // NextTask(0) is accepted.
                   if(pair == null) {
                       currentToken = 0;
                       return;
                   }
                   myToken = pair.second;
                   currentToken = myToken;
               }

                pair.first.run(new Runnable() {
                    @Override
                    public void run() {
                        NextTask(myToken);
                    }
                });
            }
        }, 0L);
    }

    /**
     * True whenever a task newer than the running one has been queued; tasks poll it between steps
     * and end early.
     */
    final boolean IsTaskCanceled()
    {
        synchronized (taskQueue) {
            return currentToken != targetToken;
        }
    }

    /**
     * Marks the module started and queues the first refresh, which uses whatever language was set
     * before start.
     */
    @Override
    protected void Start()
    {
        AddTask(new Task() {
            @Override
            public void run(final Runnable onFinish) {
                synchronized (currentAds) {
                    started = true;
                }
                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0L);
            }
        });
    }

    /**
     * Before Start it only stores the language. After Start it queues a task that sets the
     * language, clears the current ads inside an AddCallback runnable, and reports 0 to the
     * listener if any ads were shown. It then refreshes, so ads load from the new language's cache
     * directories.
     */
    @Override
    protected void OnLanguageChanged(final String lang)
    {
        synchronized (currentAds) {
            if (!started) {
                language = lang;
                return;
            }
        }

        AddTask(new Task() {
            @Override
            public void run(final Runnable onFinish) {
                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (currentAds) {
                            language = lang;
                        }

                        if (IsTaskCanceled()) { onFinish.run(); return; }

                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (IsTaskCanceled()) { onFinish.run(); return; }

                                boolean hadAds;
                                synchronized (currentAds) {
                                    hadAds = currentAds.size() != 0;
                                    currentAds.clear();
                                }
                                if (hadAds && listener != null)
                                    listener.OnObvovelOfferwallLoaded(0);
                                Communicator().PushTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        RefreshAdsListSync(onFinish);
                                    }
                                }, 0L);
                            }
                        });
                    }
                }, 0L);
            }
        });
    }

    /**
     * Only in test mode: adds Market ID under providers.Obvovel, creating both objects when
     * absent. data is changed in place and returned.
     */
    @Override
    protected JSONObject BuildRefreshQuery(int id, JSONObject data, boolean testMode)
    {
        if(testMode)
        {
            JSONObject providers = data.optJSONObject("providers");
            if(providers == null)
                providers = new JSONObject();
            JSONObject self = providers.optJSONObject("Obvovel");
            if(self == null)
                self = new JSONObject();
            Utils.JSONPut(self, "Market ID", parameters.get(67584));
            Utils.JSONPut(providers, "Obvovel", self.length() > 0 ? self : null);
            Utils.JSONPut(data, "providers", providers);
        }
        return data;
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when that call
     * returns null.
     */
    File getCacheDir()
    {
        File dir = GetAdSystem().GetActivity().getExternalCacheDir();
        if(dir == null)
            dir = GetAdSystem().GetActivity().getCacheDir();
        return new File(dir, "ObvovelOfferwall");
    }

    private static final String TAG = "AdSystem: NO";
}
