/*
 * A sample handed to fragmented MP4 writing: payload fragments, size, frame type and timing.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	long getCTTS();
	PacketFragmentList getFragmentList();
	int getFrameType();
	int getSize();
	long getTimecode();
}
