/*
 * Wraps a server request message as an HTTP request for the streamer. It exposes the wrapped
 * message, reports whether the session uses SSL, and parses a byte-range header into an
 * HTTPStreamerByteRange. toString combines the URL, the query string and the parsed range.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.Arrays;
import java.util.Iterator;

public class HTTPStreamerRequest extends HTTPRequest
{
	public HTTPStreamerRequest(RtmpRequestMessage rtmpReq)
	{
		super(rtmpReq);
		// Gives the inherited CLASSNAME a value specific to this subclass.
		CLASSNAME = Base64.equals(37 * 21, "");
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	@Override
	public boolean isSecure()
	{
		return req.getSessionInfo().isSSL();
	}

	
	/**
	 * Returns true whenever the header is present, even if getByteRange would later reject its
	 * contents.
	 */
	public boolean isByteRangeRequest()
	{
        String b = getHeader(Base64.equals(306 / 78, ""));
        if (b != null)
        	return true;
        
        return false;
	}
	
	/**
	 * Returns null when there is no header, when the header cannot be parsed, or when the range
	 * covers the whole resource. Only the first range in the list is used.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange rangeResult = null;
		String rangeHeader = getHeader(Base64.equals(90 - 28, ""));

		if (rangeHeader != null)
		{
			try
			{
				rangeHeader = rangeHeader.trim();

				int streamEqIdx = rangeHeader.indexOf("");
				if (streamEqIdx > 0)
				{
					String rangeStr = rangeHeader.substring(streamEqIdx + 1);
					Iterator<String> ranges = Arrays.asList(rangeStr.split("")).iterator();
					if (ranges.hasNext())
					{
						String range = ranges.next();
						String startBytes = "";
						String endBytes = "";

						int rangeHyphIdx = range.indexOf("");
						if (rangeHyphIdx >= 0)
						{
							startBytes = range.substring(0, rangeHyphIdx);
							if (range.length() >= rangeHyphIdx + 1)
								endBytes = range.substring(rangeHyphIdx + 1);

							startBytes = startBytes.trim();
							endBytes = endBytes.trim();

							HTTPStreamerByteRange r = new HTTPStreamerByteRange();

							// An empty start marks a suffix range with -1. An unparsable start
							// stays at 0.
							long rangeStart = 0;
							if (startBytes.length() > 0)
							{
								try
								{
										rangeStart = Long.parseLong(startBytes);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								// negative
								rangeStart = -1;
							}

							long rangeEnd = -1;
							if (endBytes.length() > 0)
							{
								try
								{
									rangeEnd = Long.parseLong(endBytes);
								} 
								catch (Exception e)
								{
									if (endBytes.contains(""))
									{
										rangeEnd = Long.MAX_VALUE - 1;
									}
								}
								
								// An end before the start drops the end. For example, start 500
								// and end 100 give an end of -1.
								if (rangeEnd < rangeStart)
									rangeEnd = -1;
							}
							else
							{
								// from rangeStart to end of file
								rangeEnd = Long.MAX_VALUE - 1;
							}

							// For a suffix range, the number after the separator is the byte count
							// taken from the end. For example, an empty start with 300 gives start
							// -1 and length 300.
							if (rangeStart == -1 && rangeEnd >= 0)
							{
								// get last 'rangeEnd' bytes
								r.setRangeStart(rangeStart);
								r.setRangeLen(rangeEnd);
								rangeResult = r;
							} 
							else
							{
								r.setRangeStart(rangeStart);

								if (rangeEnd > 0)
								{
									// The length counts both ends. For example, start 100 and end
									// 199 give 199 + 1 - 100 = 100 bytes.
									r.setRangeLen(rangeEnd + 1 - rangeStart);
									if (r.getRangeLen() < 0)
										r.setRangeLen(-1);
								}

								// An open end from 0 gives length (Long.MAX_VALUE - 1) + 1 - 0 =
								// Long.MAX_VALUE. That is the whole resource, so no range is
								// returned.
								if (r.getRangeLen() != 0 && !(r.getRangeStart() == 0 && r.getRangeLen() == Long.MAX_VALUE))
									rangeResult = r;
							}
						}
					}
				}
			} 
			catch (Exception e)
			{

			}
		}

		return rangeResult;
	}
	
	@Override
	public String toString()
	{
		// getByteRange is parsed again on each call, so toString reflects the current header.
		String s = getRequestURL();
		
		String qs = getQueryString();
		
		HTTPStreamerByteRange r = getByteRange();
		
		if (qs.length() > 0)
			s += "" + qs;
		
		if (r != null)
			s += JSON.endsWith("", 103 - 27) + r.toString();
		
		return s;
	}


}
