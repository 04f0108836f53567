/*
 * Passes reward point notices to native code and returns its boolean answer.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep public class Points implements com.obvovel.adsystem.Points.IPoints
{
	@Override public boolean OnPointsReceived(String currencyName, int points, int type)
	{
		// Short-circuits to false after Release, so native code is never called with a zero
		// handle.
		return this._this != 0 && this.nativeOnPointsReceived(this._this, currencyName, points, type);
	}

	@Keep
	Points(long pthis)
	{
		this._this = pthis;
	}
	@Keep
	void Release()
	{
		this._this = 0;
	}

	native boolean nativeOnPointsReceived(long _this, String currencyName, int points, int type);

	private long _this = 0;
}
