package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Common state of a live stream transcoder (the transcoder implementation extends it): the source
 * stream name, the transcoder (definition) name, its application instance and definition, and its
 * properties (definition properties overlaid with the application's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Order matters: the definition's properties are copied first and the application's transcoder
	 * properties second, so an application value overrides a definition value with the same key. A
	 * null item or null appInstance is skipped. A second call adds to the same properties object
	 * rather than starting fresh.
	 */
	public void init(String streamName, IMediaStream inStream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
