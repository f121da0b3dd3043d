package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the media writer definitions of a vhost (MediaWriters.xml):
 * Root/MediaWriters/MediaWriter with Name, Description, FileExtension, BaseClass and Properties/Property.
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
			NodeList items = ConfigFileUtils.select(root, "MediaWriters/MediaWriter");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element elem = (Element)items.item(i);
				String name = ConfigFileUtils.childValue(elem, "Name");
				String baseClass = ConfigFileUtils.childValue(elem, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				MediaWriterItem item = new MediaWriterItem(name, baseClass);
				String description = ConfigFileUtils.childValue(elem, "Description");
				if (description != null)
					item.setDescription(description);
				String fileExtension = ConfigFileUtils.childValue(elem, "FileExtension");
				item.setFileExtension(fileExtension == null ? name : fileExtension);
				NodeList props = ConfigFileUtils.select(elem, "Properties/Property");
				if (props != null)
					XMLUtils.loadConfigProperies(props, item.getProperties());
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
