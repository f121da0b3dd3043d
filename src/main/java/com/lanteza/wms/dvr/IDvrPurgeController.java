/*
 * DvrPurgeControllerBase implements this: init binds a store, and setCurrentDvrTime drives
 * purging.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController extends IDvrRecorderPurgeController
{
	long getLastPurgeTime();
	void init(IDvrStreamStore streamStore);
	void setCurrentDvrTime(long maxDvrTime);
}
