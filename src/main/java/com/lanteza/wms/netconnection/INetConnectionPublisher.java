/*
 * Called to play data for an outgoing connection into an output stream, given an array of
 * timecodes.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	int play(INetConnection iclient, OutputStream out, long[] timecodes);
}
