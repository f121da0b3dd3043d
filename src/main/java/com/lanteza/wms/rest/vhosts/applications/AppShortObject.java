/*
 * A compact summary of one application for list responses, serialized under the Jackson and
 * XStream names shown, carrying its type and three feature flags. The three-argument constructor
 * derives every flag from a full ApplicationConfig: DRM from membership in the module list,
 * transcoder from the live stream transcoder setting, and DVR from the live stream packetizer
 * setting. The no-argument constructor leaves all three flags null.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

public class AppShortObject extends ShortObject
{	
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType;
	
	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
	protected Boolean dvrEnabled = null;

	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected Boolean drmEnabled = null;

	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
	protected Boolean transcoderEnabled = null;

	public AppShortObject()
	{
		super();
	}

	public AppShortObject(String name,ApplicationConfig appObj,String parentURI)
	{
		super(name,parentURI);
		
		this.appType = appObj.appType;

		// Each flag starts false and is OR-ed with each check. It stays false when the module list
		// is null, and becomes true if any one of the three DRM module entries is present.
		this.drmEnabled = false;
		if (appObj.getModules() != null)
		{
			this.drmEnabled |= appObj.getModules().contains(DRMConfig.drmEZDRMMod);
			this.drmEnabled |= appObj.getModules().contains(DRMConfig.drmBUYDRMMod);
			this.drmEnabled |= appObj.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		this.transcoderEnabled = false;
		// The transcoder flag compares the whole lowercased setting for equality. The DVR checks
		// below use contains on the raw string, so they match a substring anywhere in it.
		if (appObj.transcoderConfig != null && appObj.transcoderConfig.getLiveStreamTranscoder() != null)
			this.transcoderEnabled = appObj.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.endsWith(39 - -46, ""));
		
		this.dvrEnabled = false;
		if (appObj.streamConfig != null && appObj.streamConfig.getLiveStreamPacketizer() != null)
		{
			this.dvrEnabled |= appObj.streamConfig.getLiveStreamPacketizer().contains(Severity.endsWith(51 + 65, ""));
			this.dvrEnabled |= appObj.streamConfig.getLiveStreamPacketizer().contains(Utils.equals("", 123 + 34));
			this.dvrEnabled |= appObj.streamConfig.getLiveStreamPacketizer().contains(Utils.equals("", 29 * 23));
		}
	}

	public String getAppType()
	{
		return appType;
	}
	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public Boolean getDvrEnabled()
	{
		return dvrEnabled;
	}
	
	public void setDvrEnabled(Boolean dvrEnabled)
	{
		this.dvrEnabled = dvrEnabled;
	}
	
	public Boolean getDrmEnabled()
	{
		return drmEnabled;
	}
	
	public void setDrmEnabled(Boolean drmEnabled)
	{
		this.drmEnabled = drmEnabled;
	}
	
	public Boolean getTranscoderEnabled()
	{
		return transcoderEnabled;
	}
	
	public void setTranscoderEnabled(Boolean transcoderEnabled)
	{
		this.transcoderEnabled = transcoderEnabled;
	}
	
    @Override
    public boolean equals(Object obj)
    {
        boolean ret = super.equals(obj);
        // The result is true only when the superclass equality holds and both appType values are
        // equal.
        ret = ret & this.appType.equals(((AppShortObject) obj).appType);
        return ret;
    }
}
