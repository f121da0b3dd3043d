package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.GenericPool;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Makes the pooled HTTP readers of an HTTP media cache item (its origin host and port, proxy, timeouts...).
 */
public interface IMediaCacheItemHTTPReaderFactory extends GenericPool.IObjectFactory<IMediaCacheHTTPByteReader>
{
	/**
	 * Configures the readers this factory makes for the pool.
	 */
	void addProperties(WMSProperties properties);
	void init();
	void setConnectionTimeout(int httpConnectionTimeout);
	/**
	 * Host and port the readers connect to; setProxyAddress sets the proxy in front of it.
	 */
	void setDestinationAddress(String host, int port);
	void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	void setProxyAddress(String proxyHost, int proxyPort);
	void setReadRetries(int httpReadRetries);
	void setReadTimeout(int httpReadTimeout);
	void setReceiveBufferSize(int httpReceiveBufferSize);
	void setRequestFullURL(boolean requestFullURL);
	void setSendBufferSize(int httpSendBufferSize);
}
