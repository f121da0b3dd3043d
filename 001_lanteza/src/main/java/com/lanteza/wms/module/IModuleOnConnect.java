package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;

public interface IModuleOnConnect
{
	void onConnect(IClient client, RequestFunction function, AMFDataList params);
	void onConnectAccept(IClient client);
	void onConnectReject(IClient client);
	void onDisconnect(IClient client);

	default void onStreamCreate(IMediaStream stream)
	{
	}

	default void onStreamDestroy(IMediaStream stream)
	{
	}
}
