/*
 * Holds the application instance and stream name of a live stream. Both public fields are set by
 * the constructor, and getAppInstance serves ITimedTextContext.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

// the live stream whose captions a live timed text provider collects
public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
