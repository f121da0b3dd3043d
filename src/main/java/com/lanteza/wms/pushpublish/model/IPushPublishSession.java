/*
 * A push-publish session: its stream, the publisher serving it, a type code and a profile.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

public interface IPushPublishSession
{
	String getContextStr();
	IPushPublish getPushPublishImpl();
	IMediaStream getStream();
	int getType();
	void setProfile(String profile);
	void setPushPublishImpl(IPushPublish pushPublishImpl);
	void setStream(IMediaStream stream);
}
