// Stands in for Restlet's org.restlet.data.MediaType (small replacement, see stubs/org-restlet).
package org.restlet.data;

public final class MediaType
{
	public static final MediaType ALL = new MediaType("*/*");
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType APPLICATION_XML = new MediaType("application/xml");
	public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");
	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

	private static final MediaType[] KNOWN = { ALL, APPLICATION_JSON, APPLICATION_XML, APPLICATION_OCTET_STREAM, TEXT_XML, TEXT_HTML, TEXT_PLAIN };

	private final String name;

	public MediaType(String name)
	{
		this.name = name;
	}

	/** The media type of a Content-Type or Accept value (parameters dropped); the shared constant where one matches. */
	public static MediaType valueOf(String value)
	{
		if (value == null)
			return null;
		String n = value;
		int idx = n.indexOf(';');
		if (idx >= 0)
			n = n.substring(0, idx);
		n = n.trim().toLowerCase();
		if (n.isEmpty())
			return null;
		// Only these seven types give shared constants. Any other type, such as image/png, becomes
		// a new instance, where Restlet returns its registered constant.
		for (MediaType m : KNOWN)
			if (m.name.equals(n))
				return m;
		return new MediaType(n);
	}

	public String getName()
	{
		return name;
	}

	public String getMainType()
	{
		int idx = name.indexOf('/');
		return idx < 0 ? name : name.substring(0, idx);
	}

	public String getSubType()
	{
		int idx = name.indexOf('/');
		return idx < 0 ? "*" : name.substring(idx + 1);
	}

	/** True if this (possibly wildcard) type includes the given one. */
	public boolean includes(MediaType other)
	{
		if (other == null)
			return false;
		if (!getMainType().equals("*") && !getMainType().equals(other.getMainType()))
			return false;
		return getSubType().equals("*") || getSubType().equals(other.getSubType());
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MediaType && ((MediaType)obj).name.equals(name);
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
