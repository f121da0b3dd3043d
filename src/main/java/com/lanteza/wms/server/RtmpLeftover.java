/*
 * A mutable holder of a byte array plus a length and an offset into it, all public and starting
 * empty.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int len = 0;
	public int offset = 0;
}
