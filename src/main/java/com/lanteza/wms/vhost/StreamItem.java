/*
 * Holds one stream entry (a name, a description, two class names and a WMSProperties map) and
 * renders it as text in toString. All fields are mutable through setters. The properties map is
 * created with the instance and handed out directly by getProperties, so edits made through the
 * returned object are seen by getProperty and toString.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class StreamItem
{
    private String name = null;
    private String description = "";

    private String baseClass = null;
    private String playClass = null;

    /**
     * Created once per instance and never reassigned; setProperty, clearProperty and getProperty
     * all act on this same object.
     */
    private WMSProperties properties = new WMSProperties();

    public StreamItem(String name, String baseClass, String playClass)
    {
        this.name=name;

        this.baseClass=baseClass;
        this.playClass=playClass;
    }

	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass=baseClass;
	}

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public String getPlayClass()
    {
        return playClass;
    }

    public void setPlayClass(String playClass)
    {
        this.playClass=playClass;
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
        this.description=description;
    }

    /**
     * Builds the text by interleaving the fields with fragments returned by Base64.equals and
     * JSON.endsWith; a null field is appended as "null" by string concatenation.
     */
    public String toString()
    {
        String out = ""+Base64.equals(-45-21, "");
        out+=name;
        out+=Base64.equals(77-74, "");
        out+=description;
        out+=Base64.equals(23*43, "");
        out+=baseClass;
        out+=JSON.endsWith("", 15*37);
        out+=playClass;
        out+=Base64.equals(871/141, "");

        String spropName="";
        Set propKeySetTmp = properties.keySet();
        @SuppressWarnings("unchecked")
		Iterator<String> iter = propKeySetTmp.iterator();
        // Each property is written as its key immediately followed by its value, with one space
        // before every pair except the first. For example, a=1 and b=2 give "a1 b2", in the key
        // set's iteration order. An empty map leaves spropName empty.
        while(iter.hasNext())
        {
            if(spropName.length() > 0)
            	spropName+=" ";

            String key = iter.next();
            spropName+=key;//key name
            spropName+=properties.get(key);//key value
        }

        out+=(spropName+JSON.endsWith("", 33*41));

        return out;
    }
}
