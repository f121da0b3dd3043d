package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

/** One HostPort of a vhost (VHost.xml HostPortList/HostPort keyed by Name): its type, address, port(s) and whether it uses SSL. */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("HostPort")
@WMSDescription(text = "Server HostPort", get = "Retrieves the HostPort configuration for the specified vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}", restVerbs = "GET", xmlFilename = "VHost.xml")
public class HostPortConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	public String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	public String type;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	public String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	public String port;

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String keyStorePath;

	/** True when the HostPort has a key store (an SSLConfig). */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	public boolean sslEnable;

	public HostPortConfig()
	{
		super();
	}

	public String getType()
	{
		return type;
	}

	/** The port, or the comma separated ports, of the HostPort. */
	public String getPort()
	{
		return port;
	}

	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		sslEnable = keyStorePath != null && !keyStorePath.trim().isEmpty();
		return result;
	}
}
