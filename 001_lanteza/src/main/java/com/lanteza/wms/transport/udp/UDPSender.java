package com.lanteza.wms.transport.udp;

import java.util.concurrent.Executor;

public class UDPSender
{
	public UDPSender(Executor executor)
	{
	}

	public void handleMessage(MulticastOutgoingConnection param1, byte[] data, int offset, int length)
	{
	}
}
