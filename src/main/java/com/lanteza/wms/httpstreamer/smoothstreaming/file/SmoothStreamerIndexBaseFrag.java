package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a VOD Smooth Streaming track index: start and end time in 100ns units (end -1 when unknown).
 */
public class SmoothStreamerIndexBaseFrag
{
	/**
	 * Compare endTimecode with -1 before deriving a duration from it.
	 */
	public long timecode = 0;
	public long endTimecode = -1;
}
