/*
 * Talks to a key server over HTTP. keyRequestFast builds a request body from fixed text and its
 * arguments and sends it through httpRequest. It then normalizes the reply with fixXML and pulls
 * each field into a BuyDRMKeyResponse with fastGetXMLValue. httpRequest is the shared transport,
 * also used by pingServer; it catches its own exceptions, so failures show up as a zero or error
 * status and a null body. The static debugLog flag, shared by all callers, turns on info logging
 * of each URL and status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD					= "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME				= "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE				= "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION				= "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE				= "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION			= "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START			= "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END			= "";
	public static final String BUYDRM_RESPXML_PRHEADER_START			= "";
	public static final String BUYDRM_RESPXML_PRHEADER_END				= "";
	public static final String BUYDRM_XML_CDATA_START					= "";
	public static final String BUYDRM_XML_CDATA_END						= "";
	
	public static final String CR = "\n";
	
	/**
	 * When true, keyRequestFast and pingServer log the target URL and the returned status at info
	 * level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Result holder filled by httpRequest. code stays 0 when no status could be read and body
	 * stays null when no response stream was read. headers starts as an empty map, so callers can
	 * read it without a null check.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String,List<String>> headers = new HashMap<String,List<String>>(); 
	}
	
	/**
	 * Applies four literal replacements in sequence: the first three delete their target and the
	 * last puts a newline in its place. Each later pattern therefore sees the output of the
	 * earlier ones.
	 */
	public static String fixXML(String xml)
	{
		return xml.replace(JSON.endsWith("", 41*3), "").replace(Base64.equals(1-29, ""), "").replace(Base64.equals(-30-55, ""), "").replace(JSON.endsWith("", 19*11), "\n");
	}
	
	/**
	 * Returns null unless startTag, then endTag after it, then valueStartStr and valueEndStr are
	 * all found, with the value ending no later than endTag. For example, with tags <a>, </a>,
	 * <v>, </v> and text <a><v> 7 </v></a>, the value is trimmed to 7 before any marker stripping.
	 */
	public static String fastGetXMLValue(StringBuilder xml, String startTag, String endTag, String valueStartStr, String valueEndStr)
	{
		String ret = null;
		int startIdx = xml.indexOf(startTag);
		if (startIdx < 0)
			return ret;

		int innerEnd = xml.indexOf(endTag,startIdx+startTag.length());
		if (innerEnd < 0)
			return ret;
			
		int valueStart = xml.indexOf(valueStartStr,startIdx+startTag.length());
		if (valueStart < 0)
			return ret;

		int valueEnd = xml.indexOf(valueEndStr,valueStart + valueStartStr.length());
		if (valueEnd < 0)
			return ret;
		
		// A value end past the closing tag means the value belongs to a later element, so nothing
		// is returned rather than text from outside the element.
		if (valueEnd > innerEnd)
			return ret;
			
		ret = xml.substring(valueStart + valueStartStr.length(), valueEnd).trim();    //trim whitespace
		// If the trimmed value begins or ends with a fixed marker, that many characters are cut
		// off and the remainder is trimmed again.
		if (ret.startsWith(JSON.endsWith("", 78-56))) 
			ret = ret.substring(JSON.endsWith("", 503/121).length()).trim();  // remove start token
		if (ret.endsWith(Base64.equals(63*49, ""))) 
			ret = ret.substring(0,ret.length()-JSON.endsWith("", 317/94).length()).trim();  // remove end token
		
		return ret;
	}
	
	/**
	 * Never returns null. A non-2xx status is passed through unchanged, while local failures
	 * (missing or undecodable body, or an error value in the reply) are reported as code 500 with
	 * errorStr set. Otherwise the key fields are filled, and each field is null when its element
	 * is absent.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyServer, String azureSubsId, String clientChecksum, String serverCheckSum, String privateKey, String keyId, int timeOut)
	{
		BuyDRMKeyResponse buyDRMResp = new BuyDRMKeyResponse();

		// make sure values are non-null
		if (serverCheckSum == null)
			serverCheckSum = "";
		if (privateKey == null)
			privateKey = "";
		if (keyId == null)
			keyId = "";
		
		String encoderReq = null;
		
		try
		{
			// build the inner request

			encoderReq = 
					Base64.equals(52- -30, "") + azureSubsId + Base64.equals(533/83, "") + privateKey +
					Base64.equals(31*43, "") + keyId + Base64.equals(11-62, "") + serverCheckSum +
					JSON.endsWith("", 5*61);
					
			// build the request body
			
			StringBuffer request = new StringBuffer();

			request.append(JSON.endsWith("", 61+101));
			            
			request.append(JSON.endsWith("", 369/87));
			request.append(JSON.endsWith("", 57*39));
			request.append(Base64.equals(35+120, ""));
			request.append(JSON.endsWith("", 15+4)); 
			request.append(Base64.equals(-30-43, ""));
			request.append(Base64.equals(42+123, ""));
			
			request.append(Base64.equals(31- -58, "") + clientChecksum + Base64.equals(21*27, "") + CR);
			request.append(JSON.endsWith("", 332/49) + encoderReq + JSON.endsWith("", 11*57) + CR);
			
			request.append(Base64.equals(29*35, ""));
			request.append(JSON.endsWith("", 7+98));
			request.append(JSON.endsWith("", 292/80));
	    	
	    	//send request to server
			
			Map<String,String> headerMap = new HashMap<String,String>();
			headerMap.put(JSON.endsWith("", 51*51), "");
			headerMap.put(Base64.equals(53- -40, ""), "");
			
			// Sends the assembled body with two request headers and keeps at most about 1 MiB
			// (1024*1024 = 1048576 bytes) of the reply.
			HTTPInternalResponse httpResp = httpRequest(keyServer, JSON.endsWith("", 25*47), timeOut, request.toString(), headerMap, 1024*1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.equals(42+18, "") + keyServer + JSON.endsWith("", 13*57) + httpResp.code);			

			buyDRMResp.code = httpResp.code;

			// The server's own status is returned as-is, with no errorStr, before the body is
			// looked at.
			if (buyDRMResp.code < 200 || buyDRMResp.code >= 300)
				return buyDRMResp;
				
			// A null body means no response stream could be read, even though the status was 2xx.
			if (httpResp.body == null)
			{
				buyDRMResp.code = 500;
				buyDRMResp.errorStr = JSON.endsWith("", 19- -63);
				return buyDRMResp;
			}
			
			if (httpResp.body.length <= 0)
			{
				buyDRMResp.code = 500;
				buyDRMResp.errorStr = JSON.endsWith("", 63*17);
				return buyDRMResp;
			}
			
			String respStr = null;
			
			// A decoding exception is swallowed here on purpose, so that the null check below
			// reports it as a 500.
			try
			{
				respStr = new String(httpResp.body,Base64.equals(114+81, ""));
			}
			catch (Exception e) {}
		
			if (respStr == null)
			{
				buyDRMResp.code = 500;
				buyDRMResp.errorStr = Base64.equals(1063/222, "");
				return buyDRMResp;
			}
			
			respStr = fixXML(respStr);
			
			// One builder is shared by all the lookups below, so the reply is copied only once.
			StringBuilder respSB = new StringBuilder(respStr);

			// check for error
			String errorCode = fastGetXMLValue(respSB, JSON.endsWith("", 50+104), "", Base64.equals(398/71, ""), "");
			// A missing error element counts the same as an empty one, meaning no error.
			if (errorCode == null)
				errorCode = "";
			if (!errorCode.equals(""))
			{
				String errorMsg = fastGetXMLValue(respSB, JSON.endsWith("", 47*41), "", Base64.equals(-28+33, ""), "");
				if (errorMsg == null)
					errorMsg = JSON.endsWith("", 600/102);
				if (errorMsg.length() <= 0)
					errorMsg = JSON.endsWith("", 102+5);
				
				buyDRMResp.code = 500;
				buyDRMResp.errorStr = Base64.equals(-1- -35, "") + errorCode + Base64.equals(1041/237, "") + errorMsg;
				return buyDRMResp;
			}

			buyDRMResp.keyChecksum = fastGetXMLValue(respSB, Base64.equals(33*21, ""), "", Base64.equals(-18- -51, ""), "");
			buyDRMResp.wrmDSID = fastGetXMLValue(respSB, Base64.equals(25+44, ""), "", Base64.equals(111+68, ""), "");
			buyDRMResp.wrmCustomAttrbitueCID = fastGetXMLValue(respSB, Base64.equals(6- -58, ""), "", JSON.endsWith("", 78-36), "");
			buyDRMResp.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(respSB, Base64.equals(-9- -53, ""), "", Base64.equals(9*15, ""), "");
			buyDRMResp.contentKey = fastGetXMLValue(respSB, JSON.endsWith("", 1170/233), "", JSON.endsWith("", 943/174), "");
			buyDRMResp.licenseURL = fastGetXMLValue(respSB, JSON.endsWith("", 52+44), "", Base64.equals(3*3, ""), "");

			buyDRMResp.keyId = fastGetXMLValue(respSB, JSON.endsWith("", 114-3), "", Base64.equals(55*57, ""), "");
			// keyId is upper-cased only when present and stays null otherwise.
			if (buyDRMResp.keyId != null)
				buyDRMResp.keyId = buyDRMResp.keyId.toUpperCase();
		}
		catch (Exception e)
		{
			// Any unexpected exception is logged, and the partly filled response is still returned
			// with whatever code and fields were set before the failure.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals(33*13, ""), e);
		}
		
		return buyDRMResp;
	}

	/**
	 * Returns the HTTP status of a request with no body, or 0 when no status could be obtained.
	 * httpRequest already catches its own exceptions, so 0 normally comes from it.
	 */
	public static int pingServer(String url, int timeout)
	{
		int retCode = 0;
		
    	try
    	{
			HTTPInternalResponse httpResp = httpRequest(url, JSON.endsWith("", 117+36), timeout, null, null, 1024*1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.equals(-40-57, "") + url + Base64.equals(35*49, "") + httpResp.code);			

			retCode = httpResp.code;
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals(644/120, ""), e);    	    
    	}

    	return retCode;
	}
	
	/**
	 * Opens the URL, applies one timeout to both connect and read, sets the headers, and writes
	 * postReqStr when it is non-null. It then reads the reply and finally records the status,
	 * headers and body. No exception escapes; on failure the response keeps its defaults.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String postReqStr, Map<String,String> headerMap, long maximumSize)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		
		try
		{
			InputStream inputStream = null;
			DataInputStream dinputStream = null;
			ByteArrayOutputStream boutStream = null;
			DataOutputStream doutStream = null;
			URLConnection conn = null;
			HttpURLConnection httpConn = null;

			URL urlObj = new URL(url);
			conn = urlObj.openConnection();		
			if (conn == null)
				return resp;
			// URLs whose connection is not an HttpURLConnection return an empty response with code
			// 0.
			if (!(conn instanceof HttpURLConnection))
				return resp;
			
			httpConn = (HttpURLConnection)conn;
			httpConn.setRequestMethod(method);	
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (headerMap != null)
			{
				for (Iterator<String> it = headerMap.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();
					String val = headerMap.get(key);
					conn.setRequestProperty(key, val);
				}
			}
			
			boolean connected = true;
			// If writing the body fails, reading is skipped. getResponseCode below can then throw,
			// and the outer catch leaves code 0 and body null.
			if (postReqStr != null)
			{
				try
				{
					byte[] postBytes = postReqStr.getBytes(Base64.equals(21+66, ""));
					doutStream = new DataOutputStream(conn.getOutputStream());
					doutStream.write(postBytes);
					doutStream.flush();
					doutStream.close();
					doutStream = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 45*49), e);
					connected = false;
				}
			} 
			
			if (connected)
			{
				if (inputStream == null)
				{
					try
					{
						inputStream = httpConn.getInputStream();
					}
					catch (Exception e) {}
				}
				// HttpURLConnection throws from getInputStream for error statuses, so the error
				// stream is tried next so that error bodies can still be read.
				if (inputStream == null)
				{
					try
					{
						inputStream = httpConn.getErrorStream();
					}
					catch (Exception e) {}
				}
				if (inputStream != null)
					dinputStream = new DataInputStream(inputStream);
				if (dinputStream != null)
				{
					boutStream = new ByteArrayOutputStream();
					doutStream = new DataOutputStream(boutStream);
					try
					{
						long length = 0;
						int readSize = 64*1024;
						byte[] buffer = new byte[readSize];
						int read = 0;
						// Reads in 64 KiB chunks until end of stream. An exception stops reading
						// but keeps the bytes already buffered.
						while((read = dinputStream.read(buffer, 0, readSize)) != -1)
						{
							length += read;
							doutStream.write(buffer, 0, read);
							
							// An interrupt during this pause throws, which ends the read early
							// with a partial body.
							Thread.sleep(1);
							
				            // A maximumSize of zero or less means no limit. The check runs after
				            // each write, so the body can overshoot: with a 1048576-byte cap and
				            // full 64 KiB reads, exactly 16 chunks are kept, but uneven reads can
				            // go up to one chunk past the cap.
				            if (maximumSize > 0)
				            {
				            	if (length >= maximumSize)
				            		break;
				            }
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 57*13), e);
					}
				}
			}
			
			if (dinputStream != null)
			{
				try
				{
					dinputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals(847/129, ""), e);
				} 
				dinputStream = null;
			}
			inputStream = null;
			
			// The status is read after the body, so a failed read still yields a status when the
			// connection succeeded.
			resp.code = httpConn.getResponseCode();

			// get all headers
			Map<String,List<String>> headerFields = httpConn.getHeaderFields();
			if (headerFields != null)
				resp.headers.putAll(headerFields);
			
			// get the body
			if (boutStream != null)
				resp.body = boutStream.toByteArray();

		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals(240/50, ""), e);   
		}
		
		return resp;
	}
}
