/*
 * Keeps a registry of ad units keyed by id. The subclass's CreateAdUnit hook builds each unit when
 * SetAdUnitIds brings in a new id, and a unit is dropped when its id leaves that list. Load, Show
 * and the reward getters first look a unit up under the map's lock, then act on it under the
 * unit's own lock, so changes to the map and changes to a unit's state are serialized separately.
 * Show and IsAvailable take a null id to mean the first loaded unit in HashMap iteration order.
 * Readers get copies of the map or key set, never the live map.
 */
package com.obvovel.adsystem.adunits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService
{
	public interface AdUnit
	{
		AdUnitId GetId();

		boolean IsLoaded();

		boolean IsShowing();

		boolean IsLoading();

		void Load();

		boolean Show();

		void SetPlayerId(String playerId);

		String GetRewardCurrency();

		float GetRewardAmount();
	}


	protected final Map<AdUnitId, AdUnit> adUnits = new HashMap<>();

	/**
	 * Called only from SetAdUnitIds, while the map lock is held, once for each id not yet
	 * registered.
	 */
	public abstract AdUnit CreateAdUnit(AdUnitId id);

	public void Load(AdUnitId adUnitId)
	{
		AdUnit adUnit;
		synchronized(adUnits)
		{
			adUnit = adUnits.get(adUnitId);
		}

		if(adUnit != null)
		{
			synchronized(adUnit)
			{
				// Skips the call when a load has finished or is still running, so repeated Load
				// calls do not restart it; an unknown id does nothing.
				if(!adUnit.IsLoaded() && !adUnit.IsLoading())
					adUnit.Load();
			}
		}
	}

	public boolean Show(AdUnitId adUnitId)
	{
		Map<AdUnitId, AdUnit> map;
		synchronized(adUnits)
		{
			// Working on a snapshot lets the lookup and the scan call unit methods without holding
			// the map lock.
			map = new HashMap<>(adUnits);
		}

		AdUnit adUnit = null;
		if(adUnitId == null) // find first ready ad
		{
			for(AdUnit v : map.values())
			{
				if(v.IsLoaded())
				{
					adUnit = v;
					break;
				}
			}
		}
		else
			adUnit = map.get(adUnitId);

		if(adUnit != null)
		{
			synchronized(adUnit)
			{
				// Checked again under the unit lock because the state seen during the snapshot
				// scan can change before the lock is taken.
				if(adUnit.IsLoaded() && !adUnit.IsShowing())
					return adUnit.Show();
			}
		}

		return false;
	}

	public boolean IsAvailable(AdUnitId adUnitId)
	{
		Map<AdUnitId, AdUnit> map;
		synchronized(adUnits)
		{
			map = new HashMap<>(adUnits);
		}

		AdUnit adUnit = null;
		if(adUnitId == null) // find first ready ad
		{
			for(AdUnit v : map.values())
			{
				if(v.IsLoaded())
				{
					adUnit = v;
					break;
				}
			}
		}
		else
			adUnit = map.get(adUnitId);

		// Unlike Show, this does not test IsShowing, so a loaded unit that is on screen still
		// counts as available.
		return adUnit != null && adUnit.IsLoaded();
	}

	public void OnPlayerIdChanged(String playerId)
	{
		synchronized(adUnits)
		{
			for(AdUnit adUnit : adUnits.values())
				adUnit.SetPlayerId(playerId);
		}
	}

	public void SetAdUnitIds(List<AdUnitId> newAdUnitIds)
	{
		synchronized(adUnits)
		{
			Iterator<Map.Entry<AdUnitId, AdUnit>> it = adUnits.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<AdUnitId, AdUnit> pair = it.next();
				// Uses AdUnitId.equals. Units whose ids are gone are removed from the map without
				// any call being made on them.
				if(!newAdUnitIds.contains(pair.getKey()))
					it.remove();
			}
			
			for(AdUnitId adUnitId : newAdUnitIds)
			{
				// Units that are already registered are kept as they are. A duplicate id in the
				// list creates only one unit, because the second occurrence finds the key already
				// present.
				if(!adUnits.containsKey(adUnitId))
					adUnits.put(adUnitId, CreateAdUnit(adUnitId));
			}
		}
	}

	public String GetRewardCurrency(AdUnitId adUnitId)
	{
		AdUnit adUnit;
		synchronized(adUnits)
		{
			adUnit = adUnits.get(adUnitId);
		}

		if(adUnit != null)
			return adUnit.GetRewardCurrency();

		return null;
	}

	public float GetRewardAmount(AdUnitId adUnitId)
	{
		AdUnit adUnit;
		synchronized(adUnits)
		{
			adUnit = adUnits.get(adUnitId);
		}

		if(adUnit != null)
			return adUnit.GetRewardAmount();

		// An unknown id yields zero, just as the currency getter yields null.
		return 0.f;
	}

	public Map<AdUnitId, AdUnit> GetAdUnits()
	{
		synchronized(adUnits)
		{
			return new HashMap<>(adUnits);
		}
	}

	public ArrayList<AdUnitId> GetAllAdUnitIds()
	{
		ArrayList<AdUnitId> ret = new ArrayList<>();
		synchronized(adUnits)
		{
			ret.addAll(adUnits.keySet());
		}

		return ret;
	}

	public JSONArray GetAllAdUnitIdsJson()
	{
		JSONArray result = new JSONArray();
		synchronized(adUnits)
		{
			for(AdUnitId adUnitId : adUnits.keySet())
				result.put(adUnitId.toString());
		}

		return result;
	}
}
