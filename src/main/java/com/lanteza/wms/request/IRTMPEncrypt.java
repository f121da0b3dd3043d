package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to the bytes of an encrypted (RTMPE) connection, one direction each.
 */
public interface IRTMPEncrypt
{
	/**
	 * Works in place on len bytes starting at off; the cipher state carries over between calls, so
	 * the bytes must be passed in stream order.
	 */
	void encrypt(byte[] data, int off, int len);
}
