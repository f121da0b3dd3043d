package com.lanteza.wms.transcoder.model;

/**
 * One log line collected by the native transcoder: its level (1 debug .. 5 fatal), the context it
 * belongs to (type and index, type below zero for none) and the text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	/**
	 * Starts at -1, so a statement whose context is never set has none and contextIndex is then
	 * meaningless.
	 */
	public int contextType = -1;
	public long contextIndex = 0;
	public String statement = null;
}
