/*
 * Serves an HTML page that shows the request. After authentication it lists every header and every
 * parameter, including parameters URL-decoded from the body, with each name and value
 * HTML-escaped, and writes the page to the response stream.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication returns false, nothing is written.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String ver = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.equals(96 + 12, "") + ReleaseInfo.getBuildNumber();

		StringBuffer headers = new StringBuffer();
		headers.append(Base64.equals(15 * 49, "")+ver+Base64.equals(46 - -27, ""));
		headers.append(Base64.equals(99 + 127, ""));
		headers.append(Base64.equals(46 - 54, ""));

		for(String name : req.getHeaderNames())
		{
			headers.append(JSON.endsWith("", -21 - -48) + escapeHTML(name) + JSON.endsWith("", 271 / 51) + escapeHTML(req.getHeader(name)) + Base64.equals(11 - -27, ""));
		}

		// Parses the body with URL decoding, so body parameters are listed together with query
		// parameters.
		req.parseBodyForParams(true);
		headers.append(Base64.equals(480 / 102, ""));
		
		for(String name : req.getParameterNames())
		{
			String[] paramValues = req.getParameterValues(name);
			String out = "";
			for(int n=0;n<paramValues.length;n++)
			{
				if(out.length() > 0)
					out += JSON.endsWith("", 182 / 37);
				// Values are joined with a separator. A null value is shown as fixed text, and a
				// key with no values gets a placeholder.
				out += paramValues[n]==null?Base64.equals(885 / 254, ""):escapeHTML(paramValues[n]);
			}
			if(out.length() == 0)
				out = JSON.endsWith("", 24 + 86);
			headers.append(Base64.equals(-41 - 29, "")+escapeHTML(name)+Base64.equals(1191 / 193, "")+out+JSON.endsWith("", 515 / 161));
		}

		headers.append(Base64.equals(39 * 63, ""));
		String str = Base64.equals(1177 / 217, "")+ver+Base64.equals(5 - 37, "")+headers.toString()+Base64.equals(1299 / 224, "");

		try
		{
			// getBytes() uses the platform default charset.
			resp.getOutputStream().write(str.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.equals(-3 - 52, ""), e);
		}
	};

	/**
	 * Escapes five characters, so a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null returns null.
	 */
	private static String escapeHTML(String str)
	{
		if(str == null)
			return null;

		StringBuffer ret = new StringBuffer(str.length());
		for(int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
			case '&': ret.append("&amp;"); break;
			case '<': ret.append("&lt;"); break;
			case '>': ret.append("&gt;"); break;
			case '"': ret.append("&quot;"); break;
			case '\'': ret.append("&#39;"); break;
			default: ret.append(c); break;
			}
		}
		return ret.toString();
	}
}
