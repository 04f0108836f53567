/*
 * Routes session update, failure and cancel events into native methods, passing the long handle
 * from the constructor and the request's user data as a long. Events after Release are ignored.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep public class Session extends com.obvovel.adsystem.Session.Listener
{
	@Override protected void OnSessionUpdated(String data, Object userData)
	{
		if(this._this == 0)
			return;
		// userData must be null or a Long: null becomes 0L and any other type throws
		// ClassCastException on the cast.
		this.nativeOnSessionUpdatedWithUserData(this._this, data, userData != null? (Long)userData : 0L);
	}
	@Override protected void OnSessionFailed(Error error, Object userData)
	{
		if(this._this == 0)
			return;
		this.nativeOnSessionFailedWithUserData(this._this, error.getMessage(), userData != null? (Long)userData : 0L);
	}
	@Override protected void OnSessionCanceled(Object userData)
	{
		if(this._this == 0)
			return;
		this.nativeOnSessionCanceledWithUserData(this._this, userData != null? (Long)userData : 0L);
	}

	@Keep
	public Session(long pthis)
	{
		this._this = pthis;
	}
	@Keep
	public void Release()
	{
		this._this = 0;
	}

	private native void nativeOnSessionUpdatedWithUserData(long _this, String content, long userData);
	private native void nativeOnSessionFailedWithUserData(long _this, String details, long userData);
	private native void nativeOnSessionCanceledWithUserData(long _this, long userData);

	private long _this;
}
