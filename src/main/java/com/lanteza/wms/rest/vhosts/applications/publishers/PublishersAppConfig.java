/*
 * Manages the publisher list of one application, extending the vhost-level list. On the server,
 * doInit reads the application and vhost keys from the request and builds pathMap. A POST is
 * handed to a new PublisherAppConfig, and this resource takes on its status and any error XML. The
 * publisher password file is read through XPath from the application's XML file, with variables
 * expanded against pathMap; when that yields null, a default path under getBaseDir is used.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text = "Application Publishers", get = "Retrieves the list of Publishers for the specified Application", post = "Add a Publisher to list of Publishers for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers", restVerbs = "GET,POST", xmlFilename = "")
public class PublishersAppConfig extends PublishersVhostConfig
{

	@XStreamOmitField
	protected String appName;
	
	/**
	 * Holds three values: the vhost name, the vhost directory and a request variable; it is the
	 * substitution map for expandEnvironmentVariables.
	 */
	@XStreamOmitField
	protected Map pathMap;

    public PublishersAppConfig()
	{
	}
    
	public PublishersAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.vhostName = vhostName;
		this.appName = appName;
		String s;
		s = Severity.endsWith(48, "");
		addToStringKeyMap(s, appName);
		s = Severity.endsWith(43, "");
		addToStringKeyMap(s, vhostName);
		initUrl();
	}
	
	
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	addToStringKeyMapFromRequest(Severity.endsWith(3, ""));
    	addToStringKeyMapFromRequest(Severity.endsWith(429, ""));
    	setPathMap();
    }
    
    /**
     * Replaces pathMap on each call with values taken from the current request variables, so no
     * entries carry over from an earlier call.
     */
    public void setPathMap()
    {
        String vhostName = getStringVariable(Utils.equals("", 79));
		pathMap = new HashMap();
		pathMap.put(Utils.equals("", -15), vhostName);
		pathMap.put(Severity.endsWith(4, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.equals("", 135), getStringVariable(Severity.endsWith(6, "")));    	
    }
	
	@Override
	protected String getPulisherPasswordFile()
	{
		String passwordFile = "";
		// vhostName and appName are refreshed from the request first because
		// readPasswordFileFromXml builds its file path from these fields.
		vhostName = this.getStringVariable(Severity.endsWith(51, ""));
		appName = this.getStringVariable(Severity.endsWith(3, ""));
		if(null!=readPasswordFileFromXml())
			passwordFile = readPasswordFileFromXml();
		else
			passwordFile = getBaseDir()+Utils.equals("", 64);
		return passwordFile;
	}
	
    @Override
    public Representation post(Representation entity)
    {
    	// A fresh publisher object handles the body using this resource's request; its status is
    	// then copied onto this response.
    	PublisherAppConfig publisher = new PublisherAppConfig();
    	Representation response = publisher.post(entity, getRequest());
        setStatus(publisher.getStatus());
        // When the delegate recorded an exception, its XML replaces the response entity as
        // application/xml.
        if(null!=publisher.currentException)
        	getResponse().setEntity(publisher.currentException.getXML(),MediaType.APPLICATION_XML);
    	return response;
    }
    
	/**
	 * Builds the path from the vhost directory, appName and fixed pieces, then evaluates an XPath
	 * against the root element; returns null when the node is absent or when any exception occurs,
	 * which is logged with xmlPath.
	 */
	private final String readPasswordFileFromXml()
	{
		String passwordFile = null;
		String xmlPath = "";
		try
		{
			xmlPath = VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(5, "") + appName+Severity.endsWith(833, "");
			Document doc = getDocumentFromFile(xmlPath);
			Element root = doc.getDocumentElement();
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression expression = xpath.compile(Utils.equals("", 3591));
			Node node = (Node)expression.evaluate(root, XPathConstants.NODE);
			if(null!=node)
			{
				passwordFile = node.getNodeValue();
				// pathMap is rebuilt just before expansion, so variables in the stored value
				// resolve against the current request.
				setPathMap();
				passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
			}
		}
		catch(Exception ex)
		{
			ConfigBase.log.error(Utils.equals("", 47)+xmlPath+"", ex);
		}
		return passwordFile;
	}

}
