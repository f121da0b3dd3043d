/*
 * Callbacks for the creation, initialisation and destruction of a DVR stream manager, each given
 * the manager concerned.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
	void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
}
