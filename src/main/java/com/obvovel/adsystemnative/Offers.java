/*
 * Relays offer events from the ad system's IOffers callbacks into native methods, each call
 * carrying a long handle given to the constructor as its first argument. Release zeroes that
 * handle, after which every callback returns at once without reaching native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep public class Offers implements com.obvovel.adsystem.Offers.IOffers
{
	@Override public void OnOffersUpdate(int offersCount, int offerType, int timeLeft, String offerID)
	{
		if(this._this == 0)
			return;
		this.nativeOnOffersUpdate(this._this, offersCount, offerType, timeLeft, offerID);
	}
	@Override public void OnOffersUpdateNext(int offerType, int timeLeft)
	{
		if(this._this == 0)
			return;
		this.nativeOnOffersUpdateNext(this._this, offerType, timeLeft);
	}
	@Override public void OnOffersExpired()
	{
		if(this._this == 0)
			return;
		this.nativeOnOffersExpired(this._this);
	}

	@Keep
	Offers(long pthis)
	{
		this._this = pthis;
	}
	@Keep
	public void Release()
	{
		// Callbacks arriving after this point are dropped by the zero checks.
		this._this = 0;
	}

	native void nativeOnOffersUpdate(long _this, int offersCount, int offerType, int timeLeft, String offerID);
	native void nativeOnOffersUpdateNext(long _this, int offerType, int timeLeft);
	native void nativeOnOffersExpired(long _this);

	private long _this = 0;
}
