/*
 * Adds a callback that also gives the stream name the manager is initialised for.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
	void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
