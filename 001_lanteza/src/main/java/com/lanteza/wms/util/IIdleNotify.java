package com.lanteza.wms.util;

public interface IIdleNotify
{
	void onIdle(long currentTimestamp);
}
