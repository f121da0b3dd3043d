package com.lanteza.wms.amf;

/**
 * A value attached to a media packet under a name (for example frame side data that travels with the packet through
 * the live pipeline). Holders copy the map of these with the packet; the values themselves are shared.
 */
public interface IAMFPacketExtraData
{
}
