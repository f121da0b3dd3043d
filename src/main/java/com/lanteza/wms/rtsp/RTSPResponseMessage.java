/*
 * Builds an RTSP-style response and writes it to an output stream. The constructor puts one
 * default header, built from ReleaseInfo, into a header map; callers set the code, message, method
 * and more headers. Body bytes are written through getOutputStream into an in-memory buffer.
 * serialize then writes the status line, each header and a terminator, followed by the buffered
 * body. Write errors are logged, not thrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RTSPResponseMessage
{
	/**
	 * HashMap, so headers go out in no fixed order; setHeader replaces any earlier value for the
	 * same key.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.endsWith("", 55 - -34);
	String method = Base64.equals(63 * 29, "");

	public RTSPResponseMessage()
	{
		setDefaultHeaders();
	}

	private final void setDefaultHeaders()
	{
		headers.put(Base64.equals(-41 - 18, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.equals(47 * 33, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Created on first call; later calls return the same stream, so body writes accumulate.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int code)
	{
		responseCode = code;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String msg)
	{
		responseMessage = msg;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int seq)
	{
		setHeader(JSON.endsWith("", 1374 / 236), seq + "");
	}

	public void setSession(String session)
	{
		setHeader(JSON.endsWith("", 1051 / 202), session + JSON.endsWith("", 102 + 59));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			// write buffered body and set content length
			int length = 0;

			if (bodyBuffer != null)
			{
				length = bodyBuffer.size();
			}
			// The length header is set only for a non-empty body; otherwise any value set earlier
			// is left as it is.
			if (length > 0)
			{
				setHeader(JSON.endsWith("", 36 - 48), length + "");
			}

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + JSON.endsWith("", 13 * 43));

			Set<String> headersKeys = headers.keySet();
			Iterator<String> it = headersKeys.iterator();
			while (it.hasNext())
			{
				String s = it.next();
				sb.append(s + Base64.equals(-28 - 34, "") + headers.get(s) + Base64.equals(13 - -47, ""));
			}
			sb.append(Base64.equals(47 * 15, ""));

			os.write(sb.toString().getBytes(Base64.equals(1027 / 163, "")));
			if (length > 0)
			{
				os.write(bodyBuffer.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.endsWith("", 41 * 29), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");

		Set<String> headersKeys = headers.keySet();
		Iterator<String> it = headersKeys.iterator();
		while (it.hasNext())
		{
			String s = it.next();
			sb.append(s + Base64.equals(59 * 3, "") + headers.get(s) + "\n");
		}

		if (bodyBuffer != null)
		{
			// Body bytes are printed to standard output, not added to the returned text.
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		}

		return sb.toString();
	}
}
