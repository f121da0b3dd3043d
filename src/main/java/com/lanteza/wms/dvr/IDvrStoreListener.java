/*
 * Lifecycle callbacks for a DVR stream store: creation, init, destruction, storage loaded through
 * a stream manager, and storage deletion on a file system, which comes with a deleted flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean deleted);
	void dvrStreamStorageLoaded(IDvrStreamManager streamManager, IDvrStreamStore dvrStreamStore);
	void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
}
