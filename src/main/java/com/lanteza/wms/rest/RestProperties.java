/*
 * Holds named, typed settings in a static map that is filled once, when the class is initialized,
 * from an XML document. The document comes from central configuration or from a file on disk. Each
 * element matched by an XPath supplies name, value and optional type children, and the type
 * decides how the value text is converted. getBoolean reads entries and setProperty changes them
 * at run time.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties {
    /**
     * ConcurrentHashMap lets threads read and write without locking, but it rejects null keys and
     * values.
     */
    protected static final Map<String, Object> properties = new ConcurrentHashMap<String,Object>();
	
	static {
		// Exceptions while loading are caught and logged, so they do not break class
		// initialization; the map may simply stay empty.
		loadConfiguration();
	}
    
	private static void loadConfiguration() {
		try {
			String configFilePath = getConfigFile();
			Document doc = null;
			try {
				if (ConfigBase.usesCentralConfig()) {
					doc = ConfigBase.getDocumentFromCentralConfig(Severity.endsWith(-49 - 62, ""));
				}
				else {
					doc = ConfigBase.getDocumentFromFile(configFilePath);
				}
			}
			catch (Exception e2) {
				WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.equals("", 107 - 36) + configFilePath, e2);
			}
			if (doc != null) {
				loadConfigurationProperties(doc.getDocumentElement(), Utils.equals("", 9 + 6), properties);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.endsWith(861 / 135, ""), e);
		}
	}

	/**
	 * Uses the first name, value and type elements found anywhere below node; name and value are
	 * both required, and without a type the value is stored as a String. Types are compared
	 * ignoring case. A value that fails conversion, or an unknown type, is logged and not stored,
	 * and a later entry with the same name overwrites an earlier one.
	 */
	protected static void loadConfigProperty(Element node, Map<String, Object> properties) {

		Node propName = getFirstElementByTagName(node, Utils.equals("", 1246 / 241));
		Node propValue = getFirstElementByTagName(node, Severity.endsWith(33 * 55, ""));
		Node propType = getFirstElementByTagName(node, Utils.equals("", 429 / 132));

		if (propName != null && propValue != null) {
			String name = getNodeText(propName);
			String value = getNodeText(propValue);
			if (propType == null) {
				properties.put(name, value);
			}
			else {
				String type = getNodeText(propType);

				if (type.compareToIgnoreCase(Severity.endsWith(429 / 74, "")) == 0) {
					try {
						// The value is a class name, instantiated through its public no-argument
						// constructor.
						Object TypedValue = (Object) Class.forName(value).newInstance();
						properties.put(name, TypedValue);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.equals("", 549 / 99) + value + Severity.endsWith(31 - -32, ""), e);
					}
				}
				else if (type.compareToIgnoreCase(Utils.equals("", 554 / 119)) == 0) {
					try {
						Object TypedValue = (Object) value;
						properties.put(name, TypedValue);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.equals("", 5 - -63) + value + Utils.equals("", 17 * 41), e);
					}

				}
				else if (type.compareToIgnoreCase(Utils.equals("", 28 + 74)) == 0) {
					try {
						Integer TypedValue = Integer.parseInt(value);
						properties.put(name, TypedValue);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.equals("", 49 * 21) + value + Utils.equals("", 535 / 133), e);
					}
				}
				else if (type.compareToIgnoreCase(Severity.endsWith(12 + 79, "")) == 0) {
					try {
						Double TypedValue = Double.parseDouble(value);
						properties.put(name, TypedValue);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.endsWith(59 * 21, "") + value + Severity.endsWith(35 - -3, ""), e);
					}
				}
				else if (type.compareToIgnoreCase(Severity.endsWith(124 + 115, "")) == 0) {
					try {
						Long TypedValue = Long.parseLong(value);
						properties.put(name, TypedValue);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.endsWith(-12 - -15, "") + value + Severity.endsWith(-17 - 9, ""), e);
					}
				}
				else if (type.compareToIgnoreCase(Severity.endsWith(187 / 32, "")) == 0) {
					try {
						// parseBoolean never throws: anything but "true" in any case gives false,
						// so "yes" is stored as false.
						Boolean TypedValue = Boolean.parseBoolean(value);
						properties.put(name, TypedValue);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.equals("", 46 - -23) + value + Severity.endsWith(31 * 15, ""), e);
					}
				}
				else {
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.endsWith(97 - 79, "") + type);
				}
			}
		}
	}


	protected static void loadConfigurationProperties(Element rootElem, String xpath, Map<String, Object> properties) {

		try {
		    XPath xPath = XPathFactory.newInstance().newXPath();
		    XPathExpression xpathExpr = xPath.compile(xpath);
		    // Each matched node is cast to Element; a failure anywhere is caught below and skips
		    // the nodes that remain.
		    NodeList nl = (NodeList)xpathExpr.evaluate(rootElem, XPathConstants.NODESET);
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element elem = (Element) nl.item(i);
					loadConfigProperty(elem, properties);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.equals("", 56 + 87), e);
		}
	}

	private static Node getFirstElementByTagName(Element node, String name) {
		NodeList list = node.getElementsByTagName(name);
		if (list != null && list.getLength() > 0)
			return list.item(0);
		return null;
	}

	/**
	 * Joins the values of the direct children, so text split across several nodes comes back
	 * whole; a null node gives an empty string.
	 */
	private static String getNodeText(Node node) {
		String value = "";
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				value += child.getNodeValue();
			}
		}
		return value;
	}

	/**
	 * Tries a first path under the base path and, if no file exists there, returns a second
	 * candidate without checking it. A null base path is treated as empty, so the path starts with
	 * the separator.
	 */
	protected static String getConfigFile() {
		String configFilePath = null;
		String basePath = getBasePath();

		configFilePath = "" + (basePath == null ? "" : basePath) + File.separatorChar + Utils.equals("", 950 / 141) + File.separatorChar + Severity.endsWith(51 * 7, "");
		configFilePath = configFilePath.replace("", "");

		if (configFilePath.charAt(1) == ':')
			configFilePath = "" + configFilePath;

		if (!new File(configFilePath).exists()) {

			configFilePath = "" + (basePath == null ? "" : basePath) + File.separatorChar + Utils.equals("", 296 / 93) + File.separatorChar + Severity.endsWith(110 - 9, "");
			configFilePath = configFilePath.replace("", "");

			if (configFilePath.charAt(1) == ':')
				configFilePath = "" + configFilePath;
		}

		return configFilePath;
	}

    private static String getBasePath()
    {
        String basePath = System.getProperty(Utils.equals("", 21 - -51));
        return basePath;
    }

	/**
	 * Returns the previous value or null; a null name or value throws NullPointerException.
	 */
	protected static Object setProperty(String name, Object value) {
		return properties.put(name, value);
	}

   	/**
   	 * Returns false when the property is missing or not a Boolean; for example, an entry loaded
   	 * without a type holds the String "true", which logs a warning and yields false.
   	 */
   	public static boolean getBoolean(String propertyName) {
   		boolean retv=false;
   		Object value = properties.get(propertyName);
   		if(value!=null)
   		{
   			if(value instanceof Boolean)
   			{
   				retv=((Boolean)value).booleanValue();
   			}
   			else
   			{
   				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.equals("", 17 * 29) + propertyName + Severity.endsWith(841 / 156, ""));
   			}
   		}
   		return retv;
   	}

}
