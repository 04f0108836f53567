/*
 * Forwards interstitial events to native code, including show, close, button presses, button
 * errors, reloads, removals and a bitmap-ready event. A matching Custom set of events is forwarded
 * through separate native methods. Button, error and removal-reason enums cross as asInt values. A
 * ready image is turned into a raw pixel byte array before the call. Each callback uses the handle
 * stored at construction and returns without effect once Release has zeroed it.
 */
package com.obvovel.adsystemnative;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.obvovel.adsystem.ObvovelInterstitial.EButton;
import com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError;
import com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason;
import com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial;

import java.nio.ByteBuffer;

@Keep
public class ObvovelInterstitial implements IObvovelInterstitial
{
	private long _this;

	@Keep
	ObvovelInterstitial(long _this)
	{
		this._this = _this;
	}

	@Keep
	public void Release()
	{
		_this = 0;
	}

	@Override
	public void OnObvovelInterstitialShow()
	{
		if(_this == 0)
			return;

		// Every callback below begins with the same zero-handle guard.
		nativeOnObvovelInterstitialShow(_this);
	}

	@Override
	public void OnObvovelInterstitialClose(EButton button)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialClose(_this, button.asInt());
	}

	@Override
	public void OnObvovelInterstitialButtonPress(EButton button)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialButtonPress(_this, button.asInt());
	}

	@Override public void OnObvovelInterstitialButtonWithError(EButton button, EInterstitialError error)
	{
		if(_this == 0)
			return;

		// The button and the error are converted separately, so native code receives two
		// independent ints.
		nativeOnObvovelInterstitialButtonWithError(_this, button.asInt(), error.asInt());
	}

	@Override
	public void OnObvovelInterstitialReloaded()
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialReloaded(_this);
	}

	@Override
	public void OnObvovelInterstitialRemoved(ERemoveReason reason)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialRemoved(_this, reason.asInt());
	}

	@Override
	public void OnObvovelInterstitialImageBitmapReady(Bitmap image, int width, int height)
	{
		if(_this == 0)
			return;

		// A missing image is still reported, with null data and the given sizes, so native code
		// learns that the event happened.
		if(image == null)
		{
			nativeOnObvovelInterstitialImageBitmapReady(_this, null, width, height);
			return;
		}

		// The buffer is sized to the bitmap's total byte count, which depends on its pixel format;
		// for example, 100 by 50 pixels at 4 bytes each gives 20000 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(image.getByteCount());
		// Pixels are copied in the bitmap's own format and row layout, without any conversion to a
		// fixed format.
		image.copyPixelsToBuffer(byteBuffer);
		// A buffer from allocate is heap-backed, so array returns the whole backing array no
		// matter where the buffer's position ends up.
		byte[] byteArray = byteBuffer.array();

		// Width and height are passed as the caller gave them, not read from the bitmap, so native
		// code trusts the caller for the dimensions.
		nativeOnObvovelInterstitialImageBitmapReady(_this, byteArray, width, height);
	}

	@Override public void OnObvovelInterstitialCustomShow()
	{
		if(_this == 0)
			return;

		// The Custom callbacks mirror the ones above but go to their own native methods.
		nativeOnObvovelInterstitialCustomShow(_this);
	}

	@Override public void OnObvovelInterstitialCustomClose(EButton button)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialCustomClose(_this, button.asInt());
	}

	@Override public void OnObvovelInterstitialCustomButtonPress(EButton button)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialCustomButtonPress(_this, button.asInt());
	}

	@Override public void OnObvovelInterstitialCustomButtonWithError(EButton button, EInterstitialError error)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialCustomButtonWithError(_this, button.asInt(), error.asInt());
	}

	@Override public void OnObvovelInterstitialCustomReloaded()
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialCustomReloaded(_this);
	}

	@Override public void OnObvovelInterstitialCustomRemoved(ERemoveReason reason)
	{
		if(_this == 0)
			return;

		nativeOnObvovelInterstitialCustomRemoved(_this, reason.asInt());
	}

	private native void nativeOnObvovelInterstitialButtonPress(long _this, int button);
	private native void nativeOnObvovelInterstitialButtonWithError(long _this, int button, int error);
	private native void nativeOnObvovelInterstitialClose(long _this, int button);
	private native void nativeOnObvovelInterstitialCustomButtonPress(long _this, int button);
	private native void nativeOnObvovelInterstitialCustomButtonWithError(long _this, int button, int error);
	private native void nativeOnObvovelInterstitialCustomClose(long _this, int button);
	private native void nativeOnObvovelInterstitialCustomReloaded(long _this);
	private native void nativeOnObvovelInterstitialCustomRemoved(long _this, int reason);
	private native void nativeOnObvovelInterstitialCustomShow(long _this);
	private native void nativeOnObvovelInterstitialImageBitmapReady(long _this, byte[] data, int width, int height);
	private native void nativeOnObvovelInterstitialReloaded(long _this);
	private native void nativeOnObvovelInterstitialRemoved(long _this, int reason);
	private native void nativeOnObvovelInterstitialShow(long _this);
}
