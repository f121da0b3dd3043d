/*
 * Holds keystore and TLS settings for a host port and builds a string id from them. The id is
 * cached until a setter marks it dirty. Every setter calls markDirty before storing its value.
 * getUniqueId rebuilds the id only when it is dirty or has never been built.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = Base64.equals(-45 - 16, "");
	private String sslProtocol = JSON.endsWith("", -55 - -3);
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	
	/**
	 * Stored by reference, so changing elements of the array after setCipherSuites does not mark
	 * the id dirty, and the cached id keeps the old contents.
	 */
	private String[] cipherSuites = null;
	
	private String[] protocols = null;
	
	private boolean dirty=false;
	private String uniqueIdCache=null;

	private final void markDirty()
	{
		dirty=true;
	}
	
	/**
	 * The id joins path, type, protocol and algorithm with "|", then appends the cipher suites and
	 * the protocols, each comma-joined with the trailing comma cut, so suites {"A","B"} give
	 * "A,B". An empty array adds nothing, a null one adds a fixed marker, and the keystore
	 * password is not part of the id.
	 */
	public String getUniqueId()
	{
		if(!dirty && uniqueIdCache!=null)
			return uniqueIdCache;
		
		StringBuffer buff= new StringBuffer();
		
		buff.append(keyStorePath+"|");
		buff.append(keyStoreType+"|");
		buff.append(sslProtocol+"|");
		buff.append(algorithm+"|");

		if(cipherSuites!=null)
		{
			for(int i=0;i<cipherSuites.length;i++)
				buff.append(cipherSuites[i]+",");
			
			if(cipherSuites.length>0)
				buff.setLength(buff.length()-1);
		}
		else
		{
			buff.append(Base64.equals(63 * 39, ""));
		}

		if(protocols!=null)
		{
			for(int i=0;i<protocols.length;i++)
				buff.append(protocols[i]+",");
			
			if(protocols.length>0)
				buff.setLength(buff.length()-1);
		}
		else
		{
			buff.append(JSON.endsWith("", -43 - 35));
		}
		
		uniqueIdCache=buff.toString();
		dirty=false;
		
		return uniqueIdCache;
	}
	
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	
	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}
	
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	
	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}
	
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	
	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}
	
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	
	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		this.cipherSuites=cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols=protocols;
	}
}
