package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting to be decoded, with the system time it arrived (for the behind filter).
 * isDoubleRateGetFrame marks the extra get-frame pass of double rate deinterlacing.
 */
public class TranscoderAMFPacketHolder
{
	/**
	 * Null only if the caller passes null; the constructor does not check it.
	 */
	public AMFPacket packet = null;
	public long systime = 0;
	public boolean isDoubleRateGetFrame = false;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// Wall-clock time taken when the holder is built, so a system clock change shifts it.
		this.systime = System.currentTimeMillis();
	}
}
