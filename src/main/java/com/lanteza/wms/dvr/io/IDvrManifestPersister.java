/*
 * Declares the writer of a DVR store's manifests to its file system: the main manifest, records of
 * added entries, and purging of individual manifests by key.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	void persistMainManifest(boolean forceReset);
	void persistManifestRecord(List<DvrManifestEntry> entries);
	void purgeIndividualManifests(SortedSet<String> deletedKeys);
}
