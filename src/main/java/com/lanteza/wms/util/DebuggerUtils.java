/*
 * Parses an XML config file and copies the properties selected by an XPath query on the root
 * element into the debug server's WMSProperties. Every failure, whether a missing file, bad XML or
 * a bad query, is logged and swallowed, so the caller cannot tell whether loading succeeded.
 */
package com.lanteza.wms.util;

import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parsing throws on a missing or malformed file, and the catch below logs it together
			// with the file path.
			Document doc = builder.parse(configFile);
	
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
	
			String propertyElementRoot = JSON.endsWith("", 17 * 23);
			
	
			if (doc != null)
			{
				// get the top level configuration parameters
				Element docElem = doc.getDocumentElement();
				XMLUtils.getVersion(docElem);
	
				XPathExpression xPathPropertyQueryRoot = xPath.compile(propertyElementRoot);
				WMSProperties props = debugServer.getProperties();
	
				NodeList propertyList = (NodeList) xPathPropertyQueryRoot.evaluate(docElem, XPathConstants.NODESET);
				// The properties are loaded into the object returned by
				// debugServer.getProperties(), not into a copy built here.
				if (propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, props);
			}
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.endsWith("", 102 + 1) +configFile +"" , x);
		}
	}
}
