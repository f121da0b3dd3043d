package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/**
 * One audio, video or data sample of a Smooth Streaming fragment: its bytes, type (8 audio, 9 video, 18 data),
 * decode time and composition offset (100ns units) and frame type.
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
}
