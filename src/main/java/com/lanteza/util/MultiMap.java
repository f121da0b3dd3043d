package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to the list of values put under it, in the order they were put.
 */
public class MultiMap<K, V>
{
	/**
	 * LinkedHashMap keeps keys in first-put order. size counts keys, not values.
	 */
	private final Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}

	/** the values put under key, or null */
	public ArrayList<V> get(Object key)
	{
		// The returned list is the stored one, so changing it changes the map.
		return map.get(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/** number of keys */
	public int size()
	{
		return map.size();
	}
}
