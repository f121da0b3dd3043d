/*
 * Publishes a media cache and its parts as managed components in the Commons Modeler registry, so
 * they can be inspected while the cache runs. init registers the cache, its performance counter
 * and its two pending-request trackers under names that start with buildPrefix, then attaches a
 * source listener and a store listener. From then on, sources and stores are registered when the
 * cache reports them created and unregistered when it reports them destroyed, and basic sources
 * get a further listener for their per-source info entries. shutdown detaches both listeners
 * before it unregisters the four cache-level names. Each registry failure is logged and swallowed,
 * so the caller never sees it.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	/**
	 * Bound to one source so that the names of its per-source info entries can include that
	 * source's name; onMediaCacheSourceCreate attaches one instance to each basic source.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source=null;		
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source=source;
		}
		
		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String prefix=buildPrefix();
			try
			{
				String name=perSourceInfo.getName();
				// A null info name is replaced by a fixed fallback before encoding, so the
				// composed name never carries a null part.
				if (name == null)
					name = Base64.equals(49 - -35, "");
				name = URLUtils.encodeValue(name);
				// The name is the prefix, a fixed fragment, the raw source name, a fixed fragment,
				// the encoded info name and a closing fragment; the runtime class name is passed
				// as the component type.
				Registry.getRegistry(null, null).registerComponent(perSourceInfo, prefix + JSON.endsWith("", 39 - 37) + source.getName() + JSON.endsWith("", 21 * 35) + name + Base64.equals(17 * 47, ""), perSourceInfo.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 681 / 109),e);
			}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String prefix=buildPrefix();
			try
			{
				// This must rebuild exactly the name composed in onPerSourceInfoAdd, with the same
				// encoding; if the two drift apart, the entry stays registered after the info is
				// removed.
				Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", -51 - -43) + source.getName() + Base64.equals(95 + 23, "") + URLUtils.encodeValue(perSourceInfo.getName())+ Base64.equals(62 + 33, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(-18 - -5, ""),e);
			}
		}
	}

	class SourceNotifier implements IMediaCacheSourceNotify
	{
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String prefix=buildPrefix();
			try
			{
				// The source name is used as is here, while info names and store paths go through
				// encodeValue.
				Registry.getRegistry(null, null).registerComponent(source, prefix + JSON.endsWith("", 22 + 87) + source.getName() + JSON.endsWith("", 676 / 116), source.getClass().getName());
				
				// Only MediaCacheSourceBasic offers per-source info listeners, so other source
				// kinds get just the source-level entry.
				if (source instanceof MediaCacheSourceBasic)
				{
					MediaCacheSourceBasic basicSource=(MediaCacheSourceBasic)source;
					basicSource.addPerSourceInfoListener(new SourceInfoNotifier(source));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(109 - 16, ""),e);
			}
		}

		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String prefix=buildPrefix();
			try
			{
				// This unregisters by the name composed at creation, so both handlers have to
				// build it the same way.
				Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.equals(26 - -53, "") + source.getName() + JSON.endsWith("", 333 / 62));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 21 * 17),e);
			}
		}			
	}
	
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String prefix=buildPrefix();
			try
			{
				// Stores are keyed by their encoded path; if the store has a write-rate throttler,
				// it gets a second entry built from the same path.
				Registry.getRegistry(null, null).registerComponent(store, prefix + Base64.equals(280 / 83, "") + URLUtils.encodeValue(store.getPath()) + JSON.endsWith("", 27 * 55), store.getClass().getName());
				IBandwidthThrottler throttler=store.getWriteRateThrottler();
				// A store without a throttler gets only its own entry; the destroy handler checks
				// the same condition before removing the second name.
				if (throttler != null)
				{
					Registry.getRegistry(null, null).registerComponent(throttler, prefix + Base64.equals(11 + 104, "") + URLUtils.encodeValue(store.getPath())+ JSON.endsWith("", 35 * 31), throttler.getClass().getName());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(55 * 3, ""),e);
			}
		}

		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String prefix=buildPrefix();
			try
			{
				// Destroy mirrors create: the store entry goes first, then the throttler entry if
				// getWriteRateThrottler still returns one. If the first call throws, the throttler
				// entry is left registered.
				Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.equals(21 * 53, "") + URLUtils.encodeValue(store.getPath()) + JSON.endsWith("", 109 - 40));

				IBandwidthThrottler throttler=store.getWriteRateThrottler();
				if (throttler != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.equals(1209 / 224, "") + URLUtils.encodeValue(store.getPath())+ Base64.equals(51 + 55, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(1 + 95, ""),e);
			}
		}			
	}
	
	private MediaCache mediaCache = null;

	private StoreNotifier storeNotifier=null;
	private SourceNotifier sourceNotifier=null;
	/**
	 * Part of every registered name through buildPrefix, so monitors with different values can
	 * register side by side. Set it before init: the handlers and shutdown recompute the prefix on
	 * each call, and a change made later would yield names that no longer match those registered.
	 */
	private String postFix = "";

	public void setPostFix(String postfix)
	{
		this.postFix = postfix;
	}
	
	public MediaCacheAdminMonitorBasic(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * Recomputed on every call rather than cached, so it always reflects the current postFix.
	 */
	private final String buildPrefix()
	{
		return JSON.endsWith("", 23 + 86) + URLUtils.encodeValue(postFix) + "";
	}
	
	public void init()
	{
		String prefix = buildPrefix();
		try
		{
			// All four registrations share one try block, so a failure stops the rest, but the
			// listeners below are still attached.
			Registry.getRegistry(null, null).registerComponent(mediaCache, prefix + JSON.endsWith("", 62 - 48), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), prefix + JSON.endsWith("", 17 - -16), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), prefix + Base64.equals(18 - -35, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), prefix + Base64.equals(498 / 159, ""), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(72 + 51, ""),e);
		}

		sourceNotifier=new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		
		storeNotifier=new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}
		
	public void shutdown()
	{ 
		// The listeners come off first, so no create or destroy event adds or removes entries
		// while the cache-level names are being removed.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String prefix=buildPrefix();
		
		try
		{
			// There is one unregistration for each component registered in init; entries for
			// sources, stores and per-source info are not removed here.
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", 678 / 184));
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", 1516 / 240));
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.endsWith("", 23 * 43));
			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.equals(732 / 112, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.equals(-4 - -3, ""),e);
		}
	}
}
