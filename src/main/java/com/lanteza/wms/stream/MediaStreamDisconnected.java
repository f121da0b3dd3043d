package com.lanteza.wms.stream;

/**
 * A stream with no client or connection behind it: HTTP streamers, index builders and
 * utilities create one to hold a stream name/ext/query and reach the stream map,
 * the application instance and its file mapper (e.g. for MediaReader.init).
 * It neither publishes nor buffers packets, and its name is never entered in the stream map
 * (so it can not hide a real stream of the same name).
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	@Override
	public void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.queryStr = queryStr;
			this.playStart = startTime;
			this.playLen = endTime;
			this.playTransition = transitionType;
		}
	}

	/**
	 * publish and trim do nothing, since no packets ever reach this stream.
	 */
	@Override
	public void publish()
	{
	}

	@Override
	public void trim()
	{
	}
}
