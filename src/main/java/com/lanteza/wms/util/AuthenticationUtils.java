/*
 * Authentication helpers. They create a username/password provider from a class name by
 * reflection, parse an authenticate header into a map of lowercase keys to values, and convert
 * password-file format names to ids and back. loadConfigFile parses an XML file, read from either
 * a file path or a class path resource, and then passes its root element to
 * loadAuthenticationItems, which fills the vhost's AuthenticationList with user entries.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * The named class needs a public no-argument constructor and must implement the provider
	 * interface. A missing class, a failed instantiation or a failed cast is logged, and the
	 * method returns null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		
		try
		{
	        Class providerClass = Class.forName(className);
	        if(providerClass != null)
	        {
	        	Object providerObj = providerClass.newInstance();
	        	provider = (IAuthenticateUsernamePasswordProvider)providerObj;
	        }
	        else
	        {
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.equals(45 + 48, "") + className + "");
	        }
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.equals(39 * 23, "") + className + JSON.endsWith("", 9 * 45), x);
		}
		
		return provider;
	}

	
	/**
	 * Values that do not start with a double quote are returned as they are; quoted values lose
	 * their outer characters.
	 */
	private static String parseAuthValue(String value)
	{
		
		return parseAuthValueQuoted(value, false);
	}
	
	/**
	 * When quoting is not allowed, a non-empty value whose first character is not '"' is returned
	 * unchanged. In every other case the first and last characters are dropped if the length
	 * exceeds 2; otherwise the result is empty. Example: "\"abc\"" (5 chars) gives abc, "\"\""
	 * gives an empty string, and with bAllowQuoted true "abcd" gives bc.
	 */
	private static String parseAuthValueQuoted(String value, boolean bAllowQuoted)
	{
		if (value.length() > 0 && value.charAt(0) != '"' && !bAllowQuoted)
		{
			return value;
		}
		
		if (value.length() > 2) 
			return value.substring(1, value.length() - 1);
		else 
			return new String();
	}
	
	/**
	 * Splits the header with HTTPUtils.splitPragmas and reads each piece as key=value. The key is
	 * trimmed and lowercased. Pieces with no '=' or an empty key are skipped, and a repeated key
	 * overwrites the earlier value. Example: ` Foo="bar"` gives key foo and value bar.
	 */
	public static Map<String, String> parseAuthenticationValues(String authenticateHeader)
	{
		Map<String, String> authItems = new HashMap<String, String>();
		String[] headerStrings = HTTPUtils.splitPragmas(authenticateHeader);

		for (int nOffset = 0; nOffset < headerStrings.length; nOffset++)
		{
			String headerString = headerStrings[nOffset]; 
			
			int eqPos = headerString.indexOf('=');
			if (eqPos < 0)
				continue;

			String key = headerString.substring(0, eqPos).trim().toLowerCase();
			String value = headerString.substring(eqPos + 1).trim();
			if (key.length() <= 0)
				continue;
			
			// For this one key, the outer characters are stripped even when the value is not
			// quoted.
			if (JSON.endsWith("", 5 * 21).equals(key))
			{
				value = parseAuthValueQuoted(value, true);
			}
			else
			{
				value = parseAuthValue(value);
			}
			
			authItems.put(key, value);
		}
		return authItems;
	}



	/**
	 * formatName is lowercased before the comparison, so the match ignores case. Any other name,
	 * including an empty one, gives 0, and a null name throws.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int formatId = 0;

		if (formatName.toLowerCase().equals(JSON.endsWith("", 38 + 57)))
			formatId = 1;

		return formatId;
	}



	/**
	 * Id 1 maps to one name; every other id, 0 included, maps to the default name.
	 */
	public static String passwordFileFormatIdToName(int formatId)
	{
		switch (formatId)
		{
		case 1:
			return JSON.endsWith("", 43 * 39);
		default:
			return JSON.endsWith("", 29 * 45);
		}
	}

	
	/**
	 * Each node matched by the item query must have username and password child nodes, or it is
	 * skipped; the description is optional. Properties are read through the second query, which is
	 * evaluated relative to each item.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element authenticationListNode)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			String query = Base64.equals(19 * 37, "");
			
			XPathExpression xPathProcessorQuery = xPath.compile(query);
			
			XPathExpression xPathPropertiesQuery = xPath.compile(JSON.endsWith("", 34 - -42));
			
			NodeList itemList = (NodeList) xPathProcessorQuery.evaluate(authenticationListNode, XPathConstants.NODESET);
			
			if (itemList != null)
			{
				for(int i=0;i<itemList.getLength();i++)
				{
					Element itemNode = (Element) itemList.item(i);

					Node usernameNode = XMLUtils.getNodeByTagName(itemNode, Base64.equals(3 * 53, ""));
					Node passwordNode = XMLUtils.getNodeByTagName(itemNode, Base64.equals(1032 / 198, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(itemNode, JSON.endsWith("", 710 / 155));
					
					if (usernameNode == null || passwordNode == null)
						continue;
					
					String username = XMLUtils.getNodeValue(usernameNode);
					String password = XMLUtils.getNodeValue(passwordNode);
					
					String description = null;
					if (descriptionNode != null)
						description = XMLUtils.getNodeValue(descriptionNode);
	
					// A username that is already taken gets n appended, with n counting up from 1
					// until the name is free. Example: if bob and bob1 both exist, the entry is
					// stored as bob2.
					if (authenticationList.exists(username))
					{
						int n = 1;
						
						while (true)
						{
							String newName = username + "" + n + "";
							
							if (!authenticationList.exists(newName))
							{
								username = newName;
								break;
							}
							
							n++;
						}
					}
						
					AuthenticationItem item = new AuthenticationItem(username, password);
	
					if (description != null)
						item.setDescription(description);
					
					WMSProperties props = item.getProperties();
					NodeList propertiesList = (NodeList) xPathPropertiesQuery.evaluate(itemNode, XPathConstants.NODESET);
					if(propertiesList != null)
						XMLUtils.loadConfigProperies(propertiesList, props);
					
					authenticationList.put(username, item);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 63 + 52) + query + JSON.endsWith("", 55 + 124));
			}
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 1234 / 183), x);
		}	
	}

	/**
	 * Returns true once the document is parsed and handed to loadAuthenticationItems. Because that
	 * method catches its own errors, true does not mean every entry loaded. A missing file returns
	 * false with no log entry; any other failure is logged and returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFileClassPath)
	{
		try
		{
			boolean retVal = false;
			Document m_confDoc = null;
			
			// the config file may be loaded as a class path resource
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			// Paths carrying the prefix have their leading characters cut off and are read as a
			// resource relative to VHost.
			if (configFileClassPath.startsWith(Base64.equals(15 - -50, "")))
				m_confDoc = builder.parse(VHost.class.getResourceAsStream(configFileClassPath.substring(Base64.equals(52 - 48, "").length())));
			else
				m_confDoc = builder.parse(configFileClassPath);
	
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			xpFactory.newXPath();
			
			if (m_confDoc != null)
			{
				// get the top level configuration parameters
				Element docElem = m_confDoc.getDocumentElement();
				XMLUtils.getVersion(docElem);
				loadAuthenticationItems(vhost.getAuthenticationList(), docElem);
					
				retVal = true;
			}
			return retVal;
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.equals(13 * 23, "") + configFileClassPath + JSON.endsWith("", 1090 / 253), e);
			return false;
		}
	}

	
}
