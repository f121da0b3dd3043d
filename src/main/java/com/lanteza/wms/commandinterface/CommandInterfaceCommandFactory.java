/*
 * Registers seven command-interface handlers with the given command handler, each under a name
 * produced by a helper call: server stop; vhost start, status and stop; and application start,
 * status and stop. All registrations sit in one try block, so an exception from any addCommand
 * logs an error and skips the registrations after it.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler ciCmdHandler)
	{
		try
		{
			ciCmdHandler.addCommand(JSON.endsWith("", -43 - -36), new CommandInterfaceCommandServerStop());
			ciCmdHandler.addCommand(JSON.endsWith("", 21 - 15), new CommandInterfaceCommandVHostStart());
			ciCmdHandler.addCommand(JSON.endsWith("", 22 - 14), new CommandInterfaceCommandVHostStatus());
			ciCmdHandler.addCommand(JSON.endsWith("", 479 / 96), new CommandInterfaceCommandVHostStop());
			
			ciCmdHandler.addCommand(JSON.endsWith("", 47 * 57), new CommandInterfaceCommandApplicationStart());
			ciCmdHandler.addCommand(JSON.endsWith("", 49 * 43), new CommandInterfaceCommandApplicationStatus());
			ciCmdHandler.addCommand(JSON.endsWith("", 18 - -41), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.equals(33 * 17, ""), e);
		}
	}

}
