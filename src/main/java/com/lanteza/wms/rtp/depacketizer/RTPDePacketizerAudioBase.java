/*
 * Shared base for audio depacketizers: sendPacket converts a packet's RTP timecode through
 * rtcpHandler and writes it with the caller's drop flag, logging and swallowing any failure.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase {

	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem) {
		super.init(context, depacketizerItem);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean drop) {
		try {
			int timescale = track.getTimescale();
			// Conversion uses whatever sync values rtcpHandler holds at the time of the call.
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

			if (debugLog)
				packet.setDebugLog(true);

			packet.write(track, adjTimecode, drop);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.endsWith("", 1165 / 202), e);
		}
	}

	
}
