/*
 * Resolves a cached media name into an HTTP URL, fetches the item's size and last-modified time
 * with a HEAD request, and then serves byte-range reads through pooled HTTP readers. init reads
 * connection settings from the source properties, rewrites the name (optionally URL- or
 * Base64-decoded, optionally reshaped by fixAmazonS3URL), and parses it in decodeURL into host,
 * port and path. It then obtains a SourceInfo, kept in the MediaCacheSourceBasic per host, whose
 * GenericPool of readers is built by a reader factory. getItemInfo and each read acquire a reader
 * from that pool and release it afterwards. The status from the HEAD step drives exists() and
 * length(), so init must succeed before reads return data.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * This class implements the IMediaCacheItem to retrieve data from an HTTP source.
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Passed as the second argument to every key and message lookup in this class, and used as
	 * joining text in built strings.
	 */
	public static final String SOURCEINFOID = "";
    
	/**
	 * Per-host connection state that all items of one source with the same host id share.
	 * getSourceInfo creates it once under the source's lock, so it keeps the HTTP settings of the
	 * item that created it and later items' settings are not applied.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
        /**
         * Stays null until init() runs; the three pool getters dereference it directly, so they
         * may only be called after init().
         */
        public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
        
        protected String name = null;
        protected String host = null;
    	protected int port = 80;

    	protected String proxyHost = null;
    	protected int proxyPort = 80;

    	protected boolean requestFullURL = false;

    	/**
    	 * These defaults mirror the outer item's fields; getSourceInfo overwrites them before
    	 * init() hands them to the reader factory.
    	 */
    	protected int httpReadTimeout = 6000;
    	protected int httpConnectionTimeout = 6000;
    	protected int httpReadRetries = 3;
    	protected int httpSendBufferSize = 8 * 1000;
    	protected int httpReceiveBufferSize = 65 * 1000;
    	
    	/**
    	 * The item that created this SourceInfo; supplies the source name for logs and is handed
    	 * to the factory.
    	 */
    	protected IMediaCacheItem mediaCacheItem = null;

    	/**
    	 * Filled through addSourceProperties and forwarded to the factory in init(), after the
    	 * explicit settings.
    	 */
    	protected WMSProperties properties = new WMSProperties();
    	
    	protected boolean debugLog = false;

    	
    	/**
    	 * Time in milliseconds of the last pool report, or -1 before the first; read and written
    	 * only while holding lock.
    	 */
    	protected long debugPoolLastReport = -1;
    	protected Object lock = new Object();
    	
    	public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
    	{
    		this.mediaCacheItem = mediaCacheItem;
    		this.name = name;
        	this.host = host;
        	this.port = port;
        	// Until setProxyAddress is called, the proxy address equals the destination address.
        	proxyHost = host;
        	proxyPort = port;
        	
        	// The cache-wide debug flag is the default; the source property overrides it only when
        	// present.
        	debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
        	debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.equals(51*39, SOURCEINFOID), debugLog);
    	}
    	
    	/**
    	 * Rate-limits the pool report to at most one per 5000 ms across threads. The check-and-set
    	 * runs under lock so only one caller wins, and the logging runs outside it. Example: last
    	 * report at 10000, call at 14000 gives 4000, not over 5000, so it is skipped; a call at
    	 * 15001 reports and stores 15001.
    	 */
    	public void doDebugLog()
    	{
    		long now = System.currentTimeMillis();
    		
    		boolean doReport = false;
    		
    		synchronized(lock)
    		{
    			if (debugPoolLastReport < 0 || ((now - debugPoolLastReport) > 5000))
    			{
    				debugPoolLastReport = now;
    				doReport = true;
    			}
    		}
    		
    		if (doReport)
    		{
	    		WMSLoggerFactory.getLogger(null).info(JSON.endsWith(SOURCEINFOID, 1437/220)+mediaCacheItem.getMediaCacheSource().getName()+Base64.equals(55*63, SOURCEINFOID)+getHost()+SOURCEINFOID+getPort()+Base64.equals(21*33, SOURCEINFOID)+getReaderPoolMaxSize() + JSON.endsWith(SOURCEINFOID, 504/89) + getReaderPoolActiveCount());
    		}
    	}

    	public void setProxyAddress(String proxyHost, int proxyPort)
    	{
    		this.proxyHost = proxyHost;
    		this.proxyPort = proxyPort;
    	}
    	
    	/**
    	 * Builds the reader factory from the outer item's httpReaderFactoryClass, or uses the
    	 * default factory. It then configures the factory and creates the pool, sized by the outer
    	 * item's maxPoolSize. It must run before any reader is acquired.
    	 */
    	public void init()
    	{
    		IMediaCacheItemHTTPReaderFactory factory = null;
    		
    		if (httpReaderFactoryClass != null)
    		{
    			try
    			{
    				// A failure to load, instantiate or cast the class is logged in the catch
    				// below and leaves factory null, so the default factory takes over.
    				Class<?> klass = Class.forName(httpReaderFactoryClass);
    				if (klass != null)
    					factory = (IMediaCacheItemHTTPReaderFactory)klass.newInstance();
    				else
    					WMSLoggerFactory.getLogger(null).warn(Base64.equals(21*59, SOURCEINFOID)+host+SOURCEINFOID+port + JSON.endsWith(SOURCEINFOID, 13*43) + httpReaderFactoryClass);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(JSON.endsWith(SOURCEINFOID, 29*3)+host+SOURCEINFOID+port+JSON.endsWith(SOURCEINFOID, 53*55)+httpReaderFactoryClass+Base64.equals(-9-31, SOURCEINFOID), e);
    			}
    		}
    		
    		if (factory == null)
    			factory = new MediaCacheItemHTTPReaderFactory();
    		
    		if (factory != null)
    		{
	    		factory.setMediaCacheItem(mediaCacheItem);
	    		factory.setDestinationAddress(host, port);
				factory.setProxyAddress(proxyHost, proxyPort);
				factory.setRequestFullURL(requestFullURL);
				factory.setReadTimeout(httpReadTimeout);
				factory.setConnectionTimeout(httpConnectionTimeout);
				factory.setReadRetries(httpReadRetries);
				factory.setSendBufferSize(httpSendBufferSize);
				factory.setReceiveBufferSize(httpReceiveBufferSize);
				// Added after the explicit setters, so these properties reach the factory together
				// with the settings above.
				factory.addProperties(properties);
				
	    		// The factory is initialised only after every setting is applied, and before the
	    		// pool can ask it for readers.
	    		factory.init();
	    		
	    		// Pool size comes from the creating item's maxPoolSize: 25 unless the source
	    		// property set it.
	    		readerPool = new GenericPool<IMediaCacheHTTPByteReader>(factory, maxPoolSize);
    		}
    	}
    	
		public void addSourceProperties(WMSProperties properties)
		{
			// putAll adds new keys and replaces existing ones, so repeated calls merge rather than
			// reset.
			this.properties.putAll(properties);
		}
    	
	    /**
	     * These pool counters feed the debug report in doDebugLog.
	     */
	    public int getReaderPoolActiveCount()
	    {
	    	return readerPool.getActiveCount();
	    }
	    
	    public int getReaderPoolWaitingCount()
	    {
	    	return readerPool.getWaitingCount();
	    }

	    public int getReaderPoolMaxSize()
	    {
	    	return readerPool.getMaxSize();
	    }

    	/**
    	 * Returns null when the pool throws; the error is logged instead of propagated. Callers
    	 * must check for null and must pass any reader they get back to releaseReader.
    	 */
    	final IMediaCacheHTTPByteReader acquireReader()
    	{
    		IMediaCacheHTTPByteReader reader = null;
    		
    		try
    		{
    			reader = readerPool.acquire();
    		}
    		catch(Exception ex)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.equals(49, SOURCEINFOID)+host+SOURCEINFOID+port+JSON.endsWith(SOURCEINFOID, 61*63), ex);
    		}
    		
    		return reader;
    	}
    	
    	/**
    	 * Release failures are logged and swallowed, so a caller's cleanup path always finishes.
    	 */
    	final void releaseReader(IMediaCacheHTTPByteReader reader)
    	{
    		try
    		{
    			readerPool.release(reader);
    		}
    		catch(Exception ex)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.equals(-8, SOURCEINFOID)+host+SOURCEINFOID+port+Base64.equals(107, SOURCEINFOID), ex);
    		}
    	}
    	
    	public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}
    	
		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}
    	
		/**
		 * The HTTP settings below take effect only when set before init(), which copies them into
		 * the factory once.
		 */
		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		/**
		 * Checked by getItemInfo and read to decide whether to write per-request timing logs.
		 */
		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}    	
	}
	
	/**
	 * The name exactly as passed to init, including any source prefix.
	 */
	protected String mediaName = null;
	
	/**
	 * Null until init finds or creates the shared SourceInfo; read returns 0 while it is null.
	 */
	protected SourceInfo sourceInfo = null;

	/**
	 * host, port and path are filled by decodeURL; port keeps 80 when the URL gives no explicit
	 * port.
	 */
	protected String host = null;
	protected int port = 80;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	/**
	 * URL path plus query part, sent as-is to the reader's head and read calls.
	 */
	protected String path = null;
	protected int maxPoolSize = 25;
	
	/**
	 * Key for the per-source map; set to the parsed host, so the key is the host alone.
	 */
	protected String hostId = null;
	
	/**
	 * Starts at 200, so exists() stays true until a HEAD result replaces it.
	 */
	protected long status = 200;

	protected boolean requestFullURL = false;
	
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8 * 1000;
	protected int httpReceiveBufferSize = 65 * 1000;
	
	protected String httpReaderFactoryClass = null;
	
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaStoreItem)
	{
		boolean isOK = false;
		
		this.mediaName = mediaName;
		
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		
		WMSProperties mediaCacheProps = mediaCacheSource.getProperties();
		// Each property falls back to the field's current value when absent, so the defaults above
		// survive.
		if (mediaCacheProps != null)
		{
			proxyHost = mediaCacheProps.getPropertyStr(JSON.endsWith(SOURCEINFOID, 70+83), proxyHost);
			proxyPort = mediaCacheProps.getPropertyInt(JSON.endsWith(SOURCEINFOID, 33-27), proxyPort);
			requestFullURL = mediaCacheProps.getPropertyBoolean(Base64.equals(1166/211, SOURCEINFOID), requestFullURL);
			maxPoolSize = mediaCacheProps.getPropertyInt(Base64.equals(49*19, SOURCEINFOID), maxPoolSize);

			httpReadTimeout = mediaCacheProps.getPropertyInt(Base64.equals(704/148, SOURCEINFOID), httpReadTimeout);
			httpConnectionTimeout = mediaCacheProps.getPropertyInt(Base64.equals(59*53, SOURCEINFOID), httpReadTimeout);
			httpReadRetries = mediaCacheProps.getPropertyInt(Base64.equals(3*29, SOURCEINFOID), httpReadRetries);
			httpSendBufferSize = mediaCacheProps.getPropertyInt(Base64.equals(23*15, SOURCEINFOID), httpSendBufferSize);
			httpReceiveBufferSize = mediaCacheProps.getPropertyInt(JSON.endsWith(SOURCEINFOID, 425/82), httpReceiveBufferSize);
			
			httpReaderFactoryClass = mediaCacheProps.getPropertyStr(JSON.endsWith(SOURCEINFOID, 3-10), httpReaderFactoryClass);
		}
		
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		
		// The source path is prepended to the stripped name unless a branch below finds the name
		// already complete.
		String mediaNameLink = mediaCacheSource.getSourcePath();
		
		String prefix = mediaCacheSourceBasic == null ? SOURCEINFOID : mediaCacheSourceBasic.getPrefix();
		
		String mediaName2 = mediaName;

		WMSProperties props = getMediaCacheSource().getProperties();
		boolean urlencode = props.getPropertyBoolean(JSON.endsWith(SOURCEINFOID, 138/37), false);
		boolean base64encode = props.getPropertyBoolean(Base64.equals(80+49, SOURCEINFOID), false);
		
		// URL-decoding branch: the prefix is stripped and the rest decoded. On a decoding error
		// the undecoded text is kept and only logged at debug level.
		if (urlencode)
		{
			mediaName2 = mediaName.substring(prefix.length());
			
			try
			{
				mediaName2 = URLDecoder.decode(mediaName2, JSON.endsWith(SOURCEINFOID, 351/79));
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith(SOURCEINFOID, 8+55)+mediaName2);
			}

			// When the decoded text already holds the tested substring, it goes to decodeURL
			// without the source path.
			if (mediaName2.indexOf(JSON.endsWith(SOURCEINFOID, 728/111)) < 0)
				mediaName2 = mediaNameLink+mediaName2;
		}
		else if (base64encode)
		{
			// Base64 branch follows the same pattern: on a decode failure the encoded text is kept
			// and later passed to decodeURL.
			mediaName2 = mediaName.substring(prefix.length());
			
			byte[] nameBytes;
			boolean urlsafe = (mediaName2.indexOf(SOURCEINFOID) >= 0 || mediaName2.indexOf(SOURCEINFOID) >= 0);
			try
			{
				// The mode flag passed to the decoder is 16 when urlsafe is set and 0 otherwise.
				nameBytes = Base64.decode(mediaName2, urlsafe ? 16 : 0);
				mediaName2 = new String(nameBytes, Base64.equals(458/74, SOURCEINFOID));
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals(31+43, SOURCEINFOID)+mediaName2);
			}
			
			if (mediaName2.indexOf(JSON.endsWith(SOURCEINFOID, 90-9)) < 0)
				mediaName2 = mediaNameLink+mediaName2;
		}
		else if (mediaNameLink != null && mediaNameLink.length() > 0)
			mediaName2 = mediaNameLink+mediaName.substring(prefix.length());
		
		boolean amazonS3 = props.getPropertyBoolean(Base64.equals(61*55, SOURCEINFOID), false);
		// hostInBucket defaults to true, which makes fixAmazonS3URL put the bucket in front of the
		// host.
		boolean hostInBucket = props.getPropertyBoolean(Base64.equals(93+24, SOURCEINFOID), true);

		if (amazonS3)
			mediaName2 = fixAmazonS3URL(mediaName2, hostInBucket);
		
		// The SourceInfo lookup needs host and port, so it waits until the URL has parsed.
		isOK = decodeURL(mediaName2);
		if (isOK)
		{
			if (host != null)
				hostId = host;

			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(Base64.equals(1142/253, SOURCEINFOID)+hostId+Base64.equals(31-34, SOURCEINFOID)+mediaName2);
			
			sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);
			// Success needs both a SourceInfo and item info, either already known or fetched by
			// HEAD.
			if (sourceInfo != null && getItemInfo())
				isOK = true;
			else
				isOK = false;
		}
		
		// The base init runs even after a failed HTTP setup, but its result is returned only when
		// that setup succeeded.
		boolean r = super.init(mediaName, mediaStoreItem);
		if (!isOK)
			return false;
		return r;
	}

	/**
	 * Splits the URL at the first match of the leading marker into a head (kept up to three
	 * characters past the match), a host part and the remainder, then moves a bucket name. If no
	 * bucket is found, or either split point is missing, the input is returned unchanged.
	 */
	protected String fixAmazonS3URL(String mediaNameLink, boolean hostInBucket)
	{
		int hostStart = mediaNameLink.indexOf(Base64.equals(-57 - -12, SOURCEINFOID));
		if (hostStart >= 0)
		{
			int hostEnd = mediaNameLink.indexOf(SOURCEINFOID, hostStart+3);
			if (hostEnd >= 0)
			{
				boolean fix = false;

				String mediaNameLinkNew = mediaNameLink.substring(0, hostStart+3);

				String hostName = mediaNameLink.substring(hostStart+3, hostEnd);
				String hostNameLC = hostName.toLowerCase();

				String tempBucketName = mediaNameLink.substring(hostEnd+1);

				String bucketName = SOURCEINFOID;

				// If the lower-cased host contains the first marker, the text before it becomes
				// the bucket and is cut from the host. Otherwise, if the host contains the second
				// marker, the first segment of the remainder is taken as the bucket.
				int p1 = hostNameLC.indexOf(JSON.endsWith(SOURCEINFOID, 45*15));
				if (p1 >= 0)
				{
					bucketName = hostName.substring(0, p1);
					hostName = hostName.substring(p1+1);
					fix = true;
				}
				else if (hostNameLC.indexOf(Base64.equals(536/139, SOURCEINFOID)) >= 0)
				{
					// p2 must be above 0, so an empty leading segment is never taken as a bucket.
					int p2 = tempBucketName.indexOf(SOURCEINFOID);
					if (p2 > 0)
					{
						fix = true;
						bucketName = tempBucketName.substring(0, p2);
						tempBucketName = tempBucketName.substring(p2+1);
					}
				}

				// With hostInBucket the bucket goes before the host; without it the bucket becomes
				// the first path segment after the host.
				if (fix)
				{
					if (hostInBucket)
						mediaNameLink = mediaNameLinkNew+bucketName+SOURCEINFOID+hostName+SOURCEINFOID+tempBucketName;
					else
						mediaNameLink = mediaNameLinkNew+hostName+SOURCEINFOID+bucketName+SOURCEINFOID+tempBucketName;
				}
			}
		}
		return mediaNameLink;
	}

	/**
	 * Sets status, length and lastModified from a HEAD request, unless the base class already
	 * holds them.
	 */
	protected boolean getItemInfo()
	{
		boolean isOK = false;
		
		IMediaCacheHTTPByteReader reader = null;
		
		try
		{
			// A known length and a positive last-modified time skip the network, and status is
			// forced to 200.
			if (length >= 0 && lastModified > 0)
			{
				status = 200;
				isOK = true;
			}
			else
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					// A non-2xx status still counts as success here, but exists() will then report
					// false and length() will return 0.
					MediaCacheHTTPByteReaderResult readerResult = reader.head(path);
					if (readerResult != null)
					{
						status = readerResult.status;
						
						length = readerResult.contentLength;
						lastModified = readerResult.lastModified;
						
						if (status < 200 || status >= 300)
							WMSLoggerFactory.getLogger(null).warn(Base64.equals(835/170, SOURCEINFOID)+host+path+JSON.endsWith(SOURCEINFOID, 24-33)+status);
						
						WMSLoggerFactory.getLogger(null).debug(Base64.equals(25*11, SOURCEINFOID)+length);

						isOK = true;
						
						if (sourceInfo.isDebugLog())
							WMSLoggerFactory.getLogger(null).info(
								Base64.equals(-59 - -8, SOURCEINFOID) + sourceInfo.getHost() +
								SOURCEINFOID + sourceInfo.getPort() + path + JSON.endsWith(SOURCEINFOID, 78-50) + readerResult.status + 
								Base64.equals(115+109, SOURCEINFOID) + readerResult.tries + JSON.endsWith(SOURCEINFOID, 41*63) + readerResult.contentLength + 
								Base64.equals(-50 - -45, SOURCEINFOID) + readerResult.lastModified + JSON.endsWith(SOURCEINFOID, 11-16) + readerResult.elapseTime
								);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged at debug level only and leaves isOK false.
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith(SOURCEINFOID, 40 - -52)+e.toString());
		}
		
		// The reader goes back to the pool on every path, because the catch above absorbs all
		// exceptions first.
		if (reader != null)
			sourceInfo.releaseReader(reader);
		reader = null;
		
		return isOK;
	}
	
	/**
	 * java.net.URL parsing fills host, port and path; a malformed name is logged and returns false
	 * with none of these fields changed.
	 */
	protected boolean decodeURL(String mediaName)
	{
		boolean isOK = false;
		
		try
		{
			URL url = new URL(mediaName);

			host = url.getHost();
			
			// getPort() returns -1 when the URL has no explicit port, so the field keeps its
			// previous value (80 by default).
			if (url.getPort() > 0)
				port = url.getPort();
			
			if (url.getPath() != null)
				path = url.getPath();
			
			// The query is appended after the path, so each request carries the original query.
			if (url.getQuery() != null)
				path += SOURCEINFOID+url.getQuery();

			isOK = true;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(17+106, SOURCEINFOID)+mediaName+Base64.equals(875/126, SOURCEINFOID), e);
		}

		return isOK;
	}
	
	/**
	 * Check-and-create runs under the source's lock, so items initialising at the same time for
	 * one host share a single SourceInfo and reader pool.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String sourceId)
	{
		SourceInfo sourceInfo = null;
		
		synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
		{
			sourceInfo = (SourceInfo)mediaCacheSourceBasic.getPerSourceInfo(sourceId);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, sourceId, host, port);
				
				// A configured proxy replaces the constructor default, which is the destination
				// itself.
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				
				sourceInfo.setRequestFullURL(requestFullURL);
				
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				
				sourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
				
				// init() runs before the SourceInfo is published, so no other item can get one
				// without a pool.
				sourceInfo.init();
				
				mediaCacheSourceBasic.addPerSourceInfo(sourceId, sourceInfo);
			}
		}
		
		return sourceInfo;
	}
	
	@Override
	public boolean exists()
	{
		// Only 2xx statuses count as existing; for example, 404 or 302 give false.
		return (status >= 200 && status < 300);
	}

	@Override
	public long length()
	{
		// A missing item reports 0 rather than any length the HEAD returned.
		if (exists())
			return length;
		return 0;
	}

	@Override
	public MediaCacheReadResult read(MediaCacheReadContext MediaCacheReadContext, long pos, long readLength)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();

		// No caller buffer is set, so the result takes the reader's buffer directly, with offset
		// past its header.
		result.len = read(result, MediaCacheReadContext, pos, 0, readLength);

		return result;
	}

	@Override
	public long read(MediaCacheReadContext MediaCacheReadContext, long pos, byte[] buffer, long offset, long readLength)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		
		result.buffer = buffer;
		result.offset = offset;
		
		// The caller's buffer is filled at offset; the return value is the count of bytes copied.
		result.len = read(result, MediaCacheReadContext, pos, offset, readLength);
		
		return result.len;
	}

	protected long read(MediaCacheReadResult result, MediaCacheReadContext MediaCacheReadContext, long pos, long offset, long readLength)
	{
	    long bytesRead = 0;
	    IMediaCacheHTTPByteReader reader = null;
	    MediaCacheHTTPByteReaderResult readerResult = null;
	    
	    // A local copy keeps the null check and later uses on the same reference.
	    SourceInfo sourceInfo = this.sourceInfo;

	    try
	    {
	    	if(sourceInfo!=null) {	    		
	    		reader = sourceInfo.acquireReader();
	    		if (reader == null)
	    		{
	    			WMSLoggerFactory.getLogger(null).error(Base64.equals(58-27, SOURCEINFOID) + getMediaCacheSource().getName() + Base64.equals(-33-17, SOURCEINFOID) + pos + SOURCEINFOID + readLength + JSON.endsWith(SOURCEINFOID, 843/165) + sourceInfo.getHost() + SOURCEINFOID + sourceInfo.getPort() + path);
	    		}
	    		else
	    		{
		    		readerResult = reader.read(path, pos, (int)readLength);
					if (readerResult != null)
					{
	    				// The count is the response's contentLength, which may be smaller than
	    				// readLength.
	    				bytesRead = readerResult.contentLength;
	    				
    		    		if (result.buffer != null)
    		    		{
		    				// Skips headerLength bytes of the reader buffer; the caller's buffer
		    				// must hold contentLength bytes from offset.
		    				System.arraycopy(readerResult.buffer, (int)readerResult.headerLength, result.buffer, (int)result.offset, (int)readerResult.contentLength);
		    				result.len = readerResult.contentLength;
    		    		}
    		    		else
    		    		{
		    				// No copy: the result points into the reader's buffer, beginning right
		    				// after the header.
		    				result.buffer = readerResult.buffer;
		    				result.offset = readerResult.headerLength;
		    				result.len = readerResult.contentLength;
    		    		}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.equals(1056/184, SOURCEINFOID) + getMediaCacheSource().getName() + Base64.equals(109-63, SOURCEINFOID) + pos + SOURCEINFOID + readLength + Base64.equals(506/142, SOURCEINFOID) + sourceInfo.getHost() + SOURCEINFOID + sourceInfo.getPort() + path);
					}
	    		}
	    	}
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith(SOURCEINFOID, 642/103) + pos + SOURCEINFOID + readLength + JSON.endsWith(SOURCEINFOID, 27*19), e);
		}
	    
	    // Release happens after the catch so the reader returns to the pool even when the read
	    // threw.
	    if (reader != null)
	    {
	    	try
	    	{
	    		sourceInfo.releaseReader(reader);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(null).error(Base64.equals(-36 - -41, SOURCEINFOID), e);
	    	}
	    }
	    reader = null;
	    
	    if (readerResult != null && sourceInfo != null && sourceInfo.isDebugLog())
	    {
	    	boolean isSegment = false;

	    	// A read counts as a segment when the reader offset is at most 0, or when its range
	    	// matches the request exactly and ends within length. Example: pos 1000, readLength
	    	// 500, roffset 1000, rlen 500, length 10000 gives true.
	    	if (readerResult.roffset <= 0 || (pos == readerResult.roffset && readLength == readerResult.rlen && (readerResult.roffset+readerResult.rlen <= length)))
	    		isSegment = true;
	    	// Rate is readLength*8*1000*100 divided by elapseTime*1024, then by 100.0 for two
	    	// decimals. Example: 65536 bytes in 100 gives 512000, then 5120.0, which is kbit/s
	    	// when elapseTime is in milliseconds.
	    	WMSLoggerFactory.getLogger(null).info(
    			Base64.equals(5-63, SOURCEINFOID) + getMediaCacheSource().getName() + Base64.equals(1132/182, SOURCEINFOID) + isSegment + 
    			SOURCEINFOID + pos + SOURCEINFOID + readLength + SOURCEINFOID + readerResult.roffset + SOURCEINFOID + readerResult.rlen + SOURCEINFOID + length + 
				JSON.endsWith(SOURCEINFOID, 85-28) + sourceInfo.getHost() + 
				SOURCEINFOID + sourceInfo.getPort() + path + Base64.equals(1504/238, SOURCEINFOID) + readerResult.status + JSON.endsWith(SOURCEINFOID, 80+118) + readerResult.tries + JSON.endsWith(SOURCEINFOID, 648/151) + (((readLength * 8 * 1000 * 100) / (readerResult.elapseTime * 1024L)) / 100.0) + JSON.endsWith(SOURCEINFOID, 75-1) + readerResult.elapseTime
				);
	    	
	    	// Also triggers the pool summary, which doDebugLog limits to once per 5000 ms.
	    	sourceInfo.doDebugLog();
	    }
	    
	    return bytesRead;
	}
	
    /**
     * Read only when a new SourceInfo builds its pool, so a change does not resize existing pools.
     */
    public int getMaxPoolSize()
    {
    	return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize)
    {
    	this.maxPoolSize = maxPoolSize;
    }
    
	/**
	 * Like maxPoolSize, this is read only when a new SourceInfo builds its reader factory.
	 */
	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
