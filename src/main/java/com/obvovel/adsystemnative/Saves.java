/*
 * Forwards cloud save and player connection events from ISaves into native methods, passing the
 * long handle stored by the constructor first. Every callback checks that handle and does nothing
 * once Release has zeroed it.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep public class Saves implements com.obvovel.adsystem.Saves.ISaves
{
	@Override public void OnSavesModuleReady()
	{
		if(this._this == 0)
			return;
		this.nativeOnSavesModuleReady(this._this);
	}

	@Override public void OnPlayerConnect(String id)
	{
		if(this._this == 0)
			return;
		this.nativeOnPlayerConnect(this._this, id);
	}

	@Override public void OnPlayerDisconnect()
	{
		if(this._this == 0)
			return;
		this.nativeOnPlayerDisconnect(this._this);
	}

	@Override public void OnPlayerConnectionError()
	{
		if(this._this == 0)
			return;
		this.nativeOnPlayerConnectionError(this._this);
	}

	@Override public void OnSavesConnectionError()
	{
		if(this._this == 0)
			return;
		this.nativeOnSavesConnectionError(this._this);
	}
	@Override public void OnSavesConflict(int slot, byte[] content, int modifyTs, String deviceID)
	{
		if(this._this == 0)
			return;
		// The conflicting save's slot, content bytes, modification timestamp and device ID go to
		// native code unchanged.
		this.nativeOnSavesConflict(this._this, slot, content, modifyTs, deviceID);
	}
	@Override public void OnSavesStateChanged(com.obvovel.adsystem.Saves.ESaveState state)
	{
		if(this._this == 0)
			return;
		// The save state enum is passed as its integer from asInt.
		this.nativeOnSavesStateChanged(this._this, state.asInt());
	}

	@Keep
	Saves(long pthis)
	{
		this._this = pthis;
	}
	@Keep
	void Release()
	{
		// Zeroing the handle stops all seven callbacks from reaching native code.
		this._this = 0;
	}

	private native void nativeOnSavesModuleReady(long _this);
	private native void nativeOnPlayerConnect(long _this, String id);
	private native void nativeOnPlayerDisconnect(long _this);
	private native void nativeOnPlayerConnectionError(long _this);
	private native void nativeOnSavesConnectionError(long _this);
	private native void nativeOnSavesConflict(long _this, int slot, byte[] content, int modifyTs, String deviceID);
	private native void nativeOnSavesStateChanged(long _this, int state);

	private long _this = 0;
}
