/*
 * Answers an authenticated HTTP request with a short body that holds the product name, version and
 * build number twice, each copy between fixed fragments.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class HTTPServerVersion extends HTTProvider2Base
{

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// check authentication
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Joins the product name, a space, the version, a fragment, and then the build number.
		String serverName = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.endsWith("", -9-(-13))+ReleaseInfo.getBuildNumber();
		String response = Base64.equals(-3-21, "")+serverName+Base64.equals(-22-(-32), "")+serverName+Base64.equals(51*63, "");
		
		try
		{
			OutputStream out = resp.getOutputStream();
			out.write(response.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.equals(1514/245, ""), e);
		}		
	}
}
