/*
 * Decides which existing store serves a versioned stream name for playing or for recording, and
 * names an archive strategy. For archived streams found with their version set and manifest
 * holder, it decides whether to handle, load or delete them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName);
	IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName);
	String getArchiveStrategy(IDvrStreamManager streamManager, String versionedStreamName);
	boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> streamVersions, DvrManifestHolder manifestHolder);
	boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStreamStore);
	boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> streamVersions, DvrManifestHolder manifestHolder);
}
