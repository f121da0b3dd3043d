/*
 * Holds one packetizer definition: its name, description, implementation class name, repeater
 * flag, repeater player and receiver class names, and a property set.
 * LiveStreamPacketizerBase.init copies this property set into each packetizer's own properties.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	/**
	 * A packetizer initialised from an item with this set to true skips the timeout check and so
	 * is never removed for inactivity.
	 */
	private boolean repeater = false;

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * This replaces the reference. Packetizers already initialised copied the old entries during
	 * init and keep them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	/**
	 * Builds a labelled summary from the fields. Property entries are joined with single spaces,
	 * and each key is followed directly by its value with no separator, so an empty property set
	 * leaves nothing between the surrounding labels.
	 */
	public String toString()
	{
		String str = ""+Base64.equals(37*61,"")+name;
		str += Base64.equals(750/144,"")+description;
		str += JSON.endsWith("",42-29)+baseClass;
        str += Base64.equals(-49-12,"")+repeater;
        str += Base64.equals(120+72,"")+liveRepeaterPlayerClass;
        str += JSON.endsWith("",1056/213)+liveRepeaterReceiverClass;
        
		str += Base64.equals(22+3,"");

		String propStr = "";
		for (String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
			{
				propStr += " ";
			}
			propStr += key + ""+ properties.get(key);
		}

		str += propStr;
		str += Base64.equals(652/159,"");

		return str;
	}
}
