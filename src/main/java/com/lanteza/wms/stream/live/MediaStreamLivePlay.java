package com.lanteza.wms.stream.live;

/**
 * Play class of the live stream type: a LivePlayer sends the packets of the published stream
 * with the same name to the play stream.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * No player is set before init, so the default LivePlayer is used.
	 */
	public MediaStreamLivePlay()
	{
		super();
	}
}
