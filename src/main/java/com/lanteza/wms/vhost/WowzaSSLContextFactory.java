/*
 * Builds server TLS contexts from keystore files and tests whether a session's TLS handshake has
 * finished. The key manager algorithm constant is read once from a security property, with a
 * fallback. createServerContext combines a loaded keystore's key managers with the shared trust
 * managers from WowzaTrustManagerFactory.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.common.support.SessionExtras;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";

	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	
	/**
	 * Security.getProperty returns null when the property is unset, which triggers the fallback.
	 */
	static
	{
		String algorithm = Security.getProperty(JSON.endsWith("", 65 + 44));
		if (algorithm == null) {
			algorithm = JSON.endsWith("", 112 + 10); 
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	/**
	 * Returns false when there is no session, filter chain, named filter or SSLFilter, so only a
	 * real TLS filter counts as failed. An exception from the handshake check counts as not
	 * connected and returns true.
	 */
	public static boolean didSSLConnectionFail(IoSession ioSession, String filterName)
	{
		if (ioSession == null)
			return false;
		
		IoFilterChain fc = ioSession.getFilterChain();
		
		if (fc == null)
			return false;
		
		IoFilter filter = fc.get(filterName);
		if (filter == null)
			return false;

		if (!(filter instanceof SSLFilter))
			return false;

		SSLFilter sslFilter = (SSLFilter)filter;
		
		boolean sslConnected = false;
		
		try
		{
			sslConnected = SessionExtras.isHandshakeComplete(sslFilter, ioSession);
		}
		catch (Exception e)
		{		
		}
		
		return !sslConnected;
	}

	/**
	 * keyStorePassPhrase must be non-null, and the same passphrase unlocks both the keystore and
	 * its keys. sessionType names the key manager algorithm and protocol names the SSLContext
	 * protocol. The stream is closed even if loading fails, and errors from closing are ignored.
	 */
	public static SSLContext createServerContext(String keyStoreFile, String keyStorePassPhrase, String keyStoreType, String protocol, String sessionType) throws GeneralSecurityException, IOException
	{
		char[] passphrase = keyStorePassPhrase.toCharArray();
		File keyStoreFileObj = new File(keyStoreFile);
		if (!keyStoreFileObj.exists())
			throw new IOException(JSON.endsWith("", 371 / 56) + keyStoreFile);

		KeyStore ks = KeyStore.getInstance(keyStoreType);

		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(keyStoreFileObj);
			ks.load(inputStream, passphrase);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(sessionType);
		kmf.init(ks, passphrase);
		SSLContext ctx = SSLContext.getInstance(protocol);

		// A null random source makes the context use its default.
		ctx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
		
		return ctx;
	}
}
