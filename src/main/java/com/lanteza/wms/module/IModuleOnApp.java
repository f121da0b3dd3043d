/*
 * Callbacks told when an application instance starts and when it stops.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

public interface IModuleOnApp
{
	void onAppStart(IApplicationInstance appInstance);
	void onAppStop(IApplicationInstance appInstance);
}
