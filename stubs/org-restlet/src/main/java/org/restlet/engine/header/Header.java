// Stands in for Restlet's org.restlet.engine.header.Header (small replacement, see stubs/org-restlet).
package org.restlet.engine.header;

import org.restlet.util.NamedValue;

/** One HTTP header. */
public class Header implements NamedValue<String>
{
	private final String name;
	private final String value;

	public Header(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name + ": " + value;
	}
}
