package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	void onAACEncodeInfo(ShoutCastReceiver param1, int frequency, int channels, int samplesPerFrame);
	void onHeaderData(ShoutCastReceiver param1, Map<String, String> metaData);
	void onMP3EncodeInfo(ShoutCastReceiver param1, int frequency, int channels, int samplesPerFrame);
	void onMetaData(ShoutCastReceiver param1, Map<String, String> metaData);
}
