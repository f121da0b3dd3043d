package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * A slice (buffer, offset, length) of a live chunk's bytes.
 */
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * Offset and len go to the fragment unchanged; this constructor checks no bounds.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
