/*
 * Lists every MediaCaster in MediaCasters.xml for GET requests. The WMSXMLList annotation
 * describes how entries under /Root/MediaCasters map to MediaCasterConfig objects, keyed by their
 * Name. After the inherited load, loadObject sorts them by name, ignoring case. exists always
 * reports the list as present.
 */
package com.lanteza.wms.rest.server.mediacasters;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.Collections;
import java.util.List;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value="MediaCasters")
@WMSDescription(
		text="Server MediaCasters",
		get="Retrieves the list of MediaCasters")

@WMSConfig(
		restLocation="/v2/servers/{serverName}/mediacasters",
		restVerbs="GET",
		xmlFilename="MediaCasters.xml")

public class MediaCastersConfig extends ConfigBase
{
	/**
	 * Stays null until a load fills it, so getMediaCastersList may return null.
	 */
	@JsonProperty("mediaCasters")
	@XStreamImplicit(itemFieldName="MediaCaster")
	@WMSXMLList(xpath="/Root/MediaCasters", keyxpath="/MediaCaster/Name", keyName="mediacastername")
	protected List<MediaCasterConfig> mediaCastersList;

	public MediaCastersConfig()
	{
		super();
		useLocalResourceIfAvailable = true;
	}
	public List<MediaCasterConfig> getMediaCastersList()
	{
		return mediaCastersList;
	}

	/**
	 * Returns true in every case, so the listing counts as existing even when no MediaCaster is
	 * configured.
	 */
	@Override
	protected boolean exists()
	{
		return true;
	}
	
	@Override
	public boolean loadObject()
	{
		// Sorting happens whatever super.loadObject() returns. It uses MediaCasterConfig.compareTo
		// in place, so an entry with a null name would throw. The null check skips sorting when
		// nothing was loaded.
		boolean loadObject = super.loadObject();
		if(mediaCastersList!=null)
		{
			Collections.sort(mediaCastersList);
		}
		return loadObject;
	}

	/**
	 * Builds the list URL from the class's annotations and fetches the list through the generic
	 * getObjectFromREST.
	 */
	public static MediaCastersConfig getObjectFromREST(WMSClientSecurity loginCredentials)
	{
		String url = getUrl(MediaCastersConfig.class);
		MediaCastersConfig mediaCasters = (MediaCastersConfig)getObjectFromREST(url, MediaCastersConfig.class, loginCredentials);
		return mediaCasters;
	}

}
