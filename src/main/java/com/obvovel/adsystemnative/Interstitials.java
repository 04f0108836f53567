/*
 * Forwards the interstitial lifecycle (load started, completed or failed, then show and hide) to
 * native code, with the provider converted through asInt. Each call carries the stored handle and
 * is skipped once Release has set it to zero.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Interstitials.IInterstitials;
import com.obvovel.adsystem.Parameters.EProviders;

@Keep
public class Interstitials implements IInterstitials
{
	private long _this;

	@Keep
	Interstitials(long _this)
	{
		this._this = _this;
	}

	@Keep
	void Release()
	{
		_this = 0;
	}

	@Override public void OnInterstitialsLoadStarted(EProviders provider)
	{
		// A zero handle marks the bridge as released, and the event is dropped.
		if(_this == 0)
			return;

		nativeOnInterstitialsLoadStarted(_this, provider.asInt());
	}

	@Override public void OnInterstitialsLoadCompleted(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnInterstitialsLoadCompleted(_this, provider.asInt());
	}

	@Override public void OnInterstitialsLoadFailed(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnInterstitialsLoadFailed(_this, provider.asInt());
	}

	@Override public void OnInterstitialsShow(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnInterstitialsShow(_this, provider.asInt());
	}

	@Override public void OnInterstitialsHide(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnInterstitialsHide(_this, provider.asInt());
	}

	private native void nativeOnInterstitialsHide(long _this, int provider);
	private native void nativeOnInterstitialsLoadCompleted(long _this, int provider);
	private native void nativeOnInterstitialsLoadFailed(long _this, int provider);
	private native void nativeOnInterstitialsLoadStarted(long _this, int provider);
	private native void nativeOnInterstitialsShow(long _this, int provider);
}
