// Stands in for Restlet's org.restlet.data.Method (small replacement, see stubs/org-restlet).
package org.restlet.data;

public final class Method
{
	public static final Method GET = new Method("GET");
	public static final Method POST = new Method("POST");
	public static final Method PUT = new Method("PUT");
	public static final Method DELETE = new Method("DELETE");
	public static final Method OPTIONS = new Method("OPTIONS");
	public static final Method HEAD = new Method("HEAD");

	private static final Method[] KNOWN = { GET, POST, PUT, DELETE, OPTIONS, HEAD };

	private final String name;

	private Method(String name)
	{
		this.name = name;
	}

	/**
	 * Null throws here, where Restlet returns null; Restlet's further constants, such as TRACE,
	 * become fresh instances.
	 */
	public static Method valueOf(String name)
	{
		for (Method m : KNOWN)
			if (m.name.equalsIgnoreCase(name))
				return m;
		return new Method(name.toUpperCase());
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Method && ((Method)obj).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
