/*
 * Downloads content files named in a server-provided list, keeps that list and the server
 * addresses in SharedPreferences, and checks local copies against an MD5 hash. The constructor
 * loads the stored list, may replace it with a packaged DLCs.json asset whose version is new
 * enough, then queues a listener callback. Refresh receives server data, saves the server
 * addresses and, when the list version differs, calls UpdateDLC to fetch a fresh list and swap in
 * a new map. UpdateDlcFile and DlcFileUpToDate return an id at once and do their work in tasks
 * pushed to the communicator. Every listener notification goes through AdSystem's callback queue,
 * and the cancel flag set by CancelDlcUpdate is polled by the download loop.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class DLC extends Module {
    /**
     * Besides logging, the part after the space ("DLC") becomes the "cm" value of the list request
     * in UpdateDLC.
     */
    private static final String TAG = "AdSystem: DLC";

    /**
     * Reported through OnDlcFileUpdateFailed; asInt gives the numeric code of each value.
     */
    @Keep
    public enum EDlcError {
        UNKNOWN(0),
        NO_INTERNET_CONNECTION(1),
        INSUFFICIENT_STORAGE_AVAILABLE(2);

        EDlcError(final int value) {
            this.value = value;
        }

        public int asInt() { return value; }
        private final int value;
    }

    /**
     * One entry of the list: "h" is the expected hash, compared as a string against the MD5 hex of
     * the local file, "p" is the folder placed between server and file name, and "s" is a size
     * that is multiplied by 1000 before it is compared with free space.
     */
    private static class DlcObject {
        private static int nextId = 1;
        public EDlcError error;
        public int id;
        public String crc;
        public String subFolder;
        public int size;
        public boolean cancel;
        public DlcObject(JSONObject data) {
            // The counter is shared by all instances and never reset, so ids are unique per
            // process: a list of three files gets ids 1 to 3, and reloading it gives 4 to 6.
            id = DlcObject.nextId++;
            crc = data.optString("h", "");
            // A slash is always appended, so "img" becomes "img/" and a missing "p" becomes "/".
            subFolder = data.optString("p", "") + "/";
            size = Utils.OptIntFormJson(data, "s", 0);
            cancel = false;
        }
    }

    // callbacks about dlc list and dlc file updates
    @Keep
    public interface IDLC {
        // Notify that DLC list has fetched from server or loaded from JSON file
        void OnDlcListLoadedFromCache();
        void OnDlcListUpdated();

        // Notify whether DLC file with such id exists on device and its hash matches the DLC list hash
        void OnDlcIsFileUpToDate(int id, boolean success);

        // Notify that DLC file already exists and its hash matches the DLC list hash
        void OnDlcFileUpdateUpToDate(int id);

        // notify about dlc file downloading has started
        void OnDlcFileUpdateStart(int id, long max);
        void OnDlcFileUpdateProgress(int id, long value, long max);
        void OnDlcFileUpdateFailed(int id, EDlcError error);
        void OnDlcFileUpdateCanceled(int id);
        void OnDlcFileUpdateComplete(int id, String fullPathToDlc);
    }

    /**
     * Base addresses, filled from preferences, the packaged asset or Refresh; a file URL is base +
     * subFolder + file name with no separator added.
     */
    String servers[] = null; // dlc servers
    /**
     * Version string of the loaded list; null means no list has been accepted, which makes Refresh
     * always request one.
     */
    String vCode = null; // current vCode

    // concurrent allows add/remove from different threads
    volatile ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<>(); // dlc files by name

    // contain all DlcObject that currently updated/failed/awaiting
    ConcurrentHashMap<Integer, DlcObject> dlcsDownloading = new ConcurrentHashMap<>(); // dlcs to be downloaded

    /**
     * DLC_MIN_VERSION and DLC_MAX_VERSION are read from here and cast to Integer, so they must be
     * present with Integer values.
     */
    final Map<Integer, Object> parameters; // AdSystem initialization parameters
    final IDLC listener;

    @Keep
    public DLC(final Communicator communicator, final IDLC listener, final Map<Integer, Object> parameters) {  // create DLC controller
        super(communicator, "DLC");
        this.listener = listener;
        this.parameters = parameters;

        // The stored list is loaded first so that vCode is known; the asset is then accepted only
        // with a higher version, e.g. cached "5" requires the asset to be at least 6, and with
        // nothing cached any asset version of 0 or more is accepted.
        boolean notifyThatDataLoadedFromCache = false;
        // at first, load a DLC from the cache
        if (LoadDlcListFromCache())
            notifyThatDataLoadedFromCache = true;

        // if AdSystem packed with the archive containing DLCs.json fall back to it if json file is outdated
        if (SaveDlcListFallbackToCache(vCode == null ? 0 : Integer.parseInt(vCode) + 1))
            if (LoadDlcListFromCache()) // and after that get a file form cache once again
                notifyThatDataLoadedFromCache = true;

        PostInit();

        // and notify the listener that we have loaded an actual DLC
        if (notifyThatDataLoadedFromCache) {
            // Queued rather than called directly, the same as every other listener notification in
            // this class.
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.OnDlcListLoadedFromCache();
                }
            });
        }
    }

    // id for one fileName could change (a new id is assigned whenever the dlc list is reloaded).
    // if the file should be stored under another name in local filesystem pass it as overloaded fileToStore.

    @Keep
    public int UpdateDlcFile(final String fileName, final boolean force_update) { return UpdateDlcFile(fileName, fileName, force_update);}
    /**
     * Returns -1 for an unknown name, otherwise the id that all later notifications for this
     * request carry. fileName selects the list entry and forms the URL, while fileToStore only
     * names the local file. The task ends in exactly one of UpToDate, Complete, Failed or
     * Canceled.
     */
    @Keep
    public int UpdateDlcFile(final String fileName, final String fileToStore, final boolean force_update) {
        final DlcObject dlc = dlcs.get(fileName);
        if (dlc == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.w(TAG, "No dlc with name " + fileName);
            }
            return -1; // no dlc with such name
        }

        // Registered before the task is queued so CancelDlcUpdate can find it at once; the flag is
        // cleared because the same object may have been canceled by an earlier call.
        dlcsDownloading.put(dlc.id, dlc);
        dlc.cancel = false;

        Communicator().PushTask(
                new Runnable() {
                    public void run() {
                        final String file_name = GetPathToDlcFolder() + fileToStore;
                        // Downloads when forced, when the file is missing, or when its MD5 hex
                        // differs from the hash in the list.
                        if (force_update || !FileExists(file_name) || GetFileHash(file_name).compareTo(dlc.crc) != 0) {

                            // if file does not exists or hash not corresponded to required file
                            Assert.assertNotNull(DLC.this.servers);
                            // Each attempt gets its own full URL, built in the same order as the
                            // stored server list.
                            String [] servers = new String[DLC.this.servers.length];
                            for (int i = 0; i < DLC.this.servers.length; ++i)
                                servers[i] = DLC.this.servers[i] + dlc.subFolder + fileName;

                            boolean success = false;

                            boolean notified = false;

                            // A ".tmp" file left by an earlier interrupted or canceled attempt is
                            // resumed instead of downloaded again.
                            long localFileSize = 0;
                            boolean fileExists = false;
                            // getting the file remainder size
                            File tempFile = null;
                            try {
                                tempFile = new File(file_name + ".tmp");
                                fileExists = tempFile.exists();
                            } catch (Exception ex) {
                                fileExists = false;
                            }
                            if (fileExists) {
                                localFileSize = tempFile.length();
                            }

                            // Example: size 250 means 250000 bytes; with 100000 bytes already in
                            // the temp file, more than 150000 bytes must be free.
                            long downloadFileSize = dlc.size * 1000;
                            if (EnoughSpaceForFile(downloadFileSize - localFileSize)) {
                                // Servers are tried in order until one produces a file with the
                                // right hash, the request is canceled, or storage runs out.
                                for (int i = 0; i < servers.length; ++i) {
                                    final String server = servers[i];
                                    // Reset per server so an error from an earlier server does not
                                    // survive a later attempt.
                                    dlc.error = EDlcError.UNKNOWN;

                                    if (dlc.cancel)
                                        break;

                                    // A failed server may have grown or deleted the temp file, so
                                    // the range is taken again for each server.
                                    fileExists = tempFile != null && tempFile.exists();
                                    localFileSize = fileExists ? tempFile.length() : 0;

                                    try {
                                        URL url = new URL(server);
                                        URLConnection connection = url.openConnection();
                                        connection.setUseCaches(false);
                                        if (fileExists) {
                                            // Asks the server to resume at the existing length,
                                            // e.g. "bytes=100000-"; the output is opened in append
                                            // mode in that case, and the combined file is kept
                                            // only if its hash matches.
                                            connection.setRequestProperty("Range", "bytes=" + localFileSize + "-");
                                        }
                                        connection.connect();

                                        // The start notification is sent once per request, after
                                        // the first connection that succeeds, even if later
                                        // servers are tried.
                                        if (!notified) {
                                            notified = true;
                                            GetAdSystem().AddCallback(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null)
                                                        listener.OnDlcFileUpdateStart(dlc.id, downloadFileSize);
                                                }
                                            });
                                        }

                                        InputStream input = new BufferedInputStream(connection.getInputStream());
                                        OutputStream output = new FileOutputStream(file_name + ".tmp", fileExists);

                                        byte data[] = new byte[1024];
                                        long total = localFileSize;
                                        int count;
                                        // Reads at most 1024 bytes per pass and checks the cancel
                                        // flag before each write; the progress total includes the
                                        // bytes resumed from the temp file.
                                        while ((count = input.read(data)) != -1 && !dlc.cancel) {
                                            total += count;

                                            final long finalTotal = total;
                                            GetAdSystem().AddCallback(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null)
                                                        listener.OnDlcFileUpdateProgress(dlc.id, finalTotal, downloadFileSize);
                                                }
                                            });

                                            // A write failure is classed as lack of storage and
                                            // stops reading.
                                            try {
                                                output.write(data, 0, count);
                                            } catch (IOException ex) {
                                                dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
                                                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                                    Log.e(TAG, "Device does not have enough space to download dlc with id: " + dlc.id);
                                                }
                                                break;
                                            }
                                        }

                                        // check EDlcError on EnoughSpaceForFile
                                        if (dlc.error == EDlcError.INSUFFICIENT_STORAGE_AVAILABLE) {
                                            // Lack of storage also leaves the server loop, since
                                            // another server would need the same space.
                                            output.close();
                                            input.close();
                                            break;
                                        }

                                        output.flush();
                                        output.close();
                                        input.close();

                                        // The temp file is kept after a cancel so a later call
                                        // resumes from it.
                                        if (dlc.cancel)
                                            break;

                                        // A wrong hash deletes the temp file so the next server
                                        // starts from byte zero; continue skips the failure log
                                        // below.
                                        if (!FileExists(file_name + ".tmp") || GetFileHash(file_name + ".tmp").compareTo(dlc.crc) != 0) {
                                            (new File(file_name + ".tmp")).delete();
                                            continue;
                                        }

                                        // The old file is deleted first so the rename does not
                                        // meet an existing target.
                                        success = true;
                                        (new File(file_name)).delete();
                                        (new File(file_name + ".tmp")).renameTo(new File(file_name));
                                        // Removed before the completion callback is queued.
                                        dlcsDownloading.remove(dlc.id);
                                        GetAdSystem().AddCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null)
                                                    listener.OnDlcFileUpdateComplete(dlc.id, file_name);
                                            }
                                        });

                                        break;
                                    } catch (Exception ex) {
                                        // Any exception from URL parsing, connecting or reading
                                        // counts as a connection failure, and the next server is
                                        // tried.
                                        dlc.error = EDlcError.NO_INTERNET_CONNECTION;
                                    }

                                    // Reached only after an exception; a hash mismatch or a
                                    // successful download leaves the loop before this point.
                                    dlcsDownloading.remove(dlc.id);
                                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
                                        Log.e(TAG, "Download(" + fileName + ") failed form source: " + server);
                                    }
                                }
                            } else {
                                dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
                            }

                            // Removal is repeated for every exit path; a cancel is reported
                            // instead of a failure, and success queues nothing more here because
                            // Complete was already queued.
                            dlcsDownloading.remove(dlc.id);
                            if (dlc.cancel) {
                                GetAdSystem().AddCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.OnDlcFileUpdateCanceled(dlc.id);
                                    }
                                });
                            } else if (!success) {
                                GetAdSystem().AddCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.OnDlcFileUpdateFailed(dlc.id, dlc.error);
                                    }
                                });
                            }

                        } else {
                            // Nothing is downloaded, so the entry added before the task is removed
                            // at once.
                            dlcsDownloading.remove(dlc.id);
                            // file is up to date
                            GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.OnDlcFileUpdateUpToDate(dlc.id);
                                }
                            });
                        }
                    }
                }, 0
        );
        return dlc.id;
    }

    @Keep
    public void CancelDlcUpdate(final int id) {
        // Unknown or finished ids are ignored; the loop sees the flag between chunks and before
        // each server.
        final DlcObject dlc = dlcsDownloading.get(id);
        if (dlc != null)
            dlc.cancel = true;
    }

    @Keep
    public boolean DlcFileExists(String fileName) {
        // Checks only that the name is in the current list, not that a file exists on disk.
        return dlcs.containsKey(fileName);
    }

    @Keep
    public int DlcFileUpToDate(final String fileName) { return DlcFileUpToDate(fileName, fileName); }

    /**
     * Same lookup and return value as UpdateDlcFile, but only compares the stored file's hash and
     * reports the result through OnDlcIsFileUpToDate.
     */
    @Keep
    public int DlcFileUpToDate(final String fileName, final String fileToStore) {
        final DlcObject dlc = dlcs.get(fileName);
        if (dlc == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.w(TAG, "No dlc with name " + fileName);
            }
            return -1; // no dlc with such name
        }

        Communicator().PushTask(
                new Runnable() {
                    public void run() {
                        final String file_name = GetPathToDlcFolder() + fileToStore;
                        final boolean UpToDate = (FileExists(file_name) && GetFileHash(file_name).compareTo(dlc.crc) == 0);

                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.OnDlcIsFileUpToDate(dlc.id, UpToDate);
                            }
                        });
                    }
                }, 0);
        return dlc.id;
    }

    @Keep
    public int DlcFileSize(String fileName) {
        // Returns the raw "s" value from the list, not the byte count used for the space check; -1
        // for an unknown name.
        final DlcObject dlc = dlcs.get(fileName);
        if (dlc != null) {
            return dlc.size;
        }

        return -1;
    }

    @Keep
    public String GetPathToDlcFolder() {
        // Uses the app's internal files directory when no external directory is available; the
        // trailing slash lets callers append a file name.
        File folder = GetAdSystem().GetActivity().getExternalFilesDir("dlc"); // for changing external to internal should be changed here (internal does not have that function)
        if (folder == null) folder = new File(GetAdSystem().GetActivity().getFilesDir(), "dlc");

        Assert.assertNotNull(folder);
        return folder.getAbsolutePath() + '/';
    }

    /////////////////// Private Functions //////////////////

    void UpdateDLC() {
        // Asks for the list up to DLC_MAX_VERSION in format "2"; on a valid response the map is
        // rebuilt, saved with DLC_MIN_VERSION as its minimum and the current servers, and
        // OnDlcListUpdated is queued.
        JSONObject request = new JSONObject();
        Utils.JSONPut(request, "cm", TAG.substring(TAG.indexOf(" ") + 1 /* get substring after AdSystem: after AdSystem: goes blank symbol*/));
        Utils.JSONPut(request, "vcode", Integer.toString((Integer)parameters.get(Parameters.EKey.DLC_MAX_VERSION))); // version code
        Utils.JSONPut(request, "format", "2");


        Connection().RequestStartWithListener(new Request.Data(request), new Request.Listener() {
            @Override protected void OnResponseValidated(final String json) {
                JSONObject root = Utils.JSONParse(json);
                if (root == null) return;
                // Any value other than 1 in "dataResponce" ignores the response and leaves the
                // current list in place.
                if (Utils.OptIntFormJson(root, "dataResponce", 0) != 1) return; // check for success

                // vCode is taken before the "Files" check, so a response without files still
                // updates the version.
                vCode = root.optString("DLCV", vCode);
                JSONObject files = root.optJSONObject("Files");
                if (files == null) return;

                // prepare dlcs to update
                ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<String, DlcObject>();
                Iterator<?> keys = files.keys();
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    JSONObject data = files.optJSONObject(key);
                    dlcs.put(key, new DlcObject(data));
                }
                // The new map is built completely and then assigned in one step, so readers see
                // either the old list or the new one; ids held in dlcsDownloading refer to objects
                // of the old map.
                DLC.this.dlcs = dlcs;

                // and save update with the minimal version code
                SaveDlcListToCache(files, vCode, Integer.toString((Integer)parameters.get(Parameters.EKey.DLC_MIN_VERSION)), servers);

                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.OnDlcListUpdated();
                    }
                });
            }
        });
    }

    /**
     * Reads key "DLC" + n and decodes it from Base64; a missing key or bad encoding gives null,
     * which ends the loop in Refresh.
     */
    private String GetDlcFromJson(JSONObject json, long countOfServers) {
        try {
            return new String(Base64.decode(json.getString("DLC" + countOfServers)));
        } catch (Base64DecoderException | JSONException ex) {
            return null;
        }
    }

    /**
     * Reads the packaged DLCs.json and saves it only when its "DLCV" is at least vCode and it has
     * "Files", a "DLC" server array and "min"; a missing asset or bad JSON gives false.
     */
    private boolean SaveDlcListFallbackToCache(int vCode) {
        InputStream is = null;
        try {
            is = GetAdSystem().GetActivity().getAssets().open("DLCs.json");

            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject root = new JSONObject(sb.toString());

                String vCodeStr = root.optString("DLCV", null);
                // Example: threshold 6 with asset "DLCV" "5" returns false; with "6" the asset is
                // saved.
                if (vCodeStr == null || vCode > Integer.parseInt(vCodeStr)) return false;

                String minVCode = root.optString("min", null);
                JSONObject files = root.optJSONObject("Files");
                JSONArray servers = root.optJSONArray("DLC");
                String [] serversStr = null;
                if (servers != null) serversStr = new String[servers.length()];
                if (servers!= null) for (int i = 0; i < servers.length(); ++i) serversStr[i] = servers.optString(i);

                if (files != null && serversStr != null && minVCode != null) {
                    SaveDlcListToCache(files, vCodeStr, minVCode, serversStr);
                    return true;
                }
            }
        } catch (IOException | JSONException e) {}

        return false;
    }

    void SaveDlcListToCache(JSONObject files, String vCode, String minVCode, String [] servers) {
        // Servers are joined with commas and the last comma removed, matching the split in
        // LoadDlcListFromCache; null arguments leave their stored values untouched, which lets
        // Refresh save only the servers.
        StringBuilder StrServers = new StringBuilder();
        if (servers!= null)
            for (String server : servers)
                StrServers.append(server).append(",");
        if (servers != null)
            StrServers.setLength(StrServers.length() - 1);

        // Serializes writers from the constructor, Refresh and the response handler.
        synchronized (this) {
            SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            if (servers != null)
                editor.putString("DLCServersCache", StrServers.toString());
            if (files != null && vCode != null && minVCode != null) {
                editor.putString("DLCVMinCache", minVCode);
                editor.putString("DLCVCache", vCode);
                editor.putString("DLCCache", files.toString());
            }
            // Stamped on every save, so LoadDlcListFromCache accepts the data only under the same
            // app version.
            editor.putString("DLCAppVersion", Device.APP_VERSION);
            editor.apply();
        }
    }

    boolean LoadDlcListFromCache() {
        // Accepts stored data only if it was written by the same app version, its minimum is not
        // below DLC_MIN_VERSION, and version, list and servers are all present.
        try {
            SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            // if app version is different from saved app version in preferences cache
            if (!preferences.getString("DLCAppVersion", "-1").equals(Device.APP_VERSION)) {
                // Clearing vCode makes the constructor accept an asset of any version and makes
                // Refresh request a new list.
                vCode = null;
                return false;
            }
            // if current version code min is higher than version code saved in preferences cache
            if (Integer.valueOf(preferences.getString("DLCVMinCache", "-1")) < (Integer)parameters.get(Parameters.EKey.DLC_MIN_VERSION))
                return false;

            // Example: stored minimum "3" with DLC_MIN_VERSION 4 rejects the stored list.
            vCode = preferences.getString("DLCVCache", null);
            String DLCCache = preferences.getString("DLCCache", null);
            String ServersCache = preferences.getString("DLCServersCache", null);

            if (vCode == null || DLCCache == null || ServersCache == null) return false;
            servers = ServersCache.split(",");

            JSONObject files = new JSONObject(DLCCache);
            Iterator<?> keys = files.keys();
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                JSONObject data = files.optJSONObject(key);
                DlcObject dlc = new DlcObject(data);
                // Entries are added into the existing map, so the constructor's second load
                // overwrites same-named entries with objects carrying new ids.
                this.dlcs.put(key, dlc);
            }

            return true;
        } catch (JSONException e) {}

        return false;
    }

    private static boolean FileExists(String fileName ) {
        // Any exception while checking counts as not existing.
        boolean exists = false;
        try {
            File file = new File(fileName);
            exists = file.exists();
        } catch( Exception ex ) {
        }
        return exists;
    }

    private static String GetFileHash(String fileName) {
        // The hash is computed while reading through DigestInputStream in 2048-byte chunks and
        // returned as hex; any exception, including a missing file, returns the empty string.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = null;
            try {
                in = new FileInputStream(fileName);
                in = new DigestInputStream(in, digest);

                byte[] tempBuffer = new byte[2048];
                while (in.read(tempBuffer) != -1) {
                }
            } finally {
                in.close();
            }

            return Utils.AsHex(digest.digest());
        } catch (Exception je) {
        }
        return "";
    }

    @Override protected void Refresh(int id, JSONObject data) {
        // refresh list of dlc servers
        long countOfServers = 1;
        // Collects DLC1, DLC2, and so on until the first missing or undecodable key; e.g. DLC1 and
        // DLC2 present gives two servers. The list is saved only when at least one was found.
        List<String> temp = new LinkedList<String>();
        String server = GetDlcFromJson(data, countOfServers++);
        while (server != null) {
            temp.add(server);
            server = GetDlcFromJson(data, countOfServers++);
        }
        if (temp.size() != 0) {
            servers = temp.toArray(new String[temp.size()]);
            SaveDlcListToCache(null, null, null, servers);
        }

        // if it's the first time we connect or the dlc list version has changed
        if (vCode == null || data.optString("DLCV", "0").compareTo(vCode) != 0)
            Communicator().PushTask(
                    new Runnable() {
                        public void run() {
                            UpdateDLC();
                        }
                    }
                    , 0);
    }

    private boolean EnoughSpaceForFile(long fileSizeInBytes) {
        // Free space is available blocks times block size; the long getters exist only from API 18
        // on.
        final StatFs stat = new StatFs(GetPathToDlcFolder());

        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        long availableSpaceInBytes = availableBlocks * blockSize;
        // Strictly greater: exactly as many free bytes as requested returns false.
        return availableSpaceInBytes > fileSizeInBytes;
    }
}
