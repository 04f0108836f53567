/*
 * Reports offerwall load results to native code, with the loaded count on success, and ignores
 * them after Release has zeroed the handle.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.ObvovelOfferwall.IObvovelOfferwall;

@Keep
public class ObvovelOfferwall implements IObvovelOfferwall
{
	private long _this;

	@Keep
	ObvovelOfferwall(long _this)
	{
		this._this = _this;
	}

	@Keep
	public void Release()
	{
		_this = 0;
	}

	@Override public void OnObvovelOfferwallLoaded(int count)
	{
		if(_this == 0)
			return;

		// The count is passed unchanged; zero is forwarded like any other value.
		nativeOnObvovelOfferwallLoaded(_this, count);
	}

	@Override public void OnObvovelOfferwallLoadFailed()
	{
		if(_this == 0)
			return;

		nativeOnObvovelOfferwallLoadFailed(_this);
	}

	private native void nativeOnObvovelOfferwallLoadFailed(long _this);
	private native void nativeOnObvovelOfferwallLoaded(long _this, int count);
}
