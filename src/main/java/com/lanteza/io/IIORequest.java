package com.lanteza.io;

/**
 * A unit of I/O work handed to {@link IOScheduler}. States: 0 idle (done), 1 queued, 2 running.
 */
public interface IIORequest extends Runnable
{
	/**
	 * 0 idle, 1 queued, 2 running, as in the IORequest constants.
	 */
	int getState();
	void setState(int state);
}
