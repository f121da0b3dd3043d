/*
 * Declares a hook, initialized with its DVR store, that decides from three typed chunk holders
 * whether those chunks are stored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	void init(IDvrStreamStore store);
	boolean shouldStoreChunk(int chunkType1, DvrPacketHolder chunkHolder1, int chunkType2, DvrPacketHolder chunkHolder2, int chunkType3, DvrPacketHolder chunkHolder3);
}
