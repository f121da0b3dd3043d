package com.lanteza.wms.request;

/**
 * One RTMPT request body waiting for its turn: RTMPT requests carry a sequence number and are handled in that
 * order (type: open, send, idle, close).
 */
public class RequestRTMPTHolder
{
	/**
	 * Bodies are handled in sequence order; reqType names the request kind.
	 */
	public byte[] buffer;
	public int reqType;
	public long sequence;
}
