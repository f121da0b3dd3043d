/*
 * A DVR stream store for repeating that can play but never records. Storage setup, purge control
 * and artifact removal do nothing, and chunk lookup yields null. The manifest is a
 * DvrRepeaterManifest. Each recording control logs a warning with the store's context string and
 * returns false. The live flag is the only state changed after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName)
    {
    	super(streamManager, streamName);
    	// These flags are assigned after the base constructor runs, so they replace any values it
    	// set.
    	super.canRecord = false;
    	super.canPlay = true;
    	super.isRecording = false;
    	super.isLive = false;
    	super.isRecordingPaused = false;
    }

	@Override
	public void init()
    {
    	super.init();
    }
		
	@Override
	protected void initializeStorageSystem()
	{
	}
	
	@Override
	protected void initPurgeController()
	{
	}
	
	@Override
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// Every chunk entry gets null, so no chunk data is served from this store.
		return null;
		
	}

	@Override
	public void createManifest()
	{
		// The manifest is built with this store and initialized before use.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}
	
	/**
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#removeArtifacts(Collection)
	 */
	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
	}

	@Override
	public void setIsLive(boolean isLive)
	{
		// isLive starts false and is changed only here.
		super.isLive = isLive;
	}
	
	/**
	 * @return false, a repeater store cannot record
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#startRecording()
	 */
	@Override
	public boolean startRecording()
	{
    	// No recording state changes; the warning's format pattern comes from the first argument
    	// and its values from the rest.
    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(-5 - 52, ""), JSON.endsWith("", 45 - -3), getContextStr()));
		return false;
	}

	/**
	 * @return false, a repeater store cannot record
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#pauseRecording()
	 */
	@Override
	public boolean pauseRecording()
	{
    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 171 / 44), Base64.equals(123 - 89, ""), getContextStr()));
		return false;
	}

	/**
	 * @return false, a repeater store cannot record
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#resumeRecording()
	 */
	@Override
	public boolean resumeRecording()
	{
    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(4 - -4, ""), JSON.endsWith("", 114 - 81), getContextStr()));
		return false;
	}

	/**
	 * @return false, a repeater store cannot record
	 * @see com.lanteza.wms.dvr.DvrStreamStoreBase#stopRecording()
	 */
	@Override
	public boolean stopRecording()
	{
    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 91 - 25), JSON.endsWith("", 27 * 45), getContextStr()));
		return false;
	}
}
