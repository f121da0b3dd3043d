/*
 * Bundles what a VOD timed text provider needs about one media request: the reader, random access
 * reader class name, application instance, base path, media name and extension, stream and caption
 * request. The constructor copies each argument into a public field without checks, so any of them
 * may be null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

// the VOD file (and its reader) whose sidecar or embedded captions the VOD timed text providers read
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public IMediaReader mediaReader = null;
	/**
	 * Kept as a class name string; nothing here loads it.
	 */
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
