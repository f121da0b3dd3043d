/*
 * Holds the configuration of one live timed-text provider: its name, type, ingest type, the class
 * name the factory instantiates, a description, a list of output types and a property set. The
 * constructor fills the first four fields, and the rest start empty and are changed through
 * setters. getOutputTypes and getProperties return the held list and property object themselves,
 * so changes made through them alter the item.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem
{
	@SuppressWarnings("unused")
	private static final Class<LiveTimedTextProviderItem> thisClass = LiveTimedTextProviderItem.class;

	private String name = null;
	private String type = null;
	private String ingestType = null;
	private String description = "";
	private String baseClass = null;

	/**
	 * Starts empty and never null; setOutputTypes swaps in a new list rather than adding to this
	 * one.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	
	private WMSProperties properties = new WMSProperties();
	
	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return this.baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		// Reads from the item's own property set, the same object that getProperties returns and
		// setProperty writes.
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * A null or empty array leaves the current list untouched. Otherwise the old list is replaced
	 * by one holding the array's entries in their order, so calling this twice keeps only the
	 * second array.
	 */
	public void setOutputTypes(String[] typesArray)
	{
		if (ArrayUtils.isEmpty(typesArray))
			return;
		
		outputTypes = new ArrayList<String>();
		for (String type:typesArray)
			outputTypes.add(type);
	}

	public List<String> getOutputTypes()
	{
		return outputTypes;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getIngestType()
	{
		return ingestType;
	}
	
	public void setIngestType(String ingestType) 
	{
		this.ingestType = ingestType;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals(48 - 21, ""), JSON.endsWith("", 11 + 107), name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
	}
}
