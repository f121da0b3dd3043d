/*
 * In DvrPurgeControllerBase, the current time is the last DVR time passed to setCurrentDvrTime.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecorderPurgeController
{
	long getCurrentTime();
}
