/*
 * Declares a data track source giving track info and, for a timecode, the track data as a string.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	String getTrackData(long timecode);
	SmoothStreamingDataTrack getTrackInfo();
}
