/*
 * Presents the list of MediaCache sources as a REST collection that accepts GET and POST.
 * loadObject loads a fresh MediaCacheConfig and turns each source into a ShortObject holding its
 * name and a URI under this resource. post hands creation to a new MediaCacheSourceConfig and
 * copies its status, and any error, back onto this response.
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

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSources")
@WMSDescription(text = "MediaCache Sources", get = "Retrieves the list of MediaCache Sources", post = "Adds the specified MediaCache Source to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources", restVerbs="GET,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourcesConfig extends ConfigBase {
	/**
	 * Serialised under "sources" in JSON and as repeated Sources items by XStream; it starts as an
	 * empty list so loadObject can clear it at once.
	 */
	@JsonProperty("sources")
	@XStreamImplicit(itemFieldName = "Sources")
	private List<ShortObject> sources = new ArrayList<ShortObject>();

	public List<ShortObject> getSources() {
		return sources;
	}

	public void setSources(List<ShortObject> sources) {
		this.sources = sources;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	@Override
	public boolean loadObject() {
		MediaCacheConfig mediaCacheConf = new MediaCacheConfig();
		mediaCacheConf.loadObject();
		
		sources.clear();
		for (MediaCacheSourceConfig sourceConfig : mediaCacheConf.mediaCacheSources) 
		{
			sources.add(new ShortObject(sourceConfig.name, restURI+"/"+sourceConfig.name));
		}
		return true;
	}
	
	@Override
	public Representation post(final Representation entity) 
	{
		MediaCacheSourceConfig sourceConfig = new MediaCacheSourceConfig();
		Representation representation =  sourceConfig.post(entity, getRequest());
		setStatus(sourceConfig.getStatus());
		if(sourceConfig.currentException != null)
			getResponse().setEntity(sourceConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return representation;
	}

	public static MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity security) {
		String url = getUrl(MediaCacheSourcesConfig.class);
		return (MediaCacheSourcesConfig) getObjectFromREST(url, MediaCacheSourcesConfig.class, security);
	}
}
