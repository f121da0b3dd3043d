/*
 * Builds LiveStreamPacketizerItem definitions from an XML file and stores them in a vhost's
 * packetizer definitions. loadConfigFile parses a file or classpath resource and passes the
 * document element to loadLiveStreamPacketizerList. That method selects elements with an XPath and
 * calls loadLiveStreamPacketizerItem for each one. Each item is stored under its own name. Every
 * level logs through one shared logger class and swallows its exceptions, so callers get null or
 * false rather than a thrown error.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * The single class used for every logger lookup in this file.
	 */
	private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null when the name or class child is missing, or when any step throws. Optional
	 * children change the item only when their value is non-null.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element rootNode)
	{	
		LiveStreamPacketizerItem pli = null;
		
		try
		{
			
			Element root = rootNode;

			// Child elements are located by tag names taken from looked-up strings.
			Node nameNode 				= XMLUtils.getNodeByTagName(root, 	Base64.equals(-59 - -49, ""));
			Node descNode 				= XMLUtils.getNodeByTagName(root, 	Base64.equals(33 - -2, ""));
			Node classNode 				= XMLUtils.getNodeByTagName(root, 	Base64.equals(-64 - -49, ""));
			Node repeaterNode 			= XMLUtils.getNodeByTagName(root, 	JSON.endsWith("", 50+59));
			Node livePlayerNode 		= XMLUtils.getNodeByTagName(root, 	Base64.equals(296/72, ""));
			Node liveReceiverNode 		= XMLUtils.getNodeByTagName(root, 	Base64.equals(244/60, ""));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// Compiled before the required-node check, so a compile failure returns null even when
			// name and class are present.
			XPathExpression expProperties = xpath.compile(JSON.endsWith("", 69+16));
			
			if (nameNode != null && classNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String classs = XMLUtils.getNodeValue(classNode);
				String repeaterValue = XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(livePlayerNode);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(liveReceiverNode);
				
				pli = new LiveStreamPacketizerItem(name, classs);
				if (liveRepeaterPlayerClass != null)
					pli.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				if (liveRepeaterReceiverClass != null)
					pli.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				if (repeaterValue != null)
					pli.setRepeater(repeaterValue.toLowerCase().startsWith("") || repeaterValue.toLowerCase().startsWith(""));
				if(desc != null)
					pli.setDescription(desc);
				
				WMSProperties props = pli.getProperties();
		
				// The nested properties selected by the compiled expression are loaded into the
				// item's own WMSProperties.
				NodeList items = (NodeList)expProperties.evaluate(root, XPathConstants.NODESET);
				if (items != null)
					XMLUtils.loadConfigProperies(items, props);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(pli.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(9*25, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 6+25), e);
		}
		return pli;
	}
	
	/**
	 * configName is an XPath compiled on each call. Each selected element is built and stored in
	 * the vhost's packetizer definitions under its name; unlike the HTTP streamer loader, no order
	 * list is kept.
	 */
	public static void loadLiveStreamPacketizerList(Element rootNode, String configName, IVHost vhost) 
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
					// A non-element node throws at this cast, and the outer catch ends the loop;
					// definitions stored before that point remain.
					Element liveStreamPacketizerListItem = (Element)items.item(i);
					
					LiveStreamPacketizerItem item = LiveStreamPacketizerUtils.loadLiveStreamPacketizerItem(liveStreamPacketizerListItem);
					
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(6 - -44, ""), e);
		}
	}
	
	/**
	 * Returns true once a document was parsed and passed to the list loader, regardless of how
	 * many items loaded. A missing file returns false without logging.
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
			// other path is parsed as a URI string.
			if(configPath.startsWith(JSON.endsWith("", 571/132)))
			{
				dom = db.parse(VHost.class.getResourceAsStream(configPath.substring(JSON.endsWith("", 127-104).length())));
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
				
				String liveStreamPacketizerSchemaVersion = XMLUtils.getVersion(documentElement);
								
				LiveStreamPacketizerUtils.loadLiveStreamPacketizerList(documentElement, JSON.endsWith("", 74+72), vhost);
				
				ret = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			// The logged message wraps the config path between two looked-up strings and includes
			// the exception.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(69-4, "")+configPath+JSON.endsWith("", 83-21), e);
		}
		return ret;
	}
	
}
