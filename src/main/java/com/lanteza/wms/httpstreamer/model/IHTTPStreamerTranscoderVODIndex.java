/*
 * Marker interface with no methods; it exists only to type objects.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerTranscoderVODIndex
{
}
