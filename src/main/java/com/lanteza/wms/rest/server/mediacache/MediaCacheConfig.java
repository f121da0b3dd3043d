/*
 * Serves the server media cache settings over REST (GET and PUT at
 * /v2/servers/{serverName}/mediacache), backed by MediaCache.xml. Each editable value is a String
 * bound to an XML path through WMSXMLVariable and mapped to both a JSON name and an XStream alias.
 * The store and source lists map repeated XML elements keyed by their Name child. loadObject first
 * fills the read-only "AutoValue" fields from the server's tuning handler, then hands the
 * XML-backed values to ConfigBase.loadObject. getObjectFromREST is the client path that fetches
 * the same resource.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE )
@XStreamAlias("MediaCache")
@WMSDescription(
				text = "Server MediaCache",
				get = "Retrieves the server MediaCache configuration",
				put = "Updates the server MediaCache configuration"
				)
@WMSConfig(
				restLocation = "/v2/servers/{serverName}/mediacache",
				restVerbs = "GET,PUT",
				xmlFilename = "MediaCache.xml"
				)

public class MediaCacheConfig extends ConfigBase 
{	
	/**
	 * Held as the raw text of the XML node named in the xpath, not as a parsed number.
	 */
	@JsonProperty("writerThreadPoolSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	@XStreamAlias("WriterThreadPoolSize")
	protected String writerThreadPoolSize;	
	/**
	 * Has no WMSXMLVariable, so it is never read from or written to MediaCache.xml. Only
	 * loadObject sets it, and it has a getter but no setter.
	 */
	@JsonProperty("writerThreadPoolSizeAutoValue")
	@XStreamAlias("WriterThreadPoolSizeAutoValue")
	protected String writerThreadPoolSizeAutoValue;	
	
	@JsonProperty("readAheadThreadPoolSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	@XStreamAlias("ReadAheadThreadPoolSize")
	protected String readAheadThreadPoolSize;	
	/**
	 * Same pattern as writerThreadPoolSizeAutoValue: loadObject fills it and it has no XML
	 * binding.
	 */
	@JsonProperty("readAheadThreadPoolSizeAutoValue")
	@XStreamAlias("ReadAheadThreadPoolSizeAutoValue")
	protected String readAheadThreadPoolSizeAutoValue;	
	
    @JsonProperty("maxPendingWriteRequestSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	@XStreamAlias("MaxPendingWriteRequestSize")
	protected String maxPendingWriteRequestSize;
    @JsonProperty("maxPendingWriteRequestSizeAutoValue")
	@XStreamAlias("MaxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue;
    
    @JsonProperty("maxPendingReadAheadRequestSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	@XStreamAlias("MaxPendingReadAheadRequestSize")
	protected String maxPendingReadAheadRequestSize;
    @JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
	@XStreamAlias("MaxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue;
	
	/**
	 * Each entry under /Root/MediaCacheStores is matched by its MediaCacheStore/Name and exposed
	 * under the key storeName.
	 */
	@JsonProperty("stores")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName="storeName")
	@XStreamAlias("Stores")
	protected List<MediaCacheStoreConfig> mediaCacheStores;
	
	/**
	 * Sources follow the same list mapping as stores, keyed by MediaCacheSource/Name and exposed
	 * as sourceName.
	 */
	@JsonProperty("sources")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName="sourceName")
	@XStreamAlias("Sources")
	protected List<MediaCacheSourceConfig> mediaCacheSources;
	
	
	public MediaCacheConfig() 
	{
		this.initUrl();
	}

	public String getWriterThreadPoolSize() 
	{
		return writerThreadPoolSize;
	}

	public void setWriterThreadPoolSize(String writerThreadPoolSize) 
	{
		this.writerThreadPoolSize = writerThreadPoolSize;
	}

	public String getReadAheadThreadPoolSize() 
	{
		return readAheadThreadPoolSize;
	}

	public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize) 
	{
		this.readAheadThreadPoolSize = readAheadThreadPoolSize;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources() 
	{
		return mediaCacheSources;
	}

	public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources) 
	{
		this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores() 
	{
		return mediaCacheStores;
	}

	public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores) 
	{
		this.mediaCacheStores = mediaCacheStores;
	}

	public String getMaxPendingWriteRequestSize() 
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize) {
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public String getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(String maxPendingReadAheadRequestSize) 
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getWriterThreadPoolSizeAutoValue() {
		return writerThreadPoolSizeAutoValue;
	}

	public String getReadAheadThreadPoolSizeAutoValue() {
		return readAheadThreadPoolSizeAutoValue;
	}

	public String getMaxPendingWriteRequestSizeAutoValue() {
		return maxPendingWriteRequestSizeAutoValue;
	}

	public String getMaxPendingReadAheadRequestSizeAutoValue() {
		return maxPendingReadAheadRequestSizeAutoValue;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Reports no warnings whatever the field values are.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * The auto values are set before super.loadObject runs, so they are filled even when the XML
	 * load returns false. The method's result comes only from the superclass load.
	 */
	@Override
	public boolean loadObject() {
		try {
			// Probes for a class whose name is decoded at runtime. If that class is absent, the
			// ClassNotFoundException skips every tuning-handler call below. The four auto values
			// then keep their prior contents, which is null on a new object.
			Class.forName(Utils.equals("/\"#a'>%)5{!:+w)>.+;-.Rgqr`tS}gcekEoat}wa", -66 - -46));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// Each numeric suggestion becomes a String through concatenation with "" so it fits
			// the String fields.
			writerThreadPoolSizeAutoValue = tuningHandler.getSuggestedMediaCacheThreadsWriterCount()+"";
			readAheadThreadPoolSizeAutoValue = tuningHandler.getSuggestedMediaCacheThreadsWriterCount()+"";
			maxPendingWriteRequestSizeAutoValue = tuningHandler.getSuggestedMediaCacheMaxPendingWriterRequestSize()+"";
			maxPendingReadAheadRequestSizeAutoValue = tuningHandler.getSuggestedMediaCacheMaxPendingReadAheadRequestSize()+"";
		} catch (ClassNotFoundException e) { }
		return super.loadObject();
	}

	/**
	 * Builds the URL from the class's own annotated location without filling any path variables
	 * here, then casts the parsed response to this type.
	 */
	public static MediaCacheConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		return (MediaCacheConfig) getObjectFromREST(getUrl(MediaCacheConfig.class), MediaCacheConfig.class, wmsClientSecurity);
	}
	
}
