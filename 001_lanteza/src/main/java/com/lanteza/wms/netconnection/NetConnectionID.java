package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	public NetConnectionID(int param1)
	{
	}

	public int incNetConnectionID()
	{
		return 0;
	}
}
