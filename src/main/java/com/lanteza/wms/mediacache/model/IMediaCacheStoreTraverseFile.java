/*
 * Callback that receives one File per call while a store is traversed.
 */
package com.lanteza.wms.mediacache.model;

import java.io.File;

public interface IMediaCacheStoreTraverseFile
{
	void onFile(File file);
}
