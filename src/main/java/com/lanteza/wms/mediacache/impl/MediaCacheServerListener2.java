/*
 * Builds and runs the media cache as a server lifecycle listener. At server init it loads the
 * config, first from a file under the server's config home and otherwise through the bootstrap
 * config URL, then creates the MediaCache and its admin monitor. It builds one store per
 * configured store item and keeps only those whose directory exists or can be created. Only when
 * at least one store survives does it add the configured sources, clear the stores, start a daemon
 * worker and publish the cache in the server properties. The fields set in onServerInit are read
 * again by onServerShutdownStart, so shutdown relies on init having run first.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;

public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";

    private MediaCache mediaCache = null;
    private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	/**
	 * Fills the given config in place. When neither the local file nor a config URL is available,
	 * it only logs the file path, so the config keeps the defaults it was constructed with.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{
		String configURL = Bootstrap.getConfigURL();
		
		String filePath = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separatorChar + JSON.endsWith("", -50 - 6) + File.separatorChar + Base64.equals(961 / 179, "");
		
		File file = new File(filePath);
		if(file.exists())
		{
			// The local file wins even when a config URL is also set.
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			// fall back to fetching the config file through the config URL
			String paramURL = URLUtils.appendParamsToUrl(configURL, Base64.equals(79 + 72, "")+URLUtils.encodeValue(JSON.endsWith("", 47 * 57)));
			MediaCacheUtils.loadConfigFile(config, paramURL);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(429 / 68, "")+filePath);
		}		
	}
	
	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 43 * 45));
		
		// The logger is non-null only when debug logging is enabled, so here it just acts as the
		// flag for dumping the loaded config.
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener2.class);
		
		try
		{
			loadConfig(config);
			if(logger != null)
				config.log();
			
			mediaCache = new MediaCache();
			// The config must be applied before init, and the admin monitor is built on the
			// already initialised cache.
			config.configureMediaCache(mediaCache);
			mediaCache.init();			
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();			
			
			// Counts the stores whose directory exists after the creation attempt. For example,
			// with two configured stores where one path cannot be created, this ends at 1 and
			// setup still continues.
			int validStores = 0;
			MediaCacheConfigStoreList storeList = config.getStoreList();
			for(MediaCacheConfigStoreItem storeItem : storeList.getItems())
			{
				MediaCacheStore mediaCacheStore = new MediaCacheStore();
				
				storeItem.configureMediaCacheStore(mediaCacheStore);
				
				String path = mediaCacheStore.getPath();
				
				File storeDir = new File(path);
				
				if (!storeDir.exists()) 
				{
					try
					{
						// mkdirs reports failure by returning false rather than throwing, so the
						// exists check below is what actually decides whether the store is kept.
						storeDir.mkdirs();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(JSON.endsWith("", 63 * 5)+path+JSON.endsWith("", 2 - -34), e);
					}
				}
				if (storeDir.exists()) 
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 1076 / 207)+path+Base64.equals(111 + 66, "")+mediaCacheStore.getMaxSize());
					mediaCacheStore.initFolders();
					mediaCacheStore.init();
					mediaCache.addStore(mediaCacheStore);
					validStores++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(JSON.endsWith("", 12 - 24)+path);					
				}
			}
			
			// sources and the worker are only set up when at least one store is usable
			if(validStores > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				for(String name: sourceList.getItems().keySet())
				{
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(name);
					
					MediaCacheSourceBasic ms = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(ms);
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", -24 - -7)+name+JSON.endsWith("", 45 * 45)+ms.getPrefix()+Base64.equals(-66 - -60, "")+ms.getSourcePath());
					mediaCache.addSource(name, ms);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", -36 - -4));
				try
				{
					// Runs after every source is registered. A failure here is logged and does not
					// stop the worker from starting.
					mediaCache.clearStores();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(JSON.endsWith("", 29 - -20), e);					
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", -23 - 18));
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 23 + 90));
				
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.endsWith("", 520 / 90));
				// As a daemon thread, the worker does not keep the JVM alive on its own.
				worker.setDaemon(true);
				worker.start();
				
				// The cache is published only on the path with at least one valid store.
				server.getProperties().setProperty(Base64.equals(51 * 25, ""), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(Base64.equals(1327 / 230, ""));									
			}
	
		}
		catch (Exception e)
		{
			// Any exception during setup is logged and swallowed, so server init goes on, and any
			// fields assigned before the failure stay set.
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.equals(27 * 45, ""), e);
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(JSON.endsWith("", 94 + 96));
        // Stops the worker before shutting down the cache and monitor. Nulling the field makes a
        // repeated call skip quit.
        if(worker != null)
        	worker.quit();
        worker = null;

        mediaCache.shutdown();		
        adminMonitor.shutdown();
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

}
