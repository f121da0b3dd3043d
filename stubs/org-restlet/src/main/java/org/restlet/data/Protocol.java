// Stands in for Restlet's org.restlet.data.Protocol (small replacement, see stubs/org-restlet).
package org.restlet.data;

public final class Protocol
{
	/**
	 * Only two protocols; Restlet also has Protocol.valueOf and public constructors.
	 */
	public static final Protocol HTTP = new Protocol("http", 80);
	public static final Protocol HTTPS = new Protocol("https", 443);

	private final String schemeName;
	private final int defaultPort;

	private Protocol(String schemeName, int defaultPort)
	{
		this.schemeName = schemeName;
		this.defaultPort = defaultPort;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public int getDefaultPort()
	{
		return defaultPort;
	}

	@Override
	public String toString()
	{
		return schemeName.toUpperCase();
	}
}
