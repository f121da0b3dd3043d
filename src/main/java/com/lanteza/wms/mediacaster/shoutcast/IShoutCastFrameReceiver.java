/*
 * Callbacks that take in a SHOUTcast stream's content: AAC codec configuration and frames with
 * their offset, MP3 frames with their format values, header and stream metadata maps, and a trim
 * signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	void onCodecConfigAAC(AACFrame frame, byte[] data, long offset);
	void onFrameAAC(AACFrame frame, byte[] data, long offset);
	void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data1, byte[] data2, byte[] data3);
	void onHeaderData(Map<String, String> metaData);
	void onMetaData(Map<String, String> metaData);
	void onTrim();
}
