/*
 * Exposes an application's advanced DVR settings. Each field pairs a DVR property name in
 * Application.xml with a WMSXMLAdvSetting default, and each field is marked XStreamOmitField so
 * XStream leaves it out. subConstructor registers one path for undocumented properties. loadObject
 * lets the base class load the settings, then drops three names that DVRConfig already handles as
 * regular fields. The two getObjectFromREST overloads fetch an instance over REST, with an
 * optional query string.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@XStreamAlias("DVRAdv")
@WMSDescription(text="Application Advanced DVR",get="Retrieves the advanced DVR configuration for the specified Application",put="Updates the advanced DVR configuration for the specified Application")
@WMSConfig(restVerbs="GET,PUT",xmlFilename="Application.xml",restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr/adv")

public class DVRConfigAdv extends ApplicationConfigAdvBase {
	
	/**
	 * Omitted from XStream output and not mapped to any XML property.
	 */
	@XStreamOmitField protected String name;

	/**
	 * The default works out to 5*60*1000 = 300000.
	 */
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="streamTimeout") @WMSXMLAdvSetting(hasDefault=true, defaultInt=5*60*1000, name="streamTimeout", sectionName="DVR") protected int streamTimeout;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMinimumAvailableChunks") @WMSXMLAdvSetting(hasDefault=true, defaultInt=3, name="dvrMinimumAvailableChunks", sectionName="DVR") protected int dvrMinimumAvailableChunks;
	/**
	 * Default 600. With dvrMinimumAvailableChunks (3) and the chunk duration fields below, this
	 * forms the chunk-tuning group.
	 */
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkGroupingSeconds") @WMSXMLAdvSetting(hasDefault=true, defaultInt=600, name="dvrChunkGroupingSeconds", sectionName="DVR") protected int dvrChunkGroupingSeconds;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrAppendDiscontinuityDelta") @WMSXMLAdvSetting(hasDefault=true, defaultInt=0, name="dvrAppendDiscontinuityDelta", sectionName="DVR") protected int dvrAppendDiscontinuityDelta;	
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxChunkLogCount") @WMSXMLAdvSetting(hasDefault=true, defaultInt=10, name="dvrMaxChunkLogCount", sectionName="DVR") protected int dvrMaxChunkLogCount;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxRecountDurationLogCount") @WMSXMLAdvSetting(hasDefault=true, defaultInt=30, name="dvrMaxRecountDurationLogCount", sectionName="DVR") protected int dvrMaxRecountDurationLogCount;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrAudioOnlyChunkTargetDuration") @WMSXMLAdvSetting(hasDefault=true, defaultInt=2000, name="dvrAudioOnlyChunkTargetDuration", sectionName="DVR") protected int dvrAudioOnlyChunkTargetDuration;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkDurationMinimum") @WMSXMLAdvSetting(hasDefault=true, defaultInt=1500, name="dvrChunkDurationMinimum", sectionName="DVR") protected int dvrChunkDurationMinimum;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrWaitForCodecTime") @WMSXMLAdvSetting(hasDefault=true, defaultInt=8000, name="dvrWaitForCodecTime", sectionName="DVR") protected int dvrWaitForCodecTime;
	/**
	 * recordVideo, recordAudio and recordData all default to true.
	 */
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="recordVideo") @WMSXMLAdvSetting(hasDefault=true, defaultBoolean=true, name="recordVideo", sectionName="DVR") protected boolean recordVideo;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="recordAudio") @WMSXMLAdvSetting(hasDefault=true, defaultBoolean=true, name="recordAudio", sectionName="DVR") protected boolean recordAudio;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="recordData") @WMSXMLAdvSetting(hasDefault=true, defaultBoolean=true, name="recordData", sectionName="DVR") protected boolean recordData;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrAllowableAVPacketDelta") @WMSXMLAdvSetting(hasDefault=true, defaultInt=2000, name="dvrAllowableAVPacketDelta", sectionName="DVR") protected int dvrAllowableAVPacketDelta;
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrPacketSortTime") @WMSXMLAdvSetting(hasDefault=true, defaultInt=0, name="dvrPacketSortTime", sectionName="DVR") protected int dvrPacketSortTime;
	/**
	 * The default is an empty string, not null.
	 */
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrPlaylistRequestDelegate") @WMSXMLAdvSetting(hasDefault=true, defaultString="", name="dvrPlaylistRequestDelegate", sectionName="DVR") protected String dvrPlaylistRequestDelegate;
	/**
	 * A string default, so version values are not parsed here.
	 */
	@XStreamOmitField @WMSXMLProperty(root="/Root/Application/DVR", name="dvrSanJosePlaylistVersion") @WMSXMLAdvSetting(hasDefault=true, defaultString="2.0", name="dvrSanJosePlaylistVersion", sectionName="DVR") protected String dvrSanJosePlaylistVersion;

	public DVRConfigAdv() {super();}

    public DVRConfigAdv(String vhostName,String appName)
    {
        super(vhostName,appName);
    }

    /**
     * super.subConstructor runs first. A new list is then assigned, so anything the base left in
     * pathsForUndocumentedProperties is discarded and only the single path added below remains.
     */
    @Override
	protected void subConstructor(boolean lazyInit) {
		super.subConstructor(lazyInit);
		
		pathsForUndocumentedProperties = new ArrayList<String>();
		// The path is the string returned by Utils.equals; it is the only entry.
		pathsForUndocumentedProperties.add(Utils.equals("", -41 + 97));
	}
	
    public boolean hasWarnings()
    {
    	return super.hasWarnings();
    }
	
	/**
	 * The initial true is overwritten at once, so the result always equals super.isValid.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = true;
		isValid=super.isValid(context);
		return isValid;
	}
	
	/**
	 * Removes explicitly mapped DVR names only after the base load has filled the advanced
	 * settings. Running the removals earlier would leave the names to be added back by the load.
	 */
	public boolean loadObject() {
		boolean success = super.loadObject();
		// After a failed load the removals are skipped and false is returned unchanged.
		if(success) {
			// remove DVR properties from advanced settings that have been defined explicity
			removeAdvSetting(Utils.equals("", 9 * 43), "dvrEncryptionSharedSecret");
			// Each call passes a string from Utils or Severity plus the property name. These three
			// names are the ones DVRConfig declares as its own fields.
			removeAdvSetting(Severity.endsWith(51 - 8, ""), "startRecordingOnStartup");
			removeAdvSetting(Utils.equals("", -55 - 30), "dvrMediaCacheEnabled");
		}
		
		return success;
	}
	
	/**
	 * Passes an empty query string, which the overload below treats like null, so no "?" is
	 * appended.
	 */
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsSecurity) {
		return getObjectFromREST(vhostName, appName, "", wmsSecurity);
	}

	/**
	 * Builds the URL from the vhost and application names through getUrl, then optionally appends
	 * a query string.
	 */
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, String queryParms, WMSClientSecurity wmsSecurity)
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Utils.equals("", 912 / 159), vhostName);
		properties.put(Utils.equals("", 74 - 11), appName);
		String url = getUrl(properties, DVRConfigAdv.class);
		// A null or empty queryParms leaves the URL unchanged. Otherwise "a=1" yields url +
		// "?a=1", appended as given with no encoding.
		if(queryParms != null && !queryParms.isEmpty()){
			url += "?"+queryParms;
		}
		// The generic fetch result is cast to DVRConfigAdv, matching the class passed in.
		return (DVRConfigAdv) getObjectFromREST(url,DVRConfigAdv.class, wmsSecurity);
	}
}
