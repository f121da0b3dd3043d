package com.lanteza.wms.stream.publish;

/**
 * A source a server-side playlist (Stream) plays into its Publisher: a file read through a media
 * reader or another live stream. play is called repeatedly and returns false when the source has ended.
 */
public interface IPublishingProvider
{
	boolean play(Publisher publisher);
	void close();
	boolean seek(long timecode);
	boolean seek(long timecode, int keyframeSeekMode);
	long getDuration();
	/**
	 * Milliseconds. Stream sets it from a playlist item's length in seconds times 1000, and only
	 * when that length is positive.
	 */
	void setDuration(long duration);
	void setRealTimeStartTime(long realTimeStartTime);
	void setSendOnMetadata(boolean sendOnMetadata);
}
