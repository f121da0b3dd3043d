package com.lanteza.util;

import java.util.TreeMap;

/**
 * Null-safe TreeMap helpers.
 */
public class TreeMapUtils
{
	/** the least key greater than or equal to key, or null */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// A null map or key gives null instead of the exception TreeMap throws for a null key
		// under natural ordering.
		if (map == null || key == null)
			return null;
		return map.ceilingKey(key);
	}

	/** an independent copy of the given key range */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// Always a new map, so a null map or an empty range gives an empty result, never null.
		TreeMap<K, V> ret = new TreeMap<K, V>();
		if (map == null)
			return ret;
		try
		{
			ret.putAll(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
		}
		catch (IllegalArgumentException e)
		{
			// fromKey is greater than toKey: the range is empty
		}
		return ret;
	}
}
