// Stands in for Restlet's org.restlet.Message (small replacement, see stubs/org-restlet).
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.representation.Representation;

/** What requests and responses share: attributes and an entity. */
public abstract class Message
{
	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Representation entity;

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}
}
