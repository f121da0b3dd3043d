package com.lanteza.wms.util;

/**
 * Something called periodically from one of the vhost's idle workers.
 */
public interface IIdleNotify
{
	/**
	 * Implementations are handed to IdleWorkersUtil.registerIdleClient to be called.
	 */
	void onIdle(long currentTimestamp);
}
