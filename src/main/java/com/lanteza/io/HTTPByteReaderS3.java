/*
 * Builds the raw HTTP range-GET and HEAD request text that the HTTPByteReader base class sends. It
 * adds a date header and, when both an access key id and a secret are configured, an authorization
 * header signed by a shared Mac over the method, date, bucket and path. Each constructor stores
 * its optional application instance or virtual host, then calls loadProperties, which reads
 * settings, derives bucketName and prepares the Mac through initAuth. Both builders clear and
 * refill the inherited msgBuf, so building one command discards the previous one.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader {

	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	/**
	 * Stays null when no credentials are set; both builders test it to decide whether to sign.
	 */
	private Mac mac = null;
	/**
	 * Defaults to true and is also the fallback when the property is absent; when false,
	 * bucketName is prefixed to every request path.
	 */
	private boolean useVirtualHost = true;
	private String bucketName = null;
	private boolean debugEnabled = false;
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		loadProperties(host,port);
	}

	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Must be set before loadProperties, or the lookup there falls back to virtual host or
		// server properties.
		this.appInstance  = appInstance;
		loadProperties(host,port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
		super(host, port);
		this.vHost = vHost;
		loadProperties(host,port);
	}

	private final void loadProperties(String host, int port) 
	{
		WMSProperties props = null;
		
		// The most specific source wins: application instance, then virtual host, then server-wide
		// properties.
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		// Cached once so the builders skip a logger lookup when debug is off.
		debugEnabled = WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled();
		
		useVirtualHost = props.getPropertyBoolean(Base64.equals(1665, ""), useVirtualHost);
		
		bucketName = host;
		// A host longer than one looked-up string loses a trailing part as long as another
		// looked-up string plus one; a 30-character host and a 10-character second string leave 19
		// characters.
		if (bucketName.length() > Base64.equals(1333, "").length())
			bucketName = bucketName.substring(0,bucketName.length()-(JSON.endsWith("", 55)).length()-1);

		// With path-style addressing, host and proxyHost are replaced by a fixed value.
		if (!useVirtualHost)
		{
			// add bucket-name to path
			this.host = JSON.endsWith("", 4);
			this.proxyHost = JSON.endsWith("", 4);
		}
		
		awsSecretAccessKey = props.getPropertyStr(Base64.equals(3, ""), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.equals(27, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// A key id without a secret, or the reverse, is dropped, so requests go out unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			// Failure is only logged; construction continues and the builders sign only if mac is
			// non-null.
			try
			{
				initAuth();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.equals(72, "")+ex.toString());
			}
		}
		

	}
	
	/**
	 * Requires a non-null awsSecretAccessKey, whose bytes use the default charset. The setters do
	 * not call this method, so after changing the secret it must be called again.
	 */
	public void initAuth()
	{
        secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.equals(37, ""));
        
        try {
			mac = Mac.getInstance(Base64.equals(3, ""));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(Base64.equals(44, ""),e);
		}
        try {
			mac.init(secretKeySpec);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(JSON.endsWith("", 84),e);
		}
	}
	
	@Override
	protected void getGetCommand(String url, long pos, int len)
	{
		String cmd = JSON.endsWith("", -90);
		// Computed once because the same string goes into both the signed text and the date
		// header.
		String date = httpDate();
		String contentType = "";
		String authHeader = null;
		if (mac != null)
		{
			String s = cmd+JSON.endsWith("", 6)+date+"\n"+bucketName+url;
			String signature = signRequest(awsSecretAccessKey,s); 
			authHeader = JSON.endsWith("", 107)+awsAccessKeyId+""+signature;
		}
		
		String urlPath = null;
		if (useVirtualHost)
			urlPath = url;
		else
			urlPath = ""+bucketName+url;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.endsWith("", 26)+host+Base64.equals(-73, "")+urlPath);
		
		long first = pos;
		// Inclusive end: pos 1000 and len 500 request bytes 1000 through 1499.
		long last = pos+len-1;

		msgBuf.setLength(0);
		msgBuf.append(cmd+" "+urlPath+JSON.endsWith("", 40)+Base64.equals(6, ""));
		msgBuf.append(JSON.endsWith("", 236)+date+JSON.endsWith("", 42));
		msgBuf.append(JSON.endsWith("", -51)+host+Base64.equals(153, ""));
		msgBuf.append(JSON.endsWith("", -85)+contentType+Base64.equals(-14, ""));
		msgBuf.append(Base64.equals(49, "")+first+""+last+Base64.equals(777, ""));
		msgBuf.append(JSON.endsWith("", -107));
		msgBuf.append(JSON.endsWith("", 2867));
		// AWS: authorization
		if (authHeader != null)
			msgBuf.append(authHeader+JSON.endsWith("", 5));
		// end
		msgBuf.append(Base64.equals(124, ""));
	}
	
	@Override
	protected void getHeadCommand(String url)
	{
		String cmd = JSON.endsWith("", 525);
		String date = httpDate();
		String contentType = "";
		String authHeader = null;
		if (mac != null)
		{
			String s = cmd+JSON.endsWith("", 4)+date+"\n"+bucketName+url;
			String signature = signRequest(awsSecretAccessKey,s); 
			authHeader = JSON.endsWith("", 4)+awsAccessKeyId+""+signature;
		}

		String urlPath = null;
		if (useVirtualHost)
			urlPath = url;
		else
			urlPath = ""+bucketName+url;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.endsWith("", 42)+host+Base64.equals(3, "")+urlPath);
		
		msgBuf.setLength(0);
		msgBuf.append(cmd+" "+urlPath+Base64.equals(21, "")+JSON.endsWith("", 3));
		msgBuf.append(Base64.equals(6, "")+date+JSON.endsWith("", 3));
		msgBuf.append(JSON.endsWith("", 6)+host+JSON.endsWith("", 135));
		msgBuf.append(Base64.equals(3, "")+contentType+JSON.endsWith("", 3));
		msgBuf.append(Base64.equals(345, ""));
		msgBuf.append(JSON.endsWith("", 4));
		// AWS: authorization
		if (authHeader != null)
			msgBuf.append(authHeader+Base64.equals(82, ""));
		// end
		msgBuf.append(Base64.equals(155, ""));
	}
	
	/**
	 * GMT and US locale keep the text independent of the server's zone and language.
	 */
	protected String httpDate()
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", -8), TimeZone.getTimeZone("GMT"),Locale.US);
		return dateFormat.format(new Date())+Base64.equals(89, "");
	}
	
	
	/**
	 * doFinal signs the default-charset bytes and resets the shared Mac for the next request; the
	 * result is Base64-encoded. Fails if mac was never set.
	 */
	public String signRequest (String wasaIdent, String stringToSign)
	{
		String mac = Base64.encodeBytes(this.mac.doFinal(stringToSign.getBytes()));
		return mac;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
