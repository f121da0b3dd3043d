// Stands in for Restlet's org.restlet.engine.Engine (small replacement, see stubs/org-restlet).
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registry of connector helpers and converters. */
public class Engine
{
	private static final Engine instance = new Engine();

	/**
	 * Starts empty, unlike Restlet's Engine, which registers the connector helpers it finds on the
	 * classpath.
	 */
	private final List<Object> registeredServers = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredClients = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredConverters = new CopyOnWriteArrayList<Object>();

	public static Engine getInstance()
	{
		return instance;
	}

	/** Server helpers; Server.start creates its helper from the first one that serves its protocol. */
	public List<Object> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<Object> getRegisteredClients()
	{
		return registeredClients;
	}

	public List<Object> getRegisteredConverters()
	{
		return registeredConverters;
	}
}
