/*
 * Callback for a log event: level, logger name, stream, category, event name, numeric code and
 * message.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	void onLog(Level level, String loggerName, IMediaStream stream, String category, String event, int code, String message);
}
