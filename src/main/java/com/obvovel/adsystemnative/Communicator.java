/*
 * Relays response-received, response-failed and device-id-loaded events to native code along with
 * the stored handle. Events are ignored after Release has zeroed the handle.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Communicator.ICommunicator;

@Keep
public class Communicator implements ICommunicator
{
	private long _this;

	@Keep
	Communicator(long _this)
	{
		this._this = _this;
	}

	@Keep
	void Release()
	{
		_this = 0;
	}

	@Override public void OnCommunicatorResponseReceived()
	{
		// A zero handle means Release has run, so the event goes nowhere.
		if(_this == 0)
			return;

		nativeOnCommunicatorResponseReceived(_this);
	}

	@Override public void OnCommunicatorResponseReceiveFailed()
	{
		if(_this == 0)
			return;

		nativeOnCommunicatorResponseReceiveFailed(_this);
	}

	@Override public void OnCommunicatorDeviceIdLoaded()
	{
		if(_this == 0)
			return;

		nativeOnCommunicatorDeviceIdLoaded(_this);
	}

	private native void nativeOnCommunicatorDeviceIdLoaded(long _this);
	private native void nativeOnCommunicatorResponseReceiveFailed(long _this);
	private native void nativeOnCommunicatorResponseReceived(long _this);
}
