/*
 * Adds one setting to the MPEG-DASH Akamai publisher. After the parent loads its parameters, load
 * removes a representation id entry from the map and applies it only when it is non-empty;
 * otherwise the existing value is kept. init and setDebugLog only pass through to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishHTTPMPEGDashAkamaiHandler extends PushPublishHTTPMPEGDashAkamai {
	public static final Class<PushPublishHTTPMPEGDashAkamaiHandler> CLASS = PushPublishHTTPMPEGDashAkamaiHandler.class;

	public static final String CLASSNAME = "PushPublishHTTPMPEGDashAkamaiHandler";

	public PushPublishHTTPMPEGDashAkamaiHandler() throws LicensingException {
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream,
			HashMap<String, String> destinationProperties, HashMap<String, String> extendedProperties,
			boolean useExternalIds) {
		super.init(appInstance, srcStreamName, stream, destinationProperties, extendedProperties, useExternalIds);
	}

	@Override
	public void load(HashMap<String, String> params) {
		// The parent reads its own entries first, and this entry is looked up afterwards in the
		// same map.
		super.load(params);

		String representationId = PushPublishUtils.removeMapString(params, JSON.endsWith("", 26-2));
		if (!StringUtils.isEmpty(representationId)) {
			setRepresentationId(representationId);
		}
	}

	@Override
	public void setDebugLog(boolean debugLog) {
		super.setDebugLog(debugLog);
	}

}
