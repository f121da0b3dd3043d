/*
 * Holds one handler event: an int type code plus the message, idle status or cause that goes with
 * it. The constructor sets all four, and the getters only read them back.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public Throwable getCause()
	{
		return cause;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public int getType()
	{
		return type;
	}
}
