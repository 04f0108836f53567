/*
 * Keeps one player's save blob in step with a remote save server, working from a private
 * background thread. Public calls such as SetPlayerId, Write, ResolveConflict and Flush only
 * record the request in the shared State under its monitor and call _schedule. _schedule asks
 * _check how long to wait and posts _perform to the worker thread's Handler. _perform marks the
 * module BUSY and tries a write, then a logout, then a login; login and write make a blocking
 * SyncRequest, and results mostly go through GetAdSystem().AddCallback, where state is updated,
 * the listener is told and finish clears BUSY and schedules again. No task starts until a server
 * list from Refresh, RefreshFromCache or a response creates the Connection.
 */
package com.obvovel.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class Saves extends Module
{
    /**
     * Callbacks to the game. Most are invoked from runnables passed to GetAdSystem().AddCallback;
     * OnSavesStateChanged runs on the calling thread whenever SetSaveState is called with async
     * false.
     */
    @Keep
    @SuppressWarnings({"unused", "EmptyMethod"})
    public interface ISaves
    {
        // Posted once, when the first usable server list creates the connection; later lists
        // replace it without this call.
        void OnSavesModuleReady();

        // conflictId is the server's save id and must be passed back unchanged to ResolveConflict;
        // remoteSave is the decompressed server copy, also returned by Read.
        void OnSavesConflict(int conflictId, byte[] remoteSave, int timeStamp, String deviceId);

        // A write request got no parseable response; the unsent save is kept and retried after at
        // least MIN_DELAY.
        void OnSavesConnectionError();

        // Sent after a login succeeds, whether or not the server held a save for this id.
        void OnPlayerConnect(String playerId);

        // Login failed; the next attempt waits at least MIN_DELAY.
        void OnPlayerConnectionError();

        // Sent after the current player is dropped, for a new id, a null id or a reconnect.
        void OnPlayerDisconnect();

        // Only sent when the reported state actually changes; SetSaveState decides when a change
        // is ignored.
        void OnSavesStateChanged(ESaveState newState);
    }

    // Save module states
    @Keep
    @SuppressWarnings({"unused", "EmptyMethod"})
    public enum ESaveState
    {
        // Module is in normal mode and doesn't operate
        IDLE(0),
        // Module is in read only mode and there's no connection with server
        DISCONNECTED(1),
        // Connection with server is being established
        CONNECTING(2),
        // Requested write but waiting because of throttling in normal mode
        WRITE_PENDING(3),
        // Connection with server is established and write process is running
        WRITING(4),
        // Write cannot start because server holds a newer version than local
        CONFLICT(5);

        private final int value;

        ESaveState(final int value)
        {
            this.value = value;
        }

        // Returns the fixed code of the constant, 0 for IDLE up to 5 for CONFLICT.
        public int asInt()
        {
            return value;
        }
    }

    private static final String TAG = "AdSystem: Saves";
    // Minimal time between consecutive refreshes from server
    private static final int MIN_DELAY = 15000;
    // Micro-transaction period
    private static final int BATCH_TIME = 3000;
    // Maximum delay of write since the first unsaved change, in refresh periods
    private static final int MAX_BATCH_MUL = 2;

    /**
     * Bits kept in State.flags. PRESERVE sends the next write with conflict set to 1, FORCE skips
     * the batching delays, CONFLICT blocks writes until ResolveConflict, BUSY marks a running
     * task, RECONNECT forces a logout and login for the same player id.
     */
    enum EFlags
    {
        PRESERVE,
        FORCE,
        CONFLICT,
        BUSY,
        RECONNECT
    }

    /**
     * Only Runnables are posted to this handler, so there are no messages to handle.
     */
    private static class MyHandler extends Handler
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {}
    }

    /**
     * Shared request and server data. Its fields, together with min, max, target, forceMin and
     * scheduled, are changed under synchronized (state), and the same object is the monitor the
     * constructor waits on.
     */
    private class State
    {
        /**
         * The id asked for by SetPlayerId; null asks for a logout.
         */
        private String sRequestedPlayer;
        /**
         * The id currently logged in on the server; it follows sRequestedPlayer only through
         * _login and _logout.
         */
        private String sPlayer;

        /**
         * Device id tied to the server copy: this device's id after a successful write or an
         * empty-cloud login, otherwise the did value from the response.
         */
        private @Nullable String sDID;
        /**
         * Server save id from sid; sent with each write and used as the conflict id.
         */
        private @Nullable Integer iSID;

        /**
         * A save not yet sent; while non-null a write is pending and _logout waits.
         */
        private @Nullable byte[] bLocalSave;
        /**
         * The last known server copy, an empty array when the cloud held none, null while logged
         * out.
         */
        private @Nullable byte[] bRemoteSave;

        /**
         * Value of t from the last response that set it, 0 when absent.
         */
        private int iTimestamp;

        private EnumSet<EFlags> flags;

        protected State()
        {
            sRequestedPlayer = null;
            sPlayer = null;
            sDID = null;
            iSID = null;
            bLocalSave = null;
            bRemoteSave = null;
            iTimestamp = 0;
            flags = EnumSet.noneOf(EFlags.class);
        }
    }

    /**
     * Worker thread that owns the Looper on which every task runs. It creates handler and then
     * notifies the constructor, so handler exists before the constructor goes on.
     */
    private final Thread thread = new Thread(new Runnable() {
        @Override
        public void run()
        {
            Looper.prepare();

            handler = new MyHandler();

            // The constructor holds this monitor from start() until wait() releases it, so this
            // notify cannot run before the wait and be lost.
            synchronized (state) {
                state.notify();
            }

            Looper.loop();
        }
    });

    private final State state = new State();
    /**
     * May be null; every call on it is guarded.
     */
    private final @Nullable ISaves listener;

    /**
     * Null until the first valid server list; while null, _check reports nothing to do.
     */
    private @Nullable Connection connection = null;
    private @Nullable Handler handler = null;

    /**
     * Earliest time, in elapsedRealtime ms, for the next batched write: one srefresh after the
     * last login or write response.
     */
    private long min = 0;
    /**
     * Deadline for a pending save, set on the first unsaved change and reset to 0 after each
     * request; 0 means no deadline yet.
     */
    private long max = 0;
    /**
     * End of the current batch window, moved BATCH_TIME past every Write or ResolveConflict.
     */
    private long target = 0;
    /**
     * Back-off time after a failure; every task, forced ones too, waits until it passes.
     */
    private long forceMin = 0;

    /**
     * The single Runnable now posted to handler, kept so a new schedule can cancel it.
     */
    private @Nullable Runnable scheduled = null;

    /**
     * Server Stamp from the last response; 0 until one arrives.
     */
    private long currentStamp = 0;
    /**
     * elapsedRealtime when currentStamp was taken, used to move it forward.
     */
    private long stampUpdate = 0;

    /**
     * Refresh period in ms from config, never below MIN_DELAY.
     */
    private long srefresh = MIN_DELAY;

    /**
     * Last state reported to the listener.
     */
    private ESaveState saveState = ESaveState.DISCONNECTED;

    @Keep
    public Saves(final @NonNull Communicator communicator, final @Nullable ISaves listener)
    {
        super(communicator, "Saves");
        this.listener = listener;
        // Starts the worker and blocks until its notify, so handler is set before any method can
        // schedule.
        synchronized (state) {
            thread.start();
            try {
                state.wait();
            } catch (InterruptedException ignored) {}
        }
        PostInit();
    }

    //---------------------------------------
    // Player
    //---------------------------------------

    @Keep
    public boolean IsPlayerSet()
    {
        synchronized (state) {
            return state.sPlayer != null;
        }
    }

    @Keep
    public boolean IsConflictPending()
    {
        synchronized (state) {
            return state.flags.contains(EFlags.CONFLICT);
        }
    }

    @Keep
    public boolean IsSavePending()
    {
        synchronized (state) {
            return state.bLocalSave != null;
        }
    }

    @Keep
    public void SetPlayerId(@Nullable String sNewPlayer)
    {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Preconnecting with player id: " + sNewPlayer);
        }

        // Only records the wish; the actual logout and login run later on the worker thread in
        // _perform.
        synchronized (state) {
            state.sRequestedPlayer = sNewPlayer;
            // Asking again for the player already logged in sets RECONNECT, which makes _logout
            // and then _login run for the same id.
            if (state.sRequestedPlayer != null && state.sRequestedPlayer.equals(state.sPlayer)) {
                state.flags.add(EFlags.RECONNECT);
            }
            _schedule();
        }
    }

    /**
     * Requests a logout; it only happens once any pending save has been written.
     */
    @Keep
    public void UnsetPlayerId()
    {
        SetPlayerId(null);
    }

    @Keep
    public @NonNull byte[] Read()
    {
        synchronized (state) {
            // Valid only while a player is logged in; the server copy is null otherwise and the
            // assertion throws.
            Assert.assertNotNull(state.bRemoteSave);
            return state.bRemoteSave;
        }
    }

    @Keep
    public @NonNull String GetDeviceId()
    {
        synchronized (state) {
            // Set together with the server copy, so this fails the same way while logged out.
            Assert.assertNotNull(state.sDID);
            return state.sDID;
        }
    }

    @Keep
    public long GetTimestamp()
    {
        synchronized (state) {
            // The server's t value, widened to long.
            return state.iTimestamp;
        }
    }

    @Keep
    public long GetLastResponseTimestamp()
    {
        return currentStamp;
    }

    @Keep
    public long GetServerTime()
    {
        // Read once so the check and the sum use the same value.
        final long stamp = currentStamp;
        if (stamp != 0) {
            // Adds the whole seconds passed since the response: with Stamp 1000 and 2500 ms
            // elapsed, this gives 1000 + 2 = 1002.
            return (SystemClock.elapsedRealtime() - stampUpdate) / 1000 + stamp;
        } else {
            return 0;
        }
    }

    @Keep
    public void Write(byte[] bSave)
    {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Requested write for " + Arrays.toString(bSave));
        }

        synchronized (state) {
            // Each check throws RuntimeException; a write is only accepted for the player that is
            // both logged in and still requested.
            if (!IsPlayerSet()) {
                throw new RuntimeException("Cannot write while not connected.");
            }
            if (IsConflictPending()) {
                throw new RuntimeException("Cannot write while conflict is pending.");
            }
            if (!state.sPlayer.equals(state.sRequestedPlayer)) {
                throw new RuntimeException("Cannot write while not connected to server with the latest player id.");
            }

            // A newer Write replaces an older unsent one, so only the last save of a batch is
            // sent.
            state.bLocalSave = bSave;
            // Not forced, so this does not replace a CONNECTING report.
            SetSaveState(ESaveState.WRITE_PENDING, false, true);

            // Example: with srefresh 15000 and the first change at time T, the save is due by T +
            // 30000 at the latest, even if writes keep coming.
            if (max == 0) {
                max = SystemClock.elapsedRealtime() + srefresh * MAX_BATCH_MUL;
            }
            // Each write pushes the batch end 3000 ms later; _check uses the smaller of target and
            // max.
            target = SystemClock.elapsedRealtime() + BATCH_TIME;

            _schedule();
        }
    }

    @Keep
    public void ResolveConflict(int conflictId, @NonNull byte[] bSave, boolean useLocal,
                                boolean auto_resolve)
    {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Requested" + (useLocal ? " local " : " ") + "conflict(" + conflictId + ") resolution with " + Arrays.toString(bSave));
        }

        synchronized (state) {
            // Also holds the conflict id, which is set before CONFLICT is raised.
            Assert.assertNotNull(state.iSID);

            if (!IsConflictPending()) {
                throw new RuntimeException("No conflict to resolve.");
            }
            // Compares against the sid from the conflicting response.
            if (conflictId != state.iSID) {
                throw new RuntimeException("Conflict id does not match.");
            }

            // bSave is stored as is; useLocal only changes the log line.
            state.bLocalSave = bSave;
            if (auto_resolve) {
                // PRESERVE makes _write send conflict 1 with this save.
                state.flags.add(EFlags.PRESERVE);
            }
            // Clearing CONFLICT lets Write and _write proceed again.
            state.flags.remove(EFlags.CONFLICT);
            SetSaveState(ESaveState.WRITE_PENDING, false, true);

            if (max == 0) {
                max = SystemClock.elapsedRealtime() + srefresh * MAX_BATCH_MUL;
            }
            target = SystemClock.elapsedRealtime() + BATCH_TIME;

            _schedule();
        }
    }

    @Keep
    public void Flush()
    {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Forcing write to server");
        }

        synchronized (state) {
            // Nothing to push without a logged in player and a pending save.
            if (state.sPlayer == null || state.bLocalSave == null) {
                return;
            }
            if (state.flags.contains(EFlags.CONFLICT)) {
                return;
            }
            // FORCE makes _check skip target, max and min, leaving only forceMin.
            state.flags.add(EFlags.FORCE);

            _schedule();
        }
    }

    //---------------------------------------
    // Compression
    //---------------------------------------

    private @NonNull byte[] compress(@NonNull byte[] input)
    {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Original: " + input.length);
        }

        // The default Deflater writes zlib format, which decompress reads back through its
        // non-gzip branch.
        final Deflater deflater = new Deflater();
        deflater.setInput(input);
        // Capacity hint only; the stream grows as needed.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        deflater.finish();
        final byte[] buffer = new byte[1024];
        // finish() was called first, so deflate keeps producing output until the whole input is
        // flushed and finished() turns true.
        while (!deflater.finished()) {
            final int count = deflater.deflate(buffer);
            bos.write(buffer, 0, count);
        }
        byte[] output = bos.toByteArray();

        // Frees the native zlib state.
        deflater.end();
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Compressed: " + output.length);
        }
        return output;
    }

    private @NonNull byte[] decompress(@NonNull byte[] input)
    {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Original: " + input.length);
        }

        Inflater inflater;
        int offset;
        int len;
        // Gzip data is recognised by its two magic bytes, low byte first; 18 is the fixed 10-byte
        // header plus the 8-byte trailer.
        if (input.length >= 18 && input[0] == (byte) GZIPInputStream.GZIP_MAGIC && input[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
            // Raw inflater, since header and trailer are skipped by hand: for a 30-byte gzip input
            // it inflates bytes 10 to 21, 12 bytes in all.
            inflater = new Inflater(true);
            offset = 10;
            len = input.length - 10 - 8;
        } else {
            // zlib-wrapped data as written by compress.
            inflater = new java.util.zip.Inflater();
            offset = 0;
            len = input.length;
        }
        inflater.setInput(input, offset, len);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        final byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int count;
            try {
                count = inflater.inflate(buffer);
            } catch (DataFormatException e) {
                inflater.end();
                // Corrupt data yields an empty array, the same value used for an empty save.
                return "".getBytes();
            }
            // Empty or truncated data leaves nothing to inflate, and is read as corrupt.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end();
                return "".getBytes();
            }
            bos.write(buffer, 0, count);
        }
        byte[] output = bos.toByteArray();

        inflater.end();
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Decompressed: " + output.length);
        }
        return output;
    }

    //---------------------------------------
    // Tasks
    //---------------------------------------

    private boolean _login(final @NonNull Runnable finish)
    {
        // Login sends a save request with an empty save; the server answers OK when it has no save
        // for this id, or fail with sid and its save when it has one.
        Assert.assertNotNull(connection);

        final String pid;

        synchronized (state) {
            // Nothing to do without a requested id, or while a player is still logged in, since
            // _logout must clear sPlayer first.
            if (state.sRequestedPlayer == null) {
                return false;
            }
            if (state.sPlayer != null) {
                return false;
            }
            pid = state.sRequestedPlayer;

            // Forced, so the listener sees CONNECTING whatever was shown before.
            SetSaveState(ESaveState.CONNECTING, true, true);
        }

        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Connecting with player id: " + pid);
            Log.d(TAG, "Loading player data for: " + pid);
        }

        final JSONObject object = new JSONObject();
        Utils.JSONPut(object, "cm", "save");
        Utils.JSONPut(object, "uid", pid);
        // The hash of empty bytes matches the empty save field.
        Utils.JSONPut(object, "sh", hash("".getBytes()));
        Utils.JSONPut(object, "save", "");

        // Blocks this worker thread until the server answers; null when the request failed.
        final String sResult = connection.SyncRequest(new Request.Data(object));

        synchronized (state) {
            // Any answer, or none, starts a new srefresh wait before the next batched write and
            // drops the deadline.
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }

        final JSONObject json = sResult != null ? Utils.JSONParse(sResult) : null;

        // No answer or unparseable JSON counts as a failed login.
        if (json == null) {
            onLoginFailed(finish);
            return true;
        }

        // Responses may carry a new server list.
        updateServersListFromJson(json);

        // optLong gives 0 when Stamp is missing.
        currentStamp = json.optLong("Stamp");
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = json.optString("status", "Unknown");

        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Status: " + status);
        }

        switch (status) {
            // Empty cloud: the remote copy becomes an empty array and the device id is this
            // device's.
            case "OK":
                if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "No save in cloud");
                    Log.d(TAG, "Connected successfully.");
                }
                //noinspection Convert2Lambda
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run()
                    {
                        synchronized (state) {
                            state.sPlayer = pid;
                            state.iSID = Utils.OptIntFormJson(json, "sid", 0);
                            state.bRemoteSave = "".getBytes();
                            state.iTimestamp = Utils.OptIntFormJson(json, "t", 0);
                            state.sDID = Communicator().GetDeviceID();

                            state.flags.remove(EFlags.RECONNECT);
                        }
                        if (listener != null) {
                            listener.OnPlayerConnect(pid);
                        }
                        SetSaveState(ESaveState.IDLE, true, false);
                        finish.run();
                    }
                });
                return true;
            case "fail":
                // A fail with sid means the server holds a save for this id; without sid the login
                // fails.
                if (json.has("sid")) {
                    final String saveStr = json.optString("save", "");
                    final byte[] save;
                    // An empty save field stands for an empty save; a save that cannot be
                    // Base64-decoded or inflated also ends up empty.
                    if (saveStr.length() == 0) {
                        save = "".getBytes();
                    } else {
                        byte[] tmp;
                        try {
                            tmp = Base64.decode(saveStr);
                        } catch (Base64DecoderException e) {
                            tmp = "".getBytes();
                        }
                        save = decompress(tmp);
                    }
                    //noinspection Convert2Lambda
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run()
                        {
                            synchronized (state) {
                                state.sPlayer = pid;
                                state.iSID = Utils.OptIntFormJson(json, "sid", 0);
                                state.bRemoteSave = save;
                                state.iTimestamp = Utils.OptIntFormJson(json, "t", 0);
                                // Here the device id comes from the response rather than this
                                // device.
                                state.sDID = json.optString("did", "");
                                state.flags.remove(EFlags.RECONNECT);
                            }
                            if (listener != null) {
                                listener.OnPlayerConnect(pid);
                            }
                            SetSaveState(ESaveState.IDLE, true, false);
                            finish.run();
                        }
                    });
                    return true;
                } else {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.d(TAG, "No save in cloud");
                    }
                }
                break;
            default:
                break;
        }

        // Reached for any status other than OK or fail with sid.
        onLoginFailed(finish);
        return true;
    }

    private boolean _logout(final @NonNull Runnable finish)
    {
        // Logs out the current player locally, without a server request.
        final String pid;

        synchronized (state) {
            if (state.sPlayer == null) {
                return false;
            }
            // A pending save is written under the old player first, since _perform tries _write
            // before _logout.
            if (state.bLocalSave != null) {
                return false;
            }
            // Stays logged in while the same id is still requested, unless RECONNECT asks for a
            // fresh login.
            if (state.sPlayer.equals(state.sRequestedPlayer)
                    && !state.flags.contains(EFlags.RECONNECT)) {
                return false;
            }
            pid = state.sPlayer;
        }

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Disconnecting with player id: " + pid);
        }

        //noinspection Convert2Lambda
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run()
            {
                synchronized (state) {
                    state.sPlayer = null;
                    state.iSID = null;
                    state.sDID = null;
                    state.bRemoteSave = null;

                    // FORCE and PRESERVE belong to the old player's save and are dropped with the
                    // login.
                    state.flags.removeAll(Arrays.asList(
                        EFlags.RECONNECT,
                        EFlags.FORCE,
                        EFlags.PRESERVE,
                        EFlags.CONFLICT));
                }
                if (listener != null) {
                    listener.OnPlayerDisconnect();
                }
                // Forced, so the listener sees DISCONNECTED even over CONNECTING or WRITE_PENDING.
                SetSaveState(ESaveState.DISCONNECTED, true, false);
                finish.run();
            }
        });
        return true;
    }

    private boolean _write(final @NonNull Runnable finish)
    {
        // Sends the pending save; a fail with sid from the server is treated as a conflict.
        final byte[] pending;
        final boolean auto_resolve;
        final boolean forced;

        synchronized (state) {
            if (state.sPlayer == null) {
                return false;
            }
            if (state.bLocalSave == null) {
                return false;
            }
            if (state.flags.contains(EFlags.CONFLICT)) {
                return false;
            }
            // Taking the save and clearing bLocalSave lets Write queue a newer save while this
            // request runs.
            pending = state.bLocalSave;
            state.bLocalSave = null;
            // The flags are read now and cleared, so a failure can give them back through
            // restoreUnsaved.
            auto_resolve = state.flags.contains(EFlags.PRESERVE);
            forced = state.flags.contains(EFlags.FORCE);
            state.flags.removeAll(Arrays.asList(
                EFlags.PRESERVE,
                EFlags.FORCE));
            SetSaveState(ESaveState.WRITING, true, true);
        }

        Assert.assertNotNull(connection);

        // Save bytes are deflated, then Base64 encoded; the MD5 hex of the encoded text goes in
        // sh.
        String encoded = Base64.encode(compress(pending));
        final String _hash;
        try {
            _hash = Utils.AsHex(MessageDigest.getInstance("MD5").digest(encoded.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        final JSONObject object = new JSONObject();
        Utils.JSONPut(object, "cm", "save");
        Utils.JSONPut(object, "uid", state.sPlayer);
        Utils.JSONPut(object, "sh", _hash);
        Utils.JSONPut(object, "save", encoded);

        // The last known sid is sent as a string; it is omitted while none is known.
        if (state.iSID != null) {
            Utils.JSONPut(object, "sid", state.iSID.toString());
        }

        // Set by ResolveConflict with auto_resolve.
        if (auto_resolve) {
            Utils.JSONPut(object, "conflict", "1");
        }

        final String sResult = connection.SyncRequest(new Request.Data(object));

        synchronized (state) {
            // Same timing reset as after login.
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }

        final JSONObject json = sResult != null ? Utils.JSONParse(sResult) : null;

        if (json == null) {
            // No answer: the save is put back and a connection error reported.
            restoreUnsaved(pending, auto_resolve, forced);
            //noinspection Convert2Lambda
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnSavesConnectionError();
                    }
                    SetSaveState(ESaveState.IDLE, true, false);
                    finish.run();
                }
            });
            return true;
        }

        updateServersListFromJson(json);

        currentStamp = json.optLong("Stamp");
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = json.optString("status", "Unknown");

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Status: " + status);
        }

        switch (status) {
            case "OK":
                //noinspection Convert2Lambda
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run()
                    {
                        final boolean todo_sync;
                        synchronized (state) {
                            state.iSID = Utils.OptIntFormJson(json, "sid", 0);
                            // The sent bytes become the known server copy.
                            state.bRemoteSave = pending;
                            state.iTimestamp = Utils.OptIntFormJson(json, "t", 0);
                            state.sDID = Communicator().GetDeviceID();
                            // A Write made during the request leaves a save pending, so the state
                            // goes back to WRITE_PENDING instead of IDLE.
                            todo_sync = state.bLocalSave != null;

                            if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                Log.d(TAG, "Saved successfully. New sid: " + state.iSID);
                            }
                        }

                        SetSaveState(todo_sync ? ESaveState.WRITE_PENDING : ESaveState.IDLE, true, false);
                        finish.run();
                    }
                });
                break;
            case "fail":
                // fail with sid is a conflict and carries the server's save.
                if (json.has("sid")) {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.d(TAG, "Conflict while saving");
                    }
                    final byte[] save;
                    try {
                        // Unlike login, a Base64 error here throws.
                        save = decompress(Base64.decode(json.optString("save", "")));
                    } catch (Base64DecoderException e) {
                        throw new RuntimeException(e);
                    }
                    //noinspection Convert2Lambda
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run()
                        {
                            synchronized (state) {
                                state.bRemoteSave = save;
                                state.iSID = Utils.OptIntFormJson(json, "sid", 0);
                                state.sDID = json.optString("did", "");
                                state.iTimestamp = Utils.OptIntFormJson(json, "t", 0);
                                // The sent save was already taken out; this also drops any save
                                // written while the request was running.
                                state.bLocalSave = null;

                                // CONFLICT now blocks Write, Flush and _write until
                                // ResolveConflict.
                                state.flags.add(EFlags.CONFLICT);
                            }
                            if (listener != null) {
                                listener.OnSavesConflict(state.iSID, state.bRemoteSave,
                                    state.iTimestamp, state.sDID);
                            }
                            SetSaveState(ESaveState.CONFLICT, true, false);
                            finish.run();
                        }
                    });
                    return true;
                } else {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.d(TAG, "Unknown status");
                    }
                }
                // A fail without sid is handled like an unknown status: the save is put back, and
                // the state change and finish run right away on the worker thread rather than
                // through AddCallback.
                restoreUnsaved(pending, auto_resolve, forced);
                SetSaveState(ESaveState.IDLE, true, false);
                finish.run();
                break;
            default:
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Unknown status");
                }
                restoreUnsaved(pending, auto_resolve, forced);
                SetSaveState(ESaveState.IDLE, true, false);
                finish.run();
            break;
        }
        return true;
    }

    // A save the server did not take, for a connection error or a refusal, is put back so it is
    // not lost.
    private void restoreUnsaved(final byte[] pending, final boolean auto_resolve, final boolean forced)
    {
        // Only restores when no newer save was written meanwhile; a newer save wins and the old
        // one is dropped.
        synchronized (state) {
            if (state.bLocalSave == null) {
                state.bLocalSave = pending;
                if (auto_resolve) {
                    state.flags.add(EFlags.PRESERVE);
                }
                if (forced) {
                    state.flags.add(EFlags.FORCE);
                }
            }

            // Every failed write delays the next task by at least MIN_DELAY, forced ones included.
            forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
        }
    }

    // Returns -1 if no tasks pending
    // Returns delay ms if tasks should be delayed
    // Returns 0 if tasks should be started instantly
    private long _check()
    {
        synchronized (state) {
            // Every task but a logout needs the server list; its arrival schedules again.
            if (connection == null) {
                return -1;
            }
            // FORCE and RECONNECT skip batching: the task runs as soon as forceMin passes.
            final EnumSet<EFlags> prevent = EnumSet.of(
                EFlags.FORCE,
                EFlags.RECONNECT);

            if (!Collections.disjoint(prevent, state.flags)) {
                return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
            }

            // A logout is needed.
            if (state.sRequestedPlayer == null && state.sPlayer != null) {
                return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
            }

            // A login is needed, or a logout before switching to another id.
            if (state.sRequestedPlayer != null && !state.sRequestedPlayer.equals(state.sPlayer)) {
                return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
            }

            // Logged in as requested with nothing to send.
            if (state.bLocalSave == null) {
                return -1;
            }

            // Batched write: the window end, capped by the deadline, but not before min or
            // forceMin. With now T, target T+3000, max T+30000, min T+10000 and forceMin 0,
            // min(target, max) is T+3000, raised to T+10000, so the delay is 10000 ms.
            return Math.max(Math.max(Math.max(
                    Math.min(target, max),
                    min),
                    forceMin) - SystemClock.elapsedRealtime(),
                0);
        }
    }

    private void _schedule()
    {
        synchronized (state) {
            // A running task reschedules through finish, so nothing is posted now.
            if (state.flags.contains(EFlags.BUSY)) {
                return;
            }
            long delay = _check();
            if (delay < 0) {
                return;
            }
            _schedule(delay);
        }
    }

    private void _schedule(final long delay)
    {
        Assert.assertNotNull(handler);

        synchronized (state) {
            // At most one run is posted: a newer schedule cancels the old one.
            if (scheduled != null) {
                handler.removeCallbacks(scheduled);
                scheduled = null;
            }

            if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Scheduling after " + delay * 0.001 + " seconds");
            }

            //noinspection Convert2Lambda
            scheduled = new Runnable() {
                @Override
                public void run()
                {
                    synchronized (state) {
                        // Only clears the field if no newer Runnable replaced this one.
                        if (scheduled == this) {
                            scheduled = null;
                        }
                    }
                    // Runs on the worker thread, outside the lock.
                    _perform();
                }
            };
            handler.postDelayed(scheduled, delay);
        }
    }

    private void _perform()
    {
        synchronized (state) {
            // Checked again because state may have changed since posting.
            if (state.flags.contains(EFlags.BUSY)) {
                return;
            }

            long delay = _check();
            if (delay < 0) {
                return;
            }
            // Too early, for instance because a later Write pushed target: post again with the new
            // delay.
            if (delay > 0) {
                _schedule(delay);
                return;
            }
            // Set before leaving the lock, so only one task runs at a time.
            state.flags.add(EFlags.BUSY);
        }

        //noinspection Convert2Lambda
        final Runnable finish = new Runnable() {
            @Override
            public void run()
            {
                // Every task path ends here, directly or from a queued callback; it clears BUSY
                // and plans the next task.
                synchronized (state) {
                    state.flags.remove(EFlags.BUSY);
                    _schedule();
                }
            }
        };

        // Each task returns false when it has nothing to do and true once it owns finish; writes
        // go first so a pending save reaches the server before a logout.
        if (_write(finish)) {
            return;
        }

        if (_logout(finish)) {
            return;
        }

        if (_login(finish)) {
            return;
        }

        // No task applied, so BUSY is cleared at once.
        finish.run();
    }

    //-----------------------------------------
    // Connection
    //-----------------------------------------

    private @NonNull String hash(@NonNull byte[] value)
    {
        try {
            // MD5 hex of the raw bytes; Assert.fail throws, so the null return is never reached.
            return Utils.AsHex(MessageDigest.getInstance("MD5").digest(value));
        } catch (NoSuchAlgorithmException x) {
            Assert.fail("MD5 not supported");
            return null;
        }
    }

    private void updateServersListFromJson(final @NonNull JSONObject json)
    {
        JSONArray sv;

        try {
            // A missing or wrongly typed SV leaves the connection as it is.
            sv = json.getJSONArray("SV");
        } catch (JSONException e) {
            return;
        }

        if (sv.length() == 0) {
            return;
        }

        final List<URL> servers = new ArrayList<>();

        // Each entry is a Base64 string; entries that are not strings, fail to decode or make no
        // valid URL are skipped.
        for (int i = 0; i != sv.length(); ++i) {
            String addr;
            try {
                addr = sv.getString(i);
            } catch (JSONException e) {
                continue;
            }

            final byte[] decoded;
            try {
                decoded = Base64.decode(addr);
            } catch (Base64DecoderException e) {
                continue;
            }
            addr = new String(decoded, Charset.forName("UTF-8"));

            // The fixed path is appended to each decoded base.
            addr += "/UDS/update_hd.php";

            URL url;
            try {
                url = new URL(addr);
            } catch (MalformedURLException e) {
                continue;
            }

            servers.add(url);
        }

        // With no usable entry the old server list stays.
        if (servers.size() == 0) {
            return;
        }

        final boolean updateClient;

        // Checked before the replacement to know whether this is the first list.
        if (connection != null) {
            updateClient = false;
        } else {
            updateClient = true;
        }
        // Each usable list replaces the connection.
        connection = new Connection(servers.toArray(new URL[servers.size()]));
        // Only the first connection wakes the scheduler, since _check returned -1 until now, and
        // tells the listener the module is ready.
        if (updateClient) {
            _schedule();
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnSavesModuleReady();
                    }
                }
            });
        }
    }

    private void onLoginFailed(final @NonNull Runnable finish)
    {
        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Couldn't connect");
        }

        //noinspection Convert2Lambda
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run()
            {
                synchronized (state) {
                    // Delays the next login attempt by MIN_DELAY.
                    forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
                }
                if (listener != null) {
                    listener.OnPlayerConnectionError();
                }
                // Forced, replacing the CONNECTING report.
                SetSaveState(ESaveState.DISCONNECTED, true, false);
                finish.run();
            }
        });
    }

    //-----------------------------------------
    // General
    //-----------------------------------------

    private void SetSaveState(final ESaveState state, final boolean force, boolean async)
    {
        //noinspection Convert2Lambda
        Runnable invoke = new Runnable() {
            @Override
            public void run()
            {
                // Compared and set under the lock; the listener is called after it is released.
                synchronized (Saves.this.state) {
                    if (saveState == state) {
                        return;
                    }
                    // A non-forced change is ignored while CONNECTING or WRITE_PENDING is shown;
                    // only Write and ResolveConflict make non-forced changes, and every task
                    // result is forced.
                    if (force ||
                        (saveState != ESaveState.CONNECTING && saveState != ESaveState.WRITE_PENDING)) {
                        saveState = state;
                    } else {
                        return;
                    }
                }
                if (listener != null) {
                    listener.OnSavesStateChanged(state);
                }
            }
        };

        // Calls made before or during a task pass true and report through the AdSystem callback
        // queue; the others pass false and report on the current thread.
        if (async) {
            GetAdSystem().AddCallback(invoke);
        } else {
            invoke.run();
        }
    }

    @Override
    protected void Refresh(int refreshId, @NonNull JSONObject json)
    {
        updateServersListFromJson(json);

        // srefresh may come as a number or a numeric string; anything else is ignored.
        final Object value = json.opt("srefresh");
        Integer refreshValue = null;
        if (value instanceof Number) {
            refreshValue = ((Number)value).intValue();
        } else if (value instanceof String) {
            try {
                refreshValue = Integer.valueOf((String)value);
            } catch (NumberFormatException ignored) {}
        }
        if (refreshValue != null) {
            // Floored at MIN_DELAY: 5000 becomes 15000, 20000 stays 20000. The new value is used
            // from the next request on.
            this.srefresh = Math.max(refreshValue, MIN_DELAY);
        }
    }

    @Override
    protected void RefreshFromCache(final JSONObject config, long time_prev, long time_current)
    {
        // Cached config only updates the server list; srefresh keeps its current value.
        updateServersListFromJson(config);
    }
}
