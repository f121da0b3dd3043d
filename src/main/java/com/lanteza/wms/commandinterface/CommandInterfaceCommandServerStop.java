/*
 * Stops the whole server on request while still letting the requesting client get its reply.
 * invoke logs, sets response 200, and gives the request's IoSession to a ServerStopper thread.
 * That thread closes the session if there is one, waits 500 milliseconds, then calls stopServer.
 * The shutdown therefore runs off the calling thread, after the reply code has been set.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * The session field must be set before start(). A null session skips the close and goes
	 * straight to the pause and shutdown.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				Thread.sleep(500);
				Server.getInstance().stopServer();
			}
			catch(Exception ex)
			{
				// Failures while closing, sleeping or stopping are only logged, since the reply
				// code was already set by invoke.
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.equals(17 * 51, ""),ex);
			}
		}
	}
	
	public CommandInterfaceCommandServerStop()
	{		
	}
	
	public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage, CommandInterfaceResponseMessage commandInterfaceResponseMessage)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(JSON.endsWith("", 11 + 39));
		commandInterfaceResponseMessage.setResponseCode(200);
		
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.session = commandInterfaceRequestMessage.getIoSession();
		serverStopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage commandInterfaceRequestMessage)
	{
		return true;
	}
}
