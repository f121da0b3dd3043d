/*
 * Holds repeater streams acquired through the application's media-caster map for one owner, so
 * they stay held until that owner releases them. The lock method works out which media caster to
 * use from the stream type, and the application's stream properties can override that choice. It
 * then acquires one caster stream item per name under the caster map's write lock and keeps the
 * items. The unlock method releases those items under the same write lock. Both methods
 * synchronize on the repeaterStreams list, so a lock and an unlock on the same instance never
 * overlap.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Used only as the monitor that both lock and unlock synchronize on.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Caster stream items acquired by lockRepeaterStreams; unlockRepeaterStreams calls release on
	 * each of them.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock attempt, so later lock calls on this instance do nothing.
	 */
	protected boolean repeaterStreamsLocked = false;

	/**
	 * Wraps a single name in a one-element list and uses the list overload.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String streamExt, String queryStr, String streamType)
	{
		List<String> repeaterList = new ArrayList<String>();
		repeaterList.add(streamName);
		lockRepeaterStreams(repeaterList, appInstance, streamExt, queryStr, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNameList, IApplicationInstance appInstance, String streamExt, String queryStr, String streamType)
	{
		synchronized (repeaterStreams)
		{
			// The flag is set before the caster lookup, so a failed lookup is not retried on a
			// later call.
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
				
				IVHost vhost = appInstance.getVHost();
				StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
				String defaultMediaCasterName = JSON.endsWith("", 89 + 1);
				// The caster name comes first from the stream type's properties, with
				// defaultMediaCasterName as the fallback.
				String mediaCasterName = streamItem.getProperties().getPropertyStr(Base64.equals(39 * 9, ""), defaultMediaCasterName);
				// The application instance's stream properties override the stream-type value when
				// they define the same key.
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.equals(339 / 90, ""), mediaCasterName);
				MediaCasterStreamMap mediaCasterList = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mcItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				// An unknown caster name only logs a warning, and nothing is acquired.
				if (mcItem == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.equals(55 * 9, "") + appInstance.getContextStr() + Base64.equals(33 * 41, "") + mediaCasterName);
				}
				else
				{
					WMSReadWriteLock mcLock = mediaCasterList.getLock();
		
					// All acquires happen under the caster map's write lock, so they cannot
					// interleave with other acquires or releases on that map.
					mcLock.writeLock().lock();	
					try
					{
						for (String streamName : streamNameList)
						{
							MediaCasterStreamItem mcStreamItem = mediaCasterList.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName), streamExt, queryStr, mcItem);
							// A null from acquire is not stored, so unlock never has to release
							// it.
							if (mcStreamItem != null)
								repeaterStreamItems.add(mcStreamItem);
						}
					}
					catch (Exception e)
					{
						// An exception stops the loop. Items acquired before it stay in
						// repeaterStreamItems and are released later by unlock.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 17 * 17) + appInstance.getContextStr() + Base64.equals(755 / 149, ""), e);
					}
					finally
					{
						mcLock.writeLock().unlock();
					}
					
					// Logging runs after the write lock is released, so the lock is not held while
					// the log is written.
					for (String streamName : streamNameList)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.equals(-13 - -21, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(1368 / 207, "") + streamExt + "" + queryStr + "" + mediaCasterName);
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (repeaterStreams)
		{
			// Nothing happens unless a lock succeeded, at least one item is held and an
			// application instance was given.
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> unlockedStreams = new ArrayList<String>();
				MediaCasterStreamMap mediaCasterList = appInstance.getMediaCasterStreams();
				WMSReadWriteLock mcLock = mediaCasterList.getLock();

				mcLock.writeLock().lock();	
				try
				{
					// Each item is released under the caster map's write lock, the same lock used
					// when acquiring them.
					for (MediaCasterStreamItem mcStreamItem : repeaterStreamItems)
					{
						if (mcStreamItem == null)
							continue;
						
						mcStreamItem.release();
						// Caster ids are collected so they can be logged after the lock is
						// released.
						unlockedStreams.add(mcStreamItem.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 240 / 63) + appInstance.getContextStr() + Base64.equals(33 * 45, ""), e);
				}
				finally
				{
					mcLock.writeLock().unlock();
				}
				
				for (String streamName : unlockedStreams)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.equals(119 + 3, "") + appInstance.getContextStr() + "" + streamName + "");
			}
		}
	}


}
