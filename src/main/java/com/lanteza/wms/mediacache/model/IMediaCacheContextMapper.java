/*
 * Maps a request's application instance, stream, protocol, file name and extension to a media
 * cache name; init binds the mapper to a MediaCache.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaCacheContextMapper
{
	String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String protocol, String fileName, String fileExt);
	void init(MediaCache mediaCache);
}
