/*
 * Implemented by the receiving side. Table callbacks get parsed PAT, PMT and splice information
 * sections. The video and audio callbacks get the current packet, its payload byte count and the
 * PES header, as MPEG2AudioPacketProcessor passes them. Log lines go through the listener's own
 * log methods.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

// receives what the MPEG-TS demultiplexer finds: tables, adaptation fields, complete PES payloads; and its log lines
public interface IMPEG2StreamListener
{
	void patAvailable(ProgramAssociationTable pat);
	void pmtAvailable(ProgramMapTable pmt);
	void sitAvailable(SpliceInformationTable sitSection);
	void adaptationFieldAvailable(AdaptationField adaptationField);
	void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet buffer, int payloadLen, MPEG2PESPacket.PESHeader pesHeader);
	void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet buffer, int payloadLen, MPEG2PESPacket.PESHeader pesHeader);
	boolean logThrottleDoLog();
	void logFatal(String message);
	void logError(String message);
	void logError(String message, Exception ex);
	void logWarn(String message);
	void logInfo(String message);
	void logDebug(String message);
}
