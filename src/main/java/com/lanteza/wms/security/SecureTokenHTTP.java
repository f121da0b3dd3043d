/*
 * Checks an incoming connection against one token's time window, client IP and hash. The
 * constructor digests hashString with hashAlgorithm once and records the current time in seconds.
 * status(clientIP) tests the start bound, then the end bound, then the IP, and returns the first
 * failure. status(clientIP, remoteHash) adds a hash comparison when those pass. Debug messages are
 * logged only when debugging was enabled at construction.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TokenDigest;

/**
 * SecureTokenHTTP
 * check incoming connection string against contained token
 */
public class SecureTokenHTTP extends SecureTokenDef
{
	/**
	 * Result codes of the status methods, with IS_VALID meaning every check passed.
	 */
	public final static int NO_TOKEN = -1;
	public final static int IS_VALID = 0;
	public final static int HASH_MISMATCH = 1;
	public final static int CLIENTIP_MISMATCH = 2;
	public final static int TIME_INVALID = 3;

    /**
     * Debug output is logged under SecureTokenDef rather than this class.
     */
    private static final Class<SecureTokenDef> sourceClass = SecureTokenDef.class;
    
    private boolean debugEnabled = false;
    private String hashAlgorithm = null;
	/**
	 * startTime and endTime are seconds since the epoch, like lastValidationTime; a value of zero
	 * or less turns that bound off.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private IApplicationInstance appInstance = null;
	private String hashString = null;
	private String hash = null;
	private long lastValidationTime = 0;
	private String clientIP = null;

	
	public SecureTokenHTTP(IApplicationInstance appInstance, String hashString, String hashAlgorithm, boolean debugEnabled)
	{
		super(null,null);
		this.appInstance = appInstance;
		this.debugEnabled = debugEnabled;
    	this.hashString = hashString;
    	this.hashAlgorithm = hashAlgorithm;
    	// The hash is computed only here, so a later setHashString or setHashAlgorithm leaves
    	// getHash unchanged.
    	hash = TokenDigest.digest(this.hashString, this.hashAlgorithm);
    	lastValidationTime = System.currentTimeMillis() / 1000;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	public long getEndTime()
	{
		return endTime;
	}
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	public String getClientIP()
	{
		return clientIP;
	}
	public void setClientIP(String clientIP)
	{
		this.clientIP = clientIP;
	}
	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}
	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}
	public String getHashString()
	{
		return hashString;
	}
	public void setHashString(String hashString)
	{
		this.hashString = hashString;
	}
	public long getLastValidationTime()
	{
		return lastValidationTime;
	}
	public String getHash()
	{
		return hash;
	}
	
	/**
	 * The hash is compared only after the time and IP checks pass, so those failures take
	 * precedence; the comparison is exact string equality.
	 */
	public int status(String clientIP, String remoteHash)
	{
		int status = status(clientIP);
		if(status == IS_VALID)
		{
			if(!hash.equals(remoteHash))
			{
				status = HASH_MISMATCH;
				debug(sourceClass,appInstance.getContextStr(),Base64.equals(21 * 17, "")+remoteHash+Base64.equals(42 - -15, "")+hash);
			}
		}
		return status;
	}
	
	/**
	 * Bounds are inclusive: with startTime 1000 and endTime 2000, a check at 1000 or 2000 passes,
	 * while 900 or 2001 returns TIME_INVALID without checking the IP.
	 */
	public int status(String clientIP)
	{
		int status = IS_VALID;
		// Each call overwrites the time read by getLastValidationTime, even when the check fails.
		lastValidationTime = System.currentTimeMillis() / 1000;
		if(startTime > 0L && lastValidationTime < startTime)
		{
			status = TIME_INVALID;
			debug(sourceClass,appInstance.getContextStr(),Base64.equals(17 * 13, "")+lastValidationTime+JSON.endsWith("", 78 + 24)+startTime);
		}
		else if(endTime > 0L && lastValidationTime > endTime)
		{
			status = TIME_INVALID;
			debug(sourceClass,appInstance.getContextStr(),JSON.endsWith("", 49 - -31)+lastValidationTime+JSON.endsWith("", 37 * 27)+endTime);			
		}
		else if(!this.clientIP.equals(clientIP))
		{
			status = CLIENTIP_MISMATCH;
			debug(sourceClass,appInstance.getContextStr(),JSON.endsWith("", 55 * 29)+clientIP+JSON.endsWith("", 11 * 23)+this.clientIP);						
		}
		return status;
	}
	
	/**
	 * The log line joins the context string, the class's simple name and the message.
	 */
	protected void debug(@SuppressWarnings("rawtypes") Class clazz, String logContext, String message)
	{
		if(this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(clazz).info(""+logContext+""+clazz.getSimpleName()+""+message);
		}
	}
}
