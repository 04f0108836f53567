/*
 * Adapts a request listener so each failure, header, validation and cancel event reaches native
 * methods with a long handle from the constructor. Failures are first turned into an integer code
 * from the cause's exception type, and headers arrive as pairs that are split into two strings.
 * After Release zeroes the handle, events are ignored and OnResponseReceived returns false.
 */
package com.obvovel.adsystemnative;

import android.util.Pair;

import androidx.annotation.Keep;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Keep public class Request extends com.obvovel.adsystem.Request.Listener
{
	@Override protected void OnRequestFailed(Error error)
	{
		if(this._this == 0)
			return;
		com.obvovel.adsystem.Request.ECode code = com.obvovel.adsystem.Request.ECode.UNKNOWN;
		Throwable e = error.getCause();
		// UnknownHostException and SocketTimeoutException are both IOExceptions, so they must be
		// tested before the IOException case; for example a timeout cause gives TIMEOUT, while a
		// null or non-IO cause leaves UNKNOWN.
		if(e instanceof UnknownHostException)
			code = com.obvovel.adsystem.Request.ECode.UNRESOLVED_HOST;
		else if(e instanceof SocketTimeoutException)
			code = com.obvovel.adsystem.Request.ECode.TIMEOUT;
		else if(e instanceof IOException)
			code = com.obvovel.adsystem.Request.ECode.CANNOT_CONNECT;
		this.nativeOnRequestFailed(this._this, code.asInt(), error.getMessage());
	}
	@Override protected boolean OnResponseReceived(Pair<String, String> headers)
	{
		return this._this != 0 && this.nativeOnResponseReceived(this._this, headers.first, headers.second);
	}
	@Override protected void OnResponseValidationFailed(Pair<String, String> headers)
	{
		if(this._this == 0)
			return;
		this.nativeOnResponseValidationFailed(this._this, headers.first, headers.second);
	}
	@Override protected void OnResponseValidated(String data)
	{
		if(this._this == 0)
			return;
		this.nativeOnResponseValidated(this._this, data);
	}
	@Override protected void OnRequestCanceled()
	{
		if(this._this == 0)
			return;
		this.nativeOnRequestCanceled(this._this);
	}

	@Keep
	public Request(long pthis)
	{
		this._this = pthis;
	}
	@Keep
	public void Release()
	{
		this._this = 0;
	}

	private native void nativeOnRequestFailed(long _this, int errCode, String details);
	private native boolean nativeOnResponseReceived(long _this, String name, String value);
	private native void nativeOnResponseValidationFailed(long _this, String message, String reason);
	private native void nativeOnResponseValidated(long _this, String content);
	private native void nativeOnRequestCanceled(long _this);

	private long _this;
}
