/*
 * A bean holding an id and an href, written as XML attributes through XStream and as JSON
 * properties through Jackson; equality and hashing both use the two fields.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** A list entry of a REST collection: the member's id (name) and the URL of its own resource. */
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAlias("id")
	@XStreamAsAttribute
	protected String id;

	@JsonProperty("href")
	@XStreamAlias("href")
	@XStreamAsAttribute
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// a plain ShortObject, even with the same id and href.
		if (obj == null || obj.getClass() != getClass())
			return false;
		ShortObject other = (ShortObject)obj;
		return (id == null ? other.id == null : id.equals(other.id)) && (href == null ? other.href == null : href.equals(other.href));
	}

	@Override
	public int hashCode()
	{
		// Null fields hash as 0; for example, id and href both null give 0 * 31 + 0 = 0.
		return (id == null ? 0 : id.hashCode()) * 31 + (href == null ? 0 : href.hashCode());
	}
}
