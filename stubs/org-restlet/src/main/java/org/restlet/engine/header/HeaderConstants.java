// Stands in for Restlet's org.restlet.engine.header.HeaderConstants (small replacement, see stubs/org-restlet).
package org.restlet.engine.header;

public final class HeaderConstants
{
	/** Key of the message attribute holding the raw HTTP headers, a Series of Header. */
	public static final String ATTRIBUTE_HEADERS = "org.restlet.http.headers";

	private HeaderConstants()
	{
	}
}
