// Stand-in for org.apache.mina.common.support.IWriteListener of the patched MINA 1.x the server was built with (mina-core 1.1.7 lacks it): told about each write request of a session it listens to.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Listens to the write requests of a session (see SessionExtras.addWriteListener): each request
 * is queued, then written (remaining is its size in bytes), then complete.
 */
public interface IWriteListener
{
	void onQueWriteRequest(IoFilter.WriteRequest req);
	void onWriteWriteRequest(IoFilter.WriteRequest req, long remaining);
	void onCompleteWriteRequest(IoFilter.WriteRequest req);
}
