package com.lanteza.wms.transport.mpeg2;

// hands the PES payload bytes of an audio PID to the listener, with the PES header when one starts in the packet
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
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
			listener.audioAvailable(currentPacket, payloadLen, pesHeader);
	}
}
