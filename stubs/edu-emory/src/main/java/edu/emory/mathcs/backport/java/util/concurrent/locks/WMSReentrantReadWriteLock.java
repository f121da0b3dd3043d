// Stand-in for edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock, an addition to backport-util-concurrent the server was built with (the served 3.1 jar lacks it): a reentrant read/write lock on java.util.concurrent's.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock (non-fair), as java.util.concurrent.locks.ReentrantReadWriteLock.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
