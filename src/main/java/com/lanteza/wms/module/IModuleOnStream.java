package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A module that hears when streams of its application instance are created and destroyed.
 */
public interface IModuleOnStream
{
	/**
	 * Each call receives the stream being created or destroyed.
	 */
	void onStreamCreate(IMediaStream stream);
	void onStreamDestroy(IMediaStream stream);
}
