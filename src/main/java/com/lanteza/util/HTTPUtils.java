/*
 * Static helpers for HTTP work: a blocking request that sends optional headers and a body and
 * reads a capped response, converters between maps and query strings or header lists, a
 * quote-aware splitter for comma-separated header values, and a status text lookup that also
 * covers RTSP codes. The query helpers share the private encode and decode, which fall back to the
 * unchanged text when the URL coder throws. The maps they return are LinkedHashMaps, so input
 * order is kept and a repeated name keeps its first position but its last value.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP helpers: query strings, header lists, status texts and a simple blocking request.
 */
public class HTTPUtils
{
	/**
	 * Sends one request and returns the response body (at most maxSize bytes), or null when the
	 * request fails or the status is not 2xx.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String contentType, byte[] body, Map<String, String> headers, long maxSize)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Both connect and read give up after 10 seconds, and a timeout ends in the catch
			// below, so the method returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (contentType != null)
				conn.setRequestProperty(Base64.equals(90 - 57, ""), contentType);
			// All setup must come before getOutputStream, which connects; request properties can
			// no longer be set once connected.
			if (body != null)
			{
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}

			int code = conn.getResponseCode();
			// Any status outside 200..299 gives null without reading the body.
			if (code < 200 || code >= 300)
				return null;

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			long total = 0;
			int len;
			// A maxSize of zero or less reads to end of stream; otherwise the last chunk is cut so
			// total never passes maxSize. With maxSize 10000, the first read adds 8192, the second
			// 8192 is cut to 1808, total reaches 10000 and the loop stops.
			while ((len = is.read(buf)) > 0)
			{
				if (maxSize > 0 && total + len > maxSize)
					len = (int)(maxSize - total);
				bos.write(buf, 0, len);
				total += len;
				if (maxSize > 0 && total >= maxSize)
					break;
			}
			is.close();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			// A bad URL, refused connection, timeout or write error gives null, not an exception.
			return null;
		}
		finally
		{
			// Runs on every path, including the early null returns.
			if (conn != null)
				conn.disconnect();
		}
	}

	/** name=value pairs joined with '&', URL encoded; a null value gives the bare name */
	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		// Entries with a null key are skipped; {a="1 2", b=null} gives "a=1+2&b", since URLEncoder
		// writes a space as '+'.
		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (param.getKey() == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode(param.getKey()));
			if (param.getValue() != null)
			{
				sb.append('=');
				sb.append(encode(param.getValue()));
			}
		}
		return sb.toString();
	}

	/**
	 * Expands a header list "Name1:value1|Name2:value2" (also separated by new lines) into a map.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String origStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (origStr == null)
			return ret;
		// A run of '|', CR and LF counts as one separator, so blank lines add no items.
		String[] items = origStr.split("[|\\r\\n]+");
		for (String item : items)
		{
			int pos = item.indexOf(':');
			// Items with no colon or a leading colon are dropped; the value is everything after
			// the first colon, so "Host: a:80" maps Host to "a:80".
			if (pos <= 0)
				continue;
			String name = item.substring(0, pos).trim();
			String value = item.substring(pos + 1).trim();
			if (name.length() > 0)
				ret.put(name, value);
		}
		return ret;
	}

	/**
	 * Splits a comma separated header value (such as a Digest authorization) into its items,
	 * keeping commas inside double quotes; items are trimmed.
	 */
	public static String[] splitPragmas(String str)
	{
		List<String> ret = new ArrayList<String>();
		if (str == null)
			return new String[0];
		StringBuilder item = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			// The quote is kept in the item and only toggles state: realm="a,b", nonce="x" gives
			// realm="a,b" and nonce="x"; an unclosed quote makes the rest one item.
			if (c == '"')
				inQuotes = !inQuotes;
			if (c == ',' && !inQuotes)
			{
				String s = item.toString().trim();
				if (s.length() > 0)
					ret.add(s);
				item.setLength(0);
				continue;
			}
			item.append(c);
		}
		String s = item.toString().trim();
		if (s.length() > 0)
			ret.add(s);
		return ret.toArray(new String[ret.size()]);
	}

	/** parses a query string, less its first character, into an ordered, modifiable map */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;
		String str = queryStr.startsWith("") ? queryStr.substring(1) : queryStr;
		for (String pair : str.split(Base64.equals(9 - -19, "")))
		{
			// Empty pairs from doubled separators are skipped; a name without '=' maps to "", and
			// a repeated name keeps its last value.
			if (pair.length() == 0)
				continue;
			int pos = pair.indexOf('=');
			if (pos < 0)
				ret.put(decode(pair), "");
			else
				ret.put(decode(pair.substring(0, pos)), decode(pair.substring(pos + 1)));
		}
		return ret;
	}

	/**
	 * Codes 451 to 462 and 551 are RTSP texts; any code not listed gives "Unknown".
	 */
	public static String statusCodeToStr(int responseCode)
	{
		switch (responseCode)
		{
			case 100: return "Continue";
			case 101: return "Switching Protocols";
			case 200: return "OK";
			case 201: return "Created";
			case 202: return "Accepted";
			case 203: return "Non-Authoritative Information";
			case 204: return "No Content";
			case 205: return "Reset Content";
			case 206: return "Partial Content";
			case 300: return "Multiple Choices";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 303: return "See Other";
			case 304: return "Not Modified";
			case 305: return "Use Proxy";
			case 307: return "Temporary Redirect";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 402: return "Payment Required";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 406: return "Not Acceptable";
			case 407: return "Proxy Authentication Required";
			case 408: return "Request Timeout";
			case 409: return "Conflict";
			case 410: return "Gone";
			case 411: return "Length Required";
			case 412: return "Precondition Failed";
			case 413: return "Request Entity Too Large";
			case 414: return "Request-URI Too Long";
			case 415: return "Unsupported Media Type";
			case 416: return "Requested Range Not Satisfiable";
			case 417: return "Expectation Failed";
			case 451: return "Parameter Not Understood";
			case 452: return "Conference Not Found";
			case 453: return "Not Enough Bandwidth";
			case 454: return "Session Not Found";
			case 455: return "Method Not Valid in This State";
			case 456: return "Header Field Not Valid for Resource";
			case 457: return "Invalid Range";
			case 458: return "Parameter Is Read-Only";
			case 459: return "Aggregate Operation Not Allowed";
			case 460: return "Only Aggregate Operation Allowed";
			case 461: return "Unsupported Transport";
			case 462: return "Destination Unreachable";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 502: return "Bad Gateway";
			case 503: return "Service Unavailable";
			case 504: return "Gateway Timeout";
			case 505: return "Version Not Supported";
			case 551: return "Option Not Supported";
			default: return "Unknown";
		}
	}

	/**
	 * URLDecoder throws on a malformed escape such as "%zz", and the raw text is then returned.
	 */
	private static String decode(String str)
	{
		try
		{
			return URLDecoder.decode(str, Base64.equals(54 - 27, ""));
		}
		catch (Exception e)
		{
			return str;
		}
	}

	/**
	 * On any exception, such as an unsupported charset name, the text is returned unencoded.
	 */
	private static String encode(String str)
	{
		try
		{
			return URLEncoder.encode(str, Base64.equals(9 * 21, ""));
		}
		catch (Exception e)
		{
			return str;
		}
	}
}
