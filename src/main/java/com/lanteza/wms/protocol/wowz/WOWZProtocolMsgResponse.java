package com.lanteza.wms.protocol.wowz;

/**
 * What handling a WOWZ message asks of the connection: action 0 go on, 2 the message was bad (logged with the
 * description).
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_CONTINUE = 0;
	public static final int ACTION_ERROR = 2;

	/**
	 * Defaults to going on; a handler that finds a bad message sets ACTION_ERROR and a
	 * description.
	 */
	public int action = ACTION_CONTINUE;
	public String description = null;
}
