/*
 * Receives the outcome of a client ping: a time, the timeout count, and whether it timed out.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	void onResult(IClient client0, long timeIn, int timeoutCount, boolean timedOut);
}
