package com.lanteza.wms.amf;

import java.util.List;

/**
 * A keyed AMF value (object or mixed array).
 */
public interface IAMFDataObj
{
	AMFData get(String key);
	/**
	 * In AMFDataObj, keys come in first-insertion order, returned as a copy.
	 */
	List<String> getKeys();
	boolean containsKey(String key);
	void put(String key, AMFData value);
	void put(String key, String value);
	AMFData remove(String key);
	int size();
}
