/*
 * Relays offerwall show, hide and points events into native methods along with a long handle set
 * by the constructor. Each callback is skipped once Release has set that handle to zero, so native
 * code is reached only between construction and release.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep public class Offerwalls implements com.obvovel.adsystem.Offerwalls.IOfferwalls
{
	@Override public void OnOfferwallsShow(com.obvovel.adsystem.Parameters.EProviders provider)
	{
		if(this._this == 0)
			return;
		// The provider enum crosses to native code as its integer from asInt, and the hide and
		// points callbacks pass it the same way.
		this.nativeOnOfferwallsShow(this._this, provider.asInt());
	}
	@Override public void OnOfferwallsHide(com.obvovel.adsystem.Parameters.EProviders provider)
	{
		if(this._this == 0)
			return;
		this.nativeOnOfferwallsHide(this._this, provider.asInt());
	}
	@Override public void OnOfferwallsPointsReceived(com.obvovel.adsystem.Parameters.EProviders provider, int points)
	{
		if(this._this == 0)
			return;
		this.nativeOnOfferwallsPointsReceived(this._this, provider.asInt(), points);
	}

	@Keep
	Offerwalls(long pthis)
	{
		this._this = pthis;
	}
	@Keep
	void Release()
	{
		this._this = 0;
	}

	private native void nativeOnOfferwallsShow(long _this, int provider);
	private native void nativeOnOfferwallsHide(long _this, int provider);
	private native void nativeOnOfferwallsPointsReceived(long _this, int provider, int points);

	private long _this;
}
