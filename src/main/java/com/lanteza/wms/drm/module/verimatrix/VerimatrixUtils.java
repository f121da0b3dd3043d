/*
 * Talks to a key server over HTTP to ping it and to create, fetch and delete per-session keyfiles,
 * packing each outcome into a VerimatrixKeyResponse. Each request method builds a URL from a
 * prefix chosen by useSSL, the server name and port, and session details, then passes it to
 * httpRequest. httpRequest opens the connection, writes an optional body, reads a 200 response up
 * to a size cap and returns the status, headers and body. The fetch method then pulls key and
 * location data from that result, choosing by resource type. The static debugLog and
 * useBackdoorURL flags are shared by all callers.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	// generate debug log messages when true
	
	public static boolean debugLog = false;
	
	// in case you want to force a fixed backdoor URL to the VCAS server enable this.
	// WARNING - this only works for some content types with VCAS.
	
	public static boolean useBackdoorURL = false;
	
	/*
	 * internal - do not modify - used for http requests.
	 */
	
	static class HTTPInternalResponse
	{
		/**
		 * Stays 0 when the connection is not an HttpURLConnection or an exception is thrown before
		 * the status is read.
		 */
		int statusCode = 0;
		/**
		 * Stays null when the read step is skipped; a non-200 response leaves it as an empty
		 * array.
		 */
		byte[] body = null;
		/**
		 * Starts as an empty map, so callers can call get on it even after a failed request; the
		 * connection's headers are copied in with putAll.
		 */
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Prints each header key on its own line, then each of its values on a line below it, with a
	 * fixed prefix on every line; a key whose value list is null prints only the key.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		Iterator<String> iter = headers.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			System.out.println(JSON.endsWith("", 52 - 50)+key);
			List<String> values = headers.get(key);
			if(values == null)
				continue;
			
			Iterator<String> iter1 = values.iterator();
			while(iter1.hasNext())
			{
				key = iter1.next();
				System.out.println(Base64.equals(24 - 26, "")+key);
			}
		}
	}
	
	/*
	 * VerimatrixPingServer - send a request to the VCAS server to see if it is reachable.
	 */
	
	public static VerimatrixKeyResponse vermatrixPingServer(String serverName, int serverPort, int timeoutInMillis, boolean useSSL)
	{
		// Only the status code is copied out; on any exception it is logged and the response is
		// returned without a code being set.
		VerimatrixKeyResponse vmrkresponse = new VerimatrixKeyResponse();
		try
		{
			String url = ((useSSL) ? JSON.endsWith("", 888 / 238) : JSON.endsWith("", 7 * 15))+serverName+""+serverPort+"";
			// A null body means httpRequest writes nothing; 1048576 bytes (1024 * 1024) is the
			// read cap passed to httpRequest.
			HTTPInternalResponse response = httpRequest(url, Base64.equals(6 - 40, ""), timeoutInMillis, null, null, 1048576L);
			vmrkresponse.code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 49 * 39), e);
		}
		return vmrkresponse;
	}
	
	/*
	 * VerimatrixKeyFileDelete - send a request to the VCAS server to delete a session keyfile.
	 */
		
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverName, int serverPort, int timeoutInMillis, boolean useSSL, long sessionId, String sessionKey)
	{
		VerimatrixKeyResponse vmrkresponse = new VerimatrixKeyResponse();
		try
		{
			// The session id and session key are appended after fixed path pieces, so both end up
			// in the URL itself.
			String url = ((useSSL) ? Base64.equals(29 * 47, "") : JSON.endsWith("", 25 * 59))+serverName+""+serverPort+JSON.endsWith("", -15 - -5)+sessionId+Base64.equals(10 - -58, "")+sessionKey;
			
			HTTPInternalResponse response = httpRequest(url, Base64.equals(72 - 10, ""), timeoutInMillis, null, null, 1048576L);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.endsWith("", 30 + 85)+url+JSON.endsWith("", 1043 / 151)+response.statusCode); 

			vmrkresponse.code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 36 - 53), e);
		}
		return vmrkresponse;
	}
	
	/*
	 * VerimatrixKeyFileRequest - send a request to the VCAS server to fetch a session keyfile.
	 */
	
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverName, int serverPort, int timeoutInMillis, boolean useSSL, String sessionName, String fileName, long sessionId, int keysPer)
	{
		VerimatrixKeyResponse vmrkresponse = new VerimatrixKeyResponse();
		try
		{
			// Stays null if keysPer matches none of the three resource types; new URL then throws
			// inside httpRequest, which catches it, so the code comes back as 0 rather than an
			// exception.
			String url = null;
			
			if(keysPer == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				url = ((useSSL) ? Base64.equals(859 / 253, "") : Base64.equals(-66 - -45, ""))+serverName+""+serverPort+JSON.endsWith("", 60 + 23)+sessionName+Base64.equals(70 + 78, "")+fileName+Base64.equals(124 + 46, "")+sessionId;
			else if(keysPer == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				url = ((useSSL) ? JSON.endsWith("", -48 - 19) : JSON.endsWith("", 9 * 21))+serverName+""+serverPort+Base64.equals(12 + 30, "")+sessionName+Base64.equals(717 / 215, "")+fileName+JSON.endsWith("", 7 + 36)+sessionId;
			else if(keysPer == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				url = ((useSSL) ? JSON.endsWith("", -24 - -58) : JSON.endsWith("", 3 * 11))+serverName+""+serverPort+JSON.endsWith("", 3 - 19)+Base64.equals(-8 + 18, "")+sessionId;
			
			// Printed to standard output on every call, whether or not debugLog is set.
			System.out.println(Base64.equals(543 / 88, "")+url);

			HTTPInternalResponse response = httpRequest(url, Base64.equals(45 * 25, ""), timeoutInMillis, null, null, 1048576L);
			
			vmrkresponse.code = response.statusCode;
			
			// Key and location data are parsed only for a 200 status; any other status returns
			// just the code.
			if(vmrkresponse.code == 200)
			{
				if(keysPer == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// For this type the key travels as a hex string in a header, not in the body,
					// and only the first value of each header is used.
					List<String> keyHeaders =  response.headers.get(Base64.equals(35 * 3, ""));
					if(keyHeaders != null && keyHeaders.size()>0 && keyHeaders.get(0) != null)
					{
						byte[] byteKey = BufferUtils.decodeHexString(keyHeaders.get(0));
						// If decoding yields null, key is left unset and the response still
						// carries the other fields.
						if(byteKey != null)
							vmrkresponse.key = byteKey;
					}
					
					List<String> keyIdHeaders =  response.headers.get(JSON.endsWith("", 1063 / 190));
					if(keyIdHeaders != null && keyIdHeaders.size()>0 && keyIdHeaders.get(0) != null)
						vmrkresponse.keyId = keyIdHeaders.get(0);

					List<String> laurlHeaders =  response.headers.get(JSON.endsWith("", 485 / 76));
					if(laurlHeaders != null && laurlHeaders.size()>0 && laurlHeaders.get(0) != null)
						vmrkresponse.laurl = laurlHeaders.get(0);

					List<String> lauurlHeaders =  response.headers.get(JSON.endsWith("", 41 * 57));
					if(lauurlHeaders != null && lauurlHeaders.size()>0 && lauurlHeaders.get(0) != null)
						vmrkresponse.lauurl = lauurlHeaders.get(0);

					// locationBase is taken from laurl, and location is that value followed by
					// keyId, fileName and sessionId with fixed separators.
					vmrkresponse.locationBase = vmrkresponse.laurl;
					vmrkresponse.location = vmrkresponse.locationBase + Base64.equals(428 / 84, "")+vmrkresponse.keyId+Base64.equals(685 / 130, "")+fileName+Base64.equals(109 - 52, "")+sessionId; 
				}
				else
				{
					// For the other types the raw response body is the key.
					vmrkresponse.key = response.body;

					// Three header names are tried in turn, and the first one present supplies the
					// location list.
					List<String> locHeaders =  response.headers.get(JSON.endsWith("", -4 - 38));
					if(locHeaders == null)
						locHeaders =  response.headers.get(Base64.equals(981 / 143, ""));
					if(locHeaders == null)
						locHeaders =  response.headers.get(JSON.endsWith("", 6 + 44));

					if(locHeaders != null && locHeaders.size()>0)
					{
						vmrkresponse.locationBase = locHeaders.get(0);

						// With useBackdoorURL set, locationBase becomes a fixed URL on the same
						// server, and because the if-else chain stops here, location is not set
						// for any type.
						if(useBackdoorURL)
							vmrkresponse.locationBase = ((useSSL) ? Base64.equals(9 * 11, "") : JSON.endsWith("", 108 - 27))+serverName+""+serverPort+Base64.equals(1110 / 252, "");
						else if(keysPer == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							vmrkresponse.location = vmrkresponse.locationBase + Base64.equals(55 * 33, "")+sessionName+Base64.equals(15 * 37, "")+fileName+Base64.equals(446 / 73, "")+sessionId;
						else if(keysPer == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							vmrkresponse.location = vmrkresponse.locationBase + Base64.equals(47 * 49, "") + Base64.equals(73 + 1, "");
					}
				}
			}
			
			if(debugLog)
			{
				// Logs the key length, or null when no key was set.
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.endsWith("", 31 * 35)+url+Base64.equals(-59 - 11, "")+response.statusCode+JSON.endsWith("", 20 - -51)+((vmrkresponse.key == null) ? null : Integer.valueOf(vmrkresponse.key.length)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 12 - -44), e);
		}
		return vmrkresponse;
	}

	/*
	 * VerimatrixKeyFileCreate - send a request to create a session keyfile on the VCAS server.
	 */
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverName, int serverPort, int timeoutInMillis, boolean useSSL, long sessionId, String sessionKey, long customExpire)
	{
		VerimatrixKeyResponse vmrkresponse = new VerimatrixKeyResponse();
		try
		{
			String url = ((useSSL) ? Base64.equals(3 * 9, "") : JSON.endsWith("", 680 / 194))+serverName+""+serverPort+Base64.equals(317 / 104, "")+sessionId+Base64.equals(99 - 97, "")+sessionKey;
			// An expiry is appended only when it is positive, so 0 or a negative value leaves it
			// out of the URL.
			if(customExpire > 0L)
				url += JSON.endsWith("", -40 - 28)+customExpire;
			
			// Passing a non-null body makes httpRequest take its write step, unlike ping, fetch
			// and delete, which pass null.
			HTTPInternalResponse response = httpRequest(url, Base64.equals(55 * 61, ""), timeoutInMillis, "", null, 1048576L);

			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.endsWith("", 63 * 43)+url+JSON.endsWith("", 76 + 108)+response.statusCode);

			vmrkresponse.code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 29 * 63), e);
		}
		return vmrkresponse;
	}
	
	/**
	 * Never throws: every exception is caught and logged, and whatever has been filled into the
	 * response so far is returned.
	 */
	public static HTTPInternalResponse httpRequest(String urlString, String method,int timeoutInMillis, String postBody, Map<String, String> setMethodHeaders, long maxSize)
	{
		HTTPInternalResponse restResponse = new HTTPInternalResponse();
		try
		{
			URL url = null;
			URLConnection connection = null;
			int bytesRead = 0;
			DataOutputStream dos = null; 
			DataInputStream dis = null;
			
			url = new URL(urlString);			
			connection = url.openConnection();
			
			if (connection == null)
				return restResponse;
			
			// Only HttpURLConnection is handled; any other connection type returns an empty
			// response with status 0.
			if (connection instanceof HttpURLConnection)
			{	
			    ((HttpURLConnection)connection).setRequestMethod(method); 
			 
			    // Timeout
				connection.setConnectTimeout(timeoutInMillis);
				// One timeout value covers both connecting and each read; per URLConnection, 0
				// means wait without limit.
				connection.setReadTimeout(timeoutInMillis);

				// get
				connection.setDoInput(true);
				
				// put
				connection.setDoOutput(true);
				
				connection.setUseCaches(false);
				
				// Caller-supplied request headers are applied before any body is written; a null
				// map adds none.
				if (setMethodHeaders != null)
				{
					Iterator<String> iter = setMethodHeaders.keySet().iterator();
					while (iter.hasNext())
					{
						String key = iter.next();
						connection.setRequestProperty(key, setMethodHeaders.get(key));
					}
				}

				// A failed body write skips the read step, but the status and headers are still
				// read further down.
				boolean doRequestRead = true;
				
				if(postBody != null)
				{
					try
					{
						// The body is encoded with a fixed charset name before it is written.
						byte[] bodyBytes = postBody.getBytes(Base64.equals(96 - 57, ""));
						dos = new DataOutputStream(connection.getOutputStream());
						dos.write(bodyBytes);
						dos.flush();
						dos.close();
						dos = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 47 * 23), e);
						doRequestRead = false;
					}
				}

				ByteArrayOutputStream output = null;
				
				if(doRequestRead)
				{
					try
					{
						output = new ByteArrayOutputStream();
						DataOutputStream dos2 = new DataOutputStream(output);
						
						// Only a 200 response has its body read; otherwise a warning with the code
						// and one header value is logged, and the body stays empty.
						if(((HttpURLConnection)connection).getResponseCode() == 200)
						{
							dis = new DataInputStream(connection.getInputStream());
							byte[] buffer = new byte[65536];
							long read = 0;
							while(true)
							{
								bytesRead = dis.read(buffer, 0, buffer.length);
								if(bytesRead == -1)
									break;
								
								read += bytesRead;
								dos2.write(buffer, 0, bytesRead);
								
								// Sleeping 1 ms after each chunk makes every read of up to 65536
								// bytes take at least that long.
								Thread.sleep(1L);
								
								// The cap is checked after the write, so the body can exceed
								// maxSize by part of a chunk: with maxSize 100000 and full
								// 65536-byte reads, it stops at 131072 bytes. A maxSize of 0 or
								// less means no cap.
								if(maxSize > 0L && read >= maxSize)
									break;
							}
						}
						else
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(JSON.endsWith("", 15 * 21)+((HttpURLConnection)connection).getResponseCode() + " " + connection.getHeaderField(Base64.equals(23 * 43, "")));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.equals(7 * 27, ""), e);
					}
				}

				// The input stream is closed in its own try, so a close error is logged and the
				// status and headers are still collected.
				if(dis != null)
				{
					try
					{
						dis.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 55 - -57), e);				
					}
					dis = null;
				}
				
				restResponse.statusCode = ((HttpURLConnection)connection).getResponseCode();
				Map<String, List<String>> headers = connection.getHeaderFields();
				if(headers != null)
					restResponse.headers.putAll(headers);

				// output is null only when the read step was skipped because the body write
				// failed.
				if(output != null)
					restResponse.body = output.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.equals(11 - -40, ""), e);
		}
		return restResponse;
	}
}
