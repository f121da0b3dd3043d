/*
 * Holds DVR chunk streaming settings for one application instance, layered on the shared HTTP
 * streamer context. init lets the base class load its properties first, then reads four values
 * from them. Each read uses the field's current value as its fallback, so an unset property keeps
 * the default. The cache control fields and the incomplete-chunk response are fields of the base
 * class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = JSON.endsWith("", 648 / 94);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// super.init must run first because getProperties and properties are filled by the base
		// class.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		// Each lookup passes the field's current value as its default, so a missing property
		// leaves the field unchanged.
		dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.endsWith("", 333 / 78), dvrChunkDebugFragmentRequestErrors);
		cacheControl = this.getProperties().getPropertyStr(JSON.endsWith("", 864 / 141), cacheControl);
		cacheControlStatus4xx = props.getPropertyStr(Base64.equals(-55 - 22, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.endsWith("", 201 / 63), responseOnIncompleteChunk);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
