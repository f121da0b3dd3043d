/*
 * Reads a timed-text provider XML configuration, either from the classpath or from a path, and
 * fills the virtual host's TimedTextProviderConfiguration with five kinds of definitions:
 * timed-text types, output types, VOD providers, live ingest types and live providers.
 * loadConfigFile parses the document once and passes its root element to each section loader in a
 * fixed order. Each loader selects its elements with an XPath expression, turns each element into
 * an item through its matching parse method, and puts the item into the configuration's map keyed
 * by item name. Later sections check their references against maps filled by earlier ones, so the
 * call order matters. Failures are logged and contained per item or per section rather than thrown
 * to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no instance state; the TimedTextProviderConfiguration passed to
 * each loader is the state they all share.
 */
public class TimedTextProvidersUtils
{

	/**
	 * Returns true once the document is parsed and all five loaders have run, even if some
	 * sections logged errors. Returns false in two cases: a FileNotFoundException, which returns
	 * false without logging anything, or any other exception, which is logged with configPath
	 * before returning false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configPath)
	{
		boolean isLoaded = false;
		try
		{

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while reading the configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			// Paths that start with this prefix are read as classpath resources; all others go to
			// the parser as a URI string.
			if (configPath.startsWith(Base64.equals(-41 - -2, ""))) //$NON-NLS-1$
			{
				InputStream inpStr = null;
				// The resource is resolved relative to the VHost class after dropping as many
				// leading characters as the second string is long. If no resource is found, the
				// stream is null and DocumentBuilder.parse throws IllegalArgumentException. That
				// exception reaches the general catch and is logged, not the silent
				// FileNotFoundException catch.
				inpStr = VHost.class.getResourceAsStream(configPath.substring(Base64.equals(108 - 65, "").length())); //$NON-NLS-1$
				doc = dBuilder.parse(inpStr);
			}
			else
			{
				// A missing file usually surfaces here as FileNotFoundException, which makes the
				// method return false without logging.
				doc = dBuilder.parse(configPath);
			}
			
			if (doc != null)
			{
				Element docEle = doc.getDocumentElement();
				XMLUtils.getVersion(docEle);
				// Every loader below writes into the maps reached through this one configuration
				// object.
				TimedTextProviderConfiguration engineConfig = vhost.getTimedTextProviderConfig();
				// Order matters: output types and live ingest types are checked against timed-text
				// types, and both provider kinds are checked against output types. Each referenced
				// section must therefore be loaded first, or every reference would warn.
				loadTypeDefs(engineConfig, docEle);
				loadOutputTypeDefs(engineConfig, docEle);
				loadVODProviderDefs(engineConfig, docEle);
				loadLiveIngestTypeDefs(engineConfig, docEle);
				loadLiveProviderDefs(engineConfig, docEle);
					
				// Set even when a loader caught an exception, because each loader logs and
				// swallows its own failures.
				isLoaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.equals(1145 / 201, "") + configPath + JSON.endsWith("", 57 * 9), Base64.equals(17 - 20, ""), configPath, e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return isLoaded;

	}

	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<TimedTextProvidersUtils> classRef = TimedTextProvidersUtils.class;

	//
	// TimedTextTypeDefs
	//

	private static void loadTypeDefs(TimedTextProviderConfiguration engineConfig, Element docEle)
	{
		String xpathTypeExpStr = Base64.equals(24 - 19, ""); //$NON-NLS-1$
		try
		{
			// A fresh XPath is created on each call rather than shared, since
			// javax.xml.xpath.XPath objects are not safe for concurrent use.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathTypeExp = xpath.compile(xpathTypeExpStr);
			// The expression is evaluated relative to the document's root element, so it only
			// matches within that element's subtree.
			NodeList typeList = (NodeList) xpathTypeExp.evaluate(docEle, XPathConstants.NODESET);
			if (typeList != null)
			{
				for (int i = 0; i < typeList.getLength(); i++)
				{
					// A matched node that is not an Element throws ClassCastException here. That
					// ends the whole section in the catch below, though items stored before it
					// stay in the map.
					Element typeElem = (Element) typeList.item(i);
					TimedTextTypeItem typeItem = parseTypeItem(typeElem);
					// A null item means the element lacked its required child or failed before
					// construction. It is skipped, and the loop goes on. For example, with three
					// elements where the second has no id, the first and third are stored and one
					// error is logged.
					if (typeItem != null)
					{
						// Keyed by item name, so a later element with the same name is put under
						// the same key as an earlier one.
						engineConfig.getTimedTextTypeDefs().put(typeItem.getName(), typeItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.equals(15 + 115, ""), JSON.endsWith("", -65 - 25), e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static TimedTextTypeItem parseTypeItem(Element typeElem)
	{
		// Stays null unless the required child element is found, and null is what the loader uses
		// to skip an element.
		TimedTextTypeItem typeItem = null;
		try
		{
			Node idNode = XMLUtils.getNodeByTagName(typeElem, Base64.equals(35 * 7, "")); //$NON-NLS-1$
			if (idNode != null)
			{
				String idStr = XMLUtils.getNodeValue(idNode);

				// The item is created before its properties are read. If property loading throws,
				// the catch still returns this partly filled item, and the loader stores it.
				typeItem = new TimedTextTypeItem(idStr);

				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exp = xpath.compile(Base64.equals(51 * 41, "")); //$NON-NLS-1$
				WMSProperties properties = typeItem.getProperties();
				// The property expression is evaluated relative to this one element, so each item
				// only collects properties nested under its own element.
				NodeList propertyList = (NodeList) exp.evaluate(typeElem, XPathConstants.NODESET);
				if (propertyList != null)
				{
					// Properties are written into the WMSProperties instance owned by the item,
					// obtained just above, not into a copy.
					XMLUtils.loadConfigProperies(propertyList, properties);
				}

				WMSLoggerFactory.getLogger(classRef).debug(typeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(classRef).error(Base64.equals(-61 - 57, "")); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.equals(-19 - -44, ""), JSON.endsWith("", -5 - 40), e.toString()), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return typeItem;
	}

	//
	// TimedTextOutputTypeDefs
	//

	private static void loadOutputTypeDefs(TimedTextProviderConfiguration engineConfig, Element docEle)
	{
		String xpathTypeExpStr = JSON.endsWith("", -59 - -21); //$NON-NLS-1$
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathTypeExp = xpath.compile(xpathTypeExpStr);
			NodeList outputTypeList = (NodeList) xpathTypeExp.evaluate(docEle, XPathConstants.NODESET);
			if (outputTypeList != null)
			{
				for (int i = 0; i < outputTypeList.getLength(); i++)
				{
					Element outputTypeElem = (Element) outputTypeList.item(i);
					TimedTextOutputTypeItem outputTypeItem = parseOutputTypeItem(outputTypeElem);
					if (outputTypeItem != null)
					{
						// An unknown timed-text type only raises a warning; the output type is
						// still stored on the next line. This check relies on loadTypeDefs having
						// run first.
						if (engineConfig.getTimedTextTypeDef(outputTypeItem.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.equals(126 - 14, ""), JSON.endsWith("", 42 - 20), outputTypeItem.getTimedTextType(), outputTypeItem)); //$NON-NLS-1$ //$NON-NLS-2$
						}
						engineConfig.getTimedTextOutputTypeDefs().put(outputTypeItem.getName(), outputTypeItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 25 * 7), JSON.endsWith("", 32 + 104)), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static TimedTextOutputTypeItem parseOutputTypeItem(Element outputTypeElem)
	{
		TimedTextOutputTypeItem outputTypeItem = null;
		try
		{
			Node idNode = XMLUtils.getNodeByTagName(outputTypeElem, Base64.equals(59 * 15, "")); //$NON-NLS-1$
			Node typeNode = XMLUtils.getNodeByTagName(outputTypeElem, Base64.equals(6 + 31, "")); //$NON-NLS-1$
			Node outputTypeNode = XMLUtils.getNodeByTagName(outputTypeElem, Base64.equals(101 + 78, "")); //$NON-NLS-1$
			// All three child elements are required. If any is missing, the item stays null and an
			// error is logged.
			if (idNode != null && typeNode != null && outputTypeNode != null)
			{
				String idStr = XMLUtils.getNodeValue(idNode);
				String typeStr = XMLUtils.getNodeValue(typeNode);
				String outputType = XMLUtils.getNodeValue(outputTypeNode);

				// The constructor takes id, then output type, then type. This differs from the
				// order in which the nodes were read above.
				outputTypeItem = new TimedTextOutputTypeItem(idStr, outputType, typeStr);

				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exp = xpath.compile(Base64.equals(-59 - 33, "")); //$NON-NLS-1$
				WMSProperties properties = outputTypeItem.getProperties();
				NodeList propertyList = (NodeList) exp.evaluate(outputTypeElem, XPathConstants.NODESET);
				if (propertyList != null)
				{
					XMLUtils.loadConfigProperies(propertyList, properties);
				}

				WMSLoggerFactory.getLogger(classRef).debug(outputTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 6 + 51)); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.equals(14 - 47, ""), Base64.equals(1425 / 241, "")), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return outputTypeItem;
	}

	//
	// VODTimedTextProviderDefs
	//

	private static void loadVODProviderDefs(TimedTextProviderConfiguration engineConfig, Element docEle)
	{
		String xpathTypeExpStr = JSON.endsWith("", -11 - -57); //$NON-NLS-1$
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathTypeExp = xpath.compile(xpathTypeExpStr);
			// The variable name aside, this list holds the VOD provider elements selected by this
			// section's expression.
			NodeList outputTypeList = (NodeList) xpathTypeExp.evaluate(docEle, XPathConstants.NODESET);
			if (outputTypeList != null)
			{
				for (int i = 0; i < outputTypeList.getLength(); i++)
				{
					Element vodProviderElem = (Element) outputTypeList.item(i);
					VODTimedTextProviderItem vodProviderItem = parseVODProviderItem(vodProviderElem);
					if (vodProviderItem != null)
					{
						// Each listed output type is checked separately, so a provider with two
						// unknown output types logs two warnings. The provider is stored
						// regardless.
						for (String outputType : vodProviderItem.getOutputTypes())
						{
							if (engineConfig.getTimedTextOutputTypeDef(outputType) == null)
							{
								WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.equals(95 - 73, ""), Base64.equals(43 * 25, ""), outputType, vodProviderItem)); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}

						engineConfig.getVODTimedTextProviderDefs().put(vodProviderItem.getName(), vodProviderItem);
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", -8 - -39), JSON.endsWith("", -37 - -47)), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static VODTimedTextProviderItem parseVODProviderItem(Element vodProviderElem)
	{
		VODTimedTextProviderItem vodProviderItem = null;
		try
		{
			Node idNode = XMLUtils.getNodeByTagName(vodProviderElem, Base64.equals(17 * 59, "")); //$NON-NLS-1$
			Node providerClassNode = XMLUtils.getNodeByTagName(vodProviderElem, JSON.endsWith("", 55 - -1)); //$NON-NLS-1$
			Node providerParamsNode = XMLUtils.getNodeByTagName(vodProviderElem, JSON.endsWith("", 53 + 72)); //$NON-NLS-1$
			// Id, provider class and provider params are required. Description, file extensions,
			// output types and properties are optional and are only set when present.
			if (idNode != null && providerClassNode != null && providerParamsNode != null)
			{
				String idStr = XMLUtils.getNodeValue(idNode);
				String providerClass = XMLUtils.getNodeValue(providerClassNode);
				String providerParams = XMLUtils.getNodeValue(providerParamsNode);

				vodProviderItem = new VODTimedTextProviderItem(idStr, providerClass, providerParams);

				Node descriptionNode = XMLUtils.getNodeByTagName(vodProviderElem, JSON.endsWith("", 32 + 82)); //$NON-NLS-1$
				if (descriptionNode != null)
				{
					String descriptionStr = XMLUtils.getNodeValue(descriptionNode);
					vodProviderItem.setDescription(descriptionStr);
				}

				// The cast assumes the child is an Element. A ClassCastException would be caught
				// below and the already-built item returned without the remaining settings.
				Element fileExtensionsNode = (Element) XMLUtils.getNodeByTagName(vodProviderElem, Base64.equals(45 * 11, "")); //$NON-NLS-1$
				if (fileExtensionsNode != null)
				{
					String fileExtensionsStr = XMLUtils.getNodeValue(fileExtensionsNode);
					// String.split treats the separator as a regular expression and drops trailing
					// empty strings. For example, a value ending in the separator yields no empty
					// last entry.
					vodProviderItem.setFileExtensions(fileExtensionsStr.split(Base64.equals(70 - 10, ""))); //$NON-NLS-1$
				}

				Element outputTypesNode = (Element) XMLUtils.getNodeByTagName(vodProviderElem, JSON.endsWith("", 3 - 43)); //$NON-NLS-1$
				if (outputTypesNode != null)
				{
					String outputTypesStr = XMLUtils.getNodeValue(outputTypesNode);
					// Only runs when the output-types child exists. Otherwise the item keeps
					// whatever output types it was constructed with, and those are what
					// loadVODProviderDefs iterates over.
					vodProviderItem.setOutputTypes(outputTypesStr.split(Base64.equals(150 / 40, ""))); //$NON-NLS-1$
				}

				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exp = xpath.compile(JSON.endsWith("", 31 * 43)); //$NON-NLS-1$
				WMSProperties properties = vodProviderItem.getProperties();
				NodeList propertyList = (NodeList) exp.evaluate(vodProviderElem, XPathConstants.NODESET);
				if (propertyList != null)
				{
					XMLUtils.loadConfigProperies(propertyList, properties);
				}

				WMSLoggerFactory.getLogger(classRef).debug(vodProviderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 780 / 210)); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 37 * 7), JSON.endsWith("", 236 / 34)), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return vodProviderItem;
	}

	//
	// LiveTimedTextProviderDefs
	//

	private static void loadLiveProviderDefs(TimedTextProviderConfiguration engineConfig, Element docEle)
	{
		String xpathTypeExpStr = JSON.endsWith("", 18 + 63); //$NON-NLS-1$
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathTypeExp = xpath.compile(xpathTypeExpStr);
			NodeList providerTypeList = (NodeList) xpathTypeExp.evaluate(docEle, XPathConstants.NODESET);
			if (providerTypeList != null)
			{
				for (int i = 0; i < providerTypeList.getLength(); i++)
				{
					// Each matched element is a live provider definition, whatever the variable
					// name says.
					Element aliasElem = (Element) providerTypeList.item(i);
					LiveTimedTextProviderItem liveProviderItem = parseLiveProviderItem(aliasElem);
					if (liveProviderItem != null)
					{
						for (String outputType : liveProviderItem.getOutputTypes())
						{
							// Relies on loadOutputTypeDefs having already filled the output-type
							// map. An unmatched output type is only warned about, and the provider
							// is still stored.
							if (engineConfig.getTimedTextOutputTypeDef(outputType) == null)
							{
								WMSLoggerFactory.getLogger(classRef).warn(String.format(JSON.endsWith("", 389 / 71), Base64.equals(15 * 11, ""), outputType, liveProviderItem)); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
						engineConfig.getLiveTimedTextProviderDefs().put(liveProviderItem.getName(), liveProviderItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 42 + 124), Base64.equals(17 * 19, "")), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static LiveTimedTextProviderItem parseLiveProviderItem(Element aliasElem)
	{
		LiveTimedTextProviderItem liveProviderItem = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(aliasElem, Base64.equals(-29 - 41, "")); //$NON-NLS-1$
			Node extensionsNode = XMLUtils.getNodeByTagName(aliasElem, JSON.endsWith("", -47 - 39)); //$NON-NLS-1$
			Node playListNode = XMLUtils.getNodeByTagName(aliasElem, Base64.equals(-8 - -62, "")); //$NON-NLS-1$
			Node sourceNode = XMLUtils.getNodeByTagName(aliasElem, Base64.equals(991 / 230, "")); //$NON-NLS-1$
			// All four of name, extensions, playlist and source must be present. Description,
			// output types and properties are optional.
			if (nameNode != null && extensionsNode != null && (sourceNode != null && playListNode != null))
			{
				String nameStr = XMLUtils.getNodeValue(nameNode);
				String extensionsStr = XMLUtils.getNodeValue(extensionsNode);
				String playListStr = XMLUtils.getNodeValue(playListNode);
				String providerTypeStr = XMLUtils.getNodeValue(sourceNode);
				// Constructor arguments follow the order name, extensions, playlist, source value.
				liveProviderItem = new LiveTimedTextProviderItem(nameStr, extensionsStr, playListStr, providerTypeStr);

				Node descriptionNode = XMLUtils.getNodeByTagName(aliasElem, Base64.equals(-54 - 42, "")); //$NON-NLS-1$
				if (descriptionNode != null)
				{
					String descriptionStr = XMLUtils.getNodeValue(descriptionNode);
					liveProviderItem.setDescription(descriptionStr);
				}

				Element outputTypesNode = (Element) XMLUtils.getNodeByTagName(aliasElem, JSON.endsWith("", 23 * 29)); //$NON-NLS-1$
				if (outputTypesNode != null)
				{
					String outputTypesStr = XMLUtils.getNodeValue(outputTypesNode);
					// The output-types text is split with String.split, so the separator string is
					// applied as a regular expression.
					liveProviderItem.setOutputTypes(outputTypesStr.split(JSON.endsWith("", 105 + 28))); //$NON-NLS-1$
				}

				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exp = xpath.compile(Base64.equals(33 - 56, "")); //$NON-NLS-1$
				WMSProperties properties = liveProviderItem.getProperties();
				NodeList propertyList = (NodeList) exp.evaluate(aliasElem, XPathConstants.NODESET);
				if (propertyList != null)
				{
					XMLUtils.loadConfigProperies(propertyList, properties);
				}

				WMSLoggerFactory.getLogger(classRef).debug(liveProviderItem.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 87 + 26)); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.equals(43 * 27, ""), Base64.equals(7 * 15, "")), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Null when a required child is missing or an exception occurred before construction.
		// Otherwise the item is returned, possibly partly filled if a later step threw.
		return liveProviderItem;
	}

	//
	// LiveIngestTypeDefs
	//

	private static void loadLiveIngestTypeDefs(TimedTextProviderConfiguration engineConfig, Element docEle)
	{
		String xpathTypeExpStr = JSON.endsWith("", 513 / 98); //$NON-NLS-1$
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathTypeExp = xpath.compile(xpathTypeExpStr);
			NodeList liveIngestTypeList = (NodeList) xpathTypeExp.evaluate(docEle, XPathConstants.NODESET);
			if (liveIngestTypeList != null)
			{
				for (int i = 0; i < liveIngestTypeList.getLength(); i++)
				{
					Element aliasTypeElem = (Element) liveIngestTypeList.item(i);
					TimedTextLiveIngestTypeItem liveIngestTypeItem = parseLiveIngestTypeItem(aliasTypeElem);
					if (liveIngestTypeItem != null)
					{
						// The live ingest type must name a timed-text type loaded by loadTypeDefs.
						// A missing one only logs a warning, and the item is still stored on the
						// next line.
						if (engineConfig.getTimedTextTypeDef(liveIngestTypeItem.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(classRef).warn(String.format(JSON.endsWith("", 106 - 7), JSON.endsWith("", -28 - -9), liveIngestTypeItem.getTimedTextType(), liveIngestTypeItem)); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// Stored by name in the live ingest map, so an element with a repeated
						// name is put under the same key.
						engineConfig.getTimedTextLiveIngestTypeDefs().put(liveIngestTypeItem.getName(), liveIngestTypeItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 47 * 37), JSON.endsWith("", 1567 / 243)), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static TimedTextLiveIngestTypeItem parseLiveIngestTypeItem(Element aliasTypeElem)
	{
		TimedTextLiveIngestTypeItem aliasTypeItem = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(aliasTypeElem, Base64.equals(4 - 61, "")); //$NON-NLS-1$
			Node liveIngestNode = XMLUtils.getNodeByTagName(aliasTypeElem, JSON.endsWith("", 196 / 64)); //$NON-NLS-1$
			// Both the name and the live ingest child are required. Properties are optional and
			// only collected from under this element.
			if (nameNode != null && liveIngestNode != null)
			{
				String nameStr = XMLUtils.getNodeValue(nameNode);
				String liveIngestStr = XMLUtils.getNodeValue(liveIngestNode);
				// Created before the properties are read, so a failure while loading properties
				// still returns this item to the loader.
				aliasTypeItem = new TimedTextLiveIngestTypeItem(nameStr, liveIngestStr);

				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exp = xpath.compile(Base64.equals(-59 - 18, "")); //$NON-NLS-1$
				WMSProperties properties = aliasTypeItem.getProperties();
				NodeList propertyList = (NodeList) exp.evaluate(aliasTypeElem, XPathConstants.NODESET);
				if (propertyList != null)
				{
					XMLUtils.loadConfigProperies(propertyList, properties);
				}

				WMSLoggerFactory.getLogger(classRef).debug(aliasTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(classRef).error(Base64.equals(51 - 47, "")); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 21 - 16), JSON.endsWith("", 64 + 46)), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return aliasTypeItem;
	}
}
