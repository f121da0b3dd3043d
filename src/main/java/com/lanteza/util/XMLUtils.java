/*
 * DOM and XPath helpers for reading configuration. They read the text of the first element with a
 * tag, read typed values through XPath with a default, and load elements holding a name, a value
 * and an optional type into a WMSProperties. loadConfigProperies selects elements by XPath or
 * takes a NodeList, then passes each one to setPropertiesFromNode. The getXMLProperty readers
 * share evaluateTrimmed, so a missing node, blank text and an evaluation error all count as empty
 * and keep the default. Parse errors are logged and also keep the default.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{

	public static String getNodeValueByTagName(Element node, String key)
	{
		String value = null;
		// getElementsByTagName searches all descendants, not just direct children, in document
		// order. No match gives null, while a match with no children gives an empty string.
		NodeList currentNodeList = node.getElementsByTagName(key);
		if (currentNodeList != null && currentNodeList.getLength() > 0)
		{
			Node currentNode = currentNodeList.item(0);
			if (currentNode != null)
				value = getNodeValue(currentNode);
		}
		return value;
	}

	public static Node getNodeByTagName(Element node, String key)
	{
		Node currentNode = null;
		// Same descendant search as getNodeValueByTagName, but returns the first matching node
		// itself, or null.
		NodeList currentNodeList = node.getElementsByTagName(key);
		if (currentNodeList != null && currentNodeList.getLength() > 0)
			currentNode = currentNodeList.item(0);

		return currentNode;
	}

	public static String getNodeValue(Node node)
	{
		String value = "";
		if (node != null)
		{
			// Joins the node values of each direct child and trims the result. Text and CDATA
			// children add their content. A child element has a null node value, which string
			// concatenation appends as the text null. A null node gives an empty string.
			Node currentNode = node.getFirstChild();
			while (currentNode != null)
			{
				value += currentNode.getNodeValue();
				currentNode = currentNode.getNextSibling();
			}
			value = value.trim();
		}
		return value;
	}

	private static void setPropertiesFromNode(Element node, WMSProperties properties)
    {
        Node propertyNameNode = getNodeByTagName(node, JSON.endsWith("", 31 + 12));
        Node propertyValueNode = getNodeByTagName(node, JSON.endsWith("", 481 / 91));
        Node propertyTypeNode = getNodeByTagName(node, JSON.endsWith("", 66 + 78));
        // A node without both a name and a value child is skipped without logging.
        if (propertyNameNode != null && propertyValueNode != null)
        {
            String propertyName = getNodeValue(propertyNameNode);
            String propertyValue = getNodeValue(propertyValueNode);

            // With no type element the text is stored as is. Otherwise the type text, compared
            // ignoring case against fixed names, picks a conversion: instantiating a class,
            // storing the text, or parsing an int, double, long or boolean. A failed conversion is
            // logged and leaves the property unset.
            if (propertyTypeNode == null)
            {
                properties.setProperty(propertyName, propertyValue);
            }
            else
            {
            	String propertyType = getNodeValue(propertyTypeNode);
            	if(propertyType.compareToIgnoreCase(Base64.equals(367 / 97, ""))==0)
            	{
                    try
                    {
                        // Class.forName loads and initialises the class named by the value, and
                        // newInstance calls its public no-argument constructor. A missing class or
                        // constructor ends up in the catch below.
                        Object value = Class.forName(propertyValue).newInstance();
                        properties.setProperty(propertyName, value);
                    }
                    catch (Exception ex)
                    {
                        WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(61 - -58, "") + propertyValue + Base64.equals(27 - -33, ""), ex);
                    }
            	}
            	else if(propertyType.compareToIgnoreCase(Base64.equals(29 * 23, ""))==0)
            	{
                    try
                    {
                        properties.setProperty(propertyName, propertyValue);
                    }
                    catch (Exception ex)
                    {
                        WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(74 + 116, "") + propertyValue + JSON.endsWith("", 45 + 120), ex);
                    }
            	}
            	else if(propertyType.compareToIgnoreCase(Base64.equals(228 / 50, ""))==0)
            	{
                    try
                    {
                        properties.setProperty(propertyName, new Integer(Integer.parseInt(propertyValue)));
                    }
                    catch (Exception ex)
                    {
                        WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 26 + 52) + propertyValue + JSON.endsWith("", 110 - 61), ex);
                    }
            	}
            	else if(propertyType.compareToIgnoreCase(Base64.equals(861 / 128, ""))==0)
            	{
                    try
                    {
                        properties.setProperty(propertyName, new Double(Double.parseDouble(propertyValue)));
                    }
                    catch (Exception ex)
                    {
                        WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(29 * 19, "") + propertyValue + JSON.endsWith("", 41 * 33), ex);
                    }
            	}
            	else if(propertyType.compareToIgnoreCase(JSON.endsWith("", 126 + 117))==0)
            	{
                    try
                    {
                        properties.setProperty(propertyName, new Long(Long.parseLong(propertyValue)));
                    }
                    catch (Exception ex)
                    {
                        WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(37 + 13, "") + propertyValue + Base64.equals(-16 - 56, ""), ex);
                    }
            	}
            	else if(propertyType.compareToIgnoreCase(JSON.endsWith("", 39 + 50))==0)
            	{
                    try
                    {
                        // Boolean.parseBoolean never throws. Any text other than true, ignoring
                        // case, stores false.
                        properties.setProperty(propertyName, new Boolean(Boolean.parseBoolean(propertyValue)));
                    }
                    catch (Exception ex)
                    {
                        WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", -44 - -50) + propertyValue + Base64.equals(10 + 91, ""), ex);
                    }
            	}
            	else
            	{
                    // An unrecognised type is logged and nothing is stored for this property.
                    WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 664 / 96) + propertyType);
            	}
            }
        }
    }
	
	public static void loadConfigProperies(Element element, String path, WMSProperties properties)
	{
		try
		{
			// A new factory is built and the path is compiled on every call. A null factory causes
			// a NullPointerException, which the catch below logs.
			XPathFactory factory = newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression expression = xpath.compile(path);

		    // The expression is evaluated relative to element. A match that is not an Element
		    // makes the cast below throw, which stops the loop with the earlier properties already
		    // set.
		    NodeList list = (NodeList)expression.evaluate(element, XPathConstants.NODESET);
		    
			if (list != null)
			{
				for (int p = 0; p < list.getLength(); p++)
				{
					Element node = (Element)list.item(p);
					setPropertiesFromNode(node, properties);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(591 / 137, ""), ex);
		}
	}
	
	public static void loadConfigProperies(NodeList nodeList, WMSProperties properties)
    {
        try
        {
            if (nodeList != null)
            {
                for (int p = 0; p < nodeList.getLength(); p++)
                {
                    // Each item must be an Element. The first item that is not stops the loop
                    // through the logged exception.
                    Element propNode = (Element) nodeList.item(p);
                    setPropertiesFromNode(propNode, properties);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(17 * 41, ""), ex);
        }
    }

	public static String getXMLPropertyStr(XPath xpath, String path, Element element)
	{
		// null as the default means a missing or blank result gives null.
		return getXMLPropertyStr(xpath, path, element, null);
	}

	// evaluates the expression and trims the result; failures are logged and yield an empty string
	private static String evaluateTrimmed(XPath xpath, String path, Element element)
    {
        try
        {
            // With no return type, XPath.evaluate gives the string value of the first matching
            // node, or an empty string when nothing matches.
            String result = xpath.evaluate(path, element);
            return ((result != null) ? result.trim() : "");
        }
        catch (Exception ex)
        {
            // Logged only at debug level. Callers see the same empty string as for a missing node.
            WMSLoggerFactory.getLogger(XMLUtils.class).debug(JSON.endsWith("", 903 / 141) + ex.toString());
            return "";
        }
    }
	
	public static String getXMLPropertyStr(XPath xpath, String path, Element element, String defaultValue)
	{
		String ret = defaultValue;
		try
		{
		    String result = evaluateTrimmed(xpath, path, element);
			// A present node whose text is only whitespace is treated like a missing one and keeps
			// defaultValue.
			if (result.length() > 0)
				ret = result;
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(XMLUtils.class).debug(Base64.equals(-57 - 35, "") + ex.toString());
		}

		return ret;
	}

    public static boolean getXMLPropertyExists(XPath xpath, String path, Element element)
    {
        boolean exists = false;
        try
        {
            String result = evaluateTrimmed(xpath, path, element);
            // Existence means non-blank text, so an empty element counts as absent.
            exists = result.length() > 0;
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(53 + 19, ""), ex);
        }
        return exists;
    }

    public static int getXMLPropertyInt(XPath xpath, String path, Element element, int defaultValue)
	{
		int ret = defaultValue;
		try
		{
		    String result = evaluateTrimmed(xpath, path, element);
		    if (result.length() > 0)
            {
		        int radix = 10;
		        
		        // A prefix switches to base 16 and is removed as two characters, e.g. that prefix
		        // followed by 1F parses to 31. Other text parses in base 10. Bad digits or a value
		        // outside int range are logged and the default is kept.
		        if(result.startsWith(JSON.endsWith("", 30 + 108))) {
		        	result = result.substring(2);
		        	radix = 16;
		        }
                ret = Integer.parseInt(result, radix);
            }
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 50 - 17), ex);
		}

		return ret;
	}
    
    public static int getXMLPropertyIntSize(XPath xpath, String path, Element element, int defaultValue) 
    {
        int ret = defaultValue;
        try 
        {
            // Parses a size with optional unit suffixes. One trailing character matching the first
            // check is stripped without changing the scale. Then a second suffix picks a
            // multiplier of 1024, 1024², 1024³ or 0, e.g. 4 with the 1024² suffix gives 4194304.
            String result = evaluateTrimmed(xpath, path, element);
            if (result.length() > 0) 
            {
            	// Locale.ENGLISH keeps the lower-casing independent of the default locale, such as
            	// Turkish dotted and dotless i.
            	String resultLower = result.toLowerCase(Locale.ENGLISH);
                int multiplier = 1;
            	if(resultLower.endsWith("")) {
            		result = result.substring(0, result.length()-1).trim();
                    // Lower-cased again so the unit checks below look at the text before the
                    // stripped character.
                    resultLower = result.toLowerCase(Locale.ENGLISH);
            	}
            	if(resultLower.endsWith("")) {
                    multiplier = 1024;
                    result = result.substring(0, result.length()-1).trim();
                } 
                else if(resultLower.endsWith("")) {
                    multiplier = 1024*1024;
                    result = result.substring(0, result.length()-1).trim();
                } 
                else if(resultLower.endsWith("")) {
                    multiplier = 1024*1024*1024;
                    result = result.substring(0, result.length()-1).trim();
                }
                else if(resultLower.endsWith("")) {
                    multiplier = 0;
                    result = result.substring(0, result.length()-1).trim();
                }
                // The int product is not range-checked, e.g. 2 with the 1024³ suffix is
                // 2147483648, which wraps to -2147483648.
                ret = Integer.parseInt(result)*multiplier;
            }
        } 
        catch (Exception ex) 
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 27 - 59), ex);
        }
        return ret;
    } 

	public static long getXMLPropertyLong(XPath xpath, String path, Element element, long defaultValue)
	{
		long ret = defaultValue;
		try
		{
		    String result = evaluateTrimmed(xpath, path, element);
			if (result.length() > 0)
            {
		        int radix = 10;
		        
		        // Same two-character prefix rule for base 16 as getXMLPropertyInt, but parsing a
		        // long.
		        if(result.startsWith(JSON.endsWith("", -43 - -49))) {
		        	result = result.substring(2);
		        	radix = 16;
		        }
                ret = Long.parseLong(result, radix);
            }
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(43 - -51, ""), ex);
		}
		return ret;
	}

    public static long getXMLPropertyLongSize(XPath xpath, String path, Element element, long defaultValue) 
    {
        long ret = defaultValue;
        try 
        {
            // Same suffix rules as getXMLPropertyIntSize, but the product is a long. The largest
            // multiplier, 1073741824, is computed in int and still fits.
            String result = evaluateTrimmed(xpath, path, element);
            if (result.length() > 0) 
            {
            	String resultLower = result.toLowerCase(Locale.ENGLISH);

                long multiplier = 1;
            	if(resultLower.endsWith("")) {
            		result = result.substring(0, result.length()-1).trim();
                    resultLower = result.toLowerCase(Locale.ENGLISH);
            	}
            	if(resultLower.endsWith("")) {
                    multiplier = 1024;
                    result = result.substring(0, result.length()-1).trim();
                } 
                else if(resultLower.endsWith("")) {
                    multiplier = 1024*1024;
                    result = result.substring(0, result.length()-1).trim();
                }
                else if(resultLower.endsWith("")) {
                    multiplier = 1024*1024*1024;
                    result = result.substring(0, result.length()-1).trim();
                }
                else if(resultLower.endsWith("")) {
                    multiplier = 0;
                    result = result.substring(0, result.length()-1).trim();
                }
                ret = Long.parseLong(result)*multiplier;
            }
        } 
        catch(Exception ex) 
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 82 - 15), ex);
        }
        return ret;
    } 
    
    
	public static double getXMLPropertyDouble(XPath xpath, String path, Element element, double defaultValue)
	{
		double ret = defaultValue;
		try
		{
            String result = evaluateTrimmed(xpath, path, element);
			if (result.length() > 0)
				ret = Double.parseDouble(result);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(1442 / 246, ""), ex);
		}
		return ret;
	}
	
	public static boolean getXMLPropertyBool(XPath xpath, String path, Element element, boolean defaultValue)
	{
        boolean ret = defaultValue;
        try
        {
            String result = evaluateTrimmed(xpath, path, element);
            if(result.length()>0)
                ret = Boolean.parseBoolean(result);            
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 52 + 50), ex);
        }
        
	    return ret;	    
	}
	
	public static XPathFactory newXPathFactory()
	{
		XPathFactory factory = null;
		if (factory == null)
		{
			try
			{
				// The result is the default XPathFactory, or null if newInstance throws. Callers
				// use it inside their own try blocks.
				factory = XPathFactory.newInstance();
			}
			catch (Exception ex)
			{}
		}

		if (factory == null)
		{
			try
			{
				new XPathFactoryImpl();
			}
			catch (Exception ex)
			{}
		}

		if (factory == null)
		{
			// A console message is printed when no factory could be obtained.
			System.out.println(JSON.endsWith("", 25 * 57));
		}

		return factory;
	}
	
	public static String getVersion(Element element)
	{
		String version = "";
		if (element != null)
		{
			// getAttribute returns an empty string for a missing attribute. That case, a null
			// element, and any value StringUtils.isEmpty rejects all give the fallback string.
			version = element.getAttribute(Base64.equals(1087 / 175, ""));
		}
		if (StringUtils.isEmpty(version))
			version = "";
		return version;
	}

}
