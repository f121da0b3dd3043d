/*
 * Reads virtual host entries from an XML file into the map held by a VHostList. Each element
 * selected by an XPath query on the root must carry a name and a config directory and may carry a
 * connection limit. The item is looked up by name and created if absent, then refilled from the
 * entry. New items fire a create notification and existing ones an update, so reloading a file
 * updates items rather than duplicating them. Any exception ends the load and is logged, and
 * entries handled before it stay applied.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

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

public class VHostListUtils
{
	static public void loadConfigFile(VHostList vhostList, String loadFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",85+124)+loadFile);
		
		try
		{
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The path is passed to parse as a URI string; if it cannot be read or parsed, the
			// exception goes to the catch below and the map is left untouched.
			Document document=documentBuilder.parse(loadFile);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
				
			// This is the list's own map rather than a local one, which is why the get-or-create
			// below locks on it.
			Map<String,VHostItem> vhostMap = vhostList.getVHostMap();
			if (document != null)
			{
				Element vhostsElem = document.getDocumentElement();
				
				XMLUtils.getVersion(vhostsElem);
					
				XPathExpression expr = xpath.compile(JSON.endsWith("",61-18));

				Element vhostElem = null;
				NodeList nlist = (NodeList)expr.evaluate(vhostsElem, XPathConstants.NODESET);				
				if (nlist != null)
				{
					for(int i=0;i<nlist.getLength();i++)
					{
						vhostElem = (Element)nlist.item(i);

						Node nameObj = XMLUtils.getNodeByTagName(vhostElem, Base64.equals(25*25, ""));
						Node configObj = XMLUtils.getNodeByTagName(vhostElem, Base64.equals(-42-(-33), ""));
						Node limitObj = XMLUtils.getNodeByTagName(vhostElem, Base64.equals(78+109, ""));
						
						if (nameObj != null && configObj != null)
						{
							String name = XMLUtils.getNodeValue(nameObj);
							String configDirArg = XMLUtils.getNodeValue(configObj);
							String connectionLimitArg = null;
							if (limitObj != null)
								connectionLimitArg = XMLUtils.getNodeValue(limitObj);
							
							VHostItem vhostItem = null;
							boolean isNew=false;
							
							synchronized(vhostMap)
							{
								// Get-or-create by name: if the file lists the same name twice,
								// the second entry finds the item made by the first and is sent as
								// an update.
								vhostItem = vhostMap.get(name);
								if (vhostItem==null)
								{
									vhostItem= new VHostItem();
									vhostMap.put(name, vhostItem);
									isNew=true;
								}
							}
							
							if (vhostItem != null)
							{
								// set the fields
								vhostItem.reset();
								vhostItem.setVisited(true);
								vhostItem.setName(name);
								// A non-numeric limit makes parseInt throw, which ends the whole
								// load at the outer catch; a missing limit leaves
								// setConnectionLimit uncalled.
								if (connectionLimitArg != null)
									vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitArg));
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDirArg));
								
								// notify
								if (isNew)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}
							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.endsWith("",845/158)+loadFile+JSON.endsWith("",54+123));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.equals(86+97,"")+loadFile+"",e);
		}
	}
}
