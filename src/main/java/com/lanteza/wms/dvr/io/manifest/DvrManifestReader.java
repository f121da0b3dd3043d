/*
 * Rebuilds an in-memory DVR manifest from the file system. loadManifestFromFileSystem resets
 * state, reads the main manifest, and then, for each listed container, converts the parsed
 * DvrEntryHolder rows into typed entries chosen by their type number, adding them one container at
 * a time. Afterwards it may purge entries relative to the main manifest's start value. Call
 * setVerifyArtifactExistenceOnLoad before loading, then read the results through getManifest and
 * getMainManifestInfo.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {
	
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	private IDvrFileSystem fileSystem = null;
	/**
	 * Starts empty so that getManifest is non-null before any load; each load replaces it.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private IApplicationInstance appInstance = null;
	private DvrManifestHolder mainManifest = null;
	
	/**
	 * When true, chunk and metadata entries are kept only if their file exists in the container.
	 */
	private boolean verifyArtifactExistence = true;

	public DvrManifestReader(IDvrFileSystem fs, IApplicationInstance appInstance) {
		this.fileSystem = fs;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest() {
		return manifest;
	}
		
	public DvrManifestHolder getMainManifestInfo() {
		return mainManifest;
	}
	
	public void setVerifyArtifactExistenceOnLoad(boolean enabled) {
		this.verifyArtifactExistence = enabled;
	}
	
	public boolean loadManifestFromFileSystem() {
		boolean rc = false;
		// Resetting first means a load that returns false before any container is read leaves an
		// empty manifest and a null mainManifest.
		this.manifest = new DvrInternalManifest();
		this.mainManifest = null;
		
		try {
			
			// Get main manifest file info
			DvrPrimaryManifestParser mainParser = new DvrPrimaryManifestParser(this.appInstance, this.fileSystem);
			mainManifest = mainParser.retrieveManifest();
			if (mainManifest == null) return rc;
			
			// Retrieve entries for each container
			DvrManifestContainerParser parser = new DvrManifestContainerParser(this.appInstance, this.fileSystem);
			String[] containers = fileSystem.listContainers();
			if (containers != null && containers.length > 0) {
				for (int i = 0; i < containers.length; i++) {		
					String containerName = containers[i];
					
					List<DvrEntryHolder> entries = parser.retrieveContainerManifest(containerName);
					// An unreadable container is skipped instead of failing the whole load.
					if (entries == null) continue;
					
					List<DvrManifestEntry> dvrEntries = new ArrayList<DvrManifestEntry>();
					for (DvrEntryHolder e : entries) {
						DvrManifestEntry entry = null;
						DvrChunkArtifact artifact = null;
						MediaCodecInfoAudio audio = null;
						MediaCodecInfoVideo video = null;

						switch (e.type) {
							
							// See DvrManifestChunkEntry
							case 8:
							case 9:
							case 18:
							
								// Verify we have an artifact before loading index entry
								if (!verifyArtifactExistence || doesArtifactExist(containerName, e.path)) {
									artifact = new DvrChunkArtifact(containerName, e.path, e.size);
									entry = new DvrManifestChunkEntry(e.type, e.index, e.start, e.stop, e.packetTime, e.utcTime, artifact);
									
									// Encryption info is attached only when the entry carried that
									// attribute.
									if(e.encBase64 != null)
									{
										DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
										holder.deserializeBase64(e.encBase64);
										((DvrManifestChunkEntry)entry).setEncryptions(holder);
									}
								}
								break;
								
							// See DvrManifestOnMetaDataEntry
							case 0:
							
								// Verify we have an artifact before loading index entry
								if (!verifyArtifactExistence || doesArtifactExist(containerName, e.path)) {
									artifact = new DvrChunkArtifact(containerName, e.path, e.size);
									byte[] metadata = Base64.decode(e.metadata);
									entry = new DvrManifestOnMetadataEntry(e.index, e.start, e.packetTime, e.utcTime, artifact, metadata);
								}
								break;
								
							// See DvrManifestCodecEntry
							case 999:
								
								// Codec entries skip the artifact check. audio and video stay null
								// when the decoded bytes are null or empty.
								byte[] codecArray = Base64.decode(e.audioCodec);
								if (codecArray != null && codecArray.length > 0) {
									audio = new MediaCodecInfoAudio();
									audio.deserialize(codecArray, 0, codecArray.length);
								}						
								
								codecArray = Base64.decode(e.videoCodec);
								if (codecArray != null && codecArray.length > 0) {
									video = new MediaCodecInfoVideo();
									video.deserialize(codecArray, 0, codecArray.length);
								}						
								entry = new DvrManifestCodecEntry(e.index, e.start, e.packetTime, e.utcTime, audio, video);
								break;
								
							// See DvrManifestTimeMapEntry
							case 998:
							
								// Time map entries also skip the artifact check and keep dvrTime,
								// packetTime, utcTime and name in the record.
								TimeMapRecord record = new TimeMapRecord(e.dvrTime, e.packetTime, e.utcTime, e.name);
								entry = new DvrManifestTimeMapEntry(e.index, e.chunkIndex, e.start, e.packetTime, e.utcTime, record);
								break;
								
							default:
								// An unknown type is logged through the holder's toString and
								// skipped.
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(9 + 57, "") + e);
								break;
						}
						// Entries skipped by the artifact check or the default case leave entry
						// null and are not added.
						if (entry != null) dvrEntries.add(entry);
					}
					// This is called once for each readable container, even when dvrEntries is
					// empty.
					manifest.addToManifest(dvrEntries);
				}
			}
			
			// Example: with start 50000 and stop 75000 the gap is 25000, which exceeds 10000, so
			// entries are purged relative to 50000. With stop 55000 the gap is 5000 and nothing is
			// purged. A start of 0 skips the check, and abs makes the order of start and stop
			// irrelevant.
			long mainStart = mainManifest.getPropertyLong(Base64.equals(15 * 51, ""), 0);
			if (mainStart > 0) {
				long mainStop = mainManifest.getPropertyLong(Base64.equals(561 / 82, ""), 0);
				if (mainStop > 0 && Math.abs(mainStop - mainStart) > 10000) {
					DvrManifestEntryRangeGroup toPurge = manifest.getEntriesToPurge(mainStart);
					manifest.purgeEntries(toPurge);
				}
			}
			rc = true;
			
		} catch (Exception ex) {
			// After an exception the method reports false, but entries already added stay in the
			// manifest.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -8 - -16), JSON.endsWith("", 73 + 93)), ex);
		}
		return rc;
	}
	
	
	/**
	 * Verify an artifact exists in this container
	 * @param containerName - String Name of media container
	 * @param chunkName - String Name of chunk
	 * @return true if artifact exists
	 */
	protected boolean doesArtifactExist(String containerName, String chunkName) {
		// Returns false when there is no file system.
		boolean rc = false;
		
		if (fileSystem != null) {
			rc = fileSystem.exists(containerName, chunkName);
		}
		return rc;
	}

}
