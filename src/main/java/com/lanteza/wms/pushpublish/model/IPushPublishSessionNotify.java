/*
 * Callbacks told, with the provider name and stream, when a push-publish session is created or
 * destroyed.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSessionNotify
{
	void onPushPublishSessionCreate(String providerName, IMediaStream stream, IPushPublishSession session);
	void onPushPublishSessionDestroy(String providerName, IMediaStream stream, IPushPublishSession session);
}
