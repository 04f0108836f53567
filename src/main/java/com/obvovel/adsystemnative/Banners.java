/*
 * Forwards banner events to native code. The provider enum is converted to its int form through
 * asInt. Each callback passes along the handle given at construction and returns early once
 * Release has set that handle to zero, so events that arrive after release are dropped.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Banners.IBanners;
import com.obvovel.adsystem.Parameters.EProviders;

@Keep
public class Banners implements IBanners
{
	private long _this;

	@Keep
	Banners(long _this)
	{
		this._this = _this;
	}

	@Keep
	void Release()
	{
		_this = 0;
	}

	@Override public void OnBannersOpen(EProviders provider)
	{
		// The same zero-handle guard opens every callback in this class.
		if(_this == 0)
			return;

		nativeOnBannersOpen(_this, provider.asInt());
	}

	@Override public void OnBannersClose(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnBannersClose(_this, provider.asInt());
	}

	@Override public void OnBannersLoaded(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnBannersLoaded(_this, provider.asInt());
	}

	@Override public void OnBannersLoadFailed(EProviders provider)
	{
		if(_this == 0)
			return;

		nativeOnBannersLoadFailed(_this, provider.asInt());
	}

	private native void nativeOnBannersClose(long _this, int provider);
	private native void nativeOnBannersLoadFailed(long _this, int provider);
	private native void nativeOnBannersLoaded(long _this, int provider);
	private native void nativeOnBannersOpen(long _this, int provider);
}
