package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers the host port SSL contexts use: the JVM's default trust store
 * (null if it can't be loaded, which SSLContext.init also reads as "use the default").
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers = loadDefaultTrustManagers();

	/**
	 * Runs once, at class load. Any failure gives null instead of an exception, so loading this
	 * class cannot fail here.
	 */
	private static TrustManager[] loadDefaultTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
