/*
 * Declares seven callbacks about a Cupertino VOD index. onCreate, onInit, onOpen and onIndex each
 * receive the index together with the application context, the session, the VOD extension, the
 * root file path and the stream name. onDestroy receives only the index. onFillChunkStart and
 * onFillChunkEnd receive the index item and chunk being filled, plus an audio-only flag. The
 * interface itself fixes no order of calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName);
	/**
	 * Only the index is passed here, so anything an implementation needs at this point must be
	 * kept from the earlier callbacks.
	 */
	void onDestroy(IHTTPStreamerCupertinoIndex index);
	void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName);
	void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName);
	void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName);
}
