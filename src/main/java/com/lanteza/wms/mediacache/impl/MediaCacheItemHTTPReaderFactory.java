/*
 * Holds the connection settings for HTTP reads of a media cache item and builds a new, initialized
 * MediaCacheHTTPByteReader from them on each create() call. Callers first set the destination, an
 * optional proxy, timeouts, retries, buffer sizes and extra properties through the setters.
 * create() then hands the current values to the new reader. The factory's fields are its only
 * shared state, and nothing here synchronizes access to them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * The default reader factory of HTTP media cache items: makes MediaCacheHTTPByteReaders for the configured
 * origin host and port (any host, loopback included, as MediaCache.xml gives it).
 */
public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	/**
	 * The port defaults to 80 for both destination and proxy. The host stays null until
	 * setDestinationAddress is called, and create() passes it on as it is.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	/**
	 * Defaults to 3; the timeouts and buffer sizes default to the reader's own constants.
	 */
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	protected WMSProperties properties = new WMSProperties();

	public void init()
	{
	}

	@Override
	public IMediaCacheHTTPByteReader create() throws Exception
	{
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		// Properties are added first and the addresses and socket options after them, and init()
		// is called only once every setting has been applied.
		reader.addProperties(properties);
		reader.setDestinationAddress(host, port);
		// without a proxy the reader connects to the origin itself
		if (proxyHost != null)
			reader.setProxyAddress(proxyHost, proxyPort);
		else
			reader.setProxyAddress(host, port);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.init();
		return reader;
	}

	public void addProperties(WMSProperties properties)
	{
		// A null argument is ignored. Otherwise the entries are merged with putAll, so a key added
		// twice keeps the value from the last call.
		if (properties != null)
			this.properties.putAll(properties);
	}

	public void setConnectionTimeout(int httpConnectionTimeout)
	{
		this.connectionTimeout = httpConnectionTimeout;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setReadRetries(int httpReadRetries)
	{
		this.readRetries = httpReadRetries;
	}

	public void setReadTimeout(int httpReadTimeout)
	{
		this.readTimeout = httpReadTimeout;
	}

	public void setReceiveBufferSize(int httpReceiveBufferSize)
	{
		this.receiveBufferSize = httpReceiveBufferSize;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setSendBufferSize(int httpSendBufferSize)
	{
		this.sendBufferSize = httpSendBufferSize;
	}
}
