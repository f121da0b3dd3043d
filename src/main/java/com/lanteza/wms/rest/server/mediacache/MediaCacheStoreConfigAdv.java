/*
 * Serves the advanced settings of one named MediaCache store over REST for reading, updating and
 * adding. Four numeric settings are tied to MediaCache.xml through xpaths that select the store by
 * the {storeName} placeholder. The one-argument constructor fills the key maps and builds the URL
 * from the store name. A server-side request adds its key from the request in doInit. The static
 * getObjectFromREST overloads build the store URL on the client side and fetch a populated
 * instance.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is turned off for every member kind, and XStream omits all four settings.
 * No member here is picked up that way; the settings are described only by their WMSXMLAdvSetting
 * and WMSXMLVariable annotations.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value="MediaCacheStoreAdv")
@WMSDescription(
		text="Server MediaCache Store, advanced settings",
		get="Retrieves the specified advanced MediaCache Store configuration",
		put="Updates the specified advanced MediaCache Store configuration",
		post="Adds the specified advanced MediaCache Store configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/mediacache/stores/{storeName}/adv",
		restVerbs="GET,PUT,POST",
		xmlFilename="MediaCache.xml")
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv
{
	/**
	 * Fills the {storeName} placeholder in every xpath below, so it must be set before any of the
	 * settings can be resolved.
	 */
	@XStreamOmitField
	protected String storeName;
	/**
	 * As an int field it reads 0 until a value is loaded or set.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="level1FolderCount")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
	protected int level1FolderCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="level2FolderCount")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
	protected int level2FolderCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="fileCount")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
	protected int fileCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="writeRateFillFrequency")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
	protected long writeRateFillFrequency;
	/**
	 * Does not itself register keys or call initUrl, so storeName stays null until setStoreName is
	 * called.
	 */
	public MediaCacheStoreConfigAdv()
	{
	}
	/**
	 * The key maps are filled before initUrl runs, so the URL can be built with this store's name.
	 */
	public MediaCacheStoreConfigAdv(String storeName)
	{
		super();
		this.storeName = storeName;
		// The same Utils.equals result is used as both the field name and the value of the key-map
		// entry.
		String keyField = Utils.equals("", 51-26);
		addFieldForKeyMap(keyField, keyField);
		addToStringKeyMap(Severity.endsWith(1239, ""), storeName);	
		initUrl();
	}
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation must finish before the request-derived key is added on top of
		// it.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 45*29));
	}
	
	public String getStoreName()
	{
		return storeName;
	}
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}
	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}
	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}
	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}
	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}
	public int getFileCount()
	{
		return fileCount;
	}
	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}
	public long getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}
	public void setWriteRateFillFrequency(long writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	/**
	 * Assigns a new list after the super call, so any undocumented-property paths the base set up
	 * are replaced by this single entry.
	 */
	@Override
	protected void subConstructor(boolean useDefaults)
	{
		super.subConstructor(useDefaults);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.equals("", 52-42));
	}
	@Override
	public boolean hasWarnings()
	{
	    // Adds no warnings of its own; the result is exactly the base class's.
	    return super.hasWarnings();
	}

	/**
	 * Adds no checks of its own, so the result equals super.isValid(context).
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid = super.isValid(context) && valid;
		return valid;
	}
	/**
	 * The default instance is built through the one-argument constructor with a fixed store name,
	 * so its key maps and URL are initialised.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		MediaCacheStoreConfigAdv mediaCacheStoreConfigAdv = new MediaCacheStoreConfigAdv(Severity.endsWith(954/249,""));
		return mediaCacheStoreConfigAdv;
	}
	/**
	 * Builds the store's URL with getUrl, then fetches and casts the object with the inherited
	 * generic getObjectFromREST.
	 */
	public static MediaCacheStoreConfigAdv getObjectFromREST(String storeName, WMSClientSecurity loginCredentials)
	{
		String url = getUrl(Utils.equals("", -41-(-42)), storeName, MediaCacheStoreConfigAdv.class);
		MediaCacheStoreConfigAdv mediaCacheStoreConfigAdv = (MediaCacheStoreConfigAdv)getObjectFromREST(url, MediaCacheStoreConfigAdv.class, loginCredentials);
		return mediaCacheStoreConfigAdv;
	}
	/**
	 * Passes getUrl a different first argument than the two-argument overload does. The suffix is
	 * appended unchanged only when it is non-null and non-empty, so a null or "" suffix leaves the
	 * URL as getUrl built it.
	 */
	public static MediaCacheStoreConfigAdv getObjectFromREST(String storeName, String suffix, WMSClientSecurity loginCredentials)
	{
		String url = getUrl(Utils.equals("", -41-28), storeName, MediaCacheStoreConfigAdv.class);
		if(suffix!=null)
		{
			if(!suffix.isEmpty())
			{
				url+=""+suffix;
			}
		}
		MediaCacheStoreConfigAdv mediaCacheStoreConfigAdv = (MediaCacheStoreConfigAdv)getObjectFromREST(url, MediaCacheStoreConfigAdv.class, loginCredentials);
		return mediaCacheStoreConfigAdv;
	}


}
