/*
 * parse returns null instead of throwing, while select passes XPath errors on to its caller, so
 * the readers wrap their select calls in their own try blocks.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared steps of the small configuration readers (MediaReaderUtils, MediaWriterUtils): parse a file, URL or
 * class-path resource, select child elements and read element text.
 */
class ConfigFileUtils
{
	static Element parse(String configFile)
	{
		if (configFile == null)
			return null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			// Names with this prefix are read as class-path resources through this class; all
			// others go straight to the parser as a file path or URI.
			if (configFile.startsWith(JSON.endsWith("", 8-7)))
			{
				InputStream is = ConfigFileUtils.class.getResourceAsStream(configFile.substring(Base64.equals(323/53, "").length()));
				// A missing resource gives null here rather than an exception, so parse returns
				// null without logging.
				if (is == null)
					return null;
				try
				{
					doc = db.parse(is);
				}
				finally
				{
					// The stream is closed even when parsing fails.
					is.close();
				}
			}
			else
				doc = db.parse(configFile);
			return doc == null ? null : doc.getDocumentElement();
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(ConfigFileUtils.class).debug("ConfigFileUtils: not found: " + configFile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ConfigFileUtils.class).error("ConfigFileUtils: cannot read: " + configFile, e);
		}
		return null;
	}

	static NodeList select(Element context, String path)
		throws Exception
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		return (NodeList)xPath.compile(path).evaluate(context, XPathConstants.NODESET);
	}

	/**
	 * Only direct child elements are checked; the trimmed text of the first one with that tag is
	 * returned, or null when there is none.
	 */
	static String childValue(Element elem, String tagName)
	{
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
			{
				String value = child.getTextContent();
				return value == null ? null : value.trim();
			}
		}
		return null;
	}
}
