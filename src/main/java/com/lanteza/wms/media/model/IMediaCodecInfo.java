/*
 * Exposes codec configuration bytes and serializes itself into a given buffer position.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	byte[] getCodecConfig();
	int getSerializeSize();
	int serialize(byte[] buffer, int pos);
}
