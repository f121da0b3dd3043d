/*
 * Declares no fields or methods, so it has no behaviour of its own.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

public class WebMStreamingPacketHandler
{
}
