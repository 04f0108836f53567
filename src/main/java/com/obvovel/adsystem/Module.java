/*
 * Base class for ad system modules: it keeps the communicator, a name and the AdSystem instance
 * taken at construction, and gives subclasses shortcuts to them. Subclasses call PostInit to
 * register with the communicator and Release to unregister; the refresh and lifecycle hooks do
 * nothing by default, and BuildRefreshQuery returns the query unchanged.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public abstract class Module {
    private final Communicator communicator;
    private final String name;
    private final AdSystem adSystem;

    @Keep
    public Module(Communicator communicator, String name) {
        this.communicator = communicator;
        this.name = name;
        this.adSystem = AdSystem.GetInstance();
    }

    /**
     * Called last in a subclass constructor, so its fields are set before the communicator
     * receives the module.
     */
    @Keep
    protected void PostInit() {
        this.communicator.SetModule(this);
    }

    @Keep
    public void Release() {
        communicator.RemoveModule(this);
    }

    @Keep
    protected Communicator Communicator() {
        return this.communicator;
    }

    @Keep
    protected Connection Connection() {
        return communicator.DefaultConnection();
    }

    @Keep
    protected Session OpenSession() {
        return Connection().OpenSession();
    }

    @Keep
    protected boolean IsTestMode() {
        return communicator.IsTestMode();
    }

    @Keep
    protected String GetName() {
        return this.name;
    }

    protected AdSystem GetAdSystem() {
        return this.adSystem;
    }

    protected void OnLanguageChanged(String langId) {
    }

    protected void Start() {
    }

    protected void Refresh(int taskId, JSONObject data) {
    }

    protected void RefreshFailed(int taskId) {
    }

    protected void RefreshFromCache(JSONObject data, long cacheTime, long cacheTimeElapsedRealtime) {}

    protected JSONObject BuildRefreshQuery(int taskId, JSONObject data, boolean testMode) {
        return data;
    }
}
