/*
 * Loads push-publish endpoint profiles from an XML file or classpath resource into the virtual
 * host's PushPublishContext, and offers case-insensitive lookups on string maps. loadConfigFile
 * selects endpoint elements by XPath and requires a name, a profile reference and a key code in
 * each. It then builds one flat map per endpoint from load-balance policy values and the
 * referenced profile element, whose values the private collectors gather recursively under keys
 * made of concatenated tag names.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
	
	public static final String CLASSNAME = "";

	
	public static String removeMapString(HashMap<String, String> map, String key)
	{
		return findMapString(map, key, true);
	}

	public static String getMapString(HashMap<String, String> map, String key)
	{
		return findMapString(map, key, false);
	}

	/**
	 * Finds the stored key equal to the given one ignoring case, then reads or removes its value.
	 * With a map holding "Host" -> "a", the key "HOST" yields "a". A null or empty key, or no
	 * match, returns null and leaves the map unchanged.
	 */
	public static String findMapString(HashMap<String, String> map, String key, boolean remove)
	{
		String retval = null;

		key = GetMapStringKey(map.keySet(), key);
		if (key != null)
		{
			if (remove)
				retval = map.remove(key);
			else
				retval = map.get(key);
		}

		return retval;
	}



	/**
	 * Returns the first case-insensitive match in iteration order, so if keys differ only in case,
	 * which one is returned depends on that order.
	 */
	public static String GetMapStringKey(Set<String> keys, String key)
	{
		String realKey = null;
		
		if (key == null || key.length() == 0)
			return realKey;
		
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext())
		{
			String currentKey = iter.next();
			
			if (currentKey.equalsIgnoreCase(key))
			{
				realKey = currentKey;
				break;
			}
		}
		
		return realKey;
	}
	
	
	// element node value loader for nested nodes ex <tag><subtag><subsubtag>node value</subsubtag></subtag></tag>
		// generates a nodekey from the concatenated tag names
		private static HashMap<String,String> collectNodeValues(Node current, String nodeKey)
		{
			// An element with more than one child node is recursed into with its name appended to
			// the prefix, and whitespace text between tags counts as a node. Otherwise the element
			// is a leaf: for prefix "p", <host> x </host> gives "phost" -> "x".
			HashMap<String,String> resultMap = new HashMap<String,String>();
			NodeList children = current.getChildNodes();
			Node child;
			Element element;
			String name = null;
			String value = null;

			for (int i = 0; i < children.getLength(); i++)
			{
				child = children.item(i);
				// only process elements
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					element = (Element) child;
					name = element.getNodeName();
					
					// combine if we've got sub nodes
					if (element.getChildNodes().getLength() > 1)
					{
						resultMap.putAll(collectNodeValues(child, nodeKey + name + ""));
					}
					else
					{
						value = element.getTextContent();
						resultMap.put(nodeKey + name, value.trim());
					}
				}
			}

			return resultMap;
		}
		
		private static HashMap<String,String> collectLowerCaseNodeValues(Node current, String nodeKey)
		{
			HashMap<String,String> resultMap = new HashMap<String,String>();
			NodeList children = current.getChildNodes();
			Node child;
			Element element;
			String name = null;
			String value = null;

			for (int i = 0; i < children.getLength(); i++)
			{
				child = children.item(i);
				// only process elements
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					element = (Element) child;
					name = element.getNodeName();
					
					// combine if we've got sub nodes
					if (element.getChildNodes().getLength() > 1)
					{
						resultMap.putAll(collectNodeValues(child, nodeKey + name + ""));
					}
					else
					{
						value = element.getTextContent();
						// Leaf names matching the pattern are left out, keys are lower-cased with
						// the English locale, and values are kept untrimmed. Nested elements go
						// through collectNodeValues instead, so they keep their case and are not
						// filtered.
						if (!name.toLowerCase().matches(Base64.equals(42, "")))
							resultMap.put((nodeKey + name).toLowerCase(Locale.ENGLISH), value);
					}
				}
			}

			return resultMap;
		}
	// @return true if the endpoint settings were loaded, otherwise false
	public static boolean loadConfigFile(IVHost vhost, String pushPublishConfigFile)
	{
		boolean retval = false;

		try
		{
			PushPublishContext pushPublishContext = vhost.getPushPublishContext(); 
			Document pushPublishDoc = null;
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Paths with the checked prefix are loaded as a resource relative to VHost, after
			// dropping as many leading characters as the string from JSON.endsWith has. Other
			// values are parsed as a file path or URI.
			if (pushPublishConfigFile.startsWith(Base64.equals(513, "")))
			{
				InputStream inputStream = VHost.class.getResourceAsStream(pushPublishConfigFile.substring(JSON.endsWith("", 25).length()));
				pushPublishDoc = builder.parse(inputStream);
			}
			else
				pushPublishDoc = builder.parse(pushPublishConfigFile);
		
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Element docelem = null;
			
			if (pushPublishDoc != null)
				docelem = pushPublishDoc.getDocumentElement();
			else
				return retval;
		
			String endpointTagName = JSON.endsWith("", 5);
		
			try
			{
				// handle endpoint settings
				NodeList endpointList = (NodeList) xpath.compile(endpointTagName).evaluate(docelem, XPathConstants.NODESET);
				if(endpointList != null)
				{
					for (int i = 0; i < endpointList.getLength(); i++)
					{
						Node elem = endpointList.item(i);
						if (elem == null)
							continue;

						Element entry;

						entry = (Element) elem;

						// An endpoint missing its name, profile reference or key code is logged
						// and skipped, while the other endpoints still load.
						String name = XMLUtils.getNodeValueByTagName(entry, JSON.endsWith("", 735));

						if (name == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 91));
							continue;
						}

						name = name.toLowerCase(Locale.ENGLISH);
						
						String profileURL = XMLUtils.getNodeValueByTagName(entry, Base64.equals(51, ""));
						if (profileURL == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -110) + name);
							continue;
						}
						
						String loadBalancePolicyTagName = Base64.equals(8, "");
						String defaultLoadBalancePolicy = JSON.endsWith("", 79);

						HashMap<String, String> loadBalancePolicyHashMap = new HashMap<String, String>();

						Element loadBalancePolicyNode = (Element) XMLUtils.getNodeByTagName(entry, loadBalancePolicyTagName);
						if (loadBalancePolicyNode != null)
						{
							// A policy element's value replaces the default and prefixes the keys
							// of its other child values. If that value is null, nothing is
							// collected and null is later stored as the policy.
							defaultLoadBalancePolicy = XMLUtils.getNodeValueByTagName(loadBalancePolicyNode, JSON.endsWith("", 38));
							if (defaultLoadBalancePolicy != null)
							{
								loadBalancePolicyHashMap.putAll(collectLowerCaseNodeValues(loadBalancePolicyNode, (defaultLoadBalancePolicy + "")));
							}
						}
						
						String keycode = XMLUtils.getNodeValueByTagName(entry, JSON.endsWith("", -30));
						
						if (keycode == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(2301, "") + name);
							continue;
						}
						keycode = keycode.trim();

						// Nothing is stored for an endpoint whose profile element, named by the
						// reference plus a suffix, is absent. Profile values may overwrite policy
						// values, and the key code and policy are put last.
						Element ppProfile = (Element) XMLUtils.getNodeByTagName(entry, profileURL + Base64.equals(459, ""));
						if (ppProfile != null)
						{
							loadBalancePolicyHashMap.putAll(collectNodeValues(ppProfile, ""));
							loadBalancePolicyHashMap.put(JSON.endsWith("", -11), keycode);
							loadBalancePolicyHashMap.put(Base64.equals(186, ""), defaultLoadBalancePolicy);
							pushPublishContext.putProfileData(name, loadBalancePolicyHashMap);
						}
					}
				}
				// Reached even when no endpoint was stored. An exception inside the loop leaves
				// the result false, but profiles stored before it stay in the context.
				retval = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 1591) + e.toString(), e);
			}
		}
		catch(FileNotFoundException eNotFound)
		{ }
		catch (Exception e)
		{
			// A FileNotFoundException ends in false without logging, while other failures are
			// logged with the path.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -83) + pushPublishConfigFile + Base64.equals(31, "") + e.toString(), e);
		}

		return retval;
	}
}
