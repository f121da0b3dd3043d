package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames gathered for one MP4 fragment of one track before it is written: start time (-1 until the first frame),
 * duration and byte size.
 */
public class HTTPStreamerPendingFragment
{
	public long duration = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	/**
	 * -1 marks that no frame has been added yet, so a first frame at time 0 is told apart from
	 * none.
	 */
	public long startTime = -1;
}
