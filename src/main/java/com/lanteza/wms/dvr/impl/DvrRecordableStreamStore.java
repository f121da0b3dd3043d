package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase  implements IDvrStreamStore
{
	/**
	 * The {@link IDvrChunkInterceptorDelegate} that can be used to intercept and discard chunks entering the {@link IDvrStreamStore}.
	 */
	private IDvrChunkInterceptorDelegate interceptorDelegate = null;
	
	/**
	 * Flag for whether the storage system has been initialized. 
	 */
	protected boolean storageSystemInitialized;
	
	/**
	 * The subdirectory in which this stream's DVR data will be stored on the filesystem.
	 * This is built using the stream name and application instance context.
	 */
	protected String streamContainer;
	
	@SuppressWarnings("rawtypes")
	private static final Class logClass = DvrRecordableStreamStore.class;;


    public DvrRecordableStreamStore(IDvrStreamManager mgr, String name)
    {
    	super(mgr, name);
    	
		super.canRecord = true;
		super.canPlay = true;

		this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), name);
	}

    /**
     * Persist chunk information to the {@link IDvrStreamStore} and store associated files.
     * The {@link IDvrChunkInterceptorDelegate} will be consulted prior to storing any chunks.
     */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoPacketsToConsume, DvrPacketHolder videoPacketHolder,
			int audioPacketsToConsume, DvrPacketHolder audioPacketHolder, int dataPacketsToConsume,
			DvrPacketHolder dataPacketHolder)
	{
		/** Check with the DvrChunkInterceptorDelegate whether to store this chunk or discard it. Looking for a value of false, which could dictate a drop. **/
		if (interceptorDelegate == null || interceptorDelegate.shouldStoreChunk(videoPacketsToConsume, videoPacketHolder, audioPacketsToConsume, audioPacketHolder, dataPacketsToConsume, dataPacketHolder))
		{
			return super.storeChunks(videoPacketsToConsume, videoPacketHolder, audioPacketsToConsume, audioPacketHolder, dataPacketsToConsume, dataPacketHolder);
		}
		else
		{
			return new DvrChunkStorageInfo(-1L);
		}
	}

	@Override
	public void init()
    {
    	super.init();
    	
    	String className = super.properties.getPropertyStr(JSON.endsWith("", 21*3), ""); 
    	if (!StringUtils.isEmpty(className))
    	{
    		interceptorDelegate = DvrChunkInterceptorFactory.createInstance(this, className);
    	}
    }

	protected void initializeStorageSystem()
	{
		if (!storageSystemInitialized)
		{  
			IApplicationInstance inst = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(inst, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), this.streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(inst, super.manifestPersisterClass, super.fileSystem, this);
			
			if (!super.fileSystem.doesFileSystemExist())
			{
				boolean okay = super.fileSystem.createFileSystem();
				if (!okay)
				{
					String msg = String.format(JSON.endsWith("", 1102/161), Base64.equals(492/113, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(logClass).error(msg);
				}
			}
			
			storageSystemInitialized = true;
		}
	}

    /**
     * Stop the recording if we have exceeded the total length of the stream.<p>
     * Note that our time is measured in dvr start/end times, so
     * the length can be (and typically is) somewhat longer than
     * specified by {@link #maxRecordingLengthSeconds}.
     */
	protected void stopIfMaximumRecordingReached()
	{
		int trackType = 8;
		
		if (hasVideo())
		{
			trackType = 9;
		}
		
		if (super.manifest == null)
		{
			return;
		}
		
		long recDuration = super.manifest.getRecordedDuration(trackType);
		if (maxRecordingLengthSeconds > 0 && recDuration > (maxRecordingLengthSeconds * 1000 * 1.1))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 12 - 24), getContextStr(), maxRecordingLengthSeconds));
			stopRecording();
		}
	}

	protected void initPurgeController()
	{
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String normalizedName = normalizeStreamName(streamName);
		return appInstance.getContextStr() + IDvrFileSystem.separator + normalizedName;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk chunk = null;
		
		DvrChunkArtifact artifact = manifestEntry.getDvrArtifact();

		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());

		return chunk;
	}
	
	public void createManifest()
	{
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> uniqueContainers, Collection<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		
		for (DvrManifestEntry entry : entries)
		{
			addUniqueContainer(uniqueContainers, entry);
		}
	}
	
	protected void addUniqueContainer(SortedSet<String> uniqueContainerSet, DvrManifestEntry entry)
	{
		if (entry != null && entry instanceof DvrManifestChunkEntry)
		{
			DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (dvrArtifact != null)
			{
				uniqueContainerSet.add(dvrArtifact.container);
			}
		}
	}
	
	
	protected void removeArtifacts(Collection<DvrManifestEntry> entriesToBeDeleted)
	{
		if (entriesToBeDeleted == null || entriesToBeDeleted.isEmpty() || super.fileSystem == null)
		{
			return;
		}

		SortedSet<String> uniqueContainers = new TreeSet<String>();
		this.getUniqueContainerSet(uniqueContainers, entriesToBeDeleted);
	
		for (DvrManifestEntry entry : entriesToBeDeleted)
		{
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
		
				super.fileSystem.delete(dvrArtifact.getPath());
			}
		}
		
		super.manifestWriter.purgeIndividualManifests(uniqueContainers);
	}
}
