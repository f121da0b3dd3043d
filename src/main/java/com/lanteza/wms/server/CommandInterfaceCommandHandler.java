/*
 * Keeps a registry from command name to an ordered list of command objects and picks, for each
 * request, the first one whose canHandle accepts it. One lock object guards the map and every
 * list, and readers receive copies, so callers never iterate shared state. Commands are registered
 * either directly or by class name, in which case they are created through a no-argument
 * constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Keys are case-sensitive; several commands may share one name, and list order decides which
	 * one getCommand returns.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandMap = null;
	private Object lock = null;

	public CommandInterfaceCommandHandler()
	{
		commandMap = new HashMap<String, List<ICommandInterfaceCommand>>();
		lock = new Object();
	}

	public void addCommand(String cmdName, String cmdClass)
	{
		addCommand(cmdName, cmdClass, -1);
	}

	public void addCommand(String cmdName, ICommandInterfaceCommand cmd)
	{
		addCommand(cmdName, cmd, -1);
	}

	/**
	 * Loads and instantiates the class reflectively; a missing class, a missing accessible
	 * no-argument constructor or a wrong type is logged, and nothing is registered.
	 */
	public void addCommand(String cmdName, String cmdClass, int pos)
	{
		ICommandInterfaceCommand cmd = null;
		try
		{
			Class clsZZ = Class.forName(cmdClass);
			if (clsZZ == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.endsWith("", 1249 / 198) + cmdClass);
			}
			else
			{
				cmd = (ICommandInterfaceCommand) clsZZ.newInstance();
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.endsWith("", 27 * 19) + cmdClass);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.endsWith("", 927 / 161), e);
		}

		if (cmd != null)
			addCommand(cmdName, cmd, pos);
	}

	public void addCommand(String cmdName, ICommandInterfaceCommand cmd, int pos)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> listCmds = commandMap.get(cmdName);
			if (listCmds == null)
			{
				listCmds = new ArrayList<ICommandInterfaceCommand>();
				commandMap.put(cmdName, listCmds);
			}
			// pos is an insertion index: with [A, B], pos 0 gives [C, A, B], while pos -1, 2 or 5
			// all append, giving [A, B, C].
			if (pos < 0 || pos >= listCmds.size())
				listCmds.add(cmd);
			else
				listCmds.add(pos, cmd);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> cmdNames = new HashSet<String>();

		synchronized (lock)
		{
			cmdNames.addAll(commandMap.keySet());
		}

		return cmdNames;
	}

	public List<ICommandInterfaceCommand> getCommands(String cmdName)
	{
		List<ICommandInterfaceCommand> listCmds = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> tempList = commandMap.get(cmdName);
			if (tempList != null)
				listCmds.addAll(tempList);
		}
		return listCmds;
	}

	/**
	 * Tries commands in list order, and a canHandle that throws counts as false. Checks run under
	 * the lock, so registrations wait for the lookup to finish. Returns null when no command
	 * accepts the request.
	 */
	public ICommandInterfaceCommand getCommand(String cmdName, CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand cmd = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> listCmds = commandMap.get(cmdName);
			if (listCmds != null)
			{
				Iterator<ICommandInterfaceCommand> iterator = listCmds.iterator();
				while (iterator.hasNext())
				{
					ICommandInterfaceCommand testCmd = iterator.next();
					boolean handles = false;
					try
					{
						handles = testCmd.canHandle(requestMessage);
					}
					catch (Exception e)
					{
					}
					if (handles)
					{
						cmd = testCmd;
						break;
					}
				}
			}
		}

		return cmd;
	}
}
