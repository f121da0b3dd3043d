/*
 * One command of a command interface: canHandle tests a request, and invoke answers it by filling
 * in the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	boolean canHandle(CommandInterfaceRequestMessage request);
	void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
