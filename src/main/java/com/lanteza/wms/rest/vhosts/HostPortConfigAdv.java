package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("HostPortAdv")
@WMSDescription(text = "Server HostPort, Advanced settings", 
				get = "Retrieves the advanced HostPort configuration for the specified vhost and port"
)
@WMSConfig(
		   restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv", 
		   restVerbs = "GET,PUT",
		   xmlFilename = "VHost.xml"
		   )

public class HostPortConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="type", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="ipAddress", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")	
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="processorCount", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;

	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;
	
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="reuseAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="trafficClass")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name="tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay;

	public HostPortConfigAdv()
	{
		super();
		this.type = Severity.endsWith(59*21,"\"6244+3");
	}

	public HostPortConfigAdv(String vhostName,String name)
	{
		super();
		this.type = Utils.equals("qkmig~d", 229/49);

		this.vhostName = vhostName;
		this.name = name;

		addFieldForKeyMap(Utils.equals("0.07*$+\"", 105+87),"name");

		addToStringKeyMap(Utils.equals("iuihs\u007fre", 47*55), name);
		addToStringKeyMap(Utils.equals("snh{}Djah", 575/103), vhostName);
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(308/51,"vhz}djah"));
		addToStringKeyMapFromRequest(Utils.equals("uljusFhgn", 725/197));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String ipAddress)
	{
		IPAddress = ipAddress;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}

	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue = processorCountAutoValue;
	}
	
	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	@Override
	public String getFilename()
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.endsWith(12+39,"e|zecVxw~")));
		return vHostDir + Utils.equals("?r}}r:",-20-60) + getXMLFilename(); 
	}

	public static HostPortConfigAdv getObjectFromREST(String vhostName, String name,WMSClientSecurity security)
	{
		HashMap<String, String> map = new HashMap<String, String>();

		map.put(Utils.equals("\"=9$,\u0017;69",41+43), vhostName);
		map.put(Utils.equals("qmqpkgjm", 63*63),name);
		
		return (HostPortConfigAdv)getObjectFromREST(getUrl(map,HostPortConfigAdv.class), HostPortConfigAdv.class,security);
	}

	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv defaultObj = super.getDefaultConfigBaseAdv();

		this.vhostName = getStringVariable(Utils.equals("hworvMehc", 25+5));
		if (type.equals(Severity.endsWith(27*19,"Rvqadknfn")))
			defaultObj = new HostPortConfigAdv(vhostName, Utils.equals("^~z|kstRvqadknfn", 32-6));
		else if (type.equals(Utils.equals("Micf~", 19-7)))
			defaultObj = new HostPortConfigAdv(vhostName, Severity.endsWith(-40+13,"\u0001#!)<&?\r)#&>"));
	
		return defaultObj;
	}
 
	@Override
	protected String getDefalutXMLFilename()
	{
		return Severity.endsWith(36-3,"ImppUiu|]of|ao{ub<kyy");
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = false;
		
		ret = super.loadObject();
		
		try
		{
			Class.forName(Severity.endsWith(108+47,"xsp0hovxb*rkt&zoyzh|!Ct`eqgBbvpt|T|p{,$0"));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			if (type.toLowerCase().equals(Severity.endsWith(-8-21,"007#&% $,")))
				processorCountAutoValue = tuningHandler.getSuggestedHostPortStreamingProcessorCount();
			else if (type.toLowerCase().equals(Severity.endsWith(121-78,"jh`ga")))
				processorCountAutoValue = tuningHandler.getSuggestedHostPortAdminProcessorCount();
			else
				processorCountAutoValue = 2;
		}
		catch(ClassNotFoundException e)
		{
		}

		return ret;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{

		return super.saveObject();
	}
	


	

}
