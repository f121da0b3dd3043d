// Stands in for Restlet's org.restlet.ext.httpclient.HttpClientHelper (small replacement, see stubs/org-restlet).
package org.restlet.ext.httpclient;

/**
 * Registration token of the HTTP client connector (Engine.getRegisteredClients). The client calls themselves are made
 * with java.net.HttpURLConnection by com.lanteza.wms.rest.WMSClientResource.
 */
public class HttpClientHelper
{
	private final Object client;

	public HttpClientHelper(Object client)
	{
		this.client = client;
	}
}
