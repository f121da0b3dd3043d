/*
 * Serves playback of DVR stores to HTTP streaming sessions. It builds a DvrPlaylistRequest from
 * request parameters for a single store or a list of stores, checks whether the playlist is ready,
 * supplies an MBR playlist alignment per session, and reports bitrate and stream version.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	int calcBitrate(IDvrStreamStore dvrStore, int timescale, long id);
	String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext apCtx, IDvrStreamStore dvrStreamStore, Map<String, String> params);
	DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext apCtx, List<IDvrStreamStore> dvrStoreList, Map<String, String> params);
	IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
	boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest);
	boolean isPlaylistReady(List<IDvrStreamStore> dvrStoreList, DvrPlaylistRequest playlistRequest);
}
