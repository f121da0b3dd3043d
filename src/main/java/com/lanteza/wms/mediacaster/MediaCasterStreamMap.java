/*
 * Keeps an application instance's registry of media caster stream items, keyed by a media caster
 * id built from stream name, packetizer and repeater. A second map records which id each player
 * was last registered under, keyed by a player source key. The acquire methods resolve or create
 * an item through getOrCreateItem and raise its use count; release, remove and the watchdog take
 * items out, and shutdown empties both maps. All map access goes through the read/write lock
 * borrowed from the application instance. Watchdog checks and item shutdown run outside that lock,
 * on snapshot lists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance = null;
	/**
	 * Maps a media caster id to its item; an entry whose item is no longer valid counts as absent,
	 * and getOrCreateItem replaces it.
	 */
	private Map<String, MediaCasterStreamItem> items = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a player source key (see getStreamSrcKey) to the media caster id that player was last
	 * registered with, so registerPlayer can move a player from its old item to a new one.
	 */
	private Map<Long, String> srcMediaCasterIds = new HashMap<Long, String>();
	/**
	 * Not created here: the constructor takes the application instance's clients lock, so these
	 * map updates share that lock with anything else that holds it.
	 */
	private WMSReadWriteLock lock = null;
	/**
	 * Built in a field initializer, so it receives this map before the constructor body has set
	 * appInstance and lock.
	 */
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Only incremented under the write lock in getOrCreateItem, so the first item gets 1 and each
	 * later one a larger id; doWatchdog compares these ids.
	 */
	private long lastUniqueId = 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		lock = appInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		// If reading the size throws, the error is logged and 0 is returned.
		lock.readLock().lock();
		try
		{
			count = items.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(26 - 17, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
		
	/**
	 * Returns a new list of the items, or null rather than an empty list when the map is empty, so
	 * callers must null-check.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> list = null;
		
		lock.readLock().lock();
		try
		{
			if (items.size() > 0)
			{
				list = new ArrayList<MediaCasterStreamItem>();
				list.addAll(items.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(122 + 53, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		
		return list;		
	}
	
	/**
	 * Runs in three phases: snapshot the items under the read lock, check each one with no lock
	 * held, then remove the dead ones under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> deadItems = null;
		List<MediaCasterStreamItem> tmpList = null;
		lock.readLock().lock();
		try
		{
			// Copying the values lets item.doWatchdog run without holding the lock while the map
			// is changed elsewhere.
			tmpList = new ArrayList<MediaCasterStreamItem>(items.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 0x02F5 / 175), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		

		deadItems = new ArrayList<MediaCasterStreamItem>();
		if (tmpList != null)
		{
			// The validator, if set, is told when a pass starts and stops, bracketing the per-item
			// checks.
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(appInstance);
			for (MediaCasterStreamItem item : tmpList)
			{
				// An item whose doWatchdog returns true is collected for removal.
				if (item.doWatchdog())
					deadItems.add(item);
			}
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(appInstance);
		}
		
		if (deadItems.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : deadItems)
				{
					String mediaCasterId = item.getMediaCasterId();
					MediaCasterStreamItem tmpItem = items.get(mediaCasterId);
					if (tmpItem != null)
					{
						// The entry may have been replaced while no lock was held; for example, if
						// item 5 was found dead but getOrCreateItem has since put item 6 under the
						// same id, the ids differ and item 6 is kept.
						if (tmpItem.getUniqueId() == item.getUniqueId())
							items.remove(mediaCasterId);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 47 - 20), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}			
		}		
	}
	
	public void shutdown(boolean immediate)
	{
		List<MediaCasterStreamItem> tmpList = null;
		lock.writeLock().lock();
		try
		{
			tmpList = new ArrayList<MediaCasterStreamItem>();
			tmpList.addAll(items.values());
			// Both maps are emptied before any item is shut down, so later lookups no longer find
			// these items.
			items.clear();
			srcMediaCasterIds.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 19 * 63), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (tmpList != null)
		{
			for (MediaCasterStreamItem item : tmpList)
			{
				// Each item has its own try, so one failing shutdown is logged and the remaining
				// items are still shut down.
				try
				{
					item.shutdown(immediate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 112 + 99), e);
				}
			}
		}
	}
	
	/**
	 * Builds the id from the player's parent stream name, packetizer and repeater through
	 * MediaCasterItem.getIdString, the same function getMediaCaster uses.
	 */
	private final String getPlayerMediaCasterId(IMediaStreamPlay player, MediaCasterItem streamItem)
	{
		IMediaStream playerStream = player.getParent();		
		return MediaCasterItem.getIdString(playerStream.getName(), playerStream.getLiveStreamPacketizer(), playerStream.getLiveStreamRepeater());
	}

	private final String buildMediaCasterId(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem streamItem)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}
	
	public List<String> getMediaCasterNames()
	{
		List<String> streamNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			streamNames.addAll(items.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(0x002C - -27, ""), e);
		}		
		finally
		{
			lock.readLock().unlock();
		}
		
		return streamNames;
	}

	/**
	 * Returns the valid item stored under the id, or creates, initialises and stores a new one
	 * with the next unique id; all of this happens under one write lock, so two concurrent callers
	 * get the same item.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String streamExt, MediaCasterItem streamItem, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterItem = items.get(mediaCasterId);
			if (mediaCasterItem != null)
			{
				// An item marked invalid, as release does before shutting it down, is not reused;
				// a fresh one takes its place under the same key.
				if (!mediaCasterItem.isValid())
					mediaCasterItem = null;
			}
			
			if (mediaCasterItem == null)
			{
				lastUniqueId++;
				mediaCasterItem = new MediaCasterStreamItem(lastUniqueId);
				mediaCasterItem.init(mediaCasterId, streamExt, streamItem, this, liveStreamPacketizer, liveStreamRepeater);	
				items.put(mediaCasterId, mediaCasterItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 10 - 28), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mediaCasterItem;
	}
	
	/**
	 * Looks the item up only; it neither creates an item nor changes its use count.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Unlike acquire, the name is used as given, with no extension split off.
		String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCasterItem = null;
		lock.readLock().lock();
		try
		{
			mediaCasterItem = items.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(29 * 61, "") + mediaCasterId + Base64.equals(776 / 156, ""), e);
		}		
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterItem;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}
		
	/**
	 * Uses the supplied definition directly, unlike the overloads that take a stream type name;
	 * returns the item with its use count raised, or null if none could be obtained.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		int pos = -1;
		MediaCasterStreamItem mediaCasterItem = null;
		
		// parts[0] is the base name used for the id and parts[1] is the extension passed on to a
		// newly created item.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String streamBaseName = parts[0];
		String streamExt = parts[1];
		
		if (streamBaseName.indexOf(Base64.equals(705 / 136, "")) < 0 && (pos = streamBaseName.indexOf("")) >= 0)
		{
			streamBaseName.substring(pos+1);
			streamBaseName = streamBaseName.substring(0, pos);
		}
		
		String mediaCasterId = buildMediaCasterId(streamBaseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCasterItem = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCasterItem != null)
			mediaCasterItem.acquire();
		return mediaCasterItem;
	}

	/**
	 * Resolves or creates the item just as acquire does, then calls the item's acquireAndRelease
	 * instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		int pos = -1;
		MediaCasterStreamItem mediaCasterItem = null;
		
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String streamBaseName = parts[0];
		String streamExt = parts[1];
		
		if (streamBaseName.indexOf(Base64.equals(-42 - -15, "")) < 0 && (pos = streamBaseName.indexOf("")) >= 0)
		{
			streamBaseName.substring(pos+1);
			streamBaseName = streamBaseName.substring(0, pos);
		}
		
		String mediaCasterId = buildMediaCasterId(streamBaseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCasterItem = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCasterItem != null)
			mediaCasterItem.acquireAndRelease();
		return mediaCasterItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamTypeName)
	{
		return acquire(streamName, null, null, streamTypeName);	
	}	
	
	/**
	 * Resolves the media caster definition from the stream type: the stream type item, then a
	 * property on it naming the definition, then that definition in the vhost's media caster list.
	 * Each failed step logs and returns null.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeName)
	{
		MediaCasterStreamItem item = null;
		int pos = -1;
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String streamBaseName = parts[0];
		String streamExt = parts[1];
		
		if (streamBaseName.indexOf(JSON.endsWith("", 0x002D)) < 0 && (pos = streamBaseName.indexOf("")) >= 0)
		{
			streamBaseName.substring(pos+1);
			streamBaseName = streamBaseName.substring(0, pos);
		}

		IVHost vhost = appInstance.getVHost();		
		
		// A null stream type name falls back to the application instance's stream type; the other
		// overloads reach this path by passing null.
		if (streamTypeName == null)
			streamTypeName = appInstance.getStreamType();
		
		StreamItem streamTypeItem = vhost.getStreamTypes().getStreamDef(streamTypeName);
		if (streamTypeItem == null)
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(821 / 180, "") + streamTypeName);
		else
		{

			String mediaCasterDefName = null;
			WMSProperties stProps = streamTypeItem.getProperties();
			if (stProps != null)
				mediaCasterDefName = stProps.getPropertyStr(JSON.endsWith("", -0x0010 - 0x001A), mediaCasterDefName);
			
			if (mediaCasterDefName == null)
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(0x0291 / 141, "") + streamTypeName);
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterDefName);
				if (mediaCasterDef == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", -26 - 11) + mediaCasterDefName);
				else
				{
					String mediaCasterId = buildMediaCasterId(streamBaseName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
					item = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
					if (item != null)
						item.acquire();
				}
			}
		}
			
		return item;
	}
	
	/**
	 * Releases without taking the map lock and never removes the item, even when its count reaches
	 * zero.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}
			
	public void release(MediaCasterStreamItem mediaCasterItem, boolean shutdownOnEmpty)
	{	
		boolean shutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterItem.release();
			// An item is removed only when the caller asks for it and this release brought the
			// lock count to zero.
			if (shutdownOnEmpty && mediaCasterItem.getLockCount() == 0)
			{
				// Marking it invalid first means getOrCreateItem will replace rather than reuse
				// it, even if another reference to it exists.
				mediaCasterItem.setValid(false);
				items.remove(mediaCasterItem.getMediaCasterId());
				shutdown = true;
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(15 + 41, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}				
		
		// The shutdown runs after the write lock is released.
		if (shutdown)
			mediaCasterItem.shutdown(false);
	}
	
	/**
	 * Only drops the id entry; the item is not shut down, and any source-key entries that name its
	 * id remain.
	 */
	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		lock.writeLock().lock();
		try
		{
			items.remove(mediaCasterItem.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals(120 + 3, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}
	
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Non-positive keys, including the -1 from getStreamSrcKey, are never stored, so null is
		// returned without taking the lock.
		if (streamSrc <= 0)
			return null;
		String streamName = null;
		lock.readLock().lock();
		try
		{
			streamName = srcMediaCasterIds.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 0x01E4 / 77), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return streamName;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String streamName)
	{
		// Non-positive keys are ignored, so a player with no parent stream is never recorded.
		if (streamSrc <= 0)
			return;
		lock.writeLock().lock();
		try
		{
			srcMediaCasterIds.put(new Long(streamSrc), streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 35 * 15), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		lock.writeLock().lock();
		try
		{
			srcMediaCasterIds.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 19 * 43), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}			
	}
	
	/**
	 * Combines the parent stream's source with the client id shifted into the upper 32 bits; for
	 * example, source 7 and client 3 give 3 * 2^32 + 7 = 12884901895. Returns -1 when the player
	 * or its parent is null.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay player)
	{
		long srcKey = -1;
		if (player != null)
		{
			IMediaStream parent = player.getParent();
			if (parent != null)
			{
				srcKey = parent.getSrc();
				IClient client = parent.getClient();
				// client id goes into the upper 32 bits of the key
				if (client != null)
					srcKey += (long)client.getClientId() << 32;
			}
		}		
		
		return srcKey;		
	}
	
	/**
	 * Two nulls do not match, so a player with no recorded id is always treated as changed.
	 */
	private final boolean matchesNonNull(String s1, String s2)
	{
		if (s1 == null)
			return false;
		if (s2 == null)
			return false;
		return s1.equals(s2);
	}
	
	/**
	 * Moves the player to the item for its current stream only when the recorded id differs from
	 * it or is missing; registering again under an unchanged id does nothing.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem streamItem)
	{
		long streamSrc = getStreamSrcKey(player);
		String playerMediaCasterId = streamSrcToMediaCaster(streamSrc);
		String playerStreamMediaCasterId = getPlayerMediaCasterId(player, streamItem);
		String ext = player.getParent().getExt();
		String liveStreamPacketizer = player.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = player.getParent().getLiveStreamRepeater();
		
		if (!matchesNonNull(playerMediaCasterId, playerStreamMediaCasterId))
		{
			MediaCasterStreamItem mediaCasterItem = null;
			if (playerMediaCasterId != null)
			{	
				// The player is unregistered from the item under its old id; getOrCreateItem will
				// create that item if it is not in the map.
				mediaCasterItem = getOrCreateItem(playerMediaCasterId, ext, streamItem, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCasterItem != null)
					mediaCasterItem.unregisterPlayer(player);
			}	
			mediaCasterItem = getOrCreateItem(playerStreamMediaCasterId, ext, streamItem, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCasterItem != null)
				mediaCasterItem.registerPlayer(player);
			
			// Records the new id so the next call for this player can compare against it.
			addStreamSrcToMediaCaster(streamSrc, playerStreamMediaCasterId);				
		}
	}

	/**
	 * Always unregisters from the item for the player's current stream id, then clears the
	 * recorded source-key entry whether or not it matched.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem streamItem)
	{
		long streamSrc = getStreamSrcKey(player);
		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(getPlayerMediaCasterId(player, streamItem), player.getParent().getExt(), streamItem, player.getParent().getLiveStreamPacketizer(), player.getParent().getLiveStreamRepeater());
		if (mediaCasterItem != null)
			mediaCasterItem.unregisterPlayer(player);
		clearStreamSrcToMediaCaster(streamSrc);			
	}
	
}
