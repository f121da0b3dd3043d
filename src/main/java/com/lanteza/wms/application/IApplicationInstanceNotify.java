/*
 * Callbacks for when an application instance is created and when it is destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	void onApplicationInstanceCreate(IApplicationInstance appInstance);
	void onApplicationInstanceDestroy(IApplicationInstance appInstance);
}
