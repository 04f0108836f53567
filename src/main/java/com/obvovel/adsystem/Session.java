/*
 * Keeps one current Request for a Connection and turns its outcome into session callbacks carrying
 * the caller's userData. Starting a new request detaches the current one by clearing its listener,
 * then cancels it. Request, Cancel, SetListener and the four outcome callbacks share lock, which
 * guards the listener, the current request and its userData. Each outcome clears the request and
 * userData before the listener runs.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;

@Keep
public class Session extends Request.Listener
{
    /**
     * Session outcomes, each given the userData passed with the request that produced it. All of
     * them default to doing nothing and run on the request's worker thread.
     */
    @Keep
    public static class Listener
    {
        protected void OnSessionUpdated(final String response, final Object userData) {}
        protected void OnSessionFailed(final Error error, final Object userData) {}
        protected void OnSessionCanceled(final Object userData) {}
    }


    private final Connection connection;
    private Listener listener = null;
    private Request request = null;
    private Object userData = null;
    private final Object lock = new Object();
    /**
     * Copied into each new request when it starts, so a change only affects later requests.
     */
    private int retryCount = -1;

    @Keep
    public Session(final Connection connection)
    {
        this.connection = connection;
    }

    @Keep
    public void SetListener(final Listener listener)
    {
        synchronized (lock)
        {
            this.listener = listener;
        }
    }

    @Keep
    public void SetRetryCount(final int value)
    {
        retryCount = value;
    }


    @Keep
    public void Request(final Request.Data request)
    {
        Request(request, null);
    }
    @Keep
    public void Request(final Request.Data request, final Object userData)
    {
        synchronized (lock)
        {
            if (this.request != null)
            {
                // Detached first, so that the cancel of the replaced request doesn't come back as
                // OnSessionCanceled with the new request's userData.
                this.request.SetListener(null);
                this.request.Cancel();
            }
            this.userData = userData;
            this.request = connection.Request(request);
            this.request.SetRetryCount(retryCount);
            // The session is the request's listener, so the overrides below receive its outcome on
            // the request's thread.
            this.request.SetListener(this);
            this.request.Start();
        }
    }

    @Keep
    public void Cancel()
    {
        synchronized (lock)
        {
            // The request keeps this session as its listener, so its outcome is still reported
            // through the session callbacks. It stays the current request until then, so a
            // Request made before its cancel arrives detaches it like any replaced request.
            if (request == null) return;
            request.Cancel();
        }
    }


    @Override
    public void OnRequestCanceled()
    {
        final Listener listener;
        final Object userData;
        synchronized (lock)
        {
            // State is read and reset under the lock, and the listener is called after the lock is
            // released, so threads calling Request or SetListener don't wait on the listener's
            // work.
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        if (listener != null) listener.OnSessionCanceled(userData);
    }
    @Override
    public void OnRequestFailed(final Error error)
    {
        final Listener listener;
        final Object userData;
        synchronized (lock)
        {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        if (listener != null) listener.OnSessionFailed(error, userData);
    }

    @Override
    public void OnResponseValidationFailed(final Pair<String, String> response)
    {
        final Listener listener;
        final Object userData;
        synchronized (lock)
        {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        // A failed validation has no session callback of its own and is reported as
        // OnSessionFailed with this error.
        final Error error = new Error("Couldn't validate response");
        if (listener != null) listener.OnSessionFailed(error, userData);
    }

    @Override
    public void OnResponseValidated(final String response)
    {
        final Listener listener;
        final Object userData;
        synchronized (lock)
        {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        if (listener != null) listener.OnSessionUpdated(response, userData);
    }
}
