package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The list of vhosts (VHosts.xml: Root/VHosts/VHost with Name, ConfigDir, ConnectionLimit). Keeps a cache of each
 * vhost's configuration folder for getVHostDir.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("VHosts")
@WMSDescription(text = "VHosts", get = "Retrieves the list of VHosts")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
public class VHostsConfig extends ConfigBase
{
	@XStreamOmitField
	private static final Map<String, String> vhostDirCache = new ConcurrentHashMap<String, String>();

	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	public VHostsConfig()
	{
		super();
		initUrl();
	}

	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	static Document readDocument(String filename) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new File(filename));
	}

	static String childText(Element element, String name)
	{
		NodeList nodes = element.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return null;
		return nodes.item(0).getTextContent().trim();
	}

	static List<Element> vhostElements(Document document)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList list = document.getElementsByTagName("VHost");
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node instanceof Element && node.getParentNode() != null && "VHosts".equals(node.getParentNode().getNodeName()))
				result.add((Element)node);
		}
		return result;
	}

	/** The ConfigDir value with environment variables and the ...ConfigHome marker expanded. */
	static String expandConfigDir(String configDir)
	{
		if (configDir == null)
			return null;
		String result = SystemUtils.expandEnvironmentVariables(configDir);
		if (result != null && wowzaBasePath != null)
			result = result.replaceAll("\\$\\{[^}]*ConfigHome\\}", java.util.regex.Matcher.quoteReplacement(new File(wowzaBasePath).getPath()));
		return result;
	}

	@Override
	public boolean loadObject()
	{
		vhosts = new ArrayList<VHostShortObject>();
		String filename = getFilename();
		if (filename == null || !new File(filename).exists())
			return false;
		try
		{
			Document document = readDocument(filename);
			String base = restURI == null ? "" : (restURI.indexOf('?') >= 0 ? restURI.substring(0, restURI.indexOf('?')) : restURI);
			if (!base.isEmpty() && !base.endsWith("/"))
				base += "/";
			for (Element vhost : vhostElements(document))
			{
				String name = childText(vhost, "Name");
				if (name == null || name.isEmpty())
					continue;
				vhosts.add(new VHostShortObject(name, base + name));
				String dir = expandConfigDir(childText(vhost, "ConfigDir"));
				if (dir != null)
					vhostDirCache.put(name, dir);
			}
			return true;
		}
		catch (Exception e)
		{
			logException("cannot read " + filename, e);
			return false;
		}
	}

	/** The configuration folder of the vhost (from VHosts.xml; the server's base folder if unknown). */
	public static String getVHostDir(String vhostName)
	{
		if (vhostName != null)
		{
			String dir = vhostDirCache.get(vhostName);
			if (dir == null)
			{
				new VHostsConfig().loadObject();
				dir = vhostDirCache.get(vhostName);
			}
			if (dir != null)
				return dir;
		}
		return wowzaBasePath;
	}

	/** Fills the cache of the vhosts' folders afresh. */
	public static void initApplicationInfoCache()
	{
		vhostDirCache.clear();
		new VHostsConfig().loadObject();
	}

	/** One vhost's entry in VHosts.xml. */
	@WMSConfig(xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		@XStreamOmitField
		public String name;

		@XStreamOmitField
		public String configDir;

		@XStreamOmitField
		public int connectionLimit;

		@XStreamOmitField
		private final String vhostName;

		public VHostInVHosts(String vhostName)
		{
			super();
			this.vhostName = vhostName;
			this.name = vhostName;
		}

		private Element find(Document document)
		{
			for (Element vhost : vhostElements(document))
				if (vhostName != null && vhostName.equals(childText(vhost, "Name")))
					return vhost;
			return null;
		}

		@Override
		public boolean loadObject()
		{
			String filename = getFilename();
			if (filename == null || !new File(filename).exists())
				return false;
			try
			{
				Element vhost = find(readDocument(filename));
				if (vhost == null)
					return false;
				name = childText(vhost, "Name");
				configDir = childText(vhost, "ConfigDir");
				String limit = childText(vhost, "ConnectionLimit");
				connectionLimit = (limit == null || limit.isEmpty()) ? 0 : Integer.parseInt(limit);
				return true;
			}
			catch (Exception e)
			{
				logException("cannot read " + filename, e);
				return false;
			}
		}

		private static void setChild(Document document, Element parent, String name, String value)
		{
			NodeList nodes = parent.getElementsByTagName(name);
			Element child;
			if (nodes.getLength() > 0)
				child = (Element)nodes.item(0);
			else
			{
				child = document.createElement(name);
				parent.appendChild(child);
			}
			child.setTextContent(value == null ? "" : value);
		}

		@Override
		public WMSResponse saveObject()
		{
			WMSResponse result = new WMSResponse();
			String filename = getFilename();
			synchronized (readWriteLockObj)
			{
				try
				{
					Document document = readDocument(filename);
					Element vhost = find(document);
					if (vhost == null)
					{
						result.message = "vhost not found in " + filename + ": " + vhostName;
						return result;
					}
					setChild(document, vhost, "Name", name);
					setChild(document, vhost, "ConfigDir", configDir);
					setChild(document, vhost, "ConnectionLimit", Integer.toString(connectionLimit));
					saveDocumenttoFile(document, filename);
					if (name != null && configDir != null)
						vhostDirCache.put(name, expandConfigDir(configDir));
					result.success = true;
				}
				catch (IOException e)
				{
					result.message = e.getMessage();
					logException("cannot write " + filename, e);
				}
				catch (Exception e)
				{
					result.message = e.getMessage();
					logException("cannot read " + filename, e);
				}
			}
			return result;
		}
	}
}
