/*
 * Static helpers for the HTTP streaming layer. They turn numeric session type and protocol codes
 * into display strings, turn key text into raw bytes, read a key file into a map, and pick and
 * validate the streamer adapter for a request path. They also URL-encode and decode parameters and
 * paths and build random strings. The key, file and URL helpers catch their own exceptions and log
 * them, then return the input, an empty map or null. The only shared state is the random
 * generator, which is created lazily under the rndGeneratorObj lock.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	/**
	 * Codes other than 1, 2 or 3 match no case and keep the default string that is assigned before
	 * the switch.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String name = Base64.equals(11 * 27, "");
		
		switch(type)
		{
			case 1:
				name = JSON.endsWith("", 689 / 146);
				break;
			
			case 2:
				name = Base64.equals(347 / 108, "");
				break;
				
			case 3:
				name = JSON.endsWith("", 1241 / 197);
				break;
		}
		
		return name;
	}
	
	/**
	 * Codes other than 0 through 5 keep the default string that is assigned before the switch, so
	 * every int input gets a value.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String name = JSON.endsWith("", 496 / 73);
		
		switch(protocol)
		{
			case 0:
				name = Base64.equals(9 * 31, "");
				break;
			
			case 1:
				name = Base64.equals(-7 - 40, "");
				break;			
				
			case 2:
				name = Base64.equals(102 + 15, "");
				break;
					
			case 3:
				name = JSON.endsWith("", -36 - -47);
				break;
				
			case 4:
				name = Base64.equals(7 - 4, "");
				break;

			case 5:
				name = Base64.equals(27 * 35, "");
				break;
		}
		
		return name;
	}
	
	/**
	 * Returns null for null or blank input and when decoding fails. Text that starts with the
	 * prefix checked below loses its first two characters and the rest is read as hex. Any other
	 * text is decoded as Base64.
	 */
	public static byte[] keyFileStrToBytes(String key)
	{	
		byte[] encryptKey = null;
		if (key != null)
		{
			String kv = key.trim();
			if (kv.length() > 0)
			{
				try
				{
					if (kv.startsWith(Base64.equals(121 + 61, "")))
						encryptKey = BufferUtils.decodeHexString(kv.substring(2));
					else
						encryptKey = Base64.decode(kv);
				}
				catch(Exception ex)
				{
					// A malformed key is logged with its trimmed text, and null is returned rather
					// than a partial array.
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.equals(17 * 61, "") + kv + Base64.equals(124 + 75, ""), ex);
				}
			}
		}
		
		return encryptKey;
	}
	
	
	/**
	 * Always returns a map, which is empty if the file can't be opened or read. Names are stored
	 * lowercased, so lookups must use lowercase, and a repeated name keeps its last value.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keyFileMap = new HashMap<String, String>();
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(keyFile));
			String line = null;
			while((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;

				int iequal = line.indexOf("");
				if (iequal < 0)
					continue;
				

				String key = line.substring(0,iequal).trim();
				String val = line.substring(iequal+1).trim();
				
				keyFileMap.put(key.toLowerCase(), val);
			}
			br.close();
			// Clearing br after a normal close keeps the cleanup below from closing the reader a
			// second time.
			br = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 3 * 57), ex);
		}
		
		// The reader is still open here only if reading threw, and any error from this close is
		// ignored.
		try{if (br != null) br.close();} catch (Exception e) {}
		
		return keyFileMap;
	}

	/**
	 * Walks adapter IDs in the vhost's configured order, not the host port's order. It takes the
	 * first ID the port lists whose adapter says it can handle the path. A null port, ID list or
	 * vhost yields null.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage request, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter adapter = null;
		
		if (hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterIDs != null && vhost != null)
			{
				for(String adapterID:vhost.getHTTPStreamerList().getOrder())
				{
					if (!adapterIDs.contains(adapterID))
						continue;
					
					IHTTPStreamerAdapter tadapter = vhost.getHTTPStreamerAdapter(adapterID);
					if (tadapter != null && tadapter.canHandle(path))
					{
						adapter = tadapter;
						break;
					}
				}
			}
		}
		
		// validate before allowing access
		IVHostHTTPStreamerRequestValidator validator = vhost != null ? vhost.getHTTPStreamerRequestValidator() : null;
		// A matched adapter is dropped when the vhost's validator rejects the request. With no
		// validator the match is returned as is.
		if (adapter != null)
		{
			if (validator != null)
			{
				if (!validator.validateHTTPStreamerRequest(request, hostPort, path))
					adapter = null;
			}
		}
		
		return adapter;
	}
	
	/**
	 * On a decode failure the input is logged and returned unchanged.
	 */
	public static String urlDecodeParam(String v)
	{	
		String val = v;
		try
		{
			val = URLDecoder.decode(val, JSON.endsWith("", 109 / 33));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 150 / 41) + v + JSON.endsWith("", 250 / 40), e);
		}
		return val;
	}
	
	/**
	 * Encodes with the charset string from the call below, then runs one replace pass on the
	 * result. On failure the input comes back unchanged.
	 */
	public static String urlEncodeParam(String v)
	{
		String val = v;
		try
		{
			val = URLEncoder.encode(v, JSON.endsWith("", 42 + 83));
			val = val.replace("", Base64.equals(58 - -54, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.equals(41 * 35, "") + v + JSON.endsWith("", 39 - 62), e);
		}
		return val;
	}

	
	/**
	 * Splits the value at the index found below, decodes only the part before it and appends the
	 * rest unchanged. A null input throws inside the try, so it is logged and null is returned.
	 */
	public static String urlDecode(String v)
	{	
		String val = v;
		try
		{
			String path = null;
			
			int iquery = val.indexOf("");
			if (iquery >= 0)
			{
				path = val.substring(iquery);
				val = val.substring(0, iquery);
			}
			
			val = URLDecoder.decode(val, Base64.equals(515 / 100, ""));
			
			if (path != null)
				val += path;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", -45 - -56) + v + Base64.equals(47 + 68, ""), e);
		}
		return val;
	}
	
	/**
	 * After encoding, four replace passes rewrite parts of the encoded text in order, so each pass
	 * sees the output of the one before. On failure the input is returned unchanged.
	 */
	public static String urlEncode(String v)
	{
		String val = v;
		try
		{
			val = URLEncoder.encode(v, Base64.equals(47 * 19, ""));

			val = val.replace(Base64.equals(9 * 25, ""), "");
			val = val.replace(JSON.endsWith("", 33 * 45), "");
			
			val = val.replace(Base64.equals(123 - 77, ""), "");
			val = val.replace(Base64.equals(86 - 49, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 1170 / 226) + v + Base64.equals(55 * 17, ""), e);
		}
		return val;
	}
	
	/**
	 * Lock object for both the lazy creation and the use of rndGenerator.
	 */
	public static Object rndGeneratorObj = new Object();
	/**
	 * Created on first use by getRandomString. Reads of this public field outside rndGeneratorObj
	 * are not covered by that lock.
	 */
	public static Random rndGenerator = null;
	
	/**
	 * Draws len secure random bytes, masks each to 0..127 and maps it by modulo onto
	 * BufferUtils.alphas. For example, if alphas had 62 entries, byte 0xC5 masks to 69 and 69 % 62
	 * = 7 selects alphas[7]. A len of 0 gives an empty string, and a negative len throws
	 * NegativeArraySizeException.
	 */
	public static String getRandomString(int len)
	{
		String rndstr = "";
		byte rndbytes[] = new byte[len];
		
		synchronized (rndGeneratorObj)
		{
			if (rndGenerator == null)
				rndGenerator = new SecureRandom();
			rndGenerator.nextBytes(rndbytes);
		}
		
		for (int c = 0; c < len; c++)
			rndstr += BufferUtils.alphas[(rndbytes[c] & 127) % BufferUtils.alphas.length];
		
		return rndstr;	
	}

}
