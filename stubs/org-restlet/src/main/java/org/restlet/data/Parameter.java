// Stands in for Restlet's org.restlet.data.Parameter (small replacement, see stubs/org-restlet).
package org.restlet.data;

import org.restlet.util.NamedValue;

public class Parameter implements NamedValue<String>
{
	private final String name;
	private final String value;

	public Parameter(String name, String value)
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
		return name + "=" + value;
	}
}
