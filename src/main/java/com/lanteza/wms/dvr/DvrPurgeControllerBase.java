/*
 * Runs time-based purging for one DVR store. setCurrentDvrTime records the latest DVR time and,
 * when the storage window is positive, asks the manifest which entries fall before the current
 * time minus the window. The resulting range group goes to the stream manager when the store has
 * one, and otherwise to the store itself. Purge passes are throttled both by DVR time and by
 * wall-clock time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Purges the entries of a DVR store that fall out of its storage window (DvrStorageWindowSeconds) as the
 * recorded DVR time moves forward. A window of 0 or less keeps everything.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	/** wall-clock milliseconds between two purges */
	public static final long PURGE_INTERVAL = 1000;

	protected IDvrStreamStore streamStore = null;
	protected long currentDvrTime = 0;
	protected long dvrWindowSize = 0;
	/**
	 * DVR-time boundary of the last pass; lastPurgeTime and nextPurgeTime are wall-clock
	 * milliseconds.
	 */
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public DvrPurgeControllerBase()
	{
	}

	@Override
	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		// Converts seconds to milliseconds in long arithmetic, so 60 becomes 60000; a null store
		// leaves the window at 0, which turns purging off.
		if (streamStore != null)
			this.dvrWindowSize = streamStore.getDvrStorageWindowSeconds() * 1000L;
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	@Override
	public void setCurrentDvrTime(long maxDvrTime)
	{
		currentDvrTime = maxDvrTime;
		if (streamStore == null || dvrWindowSize <= 0)
			return;

		long now = System.currentTimeMillis();
		// With a current time of 125000 and a 60000 window, the boundary is 65000.
		long purgeBefore = currentDvrTime - dvrWindowSize;
		// Skips the pass unless the boundary has moved past the last one and PURGE_INTERVAL has
		// passed since the last completed pass.
		if (purgeBefore <= lastDvrTimePurgeOccurred || now < nextPurgeTime)
			return;

		try
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest != null)
			{
				DvrManifestEntryRangeGroup purgeRange = manifest.getEntriesToPurge(purgeBefore);
				if (purgeRange != null && !purgeRange.isEmpty())
				{
					IDvrStreamManager manager = streamStore.getDvrManager();
					if (manager != null)
						manager.purgeManifestEntries(streamStore.getStreamName(), purgeRange);
					else
						streamStore.purgeEntries(purgeRange);
				}
			}
			// Updated even when nothing was purged, but not after an exception, so a failed pass
			// is retried on the next call.
			lastDvrTimePurgeOccurred = purgeBefore;
			lastPurgeTime = now;
			nextPurgeTime = now + PURGE_INTERVAL;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerBase.setCurrentDvrTime: " + streamStore.getContextStr(), e);
		}
	}

	@Override
	public String toString()
	{
		return "window:" + dvrWindowSize + " current:" + currentDvrTime + " lastDvrPurge:" + lastDvrTimePurgeOccurred + " lastPurge:" + lastPurgeTime + " nextPurge:" + nextPurgeTime;
	}
}
