package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

// where timed text is read or converted: the application instance whose timed text properties apply
public interface ITimedTextContext
{
	/**
	 * Implementations in these files return the instance given to their constructor, which may be
	 * null.
	 */
	IApplicationInstance getAppInstance();
}
