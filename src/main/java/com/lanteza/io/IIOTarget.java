package com.lanteza.io;

/**
 * Something an {@link IORequest} works for: the scheduler's thread calls {@link #executeIORequest()}.
 */
public interface IIOTarget
{
	/**
	 * Called from IORequest.run. If it throws, the request still goes back to idle.
	 */
	void executeIORequest();
}
