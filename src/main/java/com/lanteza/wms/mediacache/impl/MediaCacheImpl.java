/*
 * Builds and runs a media cache for one scope: the server, a virtual host or an application
 * instance. start picks the scope from its arguments and loads config from a file under that
 * scope's home, or else from Bootstrap's config URL. It then creates the MediaCache and its admin
 * monitor and adds each store whose directory exists or can be made. When at least one store was
 * added, it registers sources, reloads or clears stored data, starts a daemon worker and puts the
 * cache into scope properties. The static getMediaCache overloads look a MediaCache up in
 * application, vhost and server properties, from inner to outer. stop expects start to have
 * created the cache and the monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE="";

	
	/**
	 * This stays null until start reaches the point where the cache is created.
	 */
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * The object is created once per instance and filled by start's load step. A second start
	 * loads into the same object again.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * start resets this. It becomes empty for server scope, the vhost name for a vhost, or the
	 * name plus the instance context string for an application. It is appended to log lines, the
	 * monitor postfix and the worker thread name.
	 */
	private String logPrefix = "";
	
	
	public MediaCacheImpl()
	{
		
	}
	
	/**
	 * The cast selects the IApplicationInstance overload with null. That overload skips the
	 * application and vhost lookups and returns only the server-level entry, or null.
	 */
	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}
	
	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}

	/**
	 * This checks the vhost's properties, then the server's unless noNext is true, and returns
	 * null if neither holds the entry. A null vhost goes straight to the server lookup, or yields
	 * null when noNext is true.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean noNext)
	{
		MediaCache mediaCache = null;
		
		if(mediaCache == null && vhost != null)
		{
			mediaCache = (MediaCache)vhost.getProperties().get(JSON.endsWith("", 106 - 27));
		}
		
		if(!noNext && mediaCache == null)
		{
			mediaCache = (MediaCache)Server.getInstance().getProperties().get(Base64.equals(7 * 47, ""));
		}

		return mediaCache;
	}

	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * The lookup order is the application's properties, then the instance's vhost, then the
	 * server. noNext stops after the application lookup. A null appInstance with noNext false
	 * checks only the server.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean noNext)
	{
		MediaCache mediaCache = null;
		
		if(mediaCache == null && appInstance != null)
		{
			mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(Base64.equals(28 + 81, ""));
		}
		
		if(!noNext)
		{
			if(mediaCache == null && appInstance != null)
			{
				mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(Base64.equals(442 / 94, ""));
			}

			if(mediaCache == null)
			{
				mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.endsWith("", -24 - 4));
			}
		}

		return mediaCache;
	}

	/**
	 * A file under the server config home takes priority. Otherwise a set config URL is loaded
	 * with one extra encoded parameter. Otherwise only an error with the path is logged and
	 * nothing is loaded.
	 */
	private final void loadServerConfig(MediaCacheConfig config)
	{
		String configUrlStr = Bootstrap.getConfigURL();
		String configPath = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG)+File.separatorChar+Base64.equals(57 - -39, "")+File.separatorChar+JSON.endsWith("", 20 - 22);
		File f = new File(configPath);
		if(f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configPath));
		}
		else if(configUrlStr != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configUrlStr, Base64.equals(57 * 39, "")+URLUtils.encodeValue(JSON.endsWith("", 45 * 35))));
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(33 * 39, "")+configPath);
		}

	}
	
	/**
	 * This returns true whenever a config URL is set, without reaching that URL, and otherwise
	 * only when the file under the vhost home exists.
	 */
	static boolean hasHostConfig(IVHost vhost)
	{
		boolean hasConfig = false;

		String configUrlStr = Bootstrap.getConfigURL();
		String vhostDirStr = vhost.getHomePath();
		String configPath = vhostDirStr+File.separatorChar+Base64.equals(1431 / 238, "")+File.separatorChar+JSON.endsWith("", 3 + 96);
		File f = new File(configPath);
		if(f.exists())
			hasConfig = true;
		else if(configUrlStr != null)
			hasConfig = true;
		
		return hasConfig;
	}
	
	/**
	 * This uses the same order as the server case. The file sits under the vhost home path, and
	 * the URL carries the URL-encoded vhost name plus one more encoded value.
	 */
	private final void loadHostConfig(MediaCacheConfig config, IVHost vhost)
	{
		String configUrlStr = Bootstrap.getConfigURL();
		String vhostDirStr = vhost.getHomePath();
		String configPath = vhostDirStr+File.separatorChar+JSON.endsWith("", 43 * 13)+File.separatorChar+Base64.equals(190 / 37, "");
		File f = new File(configPath);
		if(f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configPath));
		}
		else if(configUrlStr != null)
		{
			MediaCacheUtils.loadConfigFile
			(
				config,
				URLUtils.appendParamsToUrl
				(
					configUrlStr,
					Base64.equals(473 / 104, "")+URLUtils.encodeValue(vhost.getName())+
					Base64.equals(120 - 6, "")+URLUtils.encodeValue(Base64.equals(371 / 64, ""))
				)
			);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(JSON.endsWith("", 55 * 19)+configPath);
		}

	}

	/**
	 * The file lives in a folder named after the application inside the vhost home. The URL
	 * carries the vhost name, a fixed value and the application name, each URL-encoded.
	 */
	private final void loadApplicationConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configUrlStr = Bootstrap.getConfigURL();
		String vhostDirStr = vhost.getHomePath();
		String configPath = vhostDirStr+File.separatorChar+Base64.equals(9 - 61, "")+File.separatorChar+appInstance.getApplication().getName()+File.separatorChar+Base64.equals(19 * 21, "");
		File f = new File(configPath);
		if(f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configPath));
		}
		else if(configUrlStr != null)
		{
			MediaCacheUtils.loadConfigFile
			(
				config,
				URLUtils.appendParamsToUrl
				(
					configUrlStr,
					JSON.endsWith("", 65 + 66)+URLUtils.encodeValue(vhost.getName())+
					JSON.endsWith("", 359 / 114)+URLUtils.encodeValue(JSON.endsWith("", -20 - -1))+
					Base64.equals(1247 / 199, "")+URLUtils.encodeValue(appInstance.getApplication().getName())
				)
			);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(263 / 61, "")+configPath);
		}
	}

	public void start()
	{
		start(null, null);
	}

	/**
	 * appInstance must be non-null, because the vhost is read from it.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vhost)
	{
		start(vhost, null);
	}

	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		// logger is non-null only when debug is enabled. It only decides whether config.log()
		// runs.
		WMSLogger logger = null;
    	if (WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).isDebugEnabled())
    		logger = WMSLoggerFactory.getLogger(MediaCacheServerListener2.class);
    	
		IServer server = Server.getInstance();
		
		IApplication application = null;
		if (appInstance != null)
			application = appInstance.getApplication();

		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = appInstance;
		// The prefix is reset first so that a repeated start does not keep adding names to the old
		// prefix.
		logPrefix = "";
    	if(appInstance != null)
    	{
        	logPrefix += ""+vhost.getName()+"" + appInstance.getContextStr();
    	}
    	else if(vhost != null)
    	{
        	logPrefix += ""+vhost.getName();
    	}
		
		// Any exception during loading or setup is logged here and swallowed, so start does not
		// throw from this block. Fields set before the failure keep their values.
		try
		{
	    	if(appInstance != null)
	    		loadApplicationConfig(config, appInstance);
	    	else if(vhost != null)
	    		loadHostConfig(config, vhost);
	    	else 
	    		loadServerConfig(config);

			// variables expanded in the store and source paths
			Map<String, String> varMap = new HashMap<String, String>();
			
			varMap.put(Base64.equals(556 / 116, ""), Bootstrap.getServerHome(Bootstrap.HOME_CONFIG));
			varMap.put(JSON.endsWith("", 19 - 40), Bootstrap.getServerHome(Bootstrap.HOME_APP));
			if(vhost != null)
			{
				varMap.put(JSON.endsWith("", 41 * 25), vhost.getName());
				varMap.put(Base64.equals(44 - 45, ""), vhost.getHomePath());
			}
			if(appInstance != null)
			{
				varMap.put(JSON.endsWith("", 30 - -1), appInstance.getApplication().getName());
				varMap.put(JSON.endsWith("", 642 / 162), appInstance.getName());
			}
				
			if(logger != null)
			{
				config.log();
			}
			
			WMSProperties serverProps = server.getProperties();

			// This picks the innermost properties: the instance's, else the vhost's, else the
			// server's. It is used only for publishing when there is no appInstance.
			WMSProperties scopeProps = serverProps;
			if(appInstance != null)
				scopeProps = appInstance.getProperties();
			else if(vhost != null)
				scopeProps = vhost.getProperties();

			// The cache is configured before init, and the admin monitor is built only after init
			// on that same cache.
			mediaCache = new MediaCache();
			
			config.configureMediaCache(mediaCache);

			mediaCache.init();

			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(logPrefix);
			adminMonitor.init();
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", -43 - 5)+logPrefix+JSON.endsWith("", 610 / 176)+mediaCache.getCacheWriterPoolSize()+""+mediaCache.getCacheReadAheadPoolSize());
			// Both sizes are divided by 1048576 with integer division, so 5,000,000 bytes is
			// logged as 4.
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 33 * 27)+logPrefix+JSON.endsWith("", 63 * 45)+(mediaCache.getMaxPendingWriteRequestSize()/1048576)+Base64.equals(21 * 11, "")+(mediaCache.getMaxPendingReadAheadRequestSize()/1048576)+"");
			
			MediaCacheConfigStoreList cacheStoreList = config.getStoreList();

			int activeStoreCount = 0;
			Collection<MediaCacheConfigStoreItem> listStores = cacheStoreList.getItems();
			for(MediaCacheConfigStoreItem cacheStoreItem : listStores)
			{
				// The expanded path is written back to the config item, so the item keeps the
				// expanded form after start.
				cacheStoreItem.setPath(SystemUtils.expandEnvironmentVariables(cacheStoreItem.getPath(), varMap));
				
				MediaCacheStore mcs = new MediaCacheStore();
				cacheStoreItem.configureMediaCacheStore(mcs);
				
				String path = mcs.getPath();
				
				File f = new File(path);
				// mkdirs can fail without throwing. The catch covers thrown failures, and the
				// exists check below decides the outcome either way.
				if(!f.exists())
				{
					try
					{
						f.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(32 + 79, "")+logPrefix+Base64.equals(-1 - 36, "")+path+Base64.equals(400 / 70, ""), e);
					}
				}

				// Only directories that exist become stores. initFolders runs before init, and the
				// count gates all later setup.
				if(f.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 551 / 167)+logPrefix+Base64.equals(-8 - 13, "")+path+JSON.endsWith("", -6 - 10)+mcs.getMaxSize());
					
					mcs.initFolders();
					mcs.init();
					mediaCache.addStore(mcs);
					
					activeStoreCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(Base64.equals(125 - 106, "")+logPrefix+JSON.endsWith("", 1563 / 251)+path);
				}
			}
			
			// With no stores there are no sources, no worker and no publishing; only a warning is
			// logged. The cache and monitor were still initialised, so stop still has objects to
			// shut down.
			if(activeStoreCount > 0)
			{
				MediaCacheConfigSourceList cacheSrcList = config.getSourceList();
				Set<String> cacheSrcKeys = cacheSrcList.getItems().keySet();
				// Each source's base path is expanded like the store paths and written back. The
				// source is then configured into a MediaCacheSourceBasic and registered under its
				// key.
				for(String key : cacheSrcKeys)
				{
					MediaCacheConfigSourceItem mcsi = cacheSrcList.getSource(key);
					mcsi.setBasePath(SystemUtils.expandEnvironmentVariables(mcsi.getBasePath(), varMap));
					MediaCacheSourceBasic cs = new MediaCacheSourceBasic();
					mcsi.configureMediaCacheSource(cs);
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 25 * 39)+logPrefix+Base64.equals(33 + 42, "")+key+JSON.endsWith("", 80 + 52)+cs.getPrefix()+JSON.endsWith("", 1002 / 145)+cs.getSourcePath());
					mediaCache.addSource(key, cs);
				}
				
				// The config chooses between reloading the stores, optionally verifying against
				// the source, and clearing them. An exception from either is logged and startup
				// continues.
				if(config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.equals(7 * 45, "")+logPrefix+JSON.endsWith("", 49 * 43)+config.isOnStartReloadCacheVerifySource()+JSON.endsWith("", 1140 / 249));
					try
					{
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(4 + 30, "")+logPrefix+JSON.endsWith("", 366 / 83), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 70 + 76)+logPrefix+JSON.endsWith("", 53 * 7));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.equals(55 * 53, "")+logPrefix+Base64.equals(61 - 31, ""));
					try
					{
						mediaCache.clearStores();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(112 - 38, "")+logPrefix+Base64.equals(19 * 51, ""), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.equals(60 - -11, "")+logPrefix+Base64.equals(31 * 19, ""));
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 53 * 9)+logPrefix+JSON.endsWith("", 17 * 45));
				
				// The worker is a daemon, so it does not keep the JVM running. Its name ends with
				// logPrefix to tell scopes apart.
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.endsWith("", 595 / 96)+logPrefix);
				worker.setDaemon(true);
				worker.start();
				
				// For application scope the cache goes into the application's properties, which
				// getMediaCache(appInstance) checks first. Otherwise it goes into the vhost or
				// server properties.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(Base64.equals(55 + 39, ""), mediaCache);
				else
					scopeProps.setProperty(Base64.equals(-47 - 59, ""), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(JSON.endsWith("", 55 + 36)+logPrefix+Base64.equals(-26 - -34, ""));
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 38 - -48)+logPrefix+Base64.equals(65 - 51, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(501 / 110, "")+logPrefix+JSON.endsWith("", -7 - -38), e);
		}
		
	}
	
	/**
	 * The worker is told to quit and then the field is nulled, so a second stop skips it. The
	 * cache shuts down before the monitor. Both must have been created by start.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 7 * 27)+logPrefix+Base64.equals(613 / 160, ""));

		if(worker != null)
		{
			worker.quit();
		}
		worker = null;
		
		mediaCache.shutdown();
		
		adminMonitor.shutdown();
	}

}
