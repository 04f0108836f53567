/*
 * Forwards download-content list and per-file update events to native code. Ids, sizes and
 * progress counts pass through unchanged, and the error enum is converted with asInt. Every
 * callback carries the handle stored at construction and returns without effect once Release has
 * zeroed it.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.DLC.EDlcError;
import com.obvovel.adsystem.DLC.IDLC;

@Keep
public class DLC implements IDLC
{
	private long _this;

	@Keep
	DLC(long _this)
	{
		this._this = _this;
	}

	@Keep
	void Release()
	{
		_this = 0;
	}

	@Override public void OnDlcListUpdated()
	{
		if(_this == 0)
			return;

		nativeOnDlcListUpdated(_this);
	}

	@Override public void OnDlcListLoadedFromCache()
	{
		if(_this == 0)
			return;

		nativeOnDlcListLoadedFromCache(_this);
	}

	@Override public void OnDlcFileUpdateStart(int id, long size)
	{
		if(_this == 0)
			return;

		// The file id and its expected size are passed as received, with no check against zero or
		// negative values.
		nativeOnDlcFileUpdateStart(_this, id, size);
	}

	@Override public void OnDlcFileUpdateProgress(int id, long loaded, long total)
	{
		if(_this == 0)
			return;

		// Loaded and total are passed unchanged. No ratio is computed here, so a zero total
		// reaches native code as is.
		nativeOnDlcFileUpdateProgress(_this, id, loaded, total);
	}

	@Override public void OnDlcFileUpdateComplete(int id, String path)
	{
		if(_this == 0)
			return;

		// Hands over the path of the completed file; native code receives it as its downloadedPath
		// argument.
		nativeOnDlcFileUpdateComplete(_this, id, path);
	}

	@Override public void OnDlcFileUpdateCanceled(int id)
	{
		if(_this == 0)
			return;

		nativeOnDlcFileUpdateCanceled(_this, id);
	}

	@Override public void OnDlcFileUpdateFailed(int id, EDlcError error)
	{
		if(_this == 0)
			return;

		// The error crosses to native code only as its asInt value, so both sides must agree on
		// that numbering.
		nativeOnDlcFileUpdateFailed(_this, id, error.asInt());
	}

	@Override public void OnDlcFileUpdateUpToDate(int id)
	{
		if(_this == 0)
			return;

		nativeOnDlcFileUpdateUpToDate(_this, id);
	}

	@Override public void OnDlcIsFileUpToDate(int id, boolean isUpToDate)
	{
		if(_this == 0)
			return;

		// Reports the result of an up-to-date query per file id as a plain boolean.
		nativeOnDlcIsFileUpToDate(_this, id, isUpToDate);
	}

	private native void nativeOnDlcFileUpdateCanceled(long _this, int id);
	private native void nativeOnDlcFileUpdateComplete(long _this, int id, String downloadedPath);
	private native void nativeOnDlcFileUpdateFailed(long _this, int id, int error);
	private native void nativeOnDlcFileUpdateProgress(long _this, int id, long loaded, long total);
	private native void nativeOnDlcFileUpdateStart(long _this, int id, long size);
	private native void nativeOnDlcFileUpdateUpToDate(long _this, int id);
	private native void nativeOnDlcIsFileUpToDate(long _this, int id, boolean isUpToDate);
	private native void nativeOnDlcListLoadedFromCache(long _this);
	private native void nativeOnDlcListUpdated(long _this);
}
