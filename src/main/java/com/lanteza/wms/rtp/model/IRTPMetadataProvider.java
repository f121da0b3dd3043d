/*
 * Supplies a metadata packet, as raw bytes, for a given RTP stream.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	byte[] getMetadataPacket(RTPStream stream);
}
