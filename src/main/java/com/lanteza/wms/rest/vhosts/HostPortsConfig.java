package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSDescription(text = "VHost HostPorts", 
				get = "Retrieves the list of server HostPorts for the specified vhost"
				)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports", 
		restVerbs = "GET",
		xmlFilename = "VHost.xml"
		)
@XStreamAlias("HostPorts")

public class HostPortsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName="Hostport")
	private List<ShortObject> shortHostPorts = new ArrayList<ShortObject>();

	@XStreamOmitField
	private List<String> portNames = null;
	
	public HostPortsConfig()
	{
		super();
	}

	public HostPortsConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.equals("8'?\"&\u001d583", 16+62), vhostName);
		restURI = getUrl(super.stringKeyMap,HostPortConfig.class);
		if (portNames==null)
		 loadHostPortNames();
	}
	
	public List<ShortObject>getHostports2()
	{
		return shortHostPorts;
	}

	public void setHostports2(List<ShortObject> shortHostPorts)
	{
		this.shortHostPorts = shortHostPorts;
	}

	public List<String>getHostports()
	{
		return portNames;
	}

	public void setHostports(List<String> portNames)
	{
		this.portNames = portNames;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("5,*53\u0006('.", 11*41));
		if (portNames==null)
			 loadHostPortNames();
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = true;

		shortHostPorts.clear();
		
		if (portNames==null)
			 loadHostPortNames();

		for(String portname : portNames)
			shortHostPorts.add(new ShortObject(portname, restURI + "/" + portname));

		return ret;
	}

	private final void loadHostPortNames()
	{
		if(vhostName==null)
			vhostName = getStringVariable(Utils.equals("!06)/\u0012<3:", 39*49));
				
		portNames = new ArrayList<String>();
		
		try
		{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities and DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder  = documentBuilderFactory.newDocumentBuilder();
		
		Document document = null;
		String vHostDir = VHostsConfig.getVHostDir(vhostName);
		String filename = vHostDir + Severity.endsWith(83+43,"q<ood,") + Utils.equals("SNh{}$saa",266/48);
		
		File f = new File(filename);
		if (f.exists())
		{
			document = documentBuilder.parse(filename);
			if(document !=null)
			{
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				
				Element e = document.getDocumentElement();
				
				XPathExpression x = xpath.compile(Utils.equals("+Wih|&\\Cc~z X~agDzdcTpio3UqltQmqp",21-17));
				NodeList nodeList = (NodeList) x.evaluate(e, XPathConstants.NODESET);
	
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					XPathExpression xnode = xpath.compile(Severity.endsWith(10+61,"\t)$/d8(6;xx"));
					Node node = (Node)xnode.evaluate(nodeList.item(i),XPathConstants.NODE);
					if (node != null)
					{
						String portname = node.getNodeValue();
						portNames.add(portname);
					}
				}
			}
		}
		}
		catch (Exception e)
		{
			log.warn(Utils.equals("Uthjeof,aantx|t4}ydl9jtnim", 502/94), e);
		}

		
	}
}
