/*
 * Reads live stream transcoder definitions from an XML config file into a virtual host's
 * transcoder list. loadConfigFile parses the document, from the classpath or as a URI, and passes
 * its root element to loadLiveStreamTranscoderList with a fixed XPath. That method selects the
 * matching elements and builds an item for each one through loadLiveStreamTranscoderItem. It then
 * stores each item under its name in the host's transcoder definitions. Each stage catches and
 * logs its own exceptions, so failures are reported but never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{

	/**
	 * Builds one item from a single config element, or returns null when the name or source child
	 * is absent or any step throws. The description is set only when getNodeValue returns a
	 * non-null value. Extra properties come from an XPath evaluated relative to this element.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost host, Element elemNode)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		try
		{	
			Element eNode = elemNode;
			Node itemNameNode = XMLUtils.getNodeByTagName(eNode, JSON.endsWith("", 47 * 49));
			Node itemDescNode = XMLUtils.getNodeByTagName(eNode, JSON.endsWith("", 1069 / 163));
			Node itemSourceNode = XMLUtils.getNodeByTagName(eNode, Base64.equals(17 - 40, ""));
			@SuppressWarnings("unused")
			Node itemReplaceNode1 = XMLUtils.getNodeByTagName(eNode, Base64.equals(9 * 9, ""));
			@SuppressWarnings("unused")
			Node itemReplaceNode2 = XMLUtils.getNodeByTagName(eNode, Base64.equals(5 * 5, ""));
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// Compiled before the required-node check, so a bad expression is caught below and
			// yields null even for an element that has both a name and a source.
			XPathExpression convExpr = xPath.compile(JSON.endsWith("", 72 - 42));

			if (itemNameNode != null && itemSourceNode != null)
			{
				String itemName = XMLUtils.getNodeValue(itemNameNode);
				String itemDesc = XMLUtils.getNodeValue(itemDescNode);
				String itemSource = XMLUtils.getNodeValue(itemSourceNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(itemName, itemSource);
				if (itemDesc != null)
					liveStreamTranscoderItem.setDescription(itemDesc);
				
				WMSProperties lisProps = liveStreamTranscoderItem.getProperties();
				// Evaluating against eNode limits the property lookup to this item's subtree. The
				// nodes found are passed to loadConfigProperies to fill the item's own properties.
				NodeList propertyNodeList = (NodeList) convExpr.evaluate(eNode, XPathConstants.NODESET);
				if (propertyNodeList != null)
					XMLUtils.loadConfigProperies(propertyNodeList, lisProps);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 119 + 94));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", -20 - -56), e);
		}

		return liveStreamTranscoderItem;
	}

	/**
	 * Evaluates commandPath against elemNode and registers each selected element as a transcoder
	 * item, keyed by the item's name. The try surrounds the whole loop, so the first exception
	 * ends processing of the remaining elements and is logged here.
	 */
	public static void loadLiveStreamTranscoderList(Element elemNode, String commandPath, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression convExpr = xPath.compile(commandPath);
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

			NodeList liveStreamTranscoderLists = (NodeList) convExpr.evaluate(elemNode, XPathConstants.NODESET);

			if (liveStreamTranscoderLists != null)
			{
				for (int i = 0; i < liveStreamTranscoderLists.getLength(); i++)
				{
					// Each selected node is cast to Element before loading, so the XPath must
					// select element nodes only.
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, (Element) liveStreamTranscoderLists.item(i));
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(-18 - 5, ""), e);
		}
	}

	/**
	 * Returns true once the document is parsed and the list loader has run. Errors inside the list
	 * loader are logged there and leave the result true. A missing file returns false with no log
	 * entry; any other failure is logged with the path and also returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String path)
	{
		boolean result = false;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc;

			if (path.startsWith(JSON.endsWith("", 34 + 42)))
			{
				// load from classpath resources
				String resourcePath = path.substring(Base64.equals(52 + 122, "").length());
				// getResourceAsStream returns null for a missing resource, which parse rejects
				// with an exception that the generic catch logs.
				doc = builder.parse(VHost.class.getResourceAsStream(resourcePath));
			}
			else
			{
				// parse(String) takes its argument as a URI, so the path must be in a form the
				// parser can resolve as one.
				doc = builder.parse(path);
			}

			XPathFactory factory2 = XMLUtils.newXPathFactory();
			XPath xPath = factory2.newXPath();

			if (doc != null)
			{
				Element documentElement = doc.getDocumentElement();
				XMLUtils.getVersion(documentElement);

				loadLiveStreamTranscoderList(documentElement, Base64.equals(782 / 215, ""), vhost);

				result = true;
			}
		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", -10 + 12) + path + Base64.equals(63 + 43, ""), e);
		}

		return result;
	}

}
