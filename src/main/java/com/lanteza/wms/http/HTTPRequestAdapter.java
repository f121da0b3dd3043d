/*
 * Hands a request to the first HTTP provider, registered on the request's host and port, that
 * accepts it. One request and response wrapper pair is built and passed to whichever provider is
 * chosen.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		HostPort hostPort = req.getHostPort();
		List<IHTTPProvider> providers = hostPort==null?null:hostPort.getHttpProviders();
		
		// With no host port or no provider list, it returns without touching the response.
		if(providers == null)
			return;

		IHTTPRequest httpReq = new HTTPRequest(req);		
		IHTTPResponse httpResp = new HTTPResponse(resp);

		String path = req.getPath();
		
		for(IHTTPProvider provider : providers)
		{
			try
			{
				if(provider == null)
					continue;
				
				boolean enableProvider = true;
				
				// Providers of the second kind are asked through canHandle(path); plain providers
				// always take the request.
				if(enableProvider && provider instanceof IHTTPProvider2)
				{
					IHTTPProvider2 iprov2 = (IHTTPProvider2)provider;
					if(!iprov2.canHandle(path))
						enableProvider = false;
				}
				
				if(enableProvider)
				{
					provider.onHTTPRequest(req.getVHost(), httpReq, httpResp);
					// Only the first accepting provider runs.
					break;
				}
			}
			catch (Exception e)
			{
				// A provider that throws is logged, and the loop moves on to the next one.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.equals(37 * 61, ""), e);
			}
		}		
	}
}
