// Stand-in for edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock, an addition to backport-util-concurrent the server was built with (the served 3.1 jar lacks it): a read/write lock type.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A read/write lock: any number of readers or one writer.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
	Lock readLock();
	Lock writeLock();
}
