/*
 * Immutable value pair of a unit id and a category, with equals and hashCode over both parts so it
 * works as a map key or set element.
 */
package com.obvovel.adsystem.adunits;

/**
 * An ad unit: the provider's unit or placement id and the game's category for it. Two ids are
 * equal when both parts are.
 */
public class AdUnitId
{
	private final String stringId;
	private final String category;

	public AdUnitId(String stringId, String category)
	{
		this.stringId = stringId;
		this.category = category;
	}

	public String GetStringId()
	{
		return stringId;
	}

	public String GetCategory()
	{
		return category;
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof AdUnitId))
			return false;
		AdUnitId id = (AdUnitId)other;
		// Objects.equals lets either part be null, and two nulls count as equal.
		return java.util.Objects.equals(stringId, id.stringId) && java.util.Objects.equals(category, id.category);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(stringId, category);
	}

	@Override
	public String toString()
	{
		// Prints as category, colon, id, for example "rewarded:unit-1"; a null part prints as
		// "null".
		return category + ":" + stringId;
	}
}
