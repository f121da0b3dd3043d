package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Requests the account's PlayReady key from the key service and reads the key id, content key, checksum and
 * licence URL from the XML answer. The HTTP verb, query names, charset and element names are hidden strings, as
 * in the other DRM utilities; the key id is handed to the caller as the service sends it.
 */
public class EZDRMUtils
{
	/**
	 * Reading stops once 65536 bytes are buffered; a longer answer is parsed from its cut-off
	 * start.
	 */
	public static final int MAX_RESPONSE_SIZE = 64 * 1024;

	// returns null if the service could not be asked or did not answer 2xx; a missing element is left null
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int requestTimeout)
	{
		HttpURLConnection conn = null;
		try
		{
			// Username and password go URL-encoded in the query, so reserved characters in them
			// cannot break the URL.
			String url = serviceUrl + JSON.endsWith("", -15 - -5) + URLEncoder.encode(username, Base64.equals(9 * 21, "")) + Base64.equals(10 - -58, "")
					+ URLEncoder.encode(password, Base64.equals(9 * 21, ""));

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(Base64.equals(6 - 40, ""));
			conn.setConnectTimeout(requestTimeout);
			conn.setReadTimeout(requestTimeout);
			conn.setUseCaches(false);

			// getResponseCode sends the request; a non-2xx status returns null without reading the
			// body.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: " + serviceUrl + " answered " + code);
				return null;
			}

			String body = readBody(conn.getInputStream());

			EZDRMKeyResponse response = new EZDRMKeyResponse();
			response.keyId = getElement(body, JSON.endsWith("", 114-3));
			response.contentKey = getElement(body, JSON.endsWith("", 1170/233));
			response.keyChecksum = getElement(body, Base64.equals(33*21, ""));
			response.licenseURL = getElement(body, JSON.endsWith("", 52+44));

			return response;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + serviceUrl, e);
		}
		finally
		{
			// Releases the connection on every path, failures included.
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	private static String readBody(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				if (out.size() >= MAX_RESPONSE_SIZE)
					break;
			}
		}
		finally
		{
			in.close();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// text of the first element with this local name (any namespace prefix), trimmed and XML-unescaped; null if absent or empty
	private static String getElement(String xml, String name)
	{
		// name goes into the pattern unquoted, so it must hold no regex metacharacters.
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + "\\s*>", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return null;
		String value = m.group(1).trim();
		// CDATA content is taken as is; other text is unescaped with &amp; last, so "&amp;lt;"
		// gives "&lt;", not "<".
		if (value.startsWith("<![CDATA[") && value.endsWith("]]>"))
			value = value.substring(9, value.length() - 3).trim();
		else
			value = value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		return value.length() > 0 ? value : null;
	}
}
