/*
 * Extends the base module so that its lifecycle hooks (start, refresh results, refresh from cache,
 * language change, building the refresh query) are carried out in native code through the handle
 * stored at construction. Release lets the base class release first and then zeroes the handle,
 * and after that every hook returns early.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public final class Module extends com.obvovel.adsystem.Module
{
	private long _this;

	@Keep
	public Module(long _this, com.obvovel.adsystem.Communicator communicator, String name)
	{
		// The superclass constructor runs before the handle is stored, so any hook it calls at
		// that point sees a zero handle and does nothing.
		super(communicator, name);
		this._this = _this;
	}

	@Override
	@Keep
	public void Release()
	{
		// The base release runs while the handle is still set; only afterwards does the handle
		// become zero.
		super.Release();
		_this = 0;
	}

	@Override protected void Start()
	{
		if(_this == 0)
			return;

		nativeStart(_this);
	}

	@Override protected void Refresh(int refreshId, JSONObject jdata)
	{
		if(_this == 0)
			return;

		nativeRefresh(_this, refreshId, jdata);
	}

	@Override protected void RefreshFailed(int refreshId)
	{
		if(_this == 0)
			return;

		nativeRefreshFailed(_this, refreshId);
	}

	@Override protected void RefreshFromCache(JSONObject jdata, long timeSave, long timeBootSave)
	{
		if(_this == 0)
			return;

		nativeRefreshFromCache(_this, jdata, timeSave, timeBootSave);
	}

	@Override protected void OnLanguageChanged(String languageNew)
	{
		if(_this == 0)
			return;

		nativeOnLanguageChanged(_this, languageNew);
	}

	@Override protected JSONObject BuildRefreshQuery(int refreshId, JSONObject baseData, boolean clean)
	{
		// When released, the query is returned unchanged instead of empty, so a refresh can still
		// proceed with the base data.
		if(_this == 0)
			return baseData;

		// The native side is expected to add to baseData in place, since its return value is void
		// and the same object is returned.
		nativeBuildRefreshQuery(_this, refreshId, baseData, clean);
		return baseData;
	}

	native void nativeBuildRefreshQuery(long _this, int refreshId, JSONObject baseData, boolean clean);
	native void nativeOnLanguageChanged(long _this, String languageNew);
	native void nativeRefresh(long _this, int refreshId, JSONObject jdata);
	native void nativeRefreshFailed(long _this, int refreshId);
	native void nativeRefreshFromCache(long _this, JSONObject jdata, long timeSave, long timeBootSave);
	native void nativeStart(long _this);
}
