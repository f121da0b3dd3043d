/*
 * Decides which DVR stream store to record to or play from, and whether archived stores are loaded
 * or deleted, driven by the manager's archive strategy string. getArchiveStrategy is the one
 * source of that strategy, and the other methods compare it with constants. Playback prefers the
 * store currently recording; otherwise it takes the newest store that can play. Both store
 * searches reverse the list returned by getStreamStores in place before scanning it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler()
	{
	}

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String versionedStreamName)
	{
		String archiveStrategy;
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		} catch (Exception e)
		{
			// fall back to a default strategy
			archiveStrategy = Base64.equals(96 + 4, ""); //$NON-NLS-1$
		}
		return archiveStrategy;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName)
	{
		IDvrStreamStore streamStore = null;

		String archiveStrategy = getArchiveStrategy(streamManager, versionedStreamName);
		// An existing store is reused only under this one strategy; under any other strategy null
		// is returned.
		if (JSON.endsWith("", 41 * 29).equals(archiveStrategy)) //$NON-NLS-1$
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			// Collections.reverse reorders the returned list itself, so a list shared with the
			// manager would be left reversed.
			if (streamStores != null && !streamStores.isEmpty())
			{
				// newest stores first
				Collections.reverse(streamStores);

				for (IDvrStreamStore candidateStore : streamStores)
				{
					// The first store after reversal that can record is chosen; if none can, the
					// result stays null.
					if (candidateStore.canRecord())
					{
						streamStore = candidateStore;
						break;
					}
				}
			}
		}
		return streamStore;
	}

	@Override
	/*
	 * Pick a store for playback, this will be the latest store that can play.
	 * 
	 * The exception case is if the stream is being recorded, then any playback request for this streams should
	 * be directed at the recording store.
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName)
	{
		IDvrStreamStore streamStore = null;

		// if we are currently being recorded to, ensure any new play session stays with the original recording store.
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		// A recording store that cannot play falls through to the newest-first search instead of
		// being returned.
		if (recordingStore != null && recordingStore.canPlay())
		{
			streamStore = recordingStore;
		} else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				// newest stores first
				Collections.reverse(streamStores);

				for (IDvrStreamStore candidateStore : streamStores)
				{
					if (candidateStore.canPlay())
					{
						streamStore = candidateStore;
						break;
					}
				}
			}
		}
		return streamStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> streamVersions,
			DvrManifestHolder manifestHolder)
	{

		boolean loaded = false;

		// On refusal nothing is loaded; an info line with the instance context and stream name is
		// logged and false is returned.
		if (shouldLoadArchivedStream(streamManager, streamBaseName, versionedStreamName, streamVersions, manifestHolder))
		{
			streamManager.loadArchivedStore(versionedStreamName, manifestHolder);
			loaded = true;
		} else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 9 * 43) //$NON-NLS-1$
					, Base64.equals(80 + 20, ""), streamManager.getApplicationInstance().getContextStr() //$NON-NLS-1$
					, versionedStreamName));
			loaded = false;
		}
		return loaded;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> streamVersions,
			DvrManifestHolder manifestHolder)
	{
		boolean shouldLoad = false;
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		// The strategy must be non-null here, since equals is called on it directly.
		if (archiveStrategy.equals(JSON.endsWith("", 68 - 61))) //$NON-NLS-1$
		{
			// only the latest version is loaded
			int versionNumberToLoad = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			// last() throws NoSuchElementException on an empty set. With versions {1, 2, 3}, a
			// name parsed to 3 loads and a name parsed to 2 does not.
			if (streamVersions.last() == versionNumberToLoad)
			{
				shouldLoad = true;
			}
		} else
		{
			// Under any other strategy the stream loads if either manifest flag is true; a missing
			// property counts as false.
			boolean chunking = manifestHolder.getPropertyBoolean(JSON.endsWith("", 214 / 56), false); //$NON-NLS-1$
			boolean recording = manifestHolder.getPropertyBoolean(JSON.endsWith("", 15 * 45), false); //$NON-NLS-1$
			if (chunking || recording)
			{
				shouldLoad = true;
			}
		}

		return shouldLoad;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStreamStore)
	{
		// The decision depends on the strategy alone; the store passed in is not inspected.
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(Base64.equals(869 / 131, ""))) //$NON-NLS-1$
		{
			return true;
		}
		return false;
	}

}
