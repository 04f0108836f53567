/*
 * Module registered as "Advertiser" that builds its Provider list from the ADVERTISERS parameters.
 * Only in test mode does it add those providers to each refresh query through
 * Utils.JSONExtendParams. Release empties the list.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Advertisers extends Module
{
	private Provider advertisers[] = new Provider[0];
	
	@SuppressWarnings("unchecked")
	@Keep
	public Advertisers(Communicator communicator, Map<Integer, Object> args)
	{
		super(communicator, "Advertiser");
	
		List<? extends Provider> list = Provider.BuildAll(Parameters.EModule.ADVERTISERS, args, Provider.class);
		advertisers = list.toArray(new Provider[list.size()]);

		// PostInit runs only after the providers array has been filled.
		PostInit();
	}
	
	@Override
	@Keep
	public void Release()
	{
		advertisers = new Provider[0];
		
		super.Release();
	}
	
	@Override
	protected JSONObject BuildRefreshQuery(int id, JSONObject query, boolean testMode)
	{
		if (testMode)
		{
			Utils.JSONExtendParams(query, advertisers);
		}
		
		return query;
	}
}
