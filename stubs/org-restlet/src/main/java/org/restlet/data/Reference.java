// Stands in for Restlet's org.restlet.data.Reference (small replacement, see stubs/org-restlet).
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** A URI reference: scheme://host:port/path?query */
public class Reference
{
	private final String uri;

	public Reference(String uri)
	{
		this.uri = uri;
	}

	private int pathStart()
	{
		int idx = uri.indexOf("://");
		if (idx < 0)
			return 0;
		int p = uri.indexOf('/', idx + 3);
		return p < 0 ? uri.length() : p;
	}

	/**
	 * The first '?' starts the query and no '#' fragment is split off, so a fragment stays in the
	 * query or path, unlike Restlet's Reference.
	 */
	private int queryStart()
	{
		int q = uri.indexOf('?');
		return q < 0 ? -1 : q;
	}

	private static String decode(String value)
	{
		if (value == null)
			return null;
		try
		{
			return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return value;
		}
	}

	/** scheme://host:port of the reference. */
	public String getHostIdentifier()
	{
		return uri.substring(0, pathStart());
	}

	public String getHostIdentifier(boolean decode)
	{
		return decode ? decode(getHostIdentifier()) : getHostIdentifier();
	}

	public String getPath()
	{
		int start = pathStart();
		int q = queryStart();
		String path = q < 0 ? uri.substring(start) : uri.substring(start, Math.max(start, q));
		return path.isEmpty() ? "/" : path;
	}

	public String getPath(boolean decode)
	{
		return decode ? decode(getPath()) : getPath();
	}

	public String getQuery()
	{
		int q = queryStart();
		return q < 0 ? null : uri.substring(q + 1);
	}

	public String getQuery(boolean decode)
	{
		return decode ? decode(getQuery()) : getQuery();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Reference && ((Reference)obj).uri.equals(uri);
	}

	@Override
	public int hashCode()
	{
		return uri.hashCode();
	}

	@Override
	public String toString()
	{
		return uri;
	}
}
