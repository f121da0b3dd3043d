/*
 * Loads media cache settings from an XML configuration into config objects. loadConfigFile parses
 * the file and hands its root element first to loadConfigMediaCache for the top-level settings,
 * then to loadConfigMediaCacheSources and loadConfigMediaCacheStores. Those two select child nodes
 * by XPath and build one item per node through createSourceItem or createStoreItem. Every read is
 * seeded with the target object's current value, so absent elements keep existing defaults.
 * Failures inside the parsing blocks are caught and logged rather than thrown, which leaves values
 * already set in place.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCacheUtils
{
	
	// Reads a numeric value that may carry a size suffix and scales it accordingly
	private static int getXMLPropertyIntWithSuffix(XPath xpath, String path, Element vhostNode, int defaultValue)
	{
    	// ret stays at defaultValue unless the final parse succeeds; text that does not parse
    	// makes parseInt throw, the catch logs it, and the default is returned.
    	int ret = defaultValue;
    	try
		{
        	// evaluate yields the string value of the match, which is empty when nothing matches,
        	// so a missing element falls straight through to the default.
        	String value = xpath.evaluate(path, vhostNode);
			if (value.length() > 0) {
				// Trimming happens after the length check, so a whitespace-only value reaches
				// parseInt as an empty string, throws, and ends up as the default.
				value = value.trim();
				String t = value.toLowerCase();
				// A value with no recognised suffix keeps multiplier 1 and is parsed as a plain
				// number.
				int multiplier = 1;
				
				if (t.endsWith(""))
				{
					value = value.substring(0, value.length()-1).trim();
					t = value.toLowerCase();
				}
				
				// Only the first matching branch applies, and each one drops a single trailing
				// character before the number is parsed.
				if (t.endsWith(""))
				{
					multiplier = 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if (t.endsWith(""))
				{
					multiplier = 1048576;
					value = value.substring(0, value.length()-1).trim();
				}
				else if (t.endsWith(""))
				{
					multiplier = 1073741824;
					value = value.substring(0, value.length()-1).trim();
				}
				else if (t.endsWith(""))
				{
					multiplier = 0;
					value = value.substring(0, value.length()-1).trim();
				}
									
				// The product is computed in int arithmetic, so 3 with multiplier 1073741824
				// exceeds the int range and wraps to -1073741824 without an exception.
				ret = Integer.parseInt(value) * multiplier;
			}
			
		}
		catch (Exception e) {
        	// The exception is only logged; the caller receives defaultValue.
        	WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(180,""), e);
        }
    	
		return ret;
	}

	// Reads a numeric value that may carry a size suffix and scales it accordingly
	private static long getXMLPropertyLongWithSuffix(XPath xpath, String path, Element vhostNode, long defaultValue)
	{
    	// Same steps as the int reader, but in long arithmetic and with an extra 1099511627776
    	// multiplier.
    	long ret = defaultValue;
    	try
		{
        	String value = xpath.evaluate(path, vhostNode);
			if (value.length() > 0) {
				value = value.trim();
				String t = value.toLowerCase();
				long multiplier = 1;
				
				if (t.endsWith(""))
				{
					value = value.substring(0, value.length()-1).trim();
					t = value.toLowerCase();
				}
				
				if (t.endsWith(""))
				{
					multiplier = 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if (t.endsWith(""))
				{
					multiplier = 1048576;
					value = value.substring(0, value.length()-1).trim();
				}
				else if (t.endsWith(""))
				{
					multiplier = 1073741824;
					value = value.substring(0, value.length()-1).trim();
				}
				else if (t.endsWith(""))
				{
					multiplier = 1099511627776L;
					value = value.substring(0, value.length()-1).trim();
				}

				// With long arithmetic, 2 with multiplier 1073741824 gives 2147483648, which the
				// int reader could not hold.
				ret = Long.parseLong(value) * multiplier;
			}
			
		}
		catch (Exception e) {
        	WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals(155, ""), e);
        }
    	
		return ret;
	}

	private static MediaCacheConfigStoreItem createStoreItem(Element itemNode)
	{
		// The new item's getters supply the defaults, so each element missing from the node leaves
		// the constructor value untouched.
		MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();
    	
        try
        {
        	XPath xpath = XMLUtils.newXPathFactory().newXPath(); 
        	item.setPath(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(53,""), itemNode, item.getPath()));
        	// Size and write-rate values go through the suffix-aware long reader, while folder and
        	// file counts use the plain int reader.
        	item.setMaxSize(getXMLPropertyLongWithSuffix(xpath, Base64.equals(-22, ""), itemNode, item.getMaxSize()));
        	item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",854/179), itemNode, item.getLevel1FolderCount()));
        	item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(39,""), itemNode, item.getLevel2FolderCount()));
        	item.setFileCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",-45-42), itemNode, item.getFileCount()));
        	item.setWriteRate(getXMLPropertyLongWithSuffix(xpath, Base64.equals(44, ""), itemNode, item.getWriteRate()));
        	item.setWriteRateMaxBucketSize(getXMLPropertyLongWithSuffix(xpath, JSON.endsWith("",134+14), itemNode, item.getWriteRateMaxBucketSize()));
        	item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",105-5), itemNode, item.getWriteRateFillFrequency()));

			// The remaining child nodes of the store node are selected as a node set and copied
			// into the item's own properties.
			XPathExpression expr = xpath.compile(Base64.equals(1013/186, ""));
			WMSProperties properties = item.getProperties();
		    NodeList itemProperties=(NodeList)expr.evaluate(itemNode, XPathConstants.NODESET);  
		    if(itemProperties != null)
		    	XMLUtils.loadConfigProperies(itemProperties, properties);
        }
    	catch (Exception e) {
        	// An exception skips every field after the failing one, yet the partly filled item is
        	// still returned.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",-2-31), e);
        }
	
		return item;
	}

	
	/**
	 * Builds one store item per matching child of storesNode and appends them to list in document
	 * order.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList list, Element storesNode)
	{
        try
        {
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(Base64.equals(459/83, ""));
	        // The expression is evaluated relative to storesNode, not the document root.
	        NodeList storeNodes=(NodeList)expr.evaluate(storesNode, XPathConstants.NODESET);  

	        if(storeNodes != null)
	        {	        
	            for (int i=0; i<storeNodes.getLength(); i++) 
	            {
	            	// Each match is cast to Element; a non-element match throws
	            	// ClassCastException, which the catch below logs, ending the loop with earlier
	            	// items already added.
	            	MediaCacheConfigStoreItem item = createStoreItem((Element) storeNodes.item(i));
	            	if(item != null)
	            		list.addItem(item);
	            }
	        }
        }
    	catch (Exception e) {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals(690/178, ""), e);
        }
	}

	/**
	 * Reads one source node into a new item, using the same default-seeding pattern as
	 * createStoreItem.
	 */
	private static MediaCacheConfigSourceItem createSourceItem(Element itemNode)
	{
		MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();
    	
        try
        {
        	XPath xpath = XMLUtils.newXPathFactory().newXPath(); 
        	item.setName(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",63*9), itemNode, item.getName()));
        	item.setBasePath(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",-53+43), itemNode, item.getBasePath()));
        	item.setPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",3*41), itemNode, item.getPrefix()));
        	item.setBaseClass(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",51+105), itemNode, item.getBaseClass()));
        	item.setReaderClass(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",-10-29), itemNode, item.getReaderClass()));
        	// Block size accepts a size suffix, while the two time-to-live values are plain longs.
        	item.setDefaultBlockSize(getXMLPropertyIntWithSuffix(xpath, Base64.equals(33*45, ""), itemNode, item.getDefaultBlockSize()));
        	item.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath, Base64.equals(21*39, ""), itemNode, item.getMaxTimeToLive()));
        	item.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath, JSON.endsWith("",1384/229), itemNode, item.getMinTimeToLive()));
        	item.setReadAhead(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(39*55, ""), itemNode, item.isReadAhead()));
        	item.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",75-30), itemNode, item.getReadAheadThreshold()));
        	item.setPassThru(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",86+31), itemNode, item.isPassThru()));
        	
			// Child property nodes of the source are copied into the item's properties.
			XPathExpression expr = xpath.compile(JSON.endsWith("",-66-16));
			WMSProperties properties = item.getProperties();
		    NodeList itemProperties=(NodeList)expr.evaluate(itemNode, XPathConstants.NODESET);  
		    if(itemProperties != null)
		    	XMLUtils.loadConfigProperies(itemProperties, properties);
        }
    	catch (Exception e) {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",1616/234), e);
        }
	
		return item;
	}

	
	/**
	 * Builds a source item per matching child of sourcesNode and stores each under a name that no
	 * earlier entry in list uses.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList list, Element sourcesNode)
	{
        try
        {
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(JSON.endsWith("",105-65));
	        NodeList sourceNodes=(NodeList)expr.evaluate(sourcesNode, XPathConstants.NODESET);  

	        if(sourceNodes != null)
	        {	        
	            for (int i=0; i<sourceNodes.getLength(); i++) 
	            {
	            	MediaCacheConfigSourceItem item = createSourceItem((Element) sourceNodes.item(i));
	            	if(item != null)
	            	{
	            		// Make the source name unique by appending a sequence number
	            		String sourceName = item.getName();
	            		// The counter restarts for each item; a third source named a first tries
	            		// a, then a with counter 1 (taken by the second), then a with counter 2,
	            		// which is free.
	            		int sourceSequence = 0;
	            		while(list.containsKey(sourceName))
	            			sourceName = item.getName() + "" + ++sourceSequence + "";
	            		// The item keeps its original name; only the key in list carries the
	            		// counter.
	            		list.putSource(sourceName, item);
	            	}
	            }
	        }
        }
    	catch (Exception e) {
        	WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.endsWith("",9-19), e);
        }
	}
	/**
	 * Applies top-level media cache settings from vhostNode to config, bracketed by the server
	 * tuning handler's start and stop calls.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig config, Element vhostNode)
	{		
		// Tuning start runs before the try block, so an exception from it is not caught here.
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneMediaCacheStart(config);
		
        try
        {
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// When no media cache node matches, every setting is skipped, but the tuning start and
			// stop calls still run.
			XPathExpression expr = xpath.compile(Base64.equals(57*19, ""));
	        Node mediaCacheNode=(Node)expr.evaluate(vhostNode, XPathConstants.NODE);  
	        if(mediaCacheNode != null)
	        {	        	
	        	// These settings are looked up from vhostNode rather than mediaCacheNode, so their
	        	// expressions are resolved from the root element.
	        	config.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath, Base64.equals(24-2,""), vhostNode, config.getContextMapperClass()));
	        	
	        	// The thread and pending-size defaults are kept as strings because the tuning
	        	// handler receives and interprets the raw text.
	        	String defaultThreadsWriter = JSON.endsWith("",1383 / 210);
	        	String defaultThreadsReadAhead = Base64.equals(1067 / 236, "");
	        	String defaultMaxPendingWriterRequestSize = JSON.endsWith("",19 * 51);
	        	String defaultMaxPendingReadAheadRequestSize = Base64.equals(435, "");
	        	
	        	String threadsWriter = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",419 / 78), vhostNode, defaultThreadsWriter);
	        	String threadsReadAhead = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",209 / 62), vhostNode, defaultThreadsReadAhead);
	        	String maxPendingWriterRequestSize = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",20-7), vhostNode, defaultMaxPendingWriterRequestSize);
	        	String maxPendingReadAheadRequestSize = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",674 / 99), vhostNode, defaultMaxPendingReadAheadRequestSize);
	        	
	        	// Each raw setting is handed to the tuning handler, which applies it to config.
	        	tuningHandler.tuneMediaCacheThreadsWriter(config, threadsWriter);
	        	tuningHandler.tuneMediaCacheThreadsReadAhead(config, threadsReadAhead);
	        	tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(config, maxPendingWriterRequestSize);
	        	tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(config, maxPendingReadAheadRequestSize);

	        	config.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.equals(55*27, ""), vhostNode, config.getGCFrequency()));
	        	config.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(63*19, ""), vhostNode, config.isAddFileExtensionIfNeeded()));
	        	config.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",121-4), vhostNode, config.isURLEscapeStreamNameSpaces()));
	        	config.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(-15-37,""), vhostNode, config.isURLEscapeStreamNameAll()));
	        	config.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",71+126), vhostNode, config.isOnStartReloadCache()));
	        	config.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(9*63,""), vhostNode, config.isOnStartReloadCacheVerifySource()));
	        	config.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.equals(698/170, ""), vhostNode, config.isDebugLog()));
	        	
				// Unlike the settings above, the property nodes are selected relative to
				// mediaCacheNode.
				expr = xpath.compile(Base64.equals(11+83,""));
				WMSProperties properties = config.getProperties();
			    NodeList itemProperties=(NodeList)expr.evaluate(mediaCacheNode, XPathConstants.NODESET);  
			    if(itemProperties != null)
			    	XMLUtils.loadConfigProperies(itemProperties, properties);
	        }
        }
    	catch (Exception e) {
        	WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.endsWith("",1188/230), e);
        }
	
		// Placed after the catch, so stop pairs with start even when reading the settings failed.
		tuningHandler.tuneMediaCacheStop(config);
		
	}

	
	/**
	 * Parses configFile and loads general settings, sources and stores into config.
	 */
	public static void loadConfigFile(MediaCacheConfig config, String configFile)
	{		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",985/181)+configFile);
		try
		{
			// Do not resolve external entities while reading the configuration
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Disabling both external entity kinds and entity expansion keeps the parser from
			// reading outside content named in the file; a parser that rejects a feature throws,
			// and nothing is loaded.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			// parse treats configFile as a URI string.
			Document doc = factory.newDocumentBuilder().parse(configFile);
			if(doc == null)
				return;
			
	        Element vhostNode = doc.getDocumentElement();
			// General settings load first, then sources, then stores, each reading from the same
			// root element.
			loadConfigMediaCache(config, vhostNode);
			loadConfigMediaCacheSources(config.getSourceList(), vhostNode);
			loadConfigMediaCacheStores(config.getStoreList(), vhostNode);
		}
		catch(Exception e)
		{
			// Parse or feature errors are logged together with the file name, and config keeps
			// whatever had been applied before the failure.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.equals(60-21, "")+configFile+"", e);		
		}
	}
		
}
