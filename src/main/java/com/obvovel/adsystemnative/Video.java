/*
 * Turns rewarded video callbacks into native calls keyed by a long handle that the constructor
 * stores and Release zeroes. Most callbacks reduce the ad unit to its category string, empty when
 * no ad unit is given, and drop the provider; only provider initialization and impression success
 * pass the provider, as an integer from asInt. Every callback returns early once the handle is
 * zero.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

@Keep public class Video implements com.obvovel.adsystem.Video.IVideo
{
	@Override public void OnVideoLoad(Parameters.EProviders providerIdentifier, AdUnitId adunitId)
	{
		if(this._this == 0)
			return;
		// With a null ad unit the category lookup is skipped and the empty string is passed.
		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		this.nativeOnVideoLoad(this._this, videoId);
	}

	@Override public void OnVideoLoadFailed(Parameters.EProviders providerIdentifier, AdUnitId adunitId)
	{
		if(this._this == 0)
			return;
		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		this.nativeOnVideoLoadFailed(this._this, videoId);
	}

	@Override public void OnVideoOpen(Parameters.EProviders providerIdentifier, AdUnitId adunitId)
	{
		if(this._this == 0)
			return;
		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		this.nativeOnVideoOpen(this._this, videoId);
	}

	@Override public void OnVideoOpenFailed(Parameters.EProviders providerIdentifier, AdUnitId adunitId)
	{
		if(this._this == 0)
			return;
		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		this.nativeOnVideoOpenFailed(this._this, videoId);
	}

	@Override public void OnVideoClose(Parameters.EProviders providerIdentifier, AdUnitId adunitId)
	{
		if(this._this == 0)
			return;
		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		this.nativeOnVideoClose(this._this, videoId);
	}

	@Override public void OnVideoReward(Parameters.EProviders providerIdentifier, String currencyName, int points, AdUnitId adunitId, Map<String, String> kv)
	{
		if(this._this == 0)
			return;
		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		// Only the currency name, point count and category are forwarded; the provider and the kv
		// map are not passed to native code.
		this.nativeOnVideoReward(this._this, currencyName, points, videoId);
	}

	@Override public void OnVideoProviderInitialized(Parameters.EProviders providerIdentifier)
	{
		if(this._this == 0)
			return;
		this.nativeOnVideoProviderInitialized(this._this, providerIdentifier.asInt());
	}

	@Override
	public void OnVideoImpressionSuccess(Parameters.EProviders providerIdentifier, AdUnitId adunitId, Map<String, String> extra)
	{
		if(this._this == 0)
			return;

		String videoId = "";
		if(adunitId != null)
			videoId = adunitId.GetCategory();
		// Unlike the reward callback, the extra map goes to native code as a Java Map object
		// alongside the provider integer.
		this.nativeOnVideoImpressionSuccess(this._this, providerIdentifier.asInt(), videoId, extra);
	}

	@Keep
	Video(long pthis)
	{
		this._this = pthis;
	}

	@Keep
	void Release()
	{
		// After this, all eight callbacks return without calling native code.
		this._this = 0;
	}

	private native void nativeOnVideoLoad(long _this, String videoId);
	private native void nativeOnVideoLoadFailed(long _this, String videoId);
	private native void nativeOnVideoOpen(long _this, String videoId);
	private native void nativeOnVideoOpenFailed(long _this, String videoId);
	private native void nativeOnVideoClose(long _this, String videoId);
	private native void nativeOnVideoReward(long _this, String currencyName, int points, String videoId);
	private native void nativeOnVideoProviderInitialized(long _this, int providerIdentifier);
	private native void nativeOnVideoImpressionSuccess(long _this, int providerIdentifier, String videoId, Map<String, String> extra);

	/**
	 * Zero means released; any other value is passed unchanged as the first argument of each
	 * native method.
	 */
	private long _this;
}
