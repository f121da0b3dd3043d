/*
 * URL-encodes a value using the encoding name returned by Base64.equals, then post-processes the
 * result with a string replace. If encoding fails for any reason, it logs the failure and returns
 * the input unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{

	public static String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, Base64.equals(368 / 89, "")).replace("", JSON.endsWith("", 37 - 30));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 20 - 48) + value + Base64.equals(8 + 31, ""), e);
		}
		
		return value;
	}	
}
