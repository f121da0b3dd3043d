/*
 * determineUtcTime takes a derivation start time plus audio and video timecodes, AMF UTC times and
 * packets, and returns a UTC time; init binds the delegate to a store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	long determineUtcTime(long utcDerivationStartTime, long audioTimecode, long amfUtcAudioTime, AMFPacket audioUtcPacket, long videoTimecode, long amfUtcVideoTime, AMFPacket videoUtcPacket);
	void init(IDvrStreamStore store);
}
