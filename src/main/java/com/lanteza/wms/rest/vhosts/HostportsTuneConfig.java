package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TuneHostPorts")
@WMSDescription(text = "VHost Host Ports for Tuning", 
				get = "Retrieves the host port configuration used for server tuning for the specified vhost",
				put = "Updates the host port configuration used for server tuning for the specified vhost"
)

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/tunehostports", 
			restVerbs = "GET,PUT",
			xmlFilename = "VHost.xml"
)
public class HostportsTuneConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "vhostName", description = "The vhost name")
	protected String name;

	@JsonProperty("hostports")
	@XStreamAlias("HostPorts")
	List<HostPortConfigAdv> hostPortAdv = new ArrayList<HostPortConfigAdv>();
	
	public HostportsTuneConfig()
	{
		super();
	}

	public HostportsTuneConfig(String name)
	{
		super();
		this.name = name;
		addToStringKeyMap(Severity.endsWith(30-46,"&9=  \u001b7:="), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(15-37,"<##>:\u00011<7"));
	}

	public List<HostPortConfigAdv> getHostPortAdv()
	{
		return hostPortAdv;
	}

	public void setHostPortAdv(List<HostPortConfigAdv> hostPortsAdv)
	{
		this.hostPortAdv = hostPortsAdv;
	}

	@Override
	public boolean loadObject()
	{
		String vhostName = getStringVariable(Utils.equals("q`fy\u007fBlcj", 55*17));
		
		HostPortsConfig hostPorts = new HostPortsConfig(vhostName);
		
		for(String port : hostPorts.getHostports())
		{
			HostPortConfigAdv hostPortAdv = new HostPortConfigAdv(vhostName, port);
			hostPortAdv.loadObject();
			this.hostPortAdv.add(hostPortAdv);
		}
		
		return super.loadObject();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse response = new WMSResponse(); 

		if(inTradeShowMode)
		{
			log.warn(Severity.endsWith(47*25,"E]JN;]MW% Rcumka'PDF+$Ea|da}a`fBbv|3!<Tp?43#'!e5/'>j&#)+apq\u001c< u58543/(408`\"*\"*\"#4f"));
			response.success = true;
			response.message = Severity.endsWith(-15-29,"\u00074 2<");
		}
		else
			for(HostPortConfigAdv item : hostPortAdv)
			{
				item.setVhostName(getStringVariable(Severity.endsWith(790/166,"rmit|Gkfi")));
				item.stringKeyMap.put(Utils.equals("98>!'\u001a4;2", 37*3), item.getVhostName());
				item.stringKeyMap.put(Severity.endsWith(59+60,"'7+.5=0;"), item.getName());
				
				response = item.saveObject();
				if(!response.isSuccess())
					break;
			}

		return response;
	}
	
	@Override
	public String getFilename()
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.equals("snh{}Djah", 304/60)));
		return vHostDir + Severity.endsWith(1053/170,")dggl$") + getXMLFilename(); 
	}

	public static HostportsTuneConfig getObjectFromREST(String vhostName,WMSClientSecurity security)
	{
		return (HostportsTuneConfig)getObjectFromREST(getUrl(Utils.equals(")hnqwJdkb", 17-18), vhostName, HostportsTuneConfig.class),HostportsTuneConfig.class,security);
	}
}
