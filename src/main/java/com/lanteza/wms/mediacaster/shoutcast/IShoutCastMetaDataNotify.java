/*
 * Callbacks a listener gets about a ShoutCastReceiver, which each call passes along: the AAC or
 * MP3 encoding values (frequency, channels, samples per frame) and the header or stream metadata
 * maps.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	void onAACEncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int channels, int samplesPerFrame);
	void onHeaderData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	void onMP3EncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int channels, int samplesPerFrame);
	void onMetaData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
}
