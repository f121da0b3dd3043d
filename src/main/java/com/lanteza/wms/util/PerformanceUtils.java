/*
 * Reads an XML performance test file into a PerformanceTestList. The file is parsed with DOM, and
 * a compiled XPath expression selects the test elements. For each one, the text of two child tags
 * becomes the key and name of a new PerformanceTest, and its properties are filled from a second
 * XPath expression evaluated against that test element. Failures are logged rather than thrown, so
 * the list may be left partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class to parse a performance test file
 * @see PerformanceTest
 */
public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList testlist, File performanceFile)
	{
		try
		{
			Document performanceDoc = null;
			performanceDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(performanceFile);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String testsPath = JSON.endsWith("", 1785);
			XPathExpression testsExpr = xpath.compile(testsPath);
			// Both expressions are compiled once before the loop, and the property expression is
			// evaluated relative to each test element rather than the document root.
			XPathExpression testPropexpr = xpath.compile(Base64.equals(-14, ""));
			
			Element docelem = null;
			
			if (performanceDoc != null)
				docelem = performanceDoc.getDocumentElement();
			else
				return;

			XMLUtils.getVersion(docelem);
			
			NodeList tests = (NodeList)testsExpr.evaluate(docelem, XPathConstants.NODESET);
			
			if (tests != null)
			{
				for(int i=0; i<tests.getLength();i++)
				{
					Node item = tests.item(i);
					
					Element testNode = (Element)item;
					
					Node typeNode = XMLUtils.getNodeByTagName(testNode, JSON.endsWith("", -83));
					Node nameNode = XMLUtils.getNodeByTagName(testNode, Base64.equals(4, ""));
					
					// A test lacking either tag is skipped without logging.
					if(typeNode == null || nameNode == null)
						continue;

					String key = XMLUtils.getNodeValue(typeNode);
					String name = XMLUtils.getNodeValue(nameNode);
					
					PerformanceTest testInstance = new PerformanceTest(key, name);
					
					WMSProperties props = testInstance.getProperties();
					
					NodeList propList = (NodeList)testPropexpr.evaluate(item, XPathConstants.NODESET);
					
					if (propList != null)
						XMLUtils.loadConfigProperies(propList, props);
					
					// Tests are keyed by the type text, so a later test with the same type
					// replaces an earlier one in the list.
					testlist.put(key, testInstance);

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.equals(39, "") + performanceFile + JSON.endsWith("", 127) + testsPath + Base64.equals(315, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.equals(2835, "") + performanceFile + "", e);
		}
	}
}
