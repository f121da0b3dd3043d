/*
 * Runs the server's license check and reports usage. At startup, cs verifies the given response
 * bytes, gathers host identity and runs a first check. It then prints a notice chosen by the
 * status; if it prints none, it unmasks the bytes, hands a copy to a shared list in
 * MediaStreamBase.sinfo and records lastCheckTime. From then on, pg starts an MR daemon thread
 * each time checkIntervalMs has passed; the thread repeats runLicenseCheck and can end the
 * process. runLicenseCheck either challenges a hardware key through reflectively loaded methods,
 * or walks a list of hosts where checkHost runs authorization, key exchange, validation and
 * reporting over HTTP headers with one SubSes. Reports that cannot be sent are encrypted to a
 * local file and resent on a later successful contact.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds (8 * 1000 = 8000) applied by sendRequest to each license
	 * request; gct and sct read and replace it, and no range check is made.
	 */
	private int connectTimeout = 8 * 1000;
	
	public int gct()
	{
		return connectTimeout;
	}

	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

		
	/**
	 * Optional: Proxy server address
	 */
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";

	/**
	 * Optional: Proxy server port number
	 */
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;

	/**
	 * Optional: Proxy server user name
	 */
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";

	/**
	 * Optional: Proxy server password
	 */
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";

	/**
	 * Host identity fields are written together at the end of collectHostInfo and copied into each
	 * new SubSes by checkHost and by the delayed-report path of runLicenseCheck; they stay null
	 * until cs has run.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;	
	/**
	 * -1 means no successful startup check yet; pg schedules nothing while it holds this value,
	 * and cs sets it only when it printed no notice.
	 */
	private long lastCheckTime = -1;
	/**
	 * Guarded by this object's monitor: pg sets it before starting an MR thread and MR.run clears
	 * it, so at most one background check runs at a time.
	 */
	private boolean checkRunning = false;
	/**
	 * Counts reports built by buildReport; it is sent inside each report and incremented only when
	 * the whole report was assembled without an exception.
	 */
	private int attemptCount = 0;
	/**
	 * Default interval of one hour (1 * 60 * 60 * 1000 = 3,600,000 ms); cs may replace it from the
	 * license data, and a value of 0 or less stops pg from scheduling further checks.
	 */
	private int checkIntervalMs = 1 * 60 * 60 * 1000;	
	
	// optional proxy settings
	private Proxy proxy = null;
	private String proxyUser = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	
	/**
	 * Reads optional HTTP proxy settings from the server properties; any exception, including a
	 * missing Server instance, is swallowed and leaves the defaults, so requests then go direct
	 * with empty credentials.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				// construct a proxy if one is designated in configuration properties
				String proxyAddress = server.getProperties().getPropertyStr(JSON.endsWith("", 51 * 5), DEFAULT_LICENSESERVERPROXYADDRESS);
				// A proxy is built only for a non-empty address; the port falls back to
				// DEFAULT_LICENSESERVERPROXYPORT (8080) when the property is absent.
				if (proxyAddress != null && !proxyAddress.isEmpty())
				{
					int proxyPort = server.getProperties().getPropertyInt(JSON.endsWith("", 13*13), DEFAULT_LICENSESERVERPROXYPORT);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
				} 
				
				// the proxy does not need to have authentication
				proxyUser = server.getProperties().getPropertyStr(Base64.equals(1032 / 210, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.equals(-43 - 37, ""), proxyPassword);
			}
		}
		catch (Exception ex)
		{
		}		
	}

	/**
	 * Joins the map into one header value as key, separator, value pairs with a second separator
	 * between pairs; pair order follows HashMap iteration and so is not fixed, and the receiving
	 * side must not rely on it.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> keys = params.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = params.get(key);
			
			if (sb.length() > 0)
				sb.append(JSON.endsWith("", 23 + 51));
			
			sb.append(key + Base64.equals(11 * 17, "") + value + "");
		}
				
		return sb.toString();
	}
	
	/**
	 * Opens an HttpURLConnection to host (through the proxy when one was configured), applies the
	 * fixed and caller headers, writes reqData as the body when it is non-null, and returns the
	 * whole response body. It also copies the response headers into responseHeaders when that map
	 * is given. Any failure propagates as an exception, and each caller maps that to status 4.
	 */
	private final byte[] sendRequest(String host, String method, byte[] reqData, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders) throws Exception
	{
		byte[] responseData = null;
		DataInputStream iStream = null;
		DataOutputStream bos = null;
		OutputStream os = null;
		
		URL url = new URL(host);

		HttpURLConnection conn = null;
		// The proxy credential header is added only when both user name and password are
		// non-empty; otherwise the request goes through the proxy unauthenticated.
		if (proxy != null)
		{
			conn = (HttpURLConnection)url.openConnection(proxy);
			
			// only if both a user name and password were specified is this needed
			if (proxyUser != null && !proxyUser.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
				conn.setRequestProperty(Base64.equals(952 / 229, ""), JSON.endsWith("", -3 - 11) + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
			conn = (HttpURLConnection)url.openConnection();
		// Only the connect timeout is set here; reading uses the connection's default behaviour.
		conn.setConnectTimeout(gct());
		
		// A null method leaves HttpURLConnection's default in place; only sendLogEntry passes a
		// method, since it is the only caller that sends a body.
		if (method != null)
			conn.setRequestMethod(method);

		conn.setDoInput(true);			
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty(JSON.endsWith("", 248 / 65), "");
		
		// The length header carries the byte count of reqData, so it must be set from the same
		// array that is written below.
		if (reqData != null)
			conn.setRequestProperty(Base64.equals(5 - 20, ""), reqData.length + "");
		
		// Caller headers are applied after the fixed ones, so a caller key equal to a fixed header
		// replaces its value.
		if (requestHeaders != null)
		{
			Iterator<String> keys = requestHeaders.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				conn.setRequestProperty(key, requestHeaders.get(key));
			}		
		}
			
		// The body is written before getInputStream is called, because reading the response ends
		// the request phase of the connection.
		if (reqData != null)
		{
			os = conn.getOutputStream();
			os.write(reqData);
			os.flush();
		}
			
				
		// For an HTTP error status, getInputStream throws an IOException, which reaches the caller
		// as a failed request rather than as response data.
		iStream = new DataInputStream(conn.getInputStream());
		ByteArrayOutputStream os1 = new ByteArrayOutputStream();
		bos = new DataOutputStream(os1);
		
		int readLen = 64 * 1024;
		byte inBuff[] = new byte[readLen];
		int readSize = 0;
		// Copies the body in 64 KB chunks until read returns -1, pausing 1 ms after each chunk; a
		// 150 KB reply therefore takes three reads and three pauses.
		while ((readSize = iStream.read(inBuff, 0, readLen)) != -1)
		{
			bos.write(inBuff, 0, readSize);
			Thread.sleep(1);
		}
		// Headers are copied only after the body has been read, so a failed read leaves
		// responseHeaders empty.
		if (responseHeaders != null)
			responseHeaders.putAll(conn.getHeaderFields());
				
		iStream.close();
		iStream = null;
				
		responseData = os1.toByteArray();
		return responseData;
	}

	/**
	 * First step of checkHost. It sends the request type, a client nonce and a realm value as one
	 * encoded header together with the session cookies, then checks the reply. The result is 4 if
	 * the request throws, 5 if the status header differs from the expected value, and 2 if the
	 * authorization response, server nonce or realm is missing or rejected. It returns 0 only when
	 * all three are present and accepted; any other exception, such as a missing status header,
	 * leaves 1.
	 */
	private final int checkAuthorization(String host, SubSes ses)
	{
		int serverStatus = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
		
			try
			{
				// The body is discarded; only the response headers matter, and ses.processHeaders
				// turns them into a single-valued map.
				sendRequest(host, null, null, requestHeaders, responseHeaders);
			}
			catch(Exception ex)
			{
				return 4;
			}
			Map<String, String> rh = ses.processHeaders(responseHeaders);
		
			String status = rh.get(Base64.equals(18 - 22, ""));
			if (!status.equals(JSON.endsWith("", 59 - -31)))
			{
				serverStatus = 5;
			}
			else
			{
				String authResponse = rh.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authResponse == null)
				{
					serverStatus = 2;
				}
				else
				{
					// The authorization response is checked against the same realm value that was
					// sent, before the server nonce and realm are stored for exchangeKeys.
					if (!ses.authorize(authResponse, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					{
						serverStatus = 2;
					}
					else
					{
						String serverNonce = rh.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored before its null check, so a failed step still
						// overwrites any earlier value in the session.
						ses.setServerNonce(serverNonce);
						if (serverNonce == null)
						{
							serverStatus = 2;
						}
						else
						{
							
							String serverRealm = rh.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							ses.setServerRealm(serverRealm);
							if (serverRealm == null)
							{
								serverStatus = 2;
							}
							else
							{
								serverStatus = 0;
							}
						}						
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		return serverStatus;
	}

	/**
	 * Second step of checkHost, reusing the SubSes that passed checkAuthorization. It sends the
	 * client's key-exchange value and, when the session holds both a server nonce and realm, an
	 * authorization response derived from them. It returns 6 when the reply lacks the server's key
	 * or no encryption key results from it, 5 on a bad status, 4 on request failure, and 0
	 * otherwise.
	 */
	private final int exchangeKeys(String host, SubSes ses)
	{
		int serverStatus = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			String serverNonce = ses.getServerNonce();
			// Both values are non-null whenever checkAuthorization returned 0, which is the only
			// path checkHost takes into this method.
			if (serverNonce != null)
			{
				String serverRealm = ses.getServerRealm();
				if (serverRealm != null)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(serverNonce, serverRealm));					
			}

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
		
			try
			{
				sendRequest(host, null, null, requestHeaders, responseHeaders);
			}
			catch(Exception ex)
			{
				return 4;
			}
			Map<String, String> rh = ses.processHeaders(responseHeaders);
		
			String status = rh.get(JSON.endsWith("", 39 * 19));
			if (!status.equals(Base64.equals(723 / 196, "")))
			{
				serverStatus = 5;
			}
			else
			{
				String decodedDHKey = rh.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (decodedDHKey == null)
				{
					serverStatus = 6;
				}
				else
				{
					// Derives the session encryption key from the server's value; getEncKey
					// returning null afterwards is treated as a failed exchange.
					ses.calculateEncryptionKey(decodedDHKey);
					if (ses.getEncKey() == null)
						serverStatus = 6;
					else
						serverStatus = 0;
				}					
			}
		}
		catch(Exception e)
		{
		}

		return serverStatus;
	}

	/**
	 * Third step of checkHost. It sends the serial number encoded through the session, plus a mode
	 * parameter chosen from the license data. The reply must carry an encoded serial equal to
	 * ses.getValidateResponse for the same serial, otherwise the result is 3. An optional referral
	 * header must match that same value, otherwise the result is 7. Both 3 and 7 make
	 * runLicenseCheck stop trying further hosts.
	 */
	private final int validateLicense(String host, SubSes ses)
	{
		int serverStatus = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			// The serial number must be set on the session before this call; checkHost does that
			// when it creates the session.
			byte[] reqInData = ses.getSerialNumber().getBytes();
			String serial = ses.encodeToStr(reqInData, 0, reqInData.length);
			
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), serial);
			// The default mode value is put first and is replaced only if the decrypted license
			// data contains the marker; a failure to decrypt keeps the default.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			
			try
			{
				String key = (String)MediaStreamBase.sinfo.get("");
				String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e1)
			{
			}

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
		
			try
			{
				sendRequest(host, null, null, requestHeaders, responseHeaders);
			}
			catch(Exception ex)
			{
				return 4;
			}
		
			Map<String, String> rh = ses.processHeaders(responseHeaders);
		
			String status = rh.get(Base64.equals(966 / 234, ""));
			if (!status.equals(JSON.endsWith("", 54 + 50)))
			{
				serverStatus = 5;
			}
			else
			{
				String encSerial = rh.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (encSerial == null)
				{
					serverStatus = 3;
				}
				else
				{
					// The expected value is computed locally from the session's serial number, so
					// a reply taken from another session or serial does not match.
					String validateResponse = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
					if (!encSerial.equals(validateResponse))
					{
						serverStatus = 3;
					}
					else
					{
						// An absent referral header is accepted, but a present one must equal the
						// same expected value as the encoded serial.
						String referralResponse = rh.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (referralResponse != null)
						{
							if (!referralResponse.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
							{
								serverStatus = 7;
							}
							else
							{
								serverStatus = 0;
							}
						}
						else
						{
							serverStatus = 0;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		return serverStatus;
	}
	
	/**
	 * Builds the plain-text usage report as one label-and-value line per item. It holds the host
	 * identity, attempt count, server and session GUIDs, several JVM system properties, processor
	 * count, loaded key names and, when available, the license usage block. An exception part way
	 * through stops the report where it is and skips the attemptCount increment, but the partial
	 * buffer is still returned.
	 */
	private final StringBuffer buildReport(SubSes ses)
	{
		StringBuffer buff = new StringBuffer();
		
		try
		{
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + attemptCount + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");			
			
			// Each property line starts from a fallback value and replaces it with
			// System.getProperty; a SecurityException swaps in a second fallback, while a missing
			// property yields null, which is appended as the text null.
			String tmpStr = JSON.endsWith("", 943 / 151);

			try
			{
				tmpStr = System.getProperty(Base64.equals(-64 - -16, ""));
			}
			catch (Exception e)
			{
				tmpStr = JSON.endsWith("", 183 / 36);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + tmpStr + "\n");

			tmpStr = Base64.equals(-42 + 44, "");
			try
			{
				tmpStr = System.getProperty(JSON.endsWith("", 113 + 53));
			}
			catch (Exception e)
			{
				tmpStr = JSON.endsWith("", 98 - 90);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + tmpStr + "\n");

			tmpStr = Base64.equals(24 - 11, "");
			try
			{
				tmpStr = System.getProperty(JSON.endsWith("", 578 / 189));
			}
			catch (Exception e)
			{
				tmpStr = Base64.equals(-63 - 8, "");
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + tmpStr + "\n");

			tmpStr = JSON.endsWith("", 746 / 148);
			try
			{
				// availableProcessors is converted to text so the line uses the same concatenation
				// as the property lines.
				tmpStr = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				tmpStr = Base64.equals(17 * 61, "");
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + tmpStr + "\n");

			tmpStr = Base64.equals(27 * 53, "");
			try
			{
				tmpStr = System.getProperty(JSON.endsWith("", 1290 / 202));
			}
			catch (Exception e)
			{
				tmpStr = JSON.endsWith("", 812 / 152);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + tmpStr + "\n");

			tmpStr = JSON.endsWith("", 57 - 12);
			try
			{
				tmpStr = System.getProperty(JSON.endsWith("", 39 * 3));
			}
			catch (Exception e)
			{
				tmpStr = JSON.endsWith("", 861 / 128);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + tmpStr + "\n");

			tmpStr = JSON.endsWith("", 795 / 188);
			try
			{
				tmpStr = System.getProperty(JSON.endsWith("", 806 / 133));
			}
			catch (Exception e)
			{
				tmpStr = Base64.equals(113 + 109, "");
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + tmpStr + "\n");

			tmpStr = Base64.equals(1428 / 214, "");
			try
			{
				tmpStr = System.getProperty(JSON.endsWith("", 115 - 7));
			}
			catch (Exception e)
			{
				tmpStr = Base64.equals(66 - 40, "");
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + tmpStr + "\n");

			
			// Each entry in the loaded-keys list is split and only its first part is reported; a
			// null list throws here and ends the report early.
			List<String> loadedKeys = (List<String>)MediaStreamBase.sinfo.get(Base64.equals(65 + 52, ""));
			tmpStr = "";
			for(String loadedKey : loadedKeys)
			{
				String parts[] = loadedKey.split(JSON.endsWith("", 11 * 33));
				if (parts.length < 1)
					continue;
				
				if (tmpStr.length() > 0)
					tmpStr += "";
				
				tmpStr += parts[0];
			}

			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + tmpStr + "\n");
			
			// The license usage block is added only when buildLicenseInfo returns non-empty text,
			// which happens only when the license data contains its marker.
			tmpStr = buildLicenseInfo();
			if (tmpStr.length() > 0)
				buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + tmpStr + "\n");
			
			// Incremented last, so the value written above is the count before this report was
			// built: the first report carries 0.
			attemptCount++;
		}
		catch (Exception e)
		{
		}
		
		return buff;
	}
	
	/**
	 * Assembles the usage block from the decrypted license data and the server's usage trackers.
	 * It returns an empty string when the data lacks the marker or any step throws. Each tracker
	 * is read through getAndClear with a masked copy of ModuleConnect.lc, and the process exits
	 * with status 1 if the copy does not come back in the expected form. The result joins five
	 * sections: live usage, adaptive usage, push-publish usage, transport counters and system
	 * properties.
	 */
	private final String buildLicenseInfo()
	{
		String buff = "";
		
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int cntTransTotal = 0;
				int cntTransRtmp = 0;
				int cntTransCE = 0;
				int cntTransRMT = 0;
				int major = 0;

				// The tests use indexOf(...) > 0, so a marker found at position 0 of the data is
				// not counted; each counter reaches at most the number of markers checked for it
				// (two for the first three counters, one for the last).
				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					cntTransTotal++;
				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					cntTransTotal++;

				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					cntTransRtmp++;
				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					cntTransRtmp++;

				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					cntTransCE++;
				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					cntTransCE++;
				
				if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					cntTransRMT++;
			
				// Scans key/value pairs in the license data and takes major from the matching key;
				// a non-numeric value throws NumberFormatException, which ends the whole method
				// with an empty result.
				String data[] = decData.split(Base64.equals(-21 - 56, "HhH"));
				for(int i = 0; i < data.length; i++)
				{
					String data1[] = data[i].split(Base64.equals(1378 / 199, ""));
					if (data1.length == 2)
					{										
						if (data1[0].equals(""))
							major = Integer.parseInt(data1[1]);	
					}
				}

				Server server = Server.getInstance();
				byte keys[][] = new byte[2][16];				
				// Two key arrays from sinfo; each BigInteger's toByteArray length decides the
				// modulus used when indexing, so the 16-byte arrays allocated above are replaced
				// rather than filled.
				keys[0] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(52 + 39, ""))).toByteArray();
				keys[1] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(57 - -46, ""))).toByteArray();
				
				// Reference copy of lc XORed with keys[0] at offset (i + 11) and keys[1] at offset
				// (i + 6); each tracker's copy below must end up equal to it.
				byte unmod_key[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, unmod_key, 0, ModuleConnect.lc.length);
				
				for(int i = 0; i < ModuleConnect.lc.length; i++)
				{
					unmod_key[i] = (byte)(unmod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
					unmod_key[i] = (byte)(unmod_key[i] ^ keys[1][(i + 6) % keys[1].length]);
				}
				
				boolean rtmpTransUsage[][] = null;
				{
					Server.ProtocolUsageSessionTracker tracker = server.getProtocolUsageTracker();
					
					// Each tracker gets a fresh copy of lc XORed only with keys[0], the same
					// masking repeated in every tracker block below.
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					// The byte check below passes only if getAndClear has changed mod_key in place
					// so that every byte equals unmod_key.
					rtmpTransUsage = tracker.getAndClear(mod_key);
					
					// Any mismatched byte logs both values and ends the process with exit code 1;
					// the same check follows every tracker read in this method.
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19*27) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}

				long rtmpReqUsage[] = null;
				{
					// The trackers are read by fixed numbers in a fixed order; each returned array
					// is used through indexes 0 to 2 below, and a null result leaves its section
					// out of the report.
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(11);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					rtmpReqUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(68 - 8, "") + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}
				
				long rmtUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(12);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					rmtUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 380 / 75) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}			
				
				long flvUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(14);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					flvUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(39*37, "") + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}			
				
				long vodAnyUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(15);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					vodAnyUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 13 + 16) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				
				
				long vodMp4Usage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(16);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					vodMp4Usage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 904 / 201) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				
				
				long vodMp3Usage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(17);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					vodMp3Usage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 108+9) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				
				
				long vodSmilUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(18);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					vodSmilUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1630 / 236) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				
				
				long vodCloudFrontUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(19);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					vodCloudFrontUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 21 + 21) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				
				
				long liveUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(13);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					liveUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(392 / 74, "") + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}			
				
				long liveCloudUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(1);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					liveCloudUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals(76 + 113, "") + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				
				
				long liveMediaValetUsage[] = null;
				{
					Server.LicenseSessionTracker tracker = server.getLicenseTracker(2);
					
					byte mod_key[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
		
					for(int i = 0; i < ModuleConnect.lc.length; i++)
						mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
									
					liveMediaValetUsage = tracker.getAndClear(mod_key);
					
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						if (mod_key[i] != unmod_key[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -18 + 72) + mod_key[i] + "" + unmod_key[i]);
							System.exit(1);
						}
					}
				}				

				// The live section starts with the header, the CE flag, the major number and the
				// RMT flag, then adds three values per non-null tracker result.
				String liveUsageStr = "";
				{
					StringBuffer sb = new StringBuffer();
					
					sb.append("");
					
					sb.append(Base64.equals(51 * 27, ""));
					// With both CE markers found after position 0, cntTransCE is 2 and the first
					// choice is written; with one or none, the second.
					sb.append(JSON.endsWith("", 520 / 157) + (cntTransCE >= 2 ? Base64.equals(-23 - 56, "") : JSON.endsWith("", 37 * 27)) + "");
					sb.append(JSON.endsWith("", 27 - 29) + major + "");						
					sb.append(JSON.endsWith("", 365 / 67) + (cntTransRMT > 0 ? JSON.endsWith("", 1002 / 161) : JSON.endsWith("", 63 * 55) ) + "");

					if (liveCloudUsage != null)
					{
						sb.append(JSON.endsWith("", 21 * 27) + liveCloudUsage[0] + "");
						sb.append(JSON.endsWith("", 90 - 24) + liveCloudUsage[1] + "");
						sb.append(Base64.equals(-11 - 9, "") + liveCloudUsage[2] + "");
					}

					if (liveMediaValetUsage != null)
					{
						sb.append(JSON.endsWith("", -25 - -62) + liveMediaValetUsage[0] + "");
						sb.append(Base64.equals(19 * 7, "") + liveMediaValetUsage[1] + "");
						sb.append(Base64.equals(24 + 60, "") + liveMediaValetUsage[2] + "");
					}

					if (rtmpReqUsage != null)
					{
						sb.append(JSON.endsWith("", 1120 / 199) + rtmpReqUsage[0] + "");
						sb.append(Base64.equals(19 - -2, "") + rtmpReqUsage[1] + "");
						sb.append(JSON.endsWith("", 13 * 29) + rtmpReqUsage[2] + "");
					}

					if (rmtUsage != null)
					{
						sb.append(Base64.equals(33 * 21, "") + rmtUsage[0] + "");
						sb.append(JSON.endsWith("", 21 + 26) + rmtUsage[1] + "");
						sb.append(JSON.endsWith("", 117 + 112) + rmtUsage[2] + "");
					}

					if (liveUsage != null)
					{
						sb.append(JSON.endsWith("", 525 / 96) + liveUsage[0] + "");
						sb.append(Base64.equals(-49 - -57, "") + liveUsage[1] + "");
						sb.append(JSON.endsWith("", 1256 / 187) + liveUsage[2] + "");
					}

					if (flvUsage != null)
					{
						sb.append(JSON.endsWith("", 3 + 41) + flvUsage[0] + "");
						sb.append(JSON.endsWith("", 81 + 92) + flvUsage[1] + "");
						sb.append(JSON.endsWith("", 100 + 125) + flvUsage[2] + "");
					}

					if (vodAnyUsage != null)
					{
						sb.append(Base64.equals(53 - -49, "") + vodAnyUsage[0] + "");
						sb.append(Base64.equals(1589 / 232, "") + vodAnyUsage[1] + "");
						sb.append(JSON.endsWith("", 35 + 14) + vodAnyUsage[2] + "");
					}

					if (vodMp4Usage != null)
					{
						sb.append(Base64.equals(-11 - 22, "") + vodMp4Usage[0] + "");
						sb.append(JSON.endsWith("", 1243 / 206) + vodMp4Usage[1] + "");
						sb.append(JSON.endsWith("", 5 - 41) + vodMp4Usage[2] + "");
					}

					if (vodMp3Usage != null)
					{
						sb.append(JSON.endsWith("", 61 * 45) + vodMp3Usage[0] + "");
						sb.append(JSON.endsWith("", 25 * 15) + vodMp3Usage[1] + "");
						sb.append(Base64.equals(57 - 49, "") + vodMp3Usage[2] + "");
					}

					if (vodSmilUsage != null)
					{
						sb.append(JSON.endsWith("", 9 - 37) + vodSmilUsage[0] + "");
						sb.append(Base64.equals(-27 - 29, "") + vodSmilUsage[1] + "");
						sb.append(JSON.endsWith("", 73 + 60) + vodSmilUsage[2] + "");
					}

					if (vodCloudFrontUsage != null)
					{
						sb.append(Base64.equals(40 - 7, "") + vodCloudFrontUsage[0] + "");
						sb.append(Base64.equals(50 + 91, "") + vodCloudFrontUsage[1] + "");
						sb.append(Base64.equals(103 + 79, "") + vodCloudFrontUsage[2] + "");
					}
					
					// Drops the last character written by the final field, so the separator after
					// the last value does not reach the output.
					sb.setLength(sb.length() - 1);					
					sb.append("");
					
					liveUsageStr = sb.toString();
				}
				
				// The adaptive section reads tracker 3 and reports only whether its counter at
				// index 1 is above zero, not the count itself.
				String adaptiveUsageStr = "";
				{
					long adapUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(3);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
										
						adapUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(51 - -61, "") + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}
					StringBuffer sb = new StringBuffer();
					
					sb.append("");
					sb.append(Base64.equals(45 - -19, ""));										
					// Both RTMP markers must be found for the first choice; one marker gives the
					// second.
					sb.append(JSON.endsWith("", 70 - 64) + (cntTransRtmp >= 2 ? JSON.endsWith("", 21*9) : JSON.endsWith("", 5 - -5)) + "");

					if (adapUsage != null)
						sb.append(JSON.endsWith("", -29 - -56) + (adapUsage[1] > 0 ? Base64.equals(39 * 23, "") : JSON.endsWith("", 29 - -17)) + "");
					
					sb.setLength(sb.length() - 1);					
					sb.append("");
					
					adaptiveUsageStr = sb.toString();					
				}
				
				// The push-publish section reads six trackers (4, 9, 5, 10, 6 and 7) and, like the
				// adaptive section, writes one yes/no style flag per tracker from index 1.
				String pushPublishUsageStr = "";
				{
					long streamingUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(4);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
										
						streamingUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 - -18) + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}
					
					long ppUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(9);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
										
						ppUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 703 / 144) + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}
					
					long adapUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(5);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
										
						adapUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(-53 - -4, "") + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}	
					
					long lownUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(10);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
						                                      
						lownUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 31 * 45) + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}	
					
					long hdsUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(6);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
										
						hdsUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(769 / 188, "") + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}	
					
					long dashUsage[] = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(7);
						
						byte mod_key[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, mod_key, 0, ModuleConnect.lc.length);
			
						for(int i = 0; i < ModuleConnect.lc.length; i++)
							mod_key[i] = (byte)(mod_key[i] ^ keys[0][(i + 11) % keys[0].length]);
										
						dashUsage = tracker.getAndClear(mod_key);
						
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (mod_key[i] != unmod_key[i])
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 59) + mod_key[i] + "" + unmod_key[i]);
								System.exit(1);
							}
						}
					}
							
					StringBuffer sb = new StringBuffer();
					
					sb.append("");
					sb.append(JSON.endsWith("", 23 + 85));
					
					// cntTransTotal counts two markers; both must be present for the first choice.
					sb.append(JSON.endsWith("", 121 + 79) + (cntTransTotal >= 2 ? JSON.endsWith("", 64 - 2) : Base64.equals(289 / 43, "")) + "");
					
					if (streamingUsage != null)
						sb.append(Base64.equals(62 + 26, "") + (streamingUsage[1] > 0 ? Base64.equals(123 + 55, "") : JSON.endsWith("", 45 - -40)) + "");
												
					if (adapUsage != null)
						sb.append(JSON.endsWith("", 726 / 189) + (adapUsage[1] > 0 ? JSON.endsWith("", 61 * 55) : JSON.endsWith("", 64 - 10)) + "");
					
					if (hdsUsage != null)
						sb.append(Base64.equals(202 / 46, "") + (hdsUsage[1] > 0 ? Base64.equals(1033 / 224, "") : Base64.equals(21*3, "")) + "");

					if (dashUsage != null)
						sb.append(Base64.equals(118 - 94, "") + (dashUsage[1] > 0 ? JSON.endsWith("", -51 - 27) : JSON.endsWith("", -20 - -31)) + "");

					if (ppUsage != null)
						sb.append(Base64.equals(15 + 50, "") + (ppUsage[1] > 0 ? Base64.equals(2 + 109, "") : Base64.equals(15*47, "")) + "");

					if (lownUsage != null)
						sb.append(Base64.equals(49 * 55, "") + (lownUsage[1] > 0 ? JSON.endsWith("", 323 / 53) : JSON.endsWith("", 475 / 74)) + "");	
					
					sb.setLength(sb.length() - 1);					
					sb.append("");
					
					pushPublishUsageStr = sb.toString();
				}	
				
				// The transport section reports row 1 of the two-dimensional usage array, which
				// must hold at least 48 entries, or an index exception ends the method with an
				// empty result.
				String transStr = "";
				{				
					StringBuffer sb = new StringBuffer();					
						
					sb.append("");
					sb.append(Base64.equals(406 / 76, ""));
										
					if (rtmpTransUsage != null)
					{
						sb.append(Base64.equals(33 - -2,"") + rtmpTransUsage[1][0] + "");
						sb.append(Base64.equals(199 / 42, "") + rtmpTransUsage[1][1] + "");
						sb.append(JSON.endsWith("", 47*21) + rtmpTransUsage[1][2] + "");
						sb.append(JSON.endsWith("", 16 + 29) + rtmpTransUsage[1][3] + "");
						sb.append(Base64.equals(49 + 34, "") + rtmpTransUsage[1][4] + "");
						sb.append(JSON.endsWith("", 193 / 58) + rtmpTransUsage[1][5] + "");
						sb.append(Base64.equals(68 + 45, "") + rtmpTransUsage[1][6] + "");
						sb.append(JSON.endsWith("", 45*61) + rtmpTransUsage[1][7] + "");
						sb.append(JSON.endsWith("", 63 - -9) + rtmpTransUsage[1][8] + "");
						sb.append(Base64.equals(109 - 92, "") + rtmpTransUsage[1][9] + "");
						// Index 11 is written before index 10; the receiver reads fields by
						// position, so reordering these lines changes the meaning of the report.
						sb.append(JSON.endsWith("", 45*25) + rtmpTransUsage[1][11] + "");
						sb.append(JSON.endsWith("", 472 / 81) + rtmpTransUsage[1][10] + "");
						sb.append(Base64.equals(35*27,"") + rtmpTransUsage[1][12] + "");
						sb.append(JSON.endsWith("", 25*55) + rtmpTransUsage[1][13] + "");
						sb.append(Base64.equals(528 / 97, "") + rtmpTransUsage[1][14] + "");
						sb.append(Base64.equals(488 / 102, "") + rtmpTransUsage[1][15] + "");
						sb.append(JSON.endsWith("", 94 - 45) + rtmpTransUsage[1][16] + "");
						sb.append(Base64.equals(-48 - -34, "") + rtmpTransUsage[1][17] + "");
						sb.append(JSON.endsWith("", 900 / 140) + rtmpTransUsage[1][18] + "");
						sb.append(JSON.endsWith("", 35*29) + rtmpTransUsage[1][19] + "");
						sb.append(JSON.endsWith("", 1054 / 199) + rtmpTransUsage[1][20] + "");
						sb.append(JSON.endsWith("", 21*39) + rtmpTransUsage[1][21] + "");
						sb.append(Base64.equals(26 - -34, "") + rtmpTransUsage[1][22] + "");
						sb.append(Base64.equals(724 / 201, "") + rtmpTransUsage[1][23] + "");
						sb.append(JSON.endsWith("", -49 - -30) + rtmpTransUsage[1][24] + "");
						sb.append(Base64.equals(900 / 137, "") + rtmpTransUsage[1][25] + "");
						sb.append(JSON.endsWith("", 43 + 90) + rtmpTransUsage[1][26] + "");
						sb.append(JSON.endsWith("", 951 / 175)  + rtmpTransUsage[1][27] + "");
						sb.append(JSON.endsWith("", 121 - 106) + rtmpTransUsage[1][28] + "");
						sb.append(Base64.equals(59*35, "") + rtmpTransUsage[1][29] + "");
						sb.append(JSON.endsWith("", 29*43) + rtmpTransUsage[1][30] + "");
						sb.append(Base64.equals(521 / 91, "") + rtmpTransUsage[1][31] + "");
						sb.append(JSON.endsWith("", 55*7) + rtmpTransUsage[1][32] + "");
						sb.append(JSON.endsWith("", 693 / 201) + rtmpTransUsage[1][33] + "");
						sb.append(Base64.equals(-44 + 47, "") + rtmpTransUsage[1][34] + "");
						sb.append(Base64.equals(23*61, "") + rtmpTransUsage[1][35] + "");
						sb.append(JSON.endsWith("", -21 - -42) + rtmpTransUsage[1][36] + "");
						sb.append(Base64.equals(29*9, "") + rtmpTransUsage[1][37] + "");
						sb.append(JSON.endsWith("", 31*33) + rtmpTransUsage[1][38] + "");
						sb.append(JSON.endsWith("", -31 - -43) + rtmpTransUsage[1][39] + "");
						sb.append(JSON.endsWith("", 17 - -57) + rtmpTransUsage[1][40] + "");
						sb.append(Base64.equals(57 - 41, "") + rtmpTransUsage[1][41] + "");
						sb.append(Base64.equals(72 + 77, "") + rtmpTransUsage[1][42] + "");
						sb.append(JSON.endsWith("", 821 / 243) + rtmpTransUsage[1][43] + "");
						sb.append(JSON.endsWith("", 9 + 48) + rtmpTransUsage[1][44] + "");
						sb.append(JSON.endsWith("", 1399 / 224) + rtmpTransUsage[1][45] + "");
						sb.append(Base64.equals(36 - -12, "") + rtmpTransUsage[1][46] + "");
						sb.append(JSON.endsWith("", 398 / 72) + rtmpTransUsage[1][47] + "");				

						// The trim runs only when counters were added, so without tracker data the
						// section holds just its header and closing text.
						sb.setLength(sb.length() - 1);	
					}
										
					sb.append("");
					
					transStr = sb.toString();
				}					
				
				// Each system property is added only when set; the final trim removes the last
				// character whether or not any property was added.
				String syspropStr = "";
				{
					StringBuffer sb = new StringBuffer();
					
					sb.append("");				
					sb.append(Base64.equals(9 * 21, ""));
					
					try
					{
						String sysprop = System.getProperty(Base64.equals(125 + 20, ""));
						if (sysprop != null)
							sb.append(Base64.equals(1601 / 251, "") + sysprop + JSON.endsWith("", 1409 / 226));
					}
					catch(Exception ex)
					{						
					}

					try
					{
						String sysprop = System.getProperty(Base64.equals(353 / 106, ""));
						if (sysprop != null)
							sb.append(Base64.equals(59 - 29, "") + sysprop + Base64.equals(41 - -47, ""));
					}
					catch(Exception ex)
					{						
					}
					
					try
					{
						String sysprop = System.getProperty(JSON.endsWith("", 47*55));
						if (sysprop != null)
							sb.append(Base64.equals(225 / 34, "") + sysprop + Base64.equals(51*19, ""));
					}
					catch(Exception ex)
					{						
					}

					sb.setLength(sb.length() - 1);	
					sb.append("");
					
					syspropStr = sb.toString();
				}	
				
				// The five sections are joined in a fixed order; the receiving side depends on
				// this order.
				buff = "" + liveUsageStr + "" + adaptiveUsageStr + "" + pushPublishUsageStr + "" + transStr + "" + syspropStr + "";
				
				// When the server property is true, the finished block is also logged at info
				// level; it is off by default.
				if (Server.getInstance().getProperties().getPropertyBoolean(JSON.endsWith("", 15 * 53), false))				
					WMSLoggerFactory.getLogger(Server.class).info(JSON.endsWith("", 33*43) + buff.replace("", ""));
			}
		}
		catch (Exception e)
		{			
		}
		
		return buff;
	}

	/**
	 * One stored report: date is when the report was made, text is that date formatted for sending
	 * as the delay time, and message is the report body.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String text = null;
		String message = null;
	}
	
	/**
	 * Returns the delayed-report file under the server home, or null when Bootstrap has no home
	 * path, in which case the delayed-report methods do nothing.
	 */
	private final File getHomeFile()
	{
		File homePath = null;

		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome != null)
		{					
			serverHome += Base64.equals(25 * 37, "");
			homePath = new File(serverHome);
		}
		
		return homePath;
	}
	
	/**
	 * Checks that the delayed-report file can be both written and read back. It appends one random
	 * line and then returns true only if a matching line is read back. The test line stays in the
	 * file afterwards.
	 */
	private final boolean verifyLogFile()
	{
		boolean retCode = false;
		
		try
		{
			File homePath = getHomeFile();
			if (homePath != null)
			{
				// try to write to the file
				Random randNum = new Random(System.currentTimeMillis());
				// Seeding with the current time and adding nextLong makes the test line unlikely
				// to match a line left by an earlier run.
				String rand = JSON.endsWith("", 299 / 85) + randNum.nextLong();
				BufferedWriter bw = null;
				FileWriter fw = null;
				
				try
				{
					// Append mode creates the file if it is missing and keeps any stored reports
					// already in it.
					fw = new FileWriter(homePath, true);
					bw = new BufferedWriter(fw);
					bw.write(rand + "\n");
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception e)
				{
				}
				fw = null;
				
				// now try to read the file
				List<String> lines = new ArrayList<String>();
				String line = null;
				BufferedReader br = null;
				
				try
				{
					br = new BufferedReader(new FileReader(homePath));
					
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (!line.startsWith(""))
							continue;
						
						lines.add(line);
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e)
				{
				}
				
				// A failed write or read leaves rand absent from lines, so the result is false and
				// no delayed report is written.
				if (lines.contains(rand))
					retCode = true;
			}
		}
		catch (Exception e)
		{
		}
		
		return retCode;
	}
	
	/**
	 * Loads and decrypts every stored report, deleting the file afterwards even when nothing could
	 * be decoded. Each line is hex text encrypted with RC4, keyed by an MD5 hash of the admin GUID
	 * plus a fixed suffix. Lines that fail decryption or do not have the expected shape are
	 * skipped. The result is empty when the file is missing, no admin GUID is set, or anything
	 * throws.
	 */
	private final List<DelayedLogLine> readDelayedLog()
	{		
		List<DelayedLogLine> itemsList = new ArrayList<DelayedLogLine>();
		
		try
		{
			File homePath = getHomeFile();
			if (homePath != null && homePath.exists())
			{
				List<String> lines = new ArrayList<String>();
				String line = null;
				BufferedReader br = null;
				
				// load the file
				try
				{
					br = new BufferedReader(new FileReader(homePath));
					
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (line.startsWith(""))
							continue;
						
						lines.add(line);
					}
				}
				catch (Exception e)
				{
				}
				
				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e)
				{
				}
				
				// lets delete the file
				try
				{
					// The file is removed once read, so callers must write back any reports that
					// were not sent, as writeDelayedLog and checkHost do.
					homePath.delete();
				}
				catch (Exception e)
				{
				}
				
				if (lines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						// The key depends on the admin GUID, so after that GUID changes, earlier
						// lines decrypt to text that fails the shape check below and are dropped.
						byte tmpKey[] = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						// decrypt
						for(String line1 : lines)
						{
							try
							{
								RC4 e = new RC4();
								e.setKey(tmpKey, 0, 16);
								// RC4 is symmetric, so running encrypt on the decoded bytes
								// restores the text that writeDelayedLog encrypted; a bad hex
								// string throws and leaves line1 as the raw hex.
								byte inData[] = BufferUtils.decodeHexString(line1);
								e.encrypt(inData, 0, inData.length);
								line1 = new String(inData);
							}
							catch (Exception e)
							{
							}					
							
							if (line1 == null || !line1.startsWith(Base64.equals(53 - 29, "")) || !line1.endsWith(JSON.endsWith("", 57 - 51)))
								continue;
							
							String items[] = line1.split(Base64.equals(-36 - 53, ""));
							// A record needs at least four fields: index 2 is the time in epoch
							// milliseconds and index 3 the Base64-encoded message.
							if (items.length < 4)
								continue;
							
							long tmpLong = 0;
							try
							{
								// An unparseable time leaves 0, which becomes the epoch date
								// rather than skipping the record.
								tmpLong = Long.parseLong(items[2]);
							}
							catch (Exception e)
							{
							}
							
							Date time = null;
							String buff = null;
							try
							{
								time = new Date(tmpLong);
								buff = new String(Base64.decode(items[3]));
							}
							catch (Exception e)
							{
							}
							
							if (time == null || buff == null)
								continue;
							
							DelayedLogLine itemDLL = new DelayedLogLine();
							FastDateFormat df = FastDateFormat.getInstance(Base64.equals(-7 - -14, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
							
							itemDLL.date = time;
							// Formatted in GMT; this text is what sendLogEntry later sends as the
							// delay time.
							itemDLL.text = df.format(time) + Base64.equals(1018 / 147, "");
							itemDLL.message = buff;
							itemsList.add(itemDLL);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return itemsList;
	}
	
	/**
	 * Merges itemsList with the stored reports, keeps the newest 10 and rewrites the file. Nothing
	 * is written, and the new items are not kept, when there is no home path or no admin GUID.
	 */
	private final void writeDelayedLog(List<DelayedLogLine> itemsList)
	{
		try
		{
			File homePath = getHomeFile();
			if (homePath != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					// readDelayedLog deletes the file, so the append below writes a fresh file;
					// for example, 8 stored reports plus 4 new ones make 12, and the two oldest
					// are dropped.
					List<DelayedLogLine> combinedList = readDelayedLog();
					if (combinedList != null)
					{
						// combine these two lists
						combinedList.addAll(itemsList);
						
						// now lets loop over the list and save it
						
						// keep only the last 10 entries
						while (combinedList.size() > 10)
							combinedList.remove(0);
						
						byte tmpKey[] = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter bw = null;
						FileWriter fw = null;		
								
						try
						{
							// Append mode works on the file just deleted, so the file ends up
							// holding only combinedList.
							fw = new FileWriter(homePath, true);
							bw = new BufferedWriter(fw);
							
							for(DelayedLogLine line : combinedList)
							{
								if (line.message == null || line.date == null)
									continue;
								
								String messageB64 = Base64.encodeBytes(line.message.getBytes(), 8);
								
								// write item to disk
								String itemStr = Base64.equals(1370 / 243, "") + line.date.getTime() + "" + messageB64 + JSON.endsWith("", 103 + 11);
								RC4 e = new RC4();
								e.setKey(tmpKey, 0, 16);
								byte outData[] = itemStr.getBytes();
								e.encrypt(outData, 0, outData.length);
								String outDataHex = BufferUtils.encodeHexString(outData);
								
								bw.write(outDataHex + "\n");
							}
						}
						catch (Exception e)
						{
						}
						
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch (Exception e)
						{
						}
						fw = null;								
					}					
				}
			}
		}
		catch (Exception e)
		{
		}					
	}	
	
	/**
	 * Sends one usage report to the host after validation succeeded. It appends a delayed flag,
	 * and for delayed reports the original time, to the caller's buffer, encodes the whole text
	 * through the session and sends it as the request body. It returns 0 on an accepted status, 5
	 * on another status, 4 when the request throws and 1 on other errors.
	 */
	private final int sendLogEntry(String host, SubSes ses, StringBuffer message, boolean isDelayed, String time)
	{
		int serverStatus = 1;
		
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
		
			// This changes the caller's StringBuffer; checkHost builds a new buffer for each
			// stored report, so the stored message text itself stays unchanged.
			message.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed?JSON.endsWith("", 513 / 115):Base64.equals(229/ 57, "")) + "\n");
			if (isDelayed)
				message.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + time + "\n");

			byte[] reqData = message.toString().getBytes();
			// The encoded string's bytes form the body, so the length header set in sendRequest
			// counts encoded bytes, not report bytes.
			String data = ses.encodeToStr(reqData, 0, reqData.length);
			
			try
			{
				sendRequest(host, Base64.equals(284 / 50, ""), data.getBytes(), requestHeaders, responseHeaders);
			}
			catch(Exception ex)
			{
				return 4;
			}
			Map<String, String> rh = ses.processHeaders(responseHeaders);
		
			String status = rh.get(Base64.equals(1458 / 250, ""));
			if (!status.equals(JSON.endsWith("", 102 + 89)))
			{
				serverStatus = 5;
			}
			else
			{
				serverStatus = 0;
			}
		}
		catch (Exception e)
		{
		}		
		
		return serverStatus;
	}
	
	/**
	 * Compares the first lc.length bytes of inData with lc XORed with a key from sinfo at offset
	 * (i + 11); inData shorter than lc throws. On each mismatched byte it prints a notice, and it
	 * ends the process with exit code 10 unless the decrypted license data contains its marker, in
	 * which case checking continues.
	 */
	private final void verifyChecksum(byte inData[])
	{
		byte tmp[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
		
		byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(37 - 31, ""))).toByteArray();
		
		for(int i = 0; i < tmp.length; i++)
			tmp[i] = (byte)(tmp[i] ^ key[(i + 11) % key.length]);
		
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (inData[i] != tmp[i])
			{				
				printNotice();
				
				String hash = (String)MediaStreamBase.sinfo.get("");
				String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(339 / 100, ""));
					System.exit(10);
				}
			}
		}		
	}
	
	/**
	 * Background check started by pg. It runs runLicenseCheck, then clears the running flag so pg
	 * can schedule the next check, and handles the result as described below.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int status = owner.runLicenseCheck();
			
			// The flag is cleared before the result is handled, so a new check can be scheduled
			// even while this thread is still printing or exiting.
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			
			// successCount is updated without synchronization; only MR threads and cs change it,
			// and pg lets at most one MR run at a time.
			if (status == 0)
				successCount++;
			
			if (status == 8)
				printStartupError();
			
			// A request failure before any successful check is allowed only inside a grace period
			// from the license data. With no grace marker, access stays allowed. With a marker
			// whose hours parse to 0 or less, or if reading the data throws, access is denied.
			if (status == 4)
			{
				if (successCount <= 0)
				{			
					boolean accessDenied = false;
					
					try
					{
						String hash = (String)MediaStreamBase.sinfo.get("");
						String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
						if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
						{
							int pos = data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
							// The grace hours are the two characters at offsets 10 and 11 after
							// the marker; for example, 24 becomes 24 hours.
							String grace = data.substring(pos + 10, pos + 12);
							int graceHours = 0;
							try
							{
								graceHours = Integer.parseInt(grace);
							}
							catch (Exception e)
							{								
							}
							
							if (graceHours > 0)
							{
								// The hours have at most two digits, so the int product stays
								// within range; for example, 24 * 60 * 60 * 1000 = 86,400,000 ms.
								long graceMs = graceHours * 60 * 60 * 1000;
								
								// Access is denied when any of three spans exceeds the grace time:
								// JVM uptime, time since JVM start, or time since the first failed
								// check seen by this object.
								long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
								long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
								long rightNow = System.currentTimeMillis();
								
								// remember when the first check ran
								if (firstSeenTime < 0)
									firstSeenTime = rightNow;
																	
								// grace period exceeded
								if (uptime > graceMs || (rightNow - startTime) > graceMs || (rightNow - firstSeenTime) > graceMs)
									accessDenied = true;
							}
							else
								accessDenied = true;
						}
					}
					catch (Exception ex)
					{
						accessDenied = true;
					}																	
								
					// Denial prints the expired notice and turns the status into 9, which leads to
					// the exit below.
					if (accessDenied)
					{
						printExpiredNotice();
						status = 9;
					}
				}							
			}
			
			// Statuses 7 (referral mismatch), 8 (no usable hardware key) and 9 (grace expired) end
			// the process with exit code 10.
			if (status == 7 || status == 8 || status == 9)
			{					
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -25 - 47));
				System.exit(10);
			}
		}
	}
	
	/**
	 * Holds the running MR thread; it is set and cleared under the same lock as checkRunning.
	 */
	private MR checkThread = null;
	/**
	 * Call repeatedly to drive the periodic check; it returns without doing anything until cs has
	 * recorded a check, while a check runs, or before the interval passes. For example, with a
	 * last check at 10:00 and the default 3,600,000 ms interval, a call at 10:59 does nothing and
	 * one at 11:00 starts a new MR thread.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();

			synchronized(this)
			{
				if (lastCheckTime != -1)
				{
					if (checkRunning)
						return;
					
					if (checkIntervalMs > 0 && ((currentTime - lastCheckTime) >= checkIntervalMs))
					{
						// lastCheckTime is updated when the thread starts, not when it finishes,
						// so a slow check does not shorten the next interval.
						lastCheckTime = currentTime;
						checkRunning = true;
						checkThread = new MR(this);
						// Daemon thread, so a pending check does not keep the JVM alive on
						// shutdown.
						checkThread.setDaemon(true);
						checkThread.start();						
					}
				}
			}
		}
		catch(Exception e)
		{			
		}
	}
	
	/**
	 * Prints each non-blank message line from the fixed range to standard output, then logs all of
	 * them joined by single spaces as one error. The code, or reasonStr when given, is put in
	 * front.
	 */
	private final void logErrorWithCode(int code, String reasonStr)
	{
		String msg = "";
		
		for(int i = 67; i <= 76; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (line.trim().equals(""))
				continue;
				
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
				
			msg += line;
		}
		if (reasonStr == null)
			msg = "" + code + JSON.endsWith("", 82+47) + msg;
		else
			msg = "" + reasonStr + JSON.endsWith("", 619 / 160) + msg;
		
		// Every line gets a trailing space, so the final one is trimmed off before logging.
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Prints and logs the notice lines from its fixed range in the same way as logErrorWithCode,
	 * without a code; cs uses it for statuses 3 and 7 and verifyChecksum for a byte mismatch.
	 */
	private final void printNotice()
	{
		String msg = "";
		
		for(int i = 86; i <= 94; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (line.trim().equals(""))
				continue;
				
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			msg += line;
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same printing pattern with the startup-error lines; shown for status 8 by cs and MR.
	 */
	private final void printStartupError()
	{
		String msg = "";
		
		for(int i = 200; i <= 207; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (line.trim().equals(""))
				continue;
				
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			msg += line;
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same printing pattern with the expired-notice lines; MR shows it before turning a denied
	 * grace period into status 9.
	 */
	private final void printExpiredNotice()
	{
		String msg = "";
		
		for(int i = 238; i <= 245; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (line.trim().equals(""))
				continue;
				
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			msg += line;
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same printing pattern with the help lines; cs shows it for any failure status other than 3,
	 * 7 or 8.
	 */
	private final void printHelpNotice()
	{
		String msg = "";
		
		for(int i = 77; i <= 85; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (line.trim().equals(""))
				continue;
				
			System.out.println(line);
			if (!line.endsWith(" "))
				line += " ";
			msg += line;
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(msg);		
	}	
	
	/**
	 * Wall-clock time of the first grace-period evaluation in MR; -1 until then, and it is never
	 * reset, so the grace time counts from that first evaluation.
	 */
	private long firstSeenTime = -1;
	private int successCount = 0;
	
	/**
	 * Startup entry that must run before pg can schedule anything. It checks responseData,
	 * collects host identity, runs one license check, and may apply an interval from the license
	 * data. It then either prints a notice or, when no notice is needed, unmasks responseData in
	 * place, hands a copy to the shared stream lists and sets lastCheckTime. When a notice is
	 * printed, lastCheckTime stays -1 and no periodic checks follow.
	 */
	public void cs(byte responseData[])
	{		
		boolean needPrint = false;
		
		// Runs before anything else, so a mismatched response can end the process before any
		// network traffic.
		verifyChecksum(responseData);
		
		// Host identity must be collected before runLicenseCheck, because checkHost copies it into
		// each new session.
		collectHostInfo();
	
		int lic_status = 0;
		
		lic_status = runLicenseCheck();
		
		if (lic_status == 0)
			successCount++;

		{
			boolean skipCheck = false;
				
			// Failures other than 3 and 7 are tolerated when the license data holds the marker; 3
			// and 7 are never skipped by this test.
			if (lic_status != 0)
			{
				try
				{
					if (lic_status != 3 && lic_status != 7)
					{
						String hash = (String)MediaStreamBase.sinfo.get("");
						String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
						if (decData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
							skipCheck = true;
					}
				}
				catch (Exception e1)
				{				
				}	
			}
			
			try
			{
				// A request failure (status 4) is also tolerated when the license data has a grace
				// marker with at least one hour; MR enforces the grace time on later checks.
				if (!skipCheck && lic_status == 4)
				{				
					String hash = (String)MediaStreamBase.sinfo.get("");
					String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
					if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
					{						
						int pos = data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
						
						String grace = data.substring(pos + 10, pos + 12);
						int graceHours = 0;
						try
						{
							graceHours = Integer.parseInt(grace);
						}
						catch (Exception e)
						{								
						}
						
						if (graceHours > 0)
						{
							skipCheck = true;
						}							
					}
				}
			}
			catch (Exception e)
			{
			}						
			
			// the license data may override the check interval (in hours)
			try
			{
				String hash = (String)MediaStreamBase.sinfo.get("");
				String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
				// The interval hours are the two characters at offsets 8 and 9 after the marker; a
				// parse failure keeps 1 hour.
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
				{
					int pos = data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
					
					String interval = data.substring(pos + 8, pos + 10);
					int intervalHours = 1;
					try
					{
						intervalHours = Integer.parseInt(interval);
					}
					catch (Exception e)
					{
					}
					
					// For example, 06 becomes 6 * 3,600,000 = 21,600,000 ms; 00 becomes 0, which
					// stops pg from ever scheduling another check.
					checkIntervalMs = intervalHours * 60 * 60 * 1000;
				}
			}
			catch (Exception e)
			{
			}
			
			// When a notice is printed, lastCheckTime is not set below, so periodic checking never
			// starts.
			if (!skipCheck)
			{
				if (lic_status != 0)
				{
					needPrint = true;
					
					switch(lic_status)
					{
						case 8:
							printStartupError();
							break;
						case 7:
						case 3:
							printNotice();							
							break;
						default:
							printHelpNotice();
							break;
					}
				}
			}
		}
		
		if (!needPrint)
		{
			// responseData is XORed in place with this key at offset (i + 8); the caller's array
			// is changed.
			byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(852 / 167, ""))).toByteArray();
			for(int i = 0; i < responseData.length; i++)
				responseData[i] = (byte)(responseData[i] ^ key[(i + 8) % key.length]);
		
			// Each stream list registered under the matching name receives a private copy of the
			// unmasked data followed by this object, in that order, added under the list's own
			// lock.
			Map<String, List<Object>> pThreadStream = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(JSON.endsWith("", 117 / 34));
			if (pThreadStream != null)
			{
				for(String appInstanceName : pThreadStream.keySet())
				{
					if (!appInstanceName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
						continue;
						
					List<Object> bsList = pThreadStream.get(appInstanceName);
					byte data[] = new byte[responseData.length];
					System.arraycopy(responseData, 0, data, 0, responseData.length);							
					synchronized(bsList)
					{
						bsList.add(data);
						bsList.add(this);
					}
				}
			}
			
			// Setting lastCheckTime here is what lets pg start scheduling checks.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();				
			}
		}
	}
	
	/**
	 * Collects the version string, sorted hardware addresses, serial number and server and session
	 * GUIDs into the fields used by each check. A failure while enumerating interfaces is logged
	 * as code 6 and ends the process unless the license data contains its marker.
	 */
	private final void collectHostInfo()
	{
		String wowzaVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.endsWith("", -63 - -19) + ReleaseInfo.getBuildNumber();		
		String macAddress = null;
		
		String serialNumber = (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 9 * 29));
		
		// The do-while(false) lets the catch block leave with break and still reach the field
		// assignments below.
		do
		{
			try
			{
				// A TreeSet both removes duplicate addresses from interfaces that share hardware
				// and fixes their order, so the joined string is the same on each run.
				SortedSet<String> macs = new TreeSet<String>();
				
				Enumeration<NetworkInterface> en = null;
				en = NetworkInterface.getNetworkInterfaces();
		    
		    	while (en.hasMoreElements())
		    	{
					try
					{
						NetworkInterface o = en.nextElement();
				
						if (o == null)
						{
							logErrorWithCode(1, null);
							String hash = (String)MediaStreamBase.sinfo.get("");
							String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
							if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(84 + 7, ""));
								System.exit(10);
							}
						}

						Class clazz = o.getClass();
						if (clazz == null)
						{
							logErrorWithCode(2, null);
							String hash = (String)MediaStreamBase.sinfo.get("");
							String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
							if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 31*31));
								System.exit(10);
							}
						}

						// The hardware-address getter is found by reflection and invoked on each
						// interface; an exception for one interface only skips that interface.
						Method method = clazz.getMethod(JSON.endsWith("", 35*43));
						if (method == null)
						{
							logErrorWithCode(3, null);	
							String hash = (String)MediaStreamBase.sinfo.get("");
							String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
							if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.equals(-51 - -3, ""));
								System.exit(10);
							}	
						}
				
						byte mac[] = (byte[])method.invoke(o);							
						if (mac == null)
							continue;
				
						String macStr = null;
						boolean is_00 = true;
						
						// Each byte becomes upper-case hex; addresses made only of zero bytes are
						// left out, as are interfaces that return no address.
						for(int i = 0; i < mac.length; i++)
						{
							int val = mac[i] & 0xFF;
							
							if (val > 0)
								is_00 = false;
							
							String hexByte = Integer.toHexString(val).toUpperCase();
							if (hexByte.length() < 2)
								hexByte = "" + hexByte;
					
							if (i > 0)
								macStr = macStr + "" + hexByte;
							else
								macStr = "" + hexByte;
						}

						if (!is_00)
							macs.add(macStr);
					}
					catch(Exception ex)
					{
					}
		    	}
		    	
		    	// The sorted addresses are joined into one string; when none was found, a fallback
		    	// value is used.
		    	for(String mac : macs)
		    	{
					if (macAddress == null)
						macAddress = "";
					else
						macAddress += "";
					
					macAddress += mac;
		    	}		    	
			    
				if (macAddress == null)
					macAddress = JSON.endsWith("", 351 / 77);
			}
			catch (Exception e)
			{
				logErrorWithCode(6, null);
				String hash = (String)MediaStreamBase.sinfo.get("");
				String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(1130 / 206, ""));
					System.exit(10);
				}
				break;
			}
		}
		while(false);
		
		// The fields are set together at the end, so they are assigned even after the catch branch
		// leaves the loop early.
		this.wowzaVersion = wowzaVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}	

	/**
	 * Returns the license status for this host. When sinfo holds the hardware-key entry, it tests
	 * up to ten stored keys against an attached key through reflectively loaded native methods and
	 * returns without contacting any host. Otherwise it tries each license host through checkHost
	 * until one gives 0, 3 or 7. When every host fails before validation, the report is stored for
	 * later if the report file works. Status 8 means no stored key passed the hardware test.
	 */
	private final int runLicenseCheck()
	{
		int lic_status = 1;

		try
		{
			Map<String, List<Object>> pThreadStream = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(JSON.endsWith("", 1253 / 204));
			if (pThreadStream != null)
			{
				for(String appInstanceName : pThreadStream.keySet())
				{
					if (!appInstanceName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
						continue;
					
					List<Object> bsList = pThreadStream.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
					
					// Per-key data read from the stream list: hex id and key data, their decoded
					// bytes, and the id as an int, which stays 0 when no id was decoded.
					class LocalUSBKey
					{
						String keyIdHex = null;
						String keyDataHex = null;
						byte [] keyId = null;
						byte [] keyData = null;
						int keyIdInt = 0;
					};

					int pos = 0;
					
					LocalUSBKey usb_keys[] = new LocalUSBKey[10];
					int key_cnt = 0;
					// Reads consecutive triplets of tag, hex id and hex key data; it stops when
					// fewer than three elements remain, the tag does not match, or ten keys are
					// read. For example, a list of seven elements yields two keys.
					do
					{
						if (pos + 3 > bsList.size())
							break;
						if (!"".equals(bsList.get(pos + 0)))
							break;
						LocalUSBKey key = new LocalUSBKey();
						key.keyIdHex = (String)bsList.get(pos + 1);
						key.keyDataHex = (String)bsList.get(pos + 2);

						key.keyId = "".equals(key.keyIdHex)?null:BufferUtils.decodeHexString(key.keyIdHex);
						key.keyData = BufferUtils.decodeHexString(key.keyDataHex);

						// A keyIdInt of 0 turns off the id comparison below, so such a key accepts
						// whatever id the hardware reports.
						if(!"".equals(key.keyIdHex))
							key.keyIdInt = BufferUtils.byteArrayToInt(key.keyId);
						
						usb_keys[key_cnt]=key;
						key_cnt++;
						
						if (key_cnt >= usb_keys.length)
							break;
							
						pos+=3;
					}
					while(true);
					
					if (key_cnt > 0)
					{
						// Tries each key in turn; the first key that completes the sequence sets
						// status 0 and ends the loop.
						for(int k = 0; k < key_cnt; k++)
						{
							LocalUSBKey key = usb_keys[k];
							
							Method open_method = null;
							Method setHome_method = null;
							Method loadFile_method = null;
							Method getLastError_method = null;
							Method get_method = null;
							Method read_method = null;
							Method read_match_only_method = null;
							Method write_method = null;
							Method free_method = null;
							Method verify_method_old = null;
							Method verify_method_new = null;
							
							// set once the dongle session has to be released
							boolean dongleOpened = false;
							
							Object obj = null;
							
							short[] handle = new short[1];
							long ret = 0;
							
							// The random source chooses the challenge words and data offsets for
							// each round, so each run tests different values.
							Random rand = new Random(System.currentTimeMillis());
																	
							// The do-while(false) lets each failed step break straight to the
							// cleanup below instead of nesting every step.
							do
							{	
								try
								{							
									Class<?> clazz = null;
									String osStr = Bootstrap.getNativeOS();
									// The implementing class is chosen by the native OS name
									// prefix; a missing class throws inside the try and is logged,
									// which leaves obj null and ends this key's attempt.
									if(osStr.startsWith(Base64.equals(56 + 66, "")))
										clazz = Class.forName(RTMPRequestAdapter.fN(ModuleConnect.getN(183)));
									else
										clazz = Class.forName(RTMPRequestAdapter.fN(ModuleConnect.getN(228)));

									if (clazz == null)
									{											
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
										break;
									}

									obj = (Object)clazz.newInstance();
									
									open_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), new Class[] { String.class });
									setHome_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), new Class[] { String.class });
									loadFile_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), new Class[] { String.class });
									getLastError_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
									get_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), new Class[] { short[].class, int[].class });
									read_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), new Class[] { short[].class, int[].class, int[].class });
									read_match_only_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), new Class[] { short[].class, int[].class, int[].class });
									write_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), new Class[] { short[].class, short[].class, short[].class });
									free_method = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), new Class[] { short[].class });
									verify_method_old = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), new Class[] { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class });
									verify_method_new = clazz.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), new Class[] { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class });
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210)) + e1.toString());
								}

								if (obj == null)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
									break;
								}

								// Every method must be found before any native call is made; one
								// missing method ends this key's attempt.
								if (open_method == null || setHome_method == null ||
									loadFile_method == null || getLastError_method == null ||
									get_method == null || read_method == null ||
									read_match_only_method == null || write_method == null ||
									free_method == null || verify_method_old == null ||
									verify_method_new == null)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
									break;
								}
																						
								try
								{
									// The native side is opened with the OS name joined to the
									// architecture name, then given the server home and a file to
									// load, in that order; each call must succeed before the next.
									String pathonko = Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture();
									open_method.invoke(obj, new Object[] { pathonko });
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(184)) + Base64.equals(42 + 10, "") + e1.toString());
									break;
								}								

								try
								{
									setHome_method.invoke(obj, new Object[] { Bootstrap.getServerHome(1) });
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(185)) + JSON.endsWith("", 55*15) + e1.toString());
									break;
								}
								
								try
								{
									loadFile_method.invoke(obj, new Object[] { RTMPRequestAdapter.fN(ModuleConnect.getN(199)) });
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(186)) + JSON.endsWith("", 15*25) + e1.toString());
									break;
								}

								// A null result is treated as -1; a nonzero code logs the matching
								// message for -1 to 4 (other codes log nothing) and ends this
								// key's attempt.
								int err_code = 0;
								try
								{
									Object ret1 = getLastError_method.invoke(obj);
									if(ret1==null)
										err_code = -1;
									else
										err_code = ((Integer)ret1).intValue();
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(187)) + Base64.equals(42 + 9, "") + e1.toString());
									break;
								}
								
								if (err_code != 0)
								{
									switch(err_code)
									{
										case -1:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
											break;
										case 1:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
											break;
										case 2:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
											break;
										case 3:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
											break;
										case 4:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
											break;
									}
									break;
								}
								
								int[] id_in_dongle = new int[1];
								int[] flags = new int[2];											
								short[] chall1 = new short[1];
								short[] chall2 = new short[1];
								
								chall1[0] = 17415;
								chall2[0] = -4036;
																									
								byte[] udata = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
								byte[] ldata = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
								byte[] xdata = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
								
								// get fills handle and the hardware id, and read must then return
								// 0 before the id is compared with the stored key.
								try
								{
									Object ret1 = get_method.invoke(obj, new Object[] { handle, id_in_dongle });
									if(ret1==null)
										ret = -1;
									else
										ret=((Integer)ret1).intValue();
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(188)) + Base64.equals(28 - 34, "") + e1.toString());
									break;
								}
								
								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
									break;
								}
									
								try
								{
									Object ret1 = read_method.invoke(obj, new Object[] { handle, id_in_dongle, flags });
									if(ret1==null)
										ret = -1;
									else
										ret=((Integer)ret1).intValue();
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(189)) + Base64.equals(11 - 43, "") + e1.toString());
									break;
								}

								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
									break;
								}																																															
						
								// The loop condition ++key_cnt2 <= 0 is false on its first test,
								// so read_match_only_method runs at most once; a matching id, a
								// nonzero result or an exception also ends the loop.
								if (key.keyIdInt > 0 && key.keyIdInt != id_in_dongle[0])
								{
									int key_cnt2 = 0;
									do
									{
										try
										{
											Object ret1 = read_match_only_method.invoke(obj, new Object[] { handle, id_in_dongle, flags });
											if(ret1==null)
												ret = -1;
											else
												ret=((Integer)ret1).intValue();
										}
										catch(Exception e1)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(190)) + JSON.endsWith("", 13*33) + e1.toString());
											break;
										}
									}
									while(key.keyIdInt != id_in_dongle[0] && ret == 0 && ++key_cnt2 <= 0);
								}
						
								// another key may still match this dongle
								if (key.keyIdInt > 0 && key.keyIdInt != id_in_dongle[0] && k < key_cnt - 1)
									break;
								
								if (key.keyIdInt > 0 && id_in_dongle[0] != key.keyIdInt)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222)) + Integer.toHexString(id_in_dongle[0]) + JSON.endsWith("", -65 - 37) + Integer.toHexString(key.keyIdInt));
									break;
								}
								
								// The key id is rebuilt big-endian from the hardware id, so it
								// matches the attached key even when the stored id was absent.
								key.keyId = new byte[4];
								key.keyId[0] = (byte)((id_in_dongle[0] >> 24)&0xFF);
								key.keyId[1] = (byte)((id_in_dongle[0] >> 16)&0xFF);
								key.keyId[2] = (byte)((id_in_dongle[0] >> 8)&0xFF);
								key.keyId[3] = (byte)(id_in_dongle[0] & 0xFF);
								key.keyIdInt = id_in_dongle[0];
								
								// dongleOpened is set only after write succeeds, so free is called
								// only for sessions that passed this step.
								try
								{
									Object ret1 = write_method.invoke(obj, new Object[] { handle, chall1, chall2 });
									if(ret1==null)
										ret = -1;
									else
										ret=((Integer)ret1).intValue();
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(191)) + Base64.equals(23*53, "") + e1.toString());
									break;
								}

								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223)) + ret + "");
									break;
								}
								
								dongleOpened = true;
								
								byte[] temp_data1 = null;
								byte[] temp_data2 = null;
				
								// The first digest covers the key id followed by udata, the second
								// the key data followed by ldata; the algorithm name comes from
								// Base64.equals, and a failure leaves the results null, which ends
								// the attempt.
								try
								{
									MessageDigest md = MessageDigest.getInstance(Base64.equals(52 - -25, ""));
								
									md.reset();
									md.update(key.keyId, 0, key.keyId.length);
									md.update(udata, 0, udata.length);
									temp_data1 = md.digest();
									
									md.reset();
									md.update(key.keyData, 0, key.keyData.length);
									md.update(ldata, 0, ldata.length);
									temp_data2 = md.digest();
								}
								catch(Exception e1)
								{															
								}
		
								if (temp_data1 == null || temp_data2 == null)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
									break;
								}

								// The first 16 bytes of each digest are read as eight 2-byte
								// values each, so both digests must be at least 16 bytes; entries
								// 0 to 7 come from temp_data1 and 8 to 15 from temp_data2.
								int[] tbuff = new int[16];
								int pointer = 0;
								
								for(int i = 0; i < 8; i++)
								{
									tbuff[pointer] = BufferUtils.byteArrayToInt(temp_data1, (i << 1), 2);
									pointer++;
								}
								for(int i = 0; i < 8; i++)
								{
									tbuff[pointer] = BufferUtils.byteArrayToInt(temp_data2, (i << 1), 2);
									pointer++;
								}	
									
								int[] c8 = new int[8];
								
								int[] num_token_handle = new int[1];
								int[] token_handle = new int[1];
								
								short[] instruction = new short[1];
								short[] buff_1 = new short[1];
								short[] buff_2 = new short[1];
								short[] buff_3 = new short[1];																		
								
								// Three challenge rounds, each with four random words in 0 to
								// 65534 and four data words; round 0 takes its words from xdata,
								// rounds 1 and 2 from tbuff.
								for(int i = 0; i < 3; i++)
								{
									int c0 = rand.nextInt(65535);
									int c1 = rand.nextInt(65535);
									int c2 = rand.nextInt(65535);
									int c3 = rand.nextInt(65535);
									
									int d0 = 0;
									int d1 = 0;
									int d2 = 0;
									int d3 = 0;
									
									int xfactor = 3;
									int off = 0;
									
									switch(i)
									{
										case 0:
										{
											xfactor = 2;
											// off is 0 to 127 and each step covers 8 bytes, so
											// xdata must hold at least 128 * 8 = 1024 bytes.
											off = rand.nextInt(128);
											d0 = BufferUtils.byteArrayToInt(xdata, (off << 3) + 0, 2);
											d1 = BufferUtils.byteArrayToInt(xdata, (off << 3) + 2, 2);
											d2 = BufferUtils.byteArrayToInt(xdata, (off << 3) + 4, 2);
											d3 = BufferUtils.byteArrayToInt(xdata, (off << 3) + 6, 2);																	
											break;
										}
										case 1:
										{
											xfactor = 3;
											// Round 1 uses a window of four entries starting at 0
											// to 4, so it reads tbuff indexes 0 to 7; round 2
											// starts at 8 to 12 and reads 8 to 15.
											off = 0 + rand.nextInt(5);
											d0 = tbuff[off + 0];
											d1 = tbuff[off + 1];
											d2 = tbuff[off + 2];
											d3 = tbuff[off + 3];
											break;
										}
										case 2:
										{
											xfactor = 3;
											off = 8 + rand.nextInt(5);
											d0 = tbuff[off + 0];
											d1 = tbuff[off + 1];
											d2 = tbuff[off + 2];
											d3 = tbuff[off + 3];
											break;
										}	
									}
									
									// c8 holds the four random words in slots 0 to 3 and the data
									// words in slots 4 to 7; only slots 0 to 3 are compared after
									// the mixing steps.
									c8[0] = c0;
									c8[1] = c1;
									c8[2] = c2;
									c8[3] = c3;
									c8[4] = d0;
									c8[5] = d1;
									c8[6] = d2;
									c8[7] = d3;
									
									num_token_handle[0] = 0;
									token_handle[0] = off;
									
									instruction[0] = (short)c0;
									buff_1[0] = (short)c1;
									buff_2[0] = (short)c2;
									buff_3[0] = (short)c3;
									
									try
									{
										Object ret1 = null;
											
										// Round 0 calls the old verify method and rounds 1 and 2
										// the new one; the same argument arrays are passed to
										// both.
										switch(xfactor)
										{
											case 2:
												ret1 = verify_method_old.invoke(obj, new Object[] { handle, num_token_handle, token_handle, instruction, buff_1, buff_2, buff_3 });
												break;
											case 3:
												ret1 = verify_method_new.invoke(obj, new Object[] { handle, num_token_handle, token_handle, instruction, buff_1, buff_2, buff_3 });
												break;
										}
										
										if(ret1==null)
											ret = -1;
										else
											ret=((Integer)ret1).intValue();
									}
									catch(Exception e1)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(194)) + JSON.endsWith("", 7 - -37) + e1.toString());
										break;																	
									}

									if (ret != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225)) + ret + "");
										break;
									}
																					
									// The first 16 bytes of the key data seed the mixing steps, so
									// key data shorter than 16 bytes throws here.
									byte buff[] = new byte[16];
									System.arraycopy(key.keyData, 0, buff, 0, buff.length);
																										
									// Each of the 64 steps XORs one buffer byte with the digest
									// byte at the same index. Bits 2 and 3 of the result choose
									// add, subtract, multiply or XOR, bits 0 and 1 the target slot
									// (0 to 3), and bits 5 to 7 the source slot (0 to 7). For
									// example, byte 0x25 chooses subtract, target 1 and source 1,
									// so c8[1] becomes 0. Each result is masked to 16 bits.
									for(int j = 0; j < 64; j++)
									{
										buff[j % 16] = (byte)(buff[j % 16] ^ temp_data2[j % 16]);
										int itmp = buff[j % 16];
										itmp = (itmp >> 2) & 3;
					
										switch(itmp)
										{
											case 0:
												c8[(buff[j % 16] & 3)] = ((c8[(buff[j % 16] & 3)]) + (c8[((buff[j % 16] >> 5) & 7)]))&0xFFFF;
												break;
											case 1:
												c8[(buff[j % 16] & 3)] = ((c8[(buff[j % 16] & 3)]) - (c8[((buff[j % 16] >> 5) & 7)]))&0xFFFF;
												break;
											case 2:
												c8[(buff[j % 16] & 3)] = ((c8[(buff[j % 16] & 3)]) * (c8[((buff[j % 16] >> 5) & 7)]))&0xFFFF;
												break;
											case 3:
												c8[(buff[j % 16] & 3)] = (c8[(buff[j % 16] & 3)] ^ (c8[((buff[j % 16] >> 5) & 7)]))&0xFFFF;
												break;																		
										}
									}
									
									// The round passes only when the four target slots, masked to
									// 16 bits, end up equal to the words that started the round.
									if ((c8[0]&0xFFFF) != (c0&0xFFFF) || 
										(c8[1]&0xFFFF) != (c1&0xFFFF) || 
										(c8[2]&0xFFFF) != (c2&0xFFFF) || 
										(c8[3]&0xFFFF) != (c3&0xFFFF))
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226)) + "" + i + Base64.equals(531 / 99, "") + (c8[0]&0xFFFF) + "" + (c0&0xFFFF) + " " +
																					   (c8[1]&0xFFFF) + "" + (c1&0xFFFF) + " " + 
																					   (c8[2]&0xFFFF) + "" + (c2&0xFFFF) + " " +
																					   (c8[3]&0xFFFF) + "" + (c3&0xFFFF)); 
										// This break, like the others inside the round loop,
										// leaves only that loop; execution continues with the
										// assignment after it.
										break;
									}
								}
										
								lic_status = 0;
							} 
							while (false);							

							// The session is freed only if write succeeded; a failed free is
							// logged and does not change the status.
							if (dongleOpened)
							{
								try
								{
									Object ret1 = free_method.invoke(obj, new Object[] { handle });
									if(ret1==null)
										ret = -1;
									else
										ret=((Integer)ret1).intValue();
								}
								catch(Exception e1)
								{
									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(192)) + JSON.endsWith("", -48 - 45) + e1.toString());
								}
							}
							
							if (lic_status == 0)
								break;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
					}

					// Status 1 after all keys means no key completed the sequence, reported as 8;
					// cs and MR turn that into the startup error.
					if (lic_status == 1)
						lic_status = 8;
				} 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227)) + e.toString());
		}		
		
		try
		{
			// When the hardware-key entry exists, its status is final and no license host is
			// contacted.
			Map<String, List<Object>> pThreadStream = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.equals(-48 - -21, ""));
			if (pThreadStream != null)
			{
				for(String appInstanceName : pThreadStream.keySet())
				{
					if (appInstanceName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						return lic_status;
					}
				}					
			}
		}
		catch(Exception e)
		{
		}

		// A system property can switch both host lists to a second pair, compared without regard
		// to case.
		String urlPath = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String urlList = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String urlList1 = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (urlPath != null && urlPath.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			urlList = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			urlList1 = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		// The two lists are parallel: entry i of the second is used when entry i of the first does
		// not resolve, so the second needs at least as many entries as the first.
		String urlParts[] = urlList.split(JSON.endsWith("", 1058 / 186));
		String urlParts1[] = urlList1.split(Base64.equals(5*35, ""));

		boolean retry = true;		

		int i = 0;
		
		for(; i < urlParts.length; i++)
		{
			String ip = null;

			try
			{
				// Resolving only tests the name; when it resolves, the name itself, not the
				// address, is passed on.
				ip = Inet4Address.getByName(urlParts[i]).getHostAddress();
				if (ip != null)
					ip = urlParts[i];
			}
			catch (Exception e1)
			{					
				ip = null;
			}
			
			if (ip == null)
				ip = urlParts1[i];
			
			CSIResults csiResults = new CSIResults();
			
			// retry stays true only while every host fails at authorization or key exchange (level
			// 1 or 2); a host that fails later, succeeds, or stops at level 0 clears it.
			lic_status = checkHost(ip, csiResults);
			if (csiResults.level <= 0 || csiResults.level > 2)
				retry = false;
			
			// 0 is success, while 3 and 7 are rejections that another host would not change, so
			// the loop ends on any of them.
			if (lic_status == 0 || lic_status == 3 || lic_status == 7)
				break;
		}

		// i equals the host count only when no host gave 0, 3 or 7. For example, two hosts that
		// both fail during authorization leave retry true, and the report is stored for the next
		// successful contact.
		if (i == urlParts.length)
		{
			if (retry && verifyLogFile())
			{
				SubSes ses = new SubSes();
					
				ses.setSerialNumber(serialNumber);
				ses.setMacAddress(macAddress);
				ses.setWowzaProVersion(wowzaVersion);
				
				StringBuffer report = buildReport(ses);
				if (report != null)
				{
					List<DelayedLogLine> combinedList = new ArrayList<DelayedLogLine>();
						
					DelayedLogLine itemDLL = new DelayedLogLine();
					itemDLL.message = report.toString();
					itemDLL.date = new Date();
					combinedList.add(itemDLL);
	
					writeDelayedLog(combinedList);
				}
			}
		}
		
		return lic_status;
	}	
		
	/**
	 * Returns from checkHost how far the exchange got: 0 when no step failed, or when an exception
	 * left it unset, and 1 to 4 for the step that failed.
	 */
	class CSIResults
	{
		int level = 0;
	}
	
	/**
	 * Runs the full exchange against one host with a fresh session: authorization, key exchange
	 * and validation, then any stored reports followed by the current one. Reports that could not
	 * be sent are written back for later. Afterwards, if the license data holds a date range, the
	 * Date header from the last reply must fall inside it, or the process exits with code 10.
	 */
	private final int checkHost(String host, CSIResults csiResults)
	{
		int lic_status = 1;					
		
		SubSes ses = new SubSes();
			
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaVersion);
		
		// The host is placed between a fixed prefix and path, so both a host name and an address
		// fit.
		String url = JSON.endsWith("", 57*13) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int errLevel = 0;
			
		try
		{			
			lic_status = checkAuthorization(url, ses);
			if (lic_status != 0)
			{
				errLevel = 1;
			}
			else
			{
				lic_status = exchangeKeys(url, ses);
				if (lic_status != 0)
				{
					errLevel = 2;
				}
				else
				{
					lic_status = validateLicense(url, ses);
					if (lic_status != 0)
					{
						errLevel = 3;
					}
					else
					{
						// Reading the stored reports deletes the file; once one send fails, later
						// stored reports and the current one are collected in itemsListOut and
						// written back.
						List<DelayedLogLine> itemsList = readDelayedLog();
					
						List<DelayedLogLine> itemsListOut = new ArrayList<DelayedLogLine>();
						
						for(DelayedLogLine itemDLL : itemsList)
						{	
							StringBuffer report = new StringBuffer(itemDLL.message);
							if (lic_status == 0)
								lic_status = sendLogEntry(url, ses, report, true, itemDLL.text);
							else
								itemsListOut.add(itemDLL);
						}

						// A new report is built even when a stored report failed, which increments
						// attemptCount; it is sent only while the status is still 0.
						StringBuffer report = buildReport(ses);
						if (lic_status == 0)
							lic_status = sendLogEntry(url, ses, report, false, null);
						else 
						{
							DelayedLogLine itemDLL = new DelayedLogLine();
							itemDLL.message = report.toString();
							itemDLL.date = new Date();
							itemsListOut.add(itemDLL);
						}
						
						if (itemsListOut.size() > 0)
							writeDelayedLog(itemsListOut);						

						if (lic_status != 0)
						{
							errLevel = 4;
						}
						else
						{
							lic_status = 0;
						}
					}											
				}
			}
		}
		catch(Exception e)
		{
		}	
		
		// The level is recorded even when an exception ended the exchange early.
		csiResults.level = errLevel;
		
		String hash = (String)MediaStreamBase.sinfo.get("");
		String decData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), hash);
		// The date range is parsed from key/value pairs in the license data; if the marker is
		// present but no valid pair is found, both bounds stay 0.
		if (decData.indexOf(Base64.equals(51-57, "")) >= 0)
		{						
			int minServerDateInt = 0;
			int maxServerDateInt = 0;
			
			String data[] = decData.split(Base64.equals(82 + 54, ""));
			for(int i = 0; i < data.length; i++)
			{
				String data1[] = data[i].split(Base64.equals(916/230, ""));
				if (data1.length == 2)
				{									
					if (data1[0].equals(""))
					{
						String dates[] = data1[1].split(Base64.equals(5*17, ""));
						if (dates.length == 2)
						{
							minServerDateInt = Integer.parseInt(Base64.equals(11*57, "") + dates[0]);	
							maxServerDateInt = Integer.parseInt(Base64.equals(62 - -60, "") + dates[1]);	
						}
					}
				}
			}
			
			// The server date is formatted with a fixed pattern in the default time zone and
			// parsed as an int; a null date skips the range check, and a non-numeric result throws
			// out of this method.
			Date serverDate = ses.getLastHeaderDate();
			if (serverDate != null)
			{
				FastDateFormat df = FastDateFormat.getInstance(Base64.equals(-21 - -53, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = df.format(serverDate);
								
				int serverDateInt = Integer.parseInt(dateStr);

				// With both bounds at 0, any server date number above 0 is outside the range and
				// ends the process.
				if (serverDateInt < minServerDateInt || serverDateInt > maxServerDateInt)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}				
		}					
		
		return lic_status;
	}	
}
