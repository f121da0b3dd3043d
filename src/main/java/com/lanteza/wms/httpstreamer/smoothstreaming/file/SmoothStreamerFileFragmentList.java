package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/**
 * The bytes of one VOD Smooth Streaming fragment and whether the reader could read it completely.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * Defaults to true, so a reader must clear it on an incomplete read.
	 */
	public boolean fillSuccessful = true;
}
