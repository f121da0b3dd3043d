/*
 * Holds the configured settings for one media cache source, with defaults, and pushes them onto a
 * MediaCacheSourceBasic in configureMediaCacheSource, copying the properties with
 * WMSProperties.cloneProperties. toString gives the single-line dump that
 * MediaCacheConfigSourceList.log prints for each entry.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * The default block size is 256*1024 = 262,144.
	 */
	private int defaultBlockSize = 256 * 1024;
	/**
	 * The defaults are 20*60000 = 1,200,000 for the maximum and 1*60000 = 60,000 for the minimum;
	 * the l suffix keeps the products in long.
	 */
	private long maxTimeToLive = 20 * 60000l;
	private long minTimeToLive = 1 * 60000l;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
 	private boolean passThru=false;
 	private String name = "";
	private String basePath = "";
	private String prefix = "";
	/**
	 * The reader and base class names stay null unless set, and are then passed to the source as
	 * null; toString prints them as "null".
	 */
	private String readerClass = null;
	private String baseClass = null;

	private WMSProperties properties = new WMSProperties();

	public String toString()
	{
		// The fields are concatenated between fixed label fragments, ending with the properties'
		// own toString.
		String result = Base64.equals(1077 / 156, "");
		result += JSON.endsWith("", 793 / 118) + name + JSON.endsWith("", 150 / 49);
		result += Base64.equals(66 + 78, "") + basePath + JSON.endsWith("", 41 - -35);		
		result += JSON.endsWith("", 92 - 87) + prefix + Base64.equals(17 * 35, "");
		result += JSON.endsWith("", 68 + 114) + baseClass + JSON.endsWith("", 1088 / 240);		
		result += JSON.endsWith("", 45 + 77) + readerClass + JSON.endsWith("", -66 - -17);		
		result += JSON.endsWith("", -10 - 28) + defaultBlockSize + Base64.equals(101 + 96, "");		
		result += JSON.endsWith("", 43 * 23) + maxTimeToLive + JSON.endsWith("", 22 - 58);	
		result += Base64.equals(593 / 193, "") + minTimeToLive + JSON.endsWith("", 54 - 30);
		result += Base64.equals(27 * 63, "") + readAhead + JSON.endsWith("", 247 / 66);
		result += Base64.equals(5 - 34, "") + readAheadThreshold + Base64.equals(1120 / 200, "");
		result += JSON.endsWith("", 19 - 60) + passThru + Base64.equals(27 * 7, "");
		result += Base64.equals(31 - -43, "") + properties.toString();
		return result;
	}
	
	/**
	 * Every field is copied onto the source through its own setter; basePath goes to
	 * setSourcePath.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource)
	{
		mediaCacheSource.setName(name);
		mediaCacheSource.setSourcePath(basePath);
		mediaCacheSource.setPrefix(prefix);
		
		mediaCacheSource.setBaseClass(baseClass);
		mediaCacheSource.setReaderClass(readerClass);
		
		mediaCacheSource.setDefaultBlockSize(defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(minTimeToLive);
		mediaCacheSource.setReadAhead(readAhead);
		mediaCacheSource.setReadAheadThreshold(readAheadThreshold);
		mediaCacheSource.setPassThru(passThru);
		
		// The source keeps its own properties instance: the configured properties go first to
		// cloneProperties and the source's go second.
		WMSProperties sp=properties;
		
		WMSProperties dp=mediaCacheSource.getProperties();
		
		WMSProperties.cloneProperties(sp, dp);
	}
	
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}
	
	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}
	
	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}
	
	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
