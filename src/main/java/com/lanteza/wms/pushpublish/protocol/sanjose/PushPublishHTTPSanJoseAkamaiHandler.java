/*
 * Extends the SanJose Akamai push-publish handler with one added step: after the parent loads the
 * connection properties, a representation id taken from those properties is applied when it has a
 * value. The constructor, init and setDebugLog add no behavior of their own beyond the parent's.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler
    extends PushPublishHTTPSanJoseAkamai
{
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";

	/*
	 * Methods
	 */

	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException
	{

	}

	@Override
	public void init(IApplicationInstance appInstance, String id, IMediaStream stream, HashMap<String, String> multiConnectionInfo, HashMap<String, String> connectionProps, boolean debugLog)
	{
		super.init(appInstance, id, stream, multiConnectionInfo, connectionProps, debugLog);
	}

	@Override
	public void load(HashMap<String,String> props)
	{
		// The parent load runs first, so its handling of props finishes before the representation
		// id is looked up.
		super.load(props);
		
		String representationId = PushPublishUtils.removeMapString(props, JSON.endsWith(":+%&\"=*~#7#&0%26-;/520\u0016$", 25 * 49));
		// A null or empty value leaves the current representation id unchanged.
		if (!StringUtils.isEmpty(representationId))
			setRepresentationId(representationId);
	}

	@Override
	public void setDebugLog(boolean val)
	{
		super.setDebugLog(val);
	}

    

}
