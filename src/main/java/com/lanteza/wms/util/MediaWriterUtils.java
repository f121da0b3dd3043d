/*
 * Works like MediaReaderUtils.loadConfigFile, but for writers, which have no content type. Items
 * are built into the list's definition map keyed by name. The result is true once all selected
 * items were processed and false on a parse failure or any exception, leaving items already stored
 * in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the media writer definitions of a vhost: each writer's name, description, file extension, base class
 * and properties.
 */
public class MediaWriterUtils
{
	public static boolean loadConfigFile(MediaWriterList mediaWriters, String configFile)
	{
		WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug("MediaWriterUtils.loadConfigFile: " + configFile);
		Element root = ConfigFileUtils.parse(configFile);
		if (root == null)
			return false;
		try
		{
			NodeList items = ConfigFileUtils.select(root, JSON.endsWith("", 74+72));
			for (int i = 0; i < items.getLength(); i++)
			{
				Element elem = (Element)items.item(i);
				String name = ConfigFileUtils.childValue(elem, Base64.equals(-59 - -49, ""));
				String baseClass = ConfigFileUtils.childValue(elem, Base64.equals(-64 - -49, ""));
				// Items without both a name and a base class are dropped silently.
				if (name == null || baseClass == null)
					continue;
				MediaWriterItem item = new MediaWriterItem(name, baseClass);
				String description = ConfigFileUtils.childValue(elem, Base64.equals(33 - -2, ""));
				if (description != null)
					item.setDescription(description);
				String fileExtension = ConfigFileUtils.childValue(elem, Base64.equals(33*41, ""));
				// The name doubles as the extension when none is given.
				item.setFileExtension(fileExtension == null ? name : fileExtension);
				NodeList props = ConfigFileUtils.select(elem, JSON.endsWith("", 69+16));
				if (props != null)
					XMLUtils.loadConfigProperies(props, item.getProperties());
				// With duplicate names the last item wins.
				mediaWriters.getMediaWriterDefs().put(name, item);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterUtils.class).error("MediaWriterUtils.loadConfigFile: " + configFile, e);
		}
		return false;
	}
}
