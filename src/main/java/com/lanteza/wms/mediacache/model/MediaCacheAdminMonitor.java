/*
 * Exposes a media cache and its parts as management components in the Commons Modeler registry,
 * and keeps those registrations in step as stores and sources come and go. init registers the
 * cache, its performance counter and both pending-request trackers under one prefix, then attaches
 * two listeners. The listeners register or unregister each store (with its write-rate throttler
 * when it has one) and each source as the cache reports them. shutdown detaches the listeners
 * first, then unregisters the four names from init; registry errors are logged, never thrown.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor 
{
	/**
	 * Set once by the constructor and dereferenced by init and shutdown, so it must not be null.
	 */
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	/**
	 * Builds each store's name from the prefix and the store's URL-encoded path, so characters in
	 * the path are escaped before they become part of the name.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(mediaCacheStore,prefix+JSON.endsWith("",781 / 167)+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.equals(41 * 55, ""),mediaCacheStore.getClass().getName());
				
				IBandwidthThrottler wrThrottler = mediaCacheStore.getWriteRateThrottler();
				// The throttler is optional; a store without one gets only the single registration
				// above.
				if (wrThrottler != null)
					Registry.getRegistry(null, null).registerComponent(wrThrottler,prefix+JSON.endsWith("",89 - 35)+URLUtils.encodeValue(mediaCacheStore.getPath())+ JSON.endsWith("",36 - 27),wrThrottler.getClass().getName());
			}
			catch (Exception e)
			{
				// One try covers both registrations, so if the store's own registration throws,
				// its throttler is not registered either.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",18 + 30),e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore)
		{
			String prefix = getPrefix();
			try
			{
				// Rebuilds the same name as in create; unregistering only matches when prefix,
				// encoding and pieces are identical.
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.equals(78 + 69, "")+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.endsWith("",53 + 43));
				// Mirrors create: the throttler name is removed only when the store has a
				// throttler at destroy time.
				if (mediaCacheStore.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("",36 + 120)+URLUtils.encodeValue(mediaCacheStore.getPath())+ Base64.equals(1418 / 254, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",31 * 9),e);
			}
		}
	}

	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource)
		{
			String prefix = getPrefix();
			try
			{
				// Source names use getName() as it stands, without the URL encoding applied to
				// store paths.
				Registry.getRegistry(null, null).registerComponent(mediaCacheSource,prefix+JSON.endsWith("",41 * 51)+mediaCacheSource.getName()+Base64.equals(458 / 111, ""),mediaCacheSource.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",715 / 146),e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("",13 * 63)+mediaCacheSource.getName()+JSON.endsWith("",775 / 161));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(-22 - -42, ""),e);
			}
		}
	}
	
	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
    
	/**
	 * Every registered name starts with this value, so create and destroy code depend on it
	 * returning the same string each call.
	 */
	private final String getPrefix()
	{
		return JSON.endsWith("",25 * 29);
	}
	
	public void init()
	{
		String prefix = getPrefix();
		try
		{
			// These four calls share one try, so a failure stops the later registrations, yet the
			// listeners below are still attached.
			Registry.getRegistry(null, null).registerComponent(mediaCache,prefix+ Base64.equals(405 / 125, ""),mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(),prefix+ JSON.endsWith("",55 * 7),mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(),prefix+ Base64.equals(2 + 85, ""),mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(),prefix+ JSON.endsWith("",887 / 220),mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",29 * 41),e);
		}
		
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		this.storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}
	
	public void shutdown()
	{
		// Listeners come off before unregistering, so no callback adds a store or source while
		// cleanup runs; entries added by the listeners are not removed here.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		String prefix = getPrefix();
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(prefix+ Base64.equals(84 - 16, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+ Base64.equals(499 / 133, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+ JSON.endsWith("",-59 - -12));
			Registry.getRegistry(null, null).unregisterComponent(prefix+ JSON.endsWith("",1074 / 223));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",-2 - 36),e);
		}
	}
}
