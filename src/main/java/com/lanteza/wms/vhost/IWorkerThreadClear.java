/*
 * Marks a thread whose per-task state can be reset through one clear call.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	void clear();
}
