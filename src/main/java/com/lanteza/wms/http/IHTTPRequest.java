/*
 * Declares the read side of an HTTP request: method, path, query and protocol; headers by name or
 * as raw bytes; parameters with several values per name; the body as bytes or as a stream; and the
 * client and server addresses.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.mina.common.ByteBuffer;

public interface IHTTPRequest
{
	int getContentLength();
	String getContentType();
	String getHeader(String name);
	byte[] getHeaderBytes();
	Map<String,String> getHeaderMap();
	Set<String> getHeaderNames();
	InputStream getInputStream();
	int getIntHeader(String name);
	Locale getLocale();
	String getMethod();
	byte[] getMsgBytes();
	String getParameter(String name);
	Map<String, List<String>> getParameterMap();
	Set<String> getParameterNames();
	String[] getParameterValues(String name);
	String getPath();
	String getProtocol();
	String getQueryString();
	String getRemoteAddr();
	String getRemoteHost();
	String getRequestURI();
	String getRequestURL();
	String getScheme();
	String getServerName();
	int getServerPort();
	boolean isHeadRequest();
	boolean isSecure();
	/**
	 * Fills parameters from the body as well; the overload below takes no flag.
	 */
	void parseBodyForParams(boolean inUrlEncoded);
	void parseBodyForParams();
}
