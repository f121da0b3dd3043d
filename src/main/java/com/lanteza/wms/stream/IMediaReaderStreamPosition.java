/*
 * Opaque reader position whose only query is whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	boolean isValid();
}
