package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a Smooth Streaming fragment while it is being collected (times in 100ns units).
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * -1 marks an unset start, as 0 is a valid time; the other values grow from 0 as frames are
	 * added.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
