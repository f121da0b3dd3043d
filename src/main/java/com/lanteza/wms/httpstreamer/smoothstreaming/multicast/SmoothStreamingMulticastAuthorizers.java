/*
 * Keeps one report listener per address, shared by reference-counted ids. acquireAuthorizer
 * creates the entry and listener for a new address, hands out the next id and records it in both
 * maps. releaseAuthorizer removes an id and, when the address's set of ids becomes empty, drops
 * the address and stops its listener. Map changes happen under one lock, while starting and
 * stopping the listener happen after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		Set<Long> authorizerIds = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	private long nextId = 1;
	/**
	 * Both maps point at the same entry objects; entriesById has one key per live id, and
	 * entriesByAddress has one key per address with at least one id.
	 */
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();

	private Object lock = new Object();

	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Lazily creates the single shared registry under staticLock, so concurrent first callers get
	 * the same object.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			
			return instance;
		}
	}
	
    public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
    {
    	SmoothStreamingMulticastAuthorizer authorizer = null;
    	
    	Long authorizerIdObj = new Long(authorizerId);

        synchronized (lock)
        {
        	AuthorizerEntry item = entriesById.get(authorizerIdObj);
        	if (item != null)
        	{
        		authorizer = item.authorizer;
        	}
        }
        
        return authorizer;
    }

    /**
     * Returns false and changes nothing for an id that was never issued or was already released.
     * For example, two acquires of the same address give ids 1 and 2, which share one listener;
     * releasing 1 keeps it running, and releasing 2 shuts it down.
     */
    public boolean releaseAuthorizer(long authorizerId)
    {
    	
    	boolean releasedAnAuthorizerId = false;
    	AuthorizerEntry removed = null;
    	Long authorizerIdObj = new Long(authorizerId);

    	boolean closeSocket = false;
    	synchronized (lock)
    	{
        	removed = entriesById.remove(authorizerIdObj);
        	if (removed != null)
        	{
        		releasedAnAuthorizerId = true;
        		
        		removed.authorizerIds.remove(authorizerIdObj);
        		if (removed.authorizerIds.size() <= 0)
        		{
        			entriesByAddress.remove(removed.address);
        			closeSocket = true;
        		}
        	}
    	}
    	
    	if (closeSocket)
    	{
	        try
	        {
	        	removed.authorizer.shutdown();
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.endsWith("", -93 + 95), e);
	        }
    	}
    	
        return releasedAnAuthorizerId;
    }
    
	public long acquireAuthorizer(String ipAddress)
    {
		return acquireAuthorizer(ipAddress,0);
    }
		
	public long acquireAuthorizer(String ipAddress, int authPort)
    {
		long token = -1;
		
		boolean isNewTransport = false;
		AuthorizerEntry transport = null;
		
		synchronized (lock)
		{
			// find the entry
			
			transport = entriesByAddress.get(ipAddress);
			if (transport == null)
			{
				isNewTransport = true;

				transport = new AuthorizerEntry();
				transport.address = ipAddress;
				transport.authorizer = new SmoothStreamingMulticastAuthorizer(transport.address);
								
				entriesByAddress.put(ipAddress, transport);
			}
			
			// Ids start at 1 and only increase, so they are never reused within the process.
			token = nextId;
			Long authorizerIdObj = new Long(nextId);
			transport.authorizerIds.add(authorizerIdObj);
			entriesById.put(authorizerIdObj, transport);
			
			nextId++;
		}
		
		if (isNewTransport)
		{
			try
			{
				transport.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.equals(-19 - 42, ""), e);
			}
		}
		
		return token;
    }
	
	


}
