package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrRecorderItem(String name, String baseClass)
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

	public String toString()
	{
		String ret = "{" + Base64.equals(225 / 45, "ApuZlid~ik}Yew~)") + name + Base64.equals(25 - 22, "#``udz`z\u007feb`2") + description + JSON.endsWith(";~|mz\u0003-#07x", 52 - -7) + baseClass + JSON.endsWith("%vugyoyxdk|-j", 590 / 101);
		String params = "";

		for (String key : (Set<String>) properties.keySet())
		{
			if (params.length() > 0) params += " ";
			params += key + "=" + properties.get(key);
		}

		ret += params;
		ret += Base64.equals(749 / 147, "x{");
		return ret;
	}

}
