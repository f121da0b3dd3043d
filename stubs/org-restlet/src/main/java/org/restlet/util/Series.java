// Stands in for Restlet's org.restlet.util.Series (small replacement, see stubs/org-restlet).
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Parameter;

/** An ordered list of named values (parameters or headers); a name may repeat. */
public class Series<T extends NamedValue<String>> extends CopyOnWriteArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<? extends NamedValue<String>> entryClass;

	public Series(Class<? extends NamedValue<String>> entryClass)
	{
		this.entryClass = entryClass;
	}

	/** A series of Parameter entries. */
	public static Series<Parameter> ofParameters()
	{
		return new Series<Parameter>(Parameter.class);
	}

	@SuppressWarnings("unchecked")
	public boolean add(String name, String value)
	{
		try
		{
			return add((T)entryClass.getConstructor(String.class, String.class).newInstance(name, value));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("cannot create a series entry of " + entryClass, e);
		}
	}

	public String getFirstValue(String name)
	{
		return getFirstValue(name, false);
	}

	public String getFirstValue(String name, boolean ignoreCase)
	{
		for (T entry : this)
		{
			if (ignoreCase ? entry.getName().equalsIgnoreCase(name) : entry.getName().equals(name))
				return entry.getValue();
		}
		return null;
	}

	public String getFirstValue(String name, String defaultValue)
	{
		String value = getFirstValue(name, false);
		return value == null ? defaultValue : value;
	}
}
