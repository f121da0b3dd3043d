/*
 * Builds HTTPStreamerItem definitions from an XML file and records them on a vhost. loadConfigFile
 * parses a file or classpath resource and passes the document element to loadHTTPStreamerList.
 * That method selects elements with an XPath and calls loadHTTStreamerItem for each one. Every
 * item that was built is stored in the vhost's definitions under its name, and the name is
 * appended to the vhost's order list. Each level logs and swallows its own exceptions, so callers
 * get null or false rather than a thrown error.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerConfigUtils
{
	/**
	 * Returns null when the name or class child is missing, or when any step throws. Optional
	 * children are applied only when their value is non-null, so absent ones leave the item's own
	 * defaults in place.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element rootNode)
	{	
		HTTPStreamerItem mli = null;
		
		try
		{
			
			Element root = rootNode;

			Node nameNode = XMLUtils.getNodeByTagName(root, 	JSON.endsWith("", 892/220));
			Node descNode = XMLUtils.getNodeByTagName(root, 	Base64.equals(1209/249, ""));
			Node classNode = XMLUtils.getNodeByTagName(root, 	Base64.equals(677/110, ""));
			Node applicationContextNode = XMLUtils.getNodeByTagName(root, 	Base64.equals(59*53, ""));
			Node freqNode = XMLUtils.getNodeByTagName(root, 	JSON.endsWith("", 54+71));
			Node requestFilterNode = XMLUtils.getNodeByTagName(root, 	Base64.equals(-40-47, ""));
			Node packetizerNode = XMLUtils.getNodeByTagName(root, 	JSON.endsWith("", 16+57));
			Node repeaterNode = XMLUtils.getNodeByTagName(root,		Base64.equals(1508/235, ""));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// The properties expression is compiled before the required-node check. A compile
			// failure therefore lands in the catch and returns null even for a well-formed
			// element.
			XPathExpression expProperties = xpath.compile(Base64.equals(193/52, ""));
			
			if (nameNode != null && classNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String classs = XMLUtils.getNodeValue(classNode);
				String applicationContext = XMLUtils.getNodeValue(applicationContextNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String packetizer = XMLUtils.getNodeValue(packetizerNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String freq = XMLUtils.getNodeValue(freqNode);
				
				mli = new HTTPStreamerItem(name, classs);
				if (applicationContext != null)
					mli.setApplicationContextClass(applicationContext);
				if(desc != null)
					mli.setDescription(desc);
				if(requestFilter != null)
					mli.setRequestFilter(requestFilter);
				if(packetizer != null)
					mli.setLiveStreamPacketizer(packetizer);
				if(repeater != null)
					mli.setLiveStreamRepeater(repeater);
				
				// Text that does not parse, or a value of zero or less, leaves the default. For
				// example, "250" sets 250, while "abc" and "-5" set nothing.
				if(freq != null)
				{
					int idleFrequency = -1;
					try
					{
						idleFrequency = Integer.parseInt(freq);
					}
					catch(Exception e)
					{
					}
					if(idleFrequency > 0)
						mli.setIdleFrequency(idleFrequency);
				}

				WMSProperties props = mli.getProperties();
		
				// The nested properties selected here are loaded into the item's own
				// WMSProperties, so they stay attached to that item.
				NodeList items = (NodeList)expProperties.evaluate(root, XPathConstants.NODESET);
				if (items != null)
					XMLUtils.loadConfigProperies(items, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mli.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 37*47));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(121-67, ""), e);
		}
		return mli;
	}
	
	/**
	 * configName is an XPath compiled on each call. Elements that yield no item are skipped. The
	 * definitions and the order list are both keyed by the item's name, so the order list follows
	 * document order.
	 */
	public static void loadHTTPStreamerList(Element rootNode, String configName, IVHost vhost) 
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression expConfig = xpath.compile(configName);

			NodeList items = (NodeList)expConfig.evaluate(rootNode, XPathConstants.NODESET);
			if (items != null)
			{
				for (int i = 0; i < items.getLength(); i++)
				{
					// Each selected node is cast to Element. A non-element node throws here, and
					// the outer catch ends the loop; items added before that point remain on the
					// vhost.
					Element httpStreamerListItem = (Element)items.item(i);
					
					HTTPStreamerItem item = HTTPStreamerConfigUtils.loadHTTStreamerItem(httpStreamerListItem);
					if (item == null)
						continue;
					
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
					vhost.getHTTPStreamerList().getOrder().add(item.getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(71-53, ""), e);
		}
	}
	
	/**
	 * Returns true once a document was parsed and handed to the list loader, even if some items
	 * failed to load. A missing file returns false without logging; other errors are logged
	 * together with the path.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configPath) 
	{
		boolean ret = false;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in configuration files
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document dom = null;
						
			// A path with the looked-up prefix is read as a classpath resource relative to VHost,
			// after removing as many leading characters as a second looked-up string has. Any
			// other path is passed to parse as a URI string.
			if(configPath.startsWith(JSON.endsWith("", 8-7)))
			{
				dom = db.parse(VHost.class.getResourceAsStream(configPath.substring(Base64.equals(323/53, "").length())));
			}
			else
			{
				dom = db.parse(configPath);
			}
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (dom != null)
			{
				Element documentElement = dom.getDocumentElement();
				
				String httpStreamerSchemaVersion = XMLUtils.getVersion(documentElement);
								
				HTTPStreamerConfigUtils.loadHTTPStreamerList(documentElement, JSON.endsWith("", 78+59), vhost);
				
				ret = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 59*45) + configPath + JSON.endsWith("", 20 - -14), e);
		}
		return ret;
	}
}
