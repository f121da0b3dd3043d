/*
 * Told by IdleWorkersUtil after each worker starts and after each one stops.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	void onIdleWorkerCreate(IdleWorkerUtil worker);
	void onIdleWorkerDestroy(IdleWorkerUtil worker);
}
