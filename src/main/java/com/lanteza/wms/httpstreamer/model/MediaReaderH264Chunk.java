package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to MediaReaderH264HTTPBase.fillChunk and its result: which video samples / time span to read,
 * which tracks, and the packets read.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	public long endTimecode = -1;
	/**
	 * Sample numbers of -1 mean unset; a negative sampleVideoStart makes fillChunk cut the chunk
	 * by time alone.
	 */
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;
	public long chunkDurationTarget = 0;
	public int bitrate = 0;
	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = false;
	public boolean keyFrameOnly = false;
	public boolean successful = false;
	/**
	 * fillChunk swaps in a new list on every call, even when the read fails.
	 */
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
