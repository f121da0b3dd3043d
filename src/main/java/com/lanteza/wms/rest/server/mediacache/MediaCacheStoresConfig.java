/*
 * Lists the MediaCache stores as name and URI pairs, and accepts new stores by POST. loadObject
 * reads the full MediaCacheConfig and rebuilds the list from its stores. post hands the body to a
 * fresh MediaCacheStoreConfig and copies that object's status and any error onto this response.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value="MediaCacheStores")
@WMSDescription(
		text="Server MediaCache Stores",
		get="Retrieves the list of MediaCache Stores",
		post="Adds the specified MediaCache Store to the list")

@WMSConfig(
		restLocation="/v2/servers/{serverName}/mediacache/stores",
		restVerbs="GET,POST",
		xmlFilename="MediaCache.xml")

public class MediaCacheStoresConfig extends ConfigBase
{
	/**
	 * loadObject clears this list in place, so it must not be null; a setStores(null) would break
	 * the next load.
	 */
	@JsonProperty("stores")
	@XStreamImplicit(itemFieldName="Stores")
	private List<ShortObject> stores = new ArrayList<ShortObject>();

	public List<ShortObject> getStores()
	{
		return stores;
	}
	public void setStores(List<ShortObject> stores)
	{
		this.stores = stores;
	}

	/**
	 * No checks of its own; the result equals super.isValid(context).
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid = super.isValid(context) && valid;
		return valid;
	}
	/**
	 * Returns false in every case, so this listing never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Each entry pairs a store name with restURI + "/" + name; for example, a restURI ending in
	 * /stores and a store named cache1 gives .../stores/cache1. The method returns true whatever
	 * mediaCacheConfig.loadObject() reports.
	 */
	@Override
	public boolean loadObject()
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
		mediaCacheConfig.loadObject();
		// Clearing before refilling keeps repeated loads from duplicating entries.
		stores.clear();
		for(MediaCacheStoreConfig storeConfig:mediaCacheConfig.mediaCacheStores)
		{
			stores.add(new ShortObject(storeConfig.getName(),  restURI + "/" + storeConfig.getName()));
		}
		return true;
	}

	
	@Override
	public Representation post(Representation representation)
	{
		// The new store is handled entirely by MediaCacheStoreConfig, which receives the current
		// request for its context.
		MediaCacheStoreConfig mediaCacheStoreConfig = new MediaCacheStoreConfig();
		Representation xmlRep = mediaCacheStoreConfig.post(representation, getRequest());
		setStatus(mediaCacheStoreConfig.getStatus());
		// The cast to ConfigBase reaches the currentException field. When it is set, its XML
		// becomes the response entity alongside the copied status.
		if(((ConfigBase)mediaCacheStoreConfig).currentException!=null)
		{
			getResponse().setEntity(((ConfigBase)mediaCacheStoreConfig).currentException.getXML(),MediaType.APPLICATION_XML);	
		}
		return xmlRep;
	}
	/**
	 * Builds the list URL from the class's annotations and fetches a populated instance through
	 * the generic getObjectFromREST.
	 */
	public static MediaCacheStoresConfig getObjectFromREST(WMSClientSecurity loginCredentials)
	{
		String url = getUrl(MediaCacheStoresConfig.class);
		MediaCacheStoresConfig mediaCacheStoresConfig = (MediaCacheStoresConfig)getObjectFromREST(url, MediaCacheStoresConfig.class, loginCredentials);
		return mediaCacheStoresConfig;
	}

	
}
