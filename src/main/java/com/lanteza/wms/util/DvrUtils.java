/*
 * Loads DVR recorder and DVR store definitions from an XML config file into the vhost.
 * loadConfigFile parses the file and calls the recorder list loader first, then the store list
 * loader, each with its own fixed query. Each list loader evaluates its query, builds one item per
 * matched element with the matching single-item loader, and puts the item into the vhost's
 * definitions under its name. Every loader catches and logs its own errors, and the single-item
 * loaders signal failure by returning null.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Requires a name child node; the description is optional. Properties come from the XPath
	 * query evaluated against this node. Returns null, after logging, when the name is missing or
	 * anything throws. A built item is logged at debug level.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreNode)
	{
		DvrStoreItem item = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(dvrStoreNode, JSON.endsWith("", 17 * 25));
			Node descriptionNode = XMLUtils.getNodeByTagName(dvrStoreNode, Base64.equals(67 + 91, ""));
			
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			String propertyElementRoot = Base64.equals(21 * 25, "");
			// The query is compiled on every call; a compile failure lands in the catch and yields
			// null.
			XPathExpression xPathProperyQueryRoot = xPath.compile(propertyElementRoot);	
			
			if(nameNode != null )
			{
				String name = XMLUtils.getNodeValue(nameNode);		
				String description = XMLUtils.getNodeValue(descriptionNode);		
	
				item = new DvrStoreItem(name);
	
				if (description != null)
					item.setDescription(description);
	
				WMSProperties props = item.getProperties();
	
				NodeList propertiesList = (NodeList) xPathProperyQueryRoot.evaluate(dvrStoreNode, XPathConstants.NODESET);
				if(propertiesList != null)
					XMLUtils.loadConfigProperies(propertiesList, props);
	
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());	
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(120 - 48, ""));
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(5 * 37, ""), e);
		}
		
		return item;
	}

	/**
	 * Unlike a store item, a recorder needs both a name and a stream name child; if either is
	 * missing, it logs an error and returns null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderNode)
	{
		DvrRecorderItem item = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(dvrRecorderNode, JSON.endsWith("", 27 * 47));
			Node descriptionNode = XMLUtils.getNodeByTagName(dvrRecorderNode, Base64.equals(847 / 146, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(dvrRecorderNode, Base64.equals(-54 - -15, ""));
			
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			String propertyElementRoot = JSON.endsWith("", 119 + 64);
			XPathExpression xPathProperyQueryRoot = xPath.compile(propertyElementRoot);	
			
			if(nameNode != null && streamNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);		
				String description = XMLUtils.getNodeValue(descriptionNode);		
				String streamName = XMLUtils.getNodeValue(streamNameNode);		
	
				item = new DvrRecorderItem(name, streamName);
	
				if (description != null)
					item.setDescription(description);
	
				WMSProperties props = item.getProperties();
	
				NodeList propertiesList = (NodeList) xPathProperyQueryRoot.evaluate(dvrRecorderNode, XPathConstants.NODESET);
				if(propertiesList != null)
					XMLUtils.loadConfigProperies(propertiesList, props);
	
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());	
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 9 + 109));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(1338 / 241, ""), e);
		}
		
		return item;
	}

	/**
	 * Each matched node is cast to Element, so a non-element match throws. The catch then ends the
	 * loop, but entries already put remain in the vhost.
	 */
	public static void loadDvrRecorderList(Element cfgElement, String xpathQuery, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			XPathExpression xPathProcessorQuery = xPath.compile(xpathQuery);
			
			NodeList transportList = (NodeList) xPathProcessorQuery.evaluate(cfgElement, XPathConstants.NODESET);
			if (transportList != null)
			{
				for(int i=0;i<transportList.getLength();i++)
				{
					Element cfgNode = (Element) transportList.item(i);
					DvrRecorderItem item = loadDvrRecorderItem(cfgNode);
					// an entry that failed to load has already been logged
					if (item == null)
						continue;
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
				}
					
			}
			
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(13 + 82, ""), x);
		}	
	}

	/**
	 * Works like loadDvrRecorderList, but fills the vhost's store definitions.
	 */
	public static void loadDVRStoreList(Element cfgElement, String xpathQuery, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			XPathExpression xPathProcessorQuery = xPath.compile(xpathQuery);
			
			NodeList transportList = (NodeList) xPathProcessorQuery.evaluate(cfgElement, XPathConstants.NODESET);
			if (transportList != null)
			{
				for(int i=0;i<transportList.getLength();i++)
				{
					Element cfgNode = (Element) transportList.item(i);
					DvrStoreItem item = loadDvrStoreItem(cfgNode);
					// an entry that failed to load has already been logged
					if (item == null)
						continue;
					vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
				}
			}
			
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 27 * 51), x);
		}	
	}

	/**
	 * Recorders are loaded before stores. Returns true once both list loaders have run, even if
	 * they logged failures, because they catch their own errors. A missing file returns false with
	 * no log entry.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFileClassPath)
	{
		boolean retVal = false;
		Document m_confDoc = null;
		
		try
		{
			// the config file may be loaded as a class path resource
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			// A path with the prefix has its leading characters cut off and is read as a resource
			// relative to VHost; any other path is parsed directly.
			if (configFileClassPath.startsWith(Base64.equals(1413 / 236, "")))
				m_confDoc = builder.parse(VHost.class.getResourceAsStream(configFileClassPath.substring(Base64.equals(58 + 33, "").length())));
			else
				m_confDoc = builder.parse(configFileClassPath);
	
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			xpFactory.newXPath();
			
			if (m_confDoc != null)
			{
				// get the top level configuration parameters
				Element docElem = m_confDoc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				
				loadDvrRecorderList(docElem, JSON.endsWith("", 518 / 151), vhost);				
				loadDVRStoreList(docElem, Base64.equals(25 * 57, ""), vhost);
					
				retVal = true;
			}
		}
		catch (FileNotFoundException e) {}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -29 - -59) + configFileClassPath + Base64.equals(96 - 48, ""), e);
		}
		
		return retVal;
	}	
}
