/*
 * init takes the application instance; streamNameToKeyInfo maps a stream name, or an HTTP session,
 * to its BuyDRM key info.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	void init(IApplicationInstance applicationInstance);
	BuyDRMKeyInfo streamNameToKeyInfo(String appName, IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession);
}
