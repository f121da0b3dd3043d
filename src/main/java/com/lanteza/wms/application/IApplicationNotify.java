/*
 * Callbacks for when an application is created and when it is destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	void onApplicationCreate(IApplication app);
	void onApplicationDestroy(IApplication app);
}
