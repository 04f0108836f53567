/*
 * Relays friend invite, progress and challenger results to native code, each tagged with the
 * request id so native code can match the reply to its request. Invite statuses are converted from
 * enum values to integers before crossing. Progress maps and challenger arrays are handed over as
 * received. After Release zeroes the handle, every callback returns without effect.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Friends.EInviteStatus;
import com.obvovel.adsystem.Friends.IFriends;

import java.util.HashMap;
import java.util.Map;

@Keep
public class Friends implements IFriends
{
	private long _this = 0;

	@Keep
	Friends(long _this)
	{
		this._this = _this;
	}

	@Keep
	void Release()
	{
		_this = 0;
	}

	@Override
	public void OnFriendsInviteResponseReceived(int reqId, Map<String, EInviteStatus> data)
	{
		if(_this == 0)
			return;

		// Builds a new map instead of changing the caller's map: each key keeps its string, and
		// each status becomes its asInt value. For example, two entries give two Integer entries
		// with the same keys.
		Map<String, Integer> invitesData = new HashMap<>();
		for(Map.Entry<String, EInviteStatus> entry : data.entrySet())
			invitesData.put(entry.getKey(), entry.getValue().asInt());

		nativeOnFriendsInviteResponseReceived(_this, reqId, invitesData);
	}

	@Override public void OnFriendsInviteFailed(int reqId)
	{
		if(_this == 0)
			return;
		nativeOnFriendsInviteFailed(_this, reqId);
	}

	@Override public void OnFriendsProgressReceived(int reqId, Map<String, byte[]> data)
	{
		if(_this == 0)
			return;

		// The map of byte arrays is passed through with no conversion.
		nativeOnFriendsProgressReceived(_this, reqId, data);
	}

	@Override public void OnFriendsProgressFailed(int reqId)
	{
		if(_this == 0)
			return;

		nativeOnFriendsProgressFailed(_this, reqId);
	}

	@Override public void OnFriendsChallengersReceived(int reqId, String[] data)
	{
		if(_this == 0)
			return;

		// The challenger string array is passed as received.
		nativeOnFriendsChallengersReceived(_this, reqId, data);
	}

	@Override public void OnFriendsChallengersFailed(int reqId)
	{
		if(_this == 0)
			return;

		nativeOnFriendsChallengersFailed(_this, reqId);
	}

	native void nativeOnFriendsChallengersFailed(long _this, int reqId);
	native void nativeOnFriendsChallengersReceived(long _this, int reqId, String[] data);
	native void nativeOnFriendsInviteFailed(long _this, int reqId);
	native void nativeOnFriendsInviteResponseReceived(long _this, int reqId, Map<String, Integer> data);
	native void nativeOnFriendsProgressFailed(long _this, int reqId);
	native void nativeOnFriendsProgressReceived(long _this, int reqId, Map<String, byte[]> data);
}
