package com.lanteza.wms.standalone.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

/**
 * The REST information of the standalone licence-update server. That server runs when the streaming server does not
 * (no valid licence), so it reports the licence as not valid.
 */
@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information of the licence update server")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	/**
	 * Configuration for the licence-update server's REST info. It is only used while no valid
	 * licence lets the streaming server start.
	 */
	public LicenseUpdateRESTInfoConfig()
	{
		super();
	}

	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		// Set after the load so whatever was loaded is overridden and this server always reports
		// an invalid licence. The load result is passed through unchanged.
		setLicenseValid(false);
		return result;
	}
}
