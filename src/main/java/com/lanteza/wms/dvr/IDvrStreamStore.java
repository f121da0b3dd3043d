/*
 * The contract for one DVR stream's store: recording and playback state, chunk storage and
 * retrieval by index or time, its manifest, time mapper, chunker, file system and purge
 * controller, and listener registration. DvrPurgeControllerBase and DvrTimeScaleUtils reach the
 * manifest, the storage window, the manager and the context string through it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	void addDvrChunkListener(IDvrStoreChunkListener listener);
	void addManifestEntries(List<DvrManifestEntry> entries);
	boolean canPlay();
	boolean canRecord();
	IApplicationInstance getAppInstance();
	IDvrChunker getChunker();
	long getClosestStartTime(int channelId, long rangeStart);
	String getContextStr();
	DvrChunk getDvrChunkAtTime(int channelId, long timecode);
	DvrChunk getDvrChunkByIndex(int channelId, int chunkIndex);
	DvrChunk getDvrChunkNearTime(int channelId, long timecode, long deltaTime);
	/**
	 * May be null, in which case DvrPurgeControllerBase purges through purgeEntries on the store
	 * instead.
	 */
	IDvrStreamManager getDvrManager();
	/**
	 * Given in seconds; DvrPurgeControllerBase multiplies it by 1000 and treats 0 or less as
	 * keeping everything.
	 */
	int getDvrStorageWindowSeconds();
	IDvrFileSystem getFileSystem();
	/**
	 * May be null; both DvrTimeScaleUtils and DvrPurgeControllerBase check for that before using
	 * it.
	 */
	IDvrManifest getManifest();
	WMSProperties getProperties();
	IDvrPurgeController getPurgeController();
	List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelId, long dvrTime, int limit);
	DvrManifestEntry getRecordedEntryByIndex(int channelId, int chunkIndex);
	DvrManifestEntry getRecordedEntryByTime(int channelId, long time);
	String getStreamName();
	DvrTimeMapper getTimeMapper();
	boolean hasAudio();
	boolean hasData();
	boolean hasEncryption();
	boolean hasOnMetadata();
	boolean hasVideo();
	void init();
	boolean isLive();
	boolean isLoaded();
	boolean isRecording();
	boolean isRecordingPaused();
	boolean pauseRecording();
	void purgeEntries(DvrManifestEntryRangeGroup entryRange);
	void removeDvrChunkListener(IDvrStoreChunkListener listener);
	void reset();
	boolean resumeRecording();
	void setCanPlay(boolean canPlay);
	void setCanRecord(boolean canRecord);
	void setHasEncryption(boolean hasEncryption);


	void setIsLive(boolean isLive);
	void shutdown();
	boolean startRecording();
	boolean stopRecording();
	DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vHolder, int aDuration, DvrPacketHolder aHolder, int dDuration, DvrPacketHolder dHolder);
	boolean storeOnMetadata(long lastVideoPacketTime, long lastAudioPacketTime, AMFPacket onMetaDataPacket);
}
