/*
 * Listener for a stream's control actions. Play, pause, seek and stop arrive with their names,
 * positions and reset flag, and publish and unpublish arrive with record and append flags.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	void onPause(IMediaStream stream, boolean isPause, double location);
	void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	void onSeek(IMediaStream stream, double location);
	void onStop(IMediaStream stream);
	void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
}
