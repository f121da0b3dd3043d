/*
 * Callbacks told when a recorder starts or ends a file segment.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	void onSegmentEnd(ILiveStreamRecord recorder);
	void onSegmentStart(ILiveStreamRecord recorder);
}
