/*
 * Maps a stream name to its Verimatrix resource, once init has set the application instance.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

public interface IVerimatrixStreamToResourceMapper
{
	void init(IApplicationInstance appInstance);
	VerimatrixResourceToStream streamToResource(String streamName);
}
