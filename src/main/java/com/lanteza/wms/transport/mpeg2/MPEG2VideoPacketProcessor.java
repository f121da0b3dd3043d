package com.lanteza.wms.transport.mpeg2;

// hands the PES payload bytes of a video PID to the listener, with the PES header when one starts in the packet
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
	{
		// Packets with no PES payload bytes, such as adaptation-field-only ones, are not passed
		// on.
		if (listener != null && payloadLen > 0)
			listener.videoAvailable(currentPacket, payloadLen, pesHeader);
	}
}
