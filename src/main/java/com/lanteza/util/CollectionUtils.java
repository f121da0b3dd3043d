package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtils
{
	/** the greatest key less than or equal to key, or null */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		// A null key returns null instead of reaching TreeMap, which throws on null under natural
		// ordering.
		if (map == null || key == null)
			return null;
		return map.floorKey(key);
	}

	/** the value of the greatest key less than or equal to key, or null */
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// Null both when no key is at or below key and when the stored value is null.
		return entry == null ? null : entry.getValue();
	}

	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}
}
