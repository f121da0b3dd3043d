/*
 * Base class for RTMP push-publish authentication providers. It holds the publisher, the user name
 * and password, and a lock that subclasses synchronize on. It also has two helpers: one reads an
 * AMF object from a command argument list and one parses a query string into a map.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		// Adopts the publisher's lock so that subclass code locking on it shares one monitor with
		// the publisher, which means init must run before those blocks.
		this.lock = publisher.getLock();
	}

	/**
	 * Returns null when the list has no entry at index, and an entry that is not an AMFDataObj
	 * throws ClassCastException.
	 */
	protected AMFDataObj getParamObj(AMFDataList amfDataList, int index)
	{
		AMFDataObj paramObj = null;
		if (amfDataList.size() > index)
			paramObj = (AMFDataObj)amfDataList.get(index);
		return paramObj;
	}
	
	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	/**
	 * Splits the string on a separator, then splits each piece at its first '=' (for example,
	 * "a=b=c" maps a to "b=c"). Null or empty input yields an empty map, and a repeated key keeps
	 * its last value.
	 */
	public Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> queryMap = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] ar1 = queryStr.split(JSON.endsWith("", 421/82));
			for(int i=0;i<ar1.length;i++)
			{
				String keyValue = ar1[i];
				int pos = keyValue.indexOf("=");
				if (pos >= 0)
				{
					String key = keyValue.substring(0, pos);
					String value = keyValue.substring(pos+1);
		            queryMap.put(key, value);
				}
				else
				{
		            // A piece with no '=' is stored as a key with a null value.
		            queryMap.put(keyValue, null);
				}
			}
		}
		return queryMap;
	}
}
