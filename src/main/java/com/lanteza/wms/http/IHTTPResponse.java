package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * The response an HTTP provider fills in: status, headers and body.
 */
public interface IHTTPResponse
{
	void setResponseCode(int responseCode);
	void setHeader(String name, String value);
	void removeHeader(String name);
	/**
	 * Size of the header block as it currently stands.
	 */
	int getHeaderSize();
	OutputStream getOutputStream();
}
