package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	/**
	 * Both implementations here return -1 until RTCP time sync is ready for the track.
	 */
	long getAdjTimecode(RTPTrack track);
}
