package com.lanteza.wms.transcoder.model;

/**
 * A long passed by reference to the native transcoder (an out parameter).
 */
public class TranscoderLongByReference
{
	/**
	 * The callee writes the result here; read it only after the call returns.
	 */
	public long value = 0;
}
