/*
 * Ties one pulled stream to its IMediaCaster. init creates the caster through MediaCasterFactory
 * and announces it. acquire and release count users, and registerPlayer and unregisterPlayer keep
 * the player set and forward each change to the caster. doWatchdog decides whether the item is
 * still alive and shuts idle items down. All mutable state is guarded by the private lock object,
 * and calls out to the caster or the application instance are made outside it, using a copy of the
 * caster reference taken under the lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.HashSet;
import java.util.Set;

// one pulled stream of an application instance: its media caster, the locks held on it and its players.
// The item is dead (removed from the map by the watchdog) once it is invalid, or once it has been idle
// (no lock, no player) for the keep-alive time of its mediacaster type.
public class MediaCasterStreamItem
{
	private final long uniqueId;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private IMediaCaster mediaCaster = null;
	private Set<IMediaStreamPlay> players = new HashSet<IMediaStreamPlay>();
	private int lockCount = 0;
	private boolean valid = true;
	private boolean shutdown = false;
	/**
	 * Set at construction, so a new item with no users gets one full keep-alive period before
	 * doWatchdog calls it idle.
	 */
	private long lastActivityTime = System.currentTimeMillis();
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	/**
	 * The caster is created only when both the definition and the stream map are given. Otherwise
	 * mediaCaster stays null, and the next doWatchdog marks the item invalid and dead.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;

		if (mediaCasterDef != null && streamMap != null)
		{
			IApplicationInstance appInstance = streamMap.getApplicationInstance();
			// The factory call runs outside the lock and only the assignment is guarded, so
			// getMediaCaster returns either null or the finished caster.
			IMediaCaster caster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, appInstance, mediaCasterId, streamExt);
			synchronized (lock)
			{
				this.mediaCaster = caster;
			}
			// The create notice goes out only for a non-null caster, and only when the app
			// instance is the concrete ApplicationInstance class, which has the notify methods.
			if (caster != null && appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterCreate(caster);
		}
	}

	private ApplicationInstance getApplicationInstance()
	{
		if (streamMap == null)
			return null;
		IApplicationInstance appInstance = streamMap.getApplicationInstance();
		return (appInstance instanceof ApplicationInstance) ? (ApplicationInstance)appInstance : null;
	}

	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	// touches the item (keeps it alive for another idle period) without holding a lock on it
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public void release()
	{
		synchronized (lock)
		{
			// The count never goes below zero, so an extra release() leaves it at 0 and only
			// refreshes the activity time.
			if (lockCount > 0)
				lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			// A player already in the set returns at once here, as does a player not in it on
			// unregister, so the caster and the listeners hear about each player once.
			if (!players.add(player))
				return;
			lastActivityTime = System.currentTimeMillis();
			caster = mediaCaster;
		}
		// The caster and listener calls run without holding the item's lock.
		if (caster != null)
		{
			caster.registerPlayer(player);
			ApplicationInstance appInstance = getApplicationInstance();
			if (appInstance != null)
				appInstance.notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			if (!players.remove(player))
				return;
			lastActivityTime = System.currentTimeMillis();
			caster = mediaCaster;
		}
		if (caster != null)
		{
			caster.unregisterPlayer(player);
			ApplicationInstance appInstance = getApplicationInstance();
			if (appInstance != null)
				appInstance.notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	public int getPlayerCount()
	{
		synchronized (lock)
		{
			return players.size();
		}
	}

	// true when the item is dead and can be removed from the map
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			// An invalid or shut-down item counts as dead without the caster being touched.
			if (!valid || shutdown)
				return true;
			caster = mediaCaster;
		}

		if (caster == null)
		{
			setValid(false);
			return true;
		}

		// Only the concrete MediaCaster class gets its own watchdog run. An exception from it is
		// logged, and the idle check still runs.
		if (caster instanceof MediaCaster)
		{
			try
			{
				((MediaCaster)caster).doWatchdog();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.doWatchdog[" + mediaCasterId + "]: " + e.toString(), e);
			}
		}

		boolean idle = false;
		synchronized (lock)
		{
			// Any lock or player counts as activity and refreshes the time, so the idle period is
			// measured from the moment the last user left.
			if (lockCount <= 0 && players.isEmpty())
			{
				// keep-alive time of the mediacaster type: how long a caster stays up without users
				int idleTimeout = 0;
				// With a keep-alive of 30000 ms and the last user gone at time t, the item turns
				// idle at the first check after t+30000. A negative value is raised to 0, so the
				// item dies at the next check once it has been idle for even 1 ms. Without a
				// definition, the caster's idle timeout is used, and an exception from it gives 0.
				if (mediaCasterDef != null)
					idleTimeout = mediaCasterDef.getKeepAliveTime();
				else
				{
					try
					{
						idleTimeout = caster.getIdleTimeout();
					}
					catch (Exception e)
					{
						idleTimeout = 0;
					}
				}
				idle = (System.currentTimeMillis() - lastActivityTime) > Math.max(0, idleTimeout);
			}
			else
				lastActivityTime = System.currentTimeMillis();
		}

		// setValid(false) runs before shutdown(false), and shutdown also clears valid, returning
		// at once if it has already run.
		if (idle)
		{
			setValid(false);
			shutdown(false);
			return true;
		}
		return false;
	}

	// restarts the pull of the media caster if the validator agrees
	public void reset()
	{
		// Does nothing without a caster. With no application instance or no validator, forceReset
		// runs unconditionally.
		IMediaCaster caster = getMediaCaster();
		if (caster == null)
			return;

		IApplicationInstance appInstance = streamMap == null ? null : streamMap.getApplicationInstance();
		IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
		if (validator != null && !validator.onResetMediaCaster(appInstance, caster))
			return;

		caster.forceReset();
	}

	/**
	 * The flag check and set happen in one locked block, so among concurrent callers only one
	 * shuts the caster down and sends the destroy notice. Players are cleared without the caster
	 * being told. An exception from caster.shutdown is logged, and the destroy notice is still
	 * sent.
	 */
	public void shutdown(boolean immediate)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			if (shutdown)
				return;
			shutdown = true;
			valid = false;
			caster = mediaCaster;
			players.clear();
		}

		if (caster != null)
		{
			try
			{
				caster.shutdown(immediate);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown[" + mediaCasterId + "]: " + e.toString(), e);
			}
			ApplicationInstance appInstance = getApplicationInstance();
			if (appInstance != null)
				appInstance.notifyMediaCasterDestroy(caster);
		}
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized (lock)
		{
			return mediaCaster;
		}
	}

	/**
	 * These getters read fields without the lock; in the shown code, only init writes them.
	 */
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}

	/**
	 * setValid(true) after shutdown still leaves doWatchdog returning true, because it also checks
	 * the shutdown flag.
	 */
	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}
}
