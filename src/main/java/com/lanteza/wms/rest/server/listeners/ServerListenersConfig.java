/*
 * Holds the listener entries. XStreamImplicit writes each one directly as a ServerListener element
 * without a wrapping list element, while JSON puts them in a serverListeners array. The getter
 * returns the live list and the setter stores the given list as is, so callers share it.
 */
package com.lanteza.wms.rest.server.listeners;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The server listeners of Server.xml as ServerConfig shows them: the list of ServerListener entries.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value="ServerListeners")
public class ServerListenersConfig
{
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName="ServerListener")
	protected List<ServerListenerConfig> serverListeners = new ArrayList<ServerListenerConfig>();

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		// A null stored here comes back as null from getServerListeners until addServerListener
		// creates a new list.
		this.serverListeners = serverListeners;
	}

	public void addServerListener(ServerListenerConfig serverListener)
	{
		if (serverListeners == null)
			serverListeners = new ArrayList<ServerListenerConfig>();
		// Nothing checks for duplicates, so the same base class can be added twice.
		serverListeners.add(serverListener);
	}
}
