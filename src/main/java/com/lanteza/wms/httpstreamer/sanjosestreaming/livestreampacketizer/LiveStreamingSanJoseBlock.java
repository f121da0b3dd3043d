package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * A slice (buffer, offset, length) of a live chunk's bytes.
 */
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * Adds no state of its own; the buffer, offset and length go straight to PacketFragment.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
