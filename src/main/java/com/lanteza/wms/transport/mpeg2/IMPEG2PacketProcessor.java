/*
 * Consumes transport stream packets; delivery of adaptation headers can be switched on or off.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

public interface IMPEG2PacketProcessor
{
	void notifyAdaptationHeaders(boolean enable);
	void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;
}
