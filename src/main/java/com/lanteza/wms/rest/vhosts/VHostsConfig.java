package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.util.VHostListUtils;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The list of vhosts, read from VHosts.xml through the program's own loader (VHostListUtils). Keeps a cache of
 * each vhost's configuration folder for getVHostDir.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("VHosts")
@WMSDescription(text = "VHosts", get = "Retrieves the list of VHosts")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
public class VHostsConfig extends ConfigBase
{
	/**
	 * Shared by all instances and threads, hence the concurrent map. Entries are only added or
	 * cleared all at once.
	 */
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

	/** The vhosts of the file as the program's own loader reads them. */
	static Map<String, VHostItem> loadVHostMap(String filename)
	{
		// A null or missing file gives the map of a new, unloaded VHostList instead of an error.
		VHostList vhostList = new VHostList();
		if (filename != null && new File(filename).exists())
			VHostListUtils.loadConfigFile(vhostList, filename);
		return vhostList.getVHostMap();
	}

	@Override
	public boolean loadObject()
	{
		// Replaced rather than cleared, so a list returned earlier by getVhosts2 keeps its
		// entries.
		vhosts = new ArrayList<VHostShortObject>();
		String filename = getFilename();
		if (filename == null || !new File(filename).exists())
			return false;
		// Strips the query and makes sure of a trailing slash: "/v2/servers/s/vhosts?x=1" becomes
		// "/v2/servers/s/vhosts/", and each href appends the vhost name.
		String base = restURI == null ? "" : (restURI.indexOf('?') >= 0 ? restURI.substring(0, restURI.indexOf('?')) : restURI);
		if (!base.isEmpty() && !base.endsWith("/"))
			base += "/";
		for (VHostItem vhost : loadVHostMap(filename).values())
		{
			vhosts.add(new VHostShortObject(vhost.getName(), base + vhost.getName()));
			// A vhost without a config folder is listed but not cached, so getVHostDir rereads the
			// file for it on every call.
			if (vhost.getConfigDir() != null)
				vhostDirCache.put(vhost.getName(), vhost.getConfigDir());
		}
		return true;
	}

	/** The configuration folder of the vhost (from VHosts.xml; the server's base folder if unknown). */
	public static String getVHostDir(String vhostName)
	{
		if (vhostName != null)
		{
			String dir = vhostDirCache.get(vhostName);
			if (dir == null)
			{
				// On a cache miss the whole file is read again once. A name still unknown, or a
				// null name, falls back to the base path.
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
		// Cleared first so that vhosts removed from the file drop out of the cache.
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

		@Override
		public boolean loadObject()
		{
			// Returns false, leaving the fields unchanged, when the vhost is not in the file.
			VHostItem vhost = loadVHostMap(getFilename()).get(vhostName);
			if (vhost == null)
				return false;
			name = vhost.getName();
			configDir = vhost.getConfigDir();
			connectionLimit = vhost.getConnectionLimit();
			return true;
		}

		@Override
		public WMSResponse saveObject() throws ConfigBaseException
		{
			// Saves only a vhost already in the file. Otherwise it returns a response carrying
			// just a message, without setting success here.
			if (loadVHostMap(getFilename()).get(vhostName) != null)
				return super.saveObject();
			WMSResponse result = new WMSResponse();
			result.message = "vhost not found in " + getFilename() + ": " + vhostName;
			return result;
		}
	}
}
