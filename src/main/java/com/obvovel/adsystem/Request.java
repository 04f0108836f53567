/*
 * Sends one request body over HTTP through a Connection, trying its addresses in turn and retrying
 * after timeouts. It can run blocking (Sync, SyncWithoutValidation) or on a worker thread (Start)
 * that reports through a Listener. Data builds the body: either a raw string, or a JSON object
 * filled in from process-wide defaults. The body is built once in the constructor. SendRequest
 * then walks address indexes starting from the index field, asking the Connection for each
 * connection until one answers, the retries run out or the thread is interrupted. Each response is
 * a pair of body and Content-Hash header, handed to Connection.Validate.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@Keep
public class Request
{

    /**
     * Callbacks for Start, all called on the request's worker thread. The defaults do nothing, and
     * OnResponseReceived returns true so validation goes ahead.
     */
    @Keep
    public static class Listener
    {
        protected boolean OnResponseReceived(final Pair<String, String> pair) {return true;}
        protected void OnResponseValidationFailed(final Pair<String, String> pair) {}
        protected void OnResponseValidated(final String response) {}
        protected void OnRequestFailed(final Error error) {}
        protected void OnRequestCanceled() {}
    }



    /**
     * Builds the request body. A raw string, when set, is sent as it is; otherwise the JSON object
     * is sent, merged with the shared defaults unless addDefaults is false.
     */
    @Keep
    public static class Data
    {
        /**
         * Shared by every Data in the process. Build reads it, and only the two static methods
         * below replace it.
         */
        static JSONObject _defaultData = new JSONObject();

        private boolean addDefaults = true;
        private String rawData = null;
        private JSONObject data = new JSONObject();



        static void ResetDefaultData(final JSONObject data)
        {
            // A null argument clears the defaults; otherwise they become a copy, so later edits to
            // the caller's object don't reach them.
            _defaultData = data == null ? new JSONObject() : Utils.JSONCopy(data);
        }
        static void ApplyDefaultData(final JSONObject data)
        {
            // Keys in the new object win, and only missing keys are filled from the old defaults;
            // the new object itself is modified and kept. For example, defaults {"a":1,"b":2}
            // applied with {"b":5} become {"b":5,"a":1}.
            _defaultData = Utils.JSONExtend(_defaultData, data, true);
        }


        @Keep public Data() {}
        @Keep public Data(final String data) {rawData = data;}
        @Keep public Data(final JSONObject data) {this.data = data;}
        @Keep public Data(final JSONObject data, final boolean addDefaults)
        {
            this.data = data;
            this.addDefaults = addDefaults;
        }

        @Keep
        public void SetData(final JSONObject data)
        {
            this.data = data == null ? new JSONObject() : data;
        }
        @Keep
        public void SetRawData(final String data)
        {
            rawData = data;
        }
        @Keep
        public void SetAddDefaults(final boolean value)
        {
            addDefaults = value;
        }


        @Keep
        public String Build()
        {
            // The JSON path leaves data itself untouched, since JSONExtend copies it first: data
            // {"b":5} with defaults {"a":1,"b":2} sends {"b":5,"a":1}.
            return rawData != null ? rawData : (addDefaults ? Utils.JSONExtend(_defaultData, data) : data).toString();
        }
    }



    @Keep
    public enum ECode {
        TIMEOUT(0),
        NO_INTERNET(1),
        CANNOT_CONNECT(2),
        UNRESOLVED_HOST(3),
        UNKNOWN(4);


        private final int value;
        ECode(final int value) {this.value = value;}
        public int asInt() {return value;}
    }



    private final Connection asConnection;
    private final String requestString;
    private Listener listener = null;
    private Thread thread = null;
    /**
     * Address index passed to BuildUrlConnection. It is not reset between sends, so a later send
     * on the same Request starts from its current value.
     */
    private int index = 0;
    /**
     * Timeouts still allowed before one is passed on. -1 and other negative values never count
     * down, so timeouts are retried until canceled; 0 passes the first timeout on.
     */
    private int retryCount = -1;

    @Keep
    public Request(final Data data, final Connection connection)
    {
        asConnection = connection;
        // Built once here, so changes to the Data or to the shared defaults after this point don't
        // change what this request sends.
        requestString = data.Build();
    }


    @Keep
    public void SetListener(final Listener listener)
    {
        this.listener = listener;
    }

    @Keep
    public void SetRetryCount(final int value)
    {
        retryCount = value;
    }


    @Keep
    @Nullable
    public String Sync()
    {
        final Pair<String, String> response = SyncWithoutValidation();
        if (response == null) return null;
        // Returns null when the send failed; otherwise whatever Validate makes of the response,
        // which Start treats as a failed validation when it is null.
        return asConnection.Validate(response);
    }

    @Keep
    @Nullable
    public Pair<String, String> SyncWithoutValidation()
    {
        try
        {
            return SendRequest();
        }
        catch (final IOException ex)
        {
            // Every IOException ends up here, whether an address failure, timeouts past the retry
            // count or a cancel, so callers can't tell them apart.
            return null;
        }
    }

    @Keep
    public void Start()
    {
        // A new thread is made on each call and kept for Cancel. Besides OnResponseReceived, at
        // most one outcome callback runs per send.
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Pair<String, String> response;
                try
                {
                    // SocketTimeoutException extends InterruptedIOException, so it has to be
                    // caught first for a timeout past the retry count to count as a failure rather
                    // than a cancel.
                    response = SendRequest();
                }
                catch(final SocketTimeoutException ex)
                {
                    // Each callback reads the listener once, as another thread may clear it.
                    final Listener current = listener;
                    if (current != null) current.OnRequestFailed(new Error("Couldn't get response", ex));
                    listener = null;
                    return;
                }
                catch(final InterruptedIOException ex)
                {
                    final Listener current = listener;
                    if (current != null) current.OnRequestCanceled();
                    listener = null;
                    return;
                }
                catch(final IOException ex)
                {
                    final Listener current = listener;
                    if (current != null) current.OnRequestFailed(new Error("Couldn't get response", ex));
                    listener = null;
                    return;
                }

                // The listener is read once here as well, so the response callbacks below all go
                // to the same listener.
                final Listener current = listener;
                if (current == null) return;
                // Returning false leaves the response unvalidated and ends the send with no
                // further callback.
                if (!current.OnResponseReceived(response)) return;

                final String data = asConnection.Validate(response);
                if (data != null) current.OnResponseValidated(data);
                else current.OnResponseValidationFailed(response);
            }
        });
        thread.start();
    }

    @Keep
    public void Cancel()
    {
        // Does nothing before Start. The interrupt is seen by the loop check in SendRequest before
        // the next address or retry, which then ends the send as a cancel.
        if (thread == null) return;
        thread.interrupt();
    }


    @NonNull
    private Pair<String, String> SendRequest() throws IOException
    {
        // A null connection means the Connection has no address at this index, which the loop
        // reports before any write.
        HttpURLConnection connection = asConnection.BuildUrlConnection(requestString, index);

        // Thread.interrupted also clears the flag, so an interrupted send ends here once rather
        // than leaving the thread marked.
        while (!Thread.interrupted())
        {
            if (connection == null) throw new IOException("No addresses provided");
            boolean timedOut = false;
            IOException failure = null;
            try
            {
                // Written here, so an address that cannot be reached moves on to the next one.
                connection.getOutputStream().write(requestString.getBytes());
                // A 504 goes through the timeout handling below, so it counts against retryCount
                // like a socket timeout.
                if (connection.getResponseCode() == 504) throw new SocketTimeoutException("504 Gateway timeout");
                // The second element is the Content-Hash header, or an empty string when the
                // response has none.
                return Pair.create(Utils.InputStreamToString(connection.getInputStream()), connection.getHeaderField("Content-Hash") != null ? connection.getHeaderField("Content-Hash") : "");
            }
            catch (final SocketTimeoutException ex)
            {
                // With retryCount 2, the first two timeouts are retried and the third is thrown;
                // with -1, every timeout is retried.
                if (retryCount == 0) throw ex;
                if (retryCount > 0) --retryCount;
                timedOut = true;
            }
            // Any other failure moves on to the next address
            catch (final IOException ex) { failure = ex; }

            // Any failed attempt, timeout or not, moves to the next address, so a retry after a
            // timeout also uses the next address.
            ++index;
            connection = asConnection.BuildUrlConnection(requestString, index);
            if (connection != null) continue;

            // Addresses are only restarted from the first one after a timeout; otherwise the last
            // address's failure is passed on
            if (!timedOut) throw failure;
            // With addresses 0..2, a timeout on address 2 goes back to 0, while a refused
            // connection on 2 ends with that refusal.
            index = 0;
            connection = asConnection.BuildUrlConnection(requestString, index);
        }
        // Reached only when the thread is interrupted between attempts. Start reports it as
        // OnRequestCanceled, and SyncWithoutValidation as null.
        throw new InterruptedIOException("Canceled");
    }
}
