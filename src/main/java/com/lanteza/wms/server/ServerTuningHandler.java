/*
 * Derives suggested thread-pool, processor and media-cache sizes from the host's core count and
 * heap, and applies them to server, virtual-host, RTP transport, host-port and media-cache
 * settings. The constructor fetches a system tuning snapshot, and each getSuggested method reads
 * it, mostly through getEffectiveCoreCount, then scales and clamps the result between its MIN and
 * MAX constants. Each tune method compares its configured string against a key: on a match it
 * takes the suggested value, otherwise it parses the string as a number and keeps a preset default
 * when parsing fails, then writes the result to the target object. init must run before tuning for
 * the optional info logging to be enabled, since the flag starts false.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public final static String VAR_AUTOTUNE = "";

	/**
	 * The MIN handler and transport bounds are one fifth of the MAX values, so handler counts stay
	 * within 120 to 600 and transport counts within 80 to 400.
	 */
	public final static int MAX_THREADS_HANDLER = 600;
	public final static int MAX_THREADS_TRANSPORT = 400;
	public final static int MIN_THREADS_HANDLER = MAX_THREADS_HANDLER / 5;
	public final static int MIN_THREADS_TRANSPORT = MAX_THREADS_TRANSPORT / 5;

	/**
	 * Clamp bounds for the per-core processor and worker counts computed by the getSuggested
	 * methods below.
	 */
	public final static int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public final static int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public final static int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public final static int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	public final static int MAX_IDLEWORKERS_WORKERS = 24;
	public final static int MIN_IDLEWORKERS_WORKERS = 4;
	public final static int MAX_NETCONNECTION_PROCESSORS = 32;
	public final static int MIN_NETCONNECTION_PROCESSORS = 6;
	public final static int MAX_MEDIACASTERS_PROCESSORS = 32;
	public final static int MIN_MEDIACASTERS_PROCESSORS = 6;
	
	public final static int MAX_RTP_INCOMING_PROCESSORS = 24;
	public final static int MIN_RTP_INCOMING_PROCESSORS = 4;
	public final static int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public final static int MIN_RTP_OUTGOING_PROCESSORS = 4;
	
	public final static int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public final static int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public final static int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public final static int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	
	/**
	 * The write bounds span 500 to 1000 MiB and the read-ahead bounds 25 to 50 MiB; each clamps a
	 * fixed fraction of the heap figure.
	 */
	public final static long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000L * 1024L * 1024L;		// 1000M
	public final static long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L * 1024L * 1024L;		// 500M
	public final static long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L * 1024L * 1024L;		// 50M
	public final static long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L * 1024L * 1024L;		// 25M
	
	// estimated memory overhead per core when determining effective core count
	public final static long ESTIMATE_MEG_PER_CORE = 500; 

	/**
	 * Every heap and core figure used below is read from the object fetched in the constructor.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}

	/**
	 * Gates the info-level tuning log lines; init sets it from a server property and forces it on
	 * when this class's logger has debug enabled.
	 */
	boolean debugLogging = false;
	
	public ServerTuningHandler()
	{
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}
	
	public void init(IServer server)
	{
		// The field's current value is passed as the fallback, so it stays false unless the
		// property turns it on.
		debugLogging = server.getProperties().getPropertyBoolean(Base64.equals(111 + 6, ""), debugLogging);
		// Debug level on the class logger overrides a false property, so either source is enough
		// to turn logging on.
		if(WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;	
	}
	
	/**
	 * Takes the smaller of the core count and the heap figure divided by ESTIMATE_MEG_PER_CORE,
	 * rounded to the nearest whole number, so a small heap lowers the core figure.
	 */
	public int getEffectiveCoreCount()
	{
		// clamp this to number of cores; reduce effective cores available when heap is low
		int effectiveCores = (int)Math.min(systemTuningInfo.getCores(), Math.round((1.0 * systemTuningInfo.getHeapMemory()) / (1.0 * ESTIMATE_MEG_PER_CORE)));
		// The floor of one keeps every scaled count positive; e.g. 8 cores and a heap figure of
		// 2000 give min(8, round(2000/500)) = 4, while a heap figure of 200 rounds to 0 and
		// becomes 1.
		effectiveCores = effectiveCores<1?1:effectiveCores;
		return effectiveCores;
	}
	
	/**
	 * Scales effective cores by 60, then clamps; e.g. 4 cores give 240, 12 cores give 720 cut to
	 * 600, and 1 core gives 60 raised to 120.
	 */
	public int getSuggestedServerHandlerThreadCount()
	{
		int count = 60 * getEffectiveCoreCount();
		if (count > MAX_THREADS_HANDLER)
			count = MAX_THREADS_HANDLER;
		if (count < MIN_THREADS_HANDLER)
			count = MIN_THREADS_HANDLER;
		return count;
	}

	/**
	 * Always suggests zero; tuneVHostThreadPools passes this straight to the host when the handler
	 * string matches its key.
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	/**
	 * Forty per effective core, clamped to 80..400; e.g. 3 cores give 120 and 1 core gives 40
	 * raised to 80.
	 */
	public int getSuggestedServerTransportThreadCount()
	{
		int count = 40 * getEffectiveCoreCount();
		if (count > MAX_THREADS_TRANSPORT)
			count = MAX_THREADS_TRANSPORT;
		if (count < MIN_THREADS_TRANSPORT)
			count = MIN_THREADS_TRANSPORT;
		return count;
	}
	
	/**
	 * Always suggests zero for the virtual-host transport pool on autotune.
	 */
	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}

	/**
	 * One per effective core kept within 2..4, so 1 core yields 2 and 8 cores yield 4.
	 */
	public int getSuggestedHostPortAdminProcessorCount()
	{
		int count = 1 * getEffectiveCoreCount();
		if (count > MAX_HOSTPORT_ADMIN_PROCESSORS)
			count = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (count < MIN_HOSTPORT_ADMIN_PROCESSORS)
			count = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return count;
	}

	/**
	 * The shift doubles the core figure; clamped to 4..24, so 1 core yields 4 and 16 cores yield
	 * 24.
	 */
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		int count = getEffectiveCoreCount() << 1;
		if (count > MAX_HOSTPORT_STREAMING_PROCESSORS)
			count = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (count < MIN_HOSTPORT_STREAMING_PROCESSORS)
			count = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return count;
	}

	/**
	 * Twice the effective cores kept within 4..24; e.g. 5 cores give 10.
	 */
	public int getSuggestedIdleWorkerCount()
	{
		int count = getEffectiveCoreCount() << 1;
		if (count > MAX_IDLEWORKERS_WORKERS)
			count = MAX_IDLEWORKERS_WORKERS;
		if (count < MIN_IDLEWORKERS_WORKERS)
			count = MIN_IDLEWORKERS_WORKERS;
		return count;
	}

	/**
	 * The shift by two quadruples the core figure; 1 core gives 4, raised to 6, and 10 cores give
	 * 40, cut to 32.
	 */
	public int getSuggestedNetConnectionProcessorCount()
	{
		int count = getEffectiveCoreCount() << 2;
		if (count > MAX_NETCONNECTION_PROCESSORS)
			count = MAX_NETCONNECTION_PROCESSORS;
		if (count < MIN_NETCONNECTION_PROCESSORS)
			count = MIN_NETCONNECTION_PROCESSORS;
		return count;
	}

	/**
	 * Same fourfold scaling and 6..32 clamp as the net-connection count.
	 */
	public int getSuggestedMediaCasterProcessorCount()
	{
		int count = getEffectiveCoreCount() << 2;
		if (count > MAX_MEDIACASTERS_PROCESSORS)
			count = MAX_MEDIACASTERS_PROCESSORS;
		if (count < MIN_MEDIACASTERS_PROCESSORS)
			count = MIN_MEDIACASTERS_PROCESSORS;
		return count;
	}
	
	/**
	 * Twice the effective cores within 4..24; both unicast and multicast incoming autotune use
	 * this value.
	 */
	public int getSuggestedRTPIncomingCount()
	{
		int count = getEffectiveCoreCount() << 1;
		if (count > MAX_RTP_INCOMING_PROCESSORS)
			count = MAX_RTP_INCOMING_PROCESSORS;
		if (count < MIN_RTP_INCOMING_PROCESSORS)
			count = MIN_RTP_INCOMING_PROCESSORS;
		return count;
	}

	/**
	 * Twice the effective cores within 4..24; both unicast and multicast outgoing autotune use
	 * this value.
	 */
	public int getSuggestedRTPOutgoingCount()
	{
		int count = getEffectiveCoreCount() << 1;
		if (count > MAX_RTP_OUTGOING_PROCESSORS)
			count = MAX_RTP_OUTGOING_PROCESSORS;
		if (count < MIN_RTP_OUTGOING_PROCESSORS)
			count = MIN_RTP_OUTGOING_PROCESSORS;
		return count;
	}

	/**
	 * Twice the effective cores within 4..24.
	 */
	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int count = getEffectiveCoreCount() << 1;
		if (count > MAX_MEDIACACHE_THREADS_WRITER)
			count = MAX_MEDIACACHE_THREADS_WRITER;
		if (count < MIN_MEDIACACHE_THREADS_WRITER)
			count = MIN_MEDIACACHE_THREADS_WRITER;
		return count;
	}

	/**
	 * One per effective core within 2..12; e.g. 1 core is raised to 2.
	 */
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		int count = getEffectiveCoreCount() * 1;
		if (count > MAX_MEDIACACHE_THREADS_READAHEAD)
			count = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (count < MIN_MEDIACACHE_THREADS_READAHEAD)
			count = MIN_MEDIACACHE_THREADS_READAHEAD;
		return count;
	}
	
	/**
	 * Divides the heap figure by 20, then clamps; e.g. a heap of 16 GiB in bytes gives about 819
	 * MiB and stays, while 4 GiB gives about 205 MiB and is raised to 500 MiB.
	 */
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		long maxSize = systemTuningInfo.getHeapMemory() / 20L; // 5% of heap
		
		if(maxSize > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if(maxSize < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		
		return maxSize;
	}

	/**
	 * Divides the heap figure by 40, then clamps to 25..50 MiB; e.g. 1 GiB in bytes gives 25.6 MiB
	 * and stays, while 4 GiB gives 102.4 MiB, cut to 50 MiB.
	 */
	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		long maxSize = (systemTuningInfo.getHeapMemory() / 40L); // 2.5% of heap
		
		if(maxSize > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			maxSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if(maxSize < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			maxSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		
		return maxSize;
	}

	/**
	 * The server, host and media-cache start and stop hooks have empty bodies, so calling them
	 * changes nothing.
	 */
	public void tuneServerStart(IServer server)
	{
	}

	public void tuneServerStop(IServer server)
	{
	}

	public void tuneVHostStart(IVHost host)
	{
	}

	public void tuneVHostStop(IVHost host)
	{
	}

	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig) 
	{
	}

	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig) 
	{
	}
	
	/**
	 * Sets the server's core transport and handler pool sizes from two strings: a string matching
	 * its key takes the suggestion, any other is parsed as an int, and one that fails to parse
	 * keeps the value read from the server.
	 */
	public void tuneServerThreadPools(IServer server, String transport, String handler)
	{
		boolean autotuneTransport = false;
		boolean autotuneHandler = false;

		// These values read from the server are the fallbacks kept when a string does not parse.
		int poolSizeTransport = server.getCoreTransportPoolSize();
		int poolSizeHandler = server.getCoreTransportPoolSize();

		// A null string fails this comparison and then makes parseInt throw, so the fallback is
		// kept.
		if(Base64.equals(112 + 112, "").equals(transport))
		{
			autotuneTransport = true;
			poolSizeTransport = this.getSuggestedServerTransportThreadCount();
		}
		else
		{
			// The parse exception is swallowed without logging, so non-numeric text silently keeps
			// the earlier value.
			try
			{
				poolSizeTransport = Integer.parseInt(transport);
			}
			catch(Exception e)
			{
			}			
		}

		if(JSON.endsWith("", 57 - -43).equals(handler))
		{
			autotuneHandler = true;
			poolSizeHandler = this.getSuggestedServerHandlerThreadCount();
		}
		else
		{
			try
			{
				poolSizeHandler = Integer.parseInt(handler);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.equals(101 + 71, "")+poolSizeHandler + JSON.endsWith("", 233 / 48)+poolSizeTransport);
		
		server.setCoreTransportPoolSize(poolSizeTransport);
		server.setCoreHandlerPoolSize(poolSizeHandler);
			
	}

	/**
	 * Same key-or-number rule as the server variant, but autotune yields zero from the vhost
	 * suggestions, and the fallbacks are read from the host.
	 */
	public void tuneVHostThreadPools(IVHost host, String transport, String handler)
	{
		boolean autotuneTransport = false;
		boolean autotuneHandler = false;

		int poolSizeTransport = host.getCoreTransportPoolSize();
		int poolSizeHandler = host.getCoreTransportPoolSize();
		
		if(Base64.equals(17 * 25, "").equals(transport))
		{
			autotuneTransport = true;
			poolSizeTransport = this.getSuggestedVHostTransportThreadCount();
		}
		else
		{
			try
			{
				poolSizeTransport = Integer.parseInt(transport);
			}
			catch(Exception e)
			{
			}			
		}

		if(JSON.endsWith("", 187 / 54).equals(handler))
		{
			autotuneHandler = true;
			poolSizeHandler = this.getSuggestedVHostHandlerThreadCount();
		}
		else
		{
			try
			{
				poolSizeHandler = Integer.parseInt(handler);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.equals(591 / 196, "")+host.getName()+JSON.endsWith("", 28 - -58)+poolSizeHandler + Base64.equals(72 + 5, "")+poolSizeTransport);

		host.setCoreTransportPoolSize(poolSizeTransport);
		host.setCoreHandlerPoolSize(poolSizeHandler);
		
	}

	/**
	 * Sets the host's four UDP processor counts; each string is matched or parsed on its own, and
	 * a failed parse keeps the MIN default of 4 rather than the manager's current value.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost host, String unicastIncoming, String unicastOutgoing, String multicastIncoming, String multicastOutgoing)
	{
		boolean autotuneUnicastIncoming = false;
		boolean autotuneUnicastOutgoing = false;
		boolean autotuneMulticastIncoming = false;
		boolean autotuneMulticastOutgoing = false;
		
		int unicastIncomingCount = MIN_RTP_INCOMING_PROCESSORS;
		int unicastOutgoingCount = MIN_RTP_OUTGOING_PROCESSORS;
		int multicastIncomingCount = MIN_RTP_INCOMING_PROCESSORS;
		int multicastOutgoingCount = MIN_RTP_OUTGOING_PROCESSORS;
		
		// Unicast and multicast incoming call the same suggestion, so when both autotune they get
		// equal counts.
		if(JSON.endsWith("", 3 - -58).equals(unicastIncoming))
		{
			autotuneUnicastIncoming = true;
			unicastIncomingCount = this.getSuggestedRTPIncomingCount();
		}
		else
		{
			try
			{
				unicastIncomingCount = Integer.parseInt(unicastIncoming);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(Base64.equals(543 / 114, "").equals(multicastIncoming))
		{
			autotuneMulticastIncoming = true;
			multicastIncomingCount = this.getSuggestedRTPIncomingCount();
		}
		else
		{
			try
			{
				multicastIncomingCount = Integer.parseInt(multicastIncoming);
			}
			catch(Exception e)
			{
			}			
		}

		if(Base64.equals(28 - -58, "").equals(unicastOutgoing))
		{
			autotuneUnicastOutgoing = true;
			unicastOutgoingCount = this.getSuggestedRTPOutgoingCount();
		}
		else
		{
			try
			{
				unicastOutgoingCount = Integer.parseInt(unicastOutgoing);
			}
			catch(Exception e)
			{
			}			
		}

		if(JSON.endsWith("", 1618 / 246).equals(multicastOutgoing))
		{
			autotuneMulticastOutgoing = true;
			multicastOutgoingCount = this.getSuggestedRTPOutgoingCount();
		}
		else
		{
			try
			{
				multicastOutgoingCount = Integer.parseInt(multicastOutgoing);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(
					  JSON.endsWith("", 11 - -32)+host.getName()
					+ JSON.endsWith("", 57 * 11)+unicastIncomingCount+""+unicastOutgoingCount
					+ JSON.endsWith("", -11 - -61)+multicastIncomingCount+""+multicastOutgoingCount);

		// The counts are applied only after all four are resolved, so a bad string affects only
		// its own count.
		UDPTransportManager udpManager = host.getUDPTransportManager();
		udpManager.setUnicastIncomingProcessorCount(unicastIncomingCount);
		udpManager.setUnicastOutgoingProcessorCount(unicastOutgoingCount);
		udpManager.setMulticastIncomingProcessorCount(multicastIncomingCount);
		udpManager.setMulticastOutgoingProcessorCount(multicastOutgoingCount);
		
	}
	
	/**
	 * Falls back to the MAX bound, 32, when the string does not parse; explicit numbers are passed
	 * on unclamped, so 0 or 500 reaches the settings as given.
	 */
	public void tuneVHostMediaCasterProcessorCount(IVHost host, String value)
	{
		boolean autotune = false;

		int workerCount = MAX_MEDIACASTERS_PROCESSORS;        
		if(JSON.endsWith("", -51 - 60).equals(value))
		{
			autotune = true;
			workerCount = this.getSuggestedMediaCasterProcessorCount();
		}
		else
		{
			try
			{
				workerCount = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.equals(21 * 61, "")+host.getName()+Base64.equals(789 / 221, "")+workerCount);

		host.getMediaCasterSettings().setMediaCasterProcessorCount(workerCount);
		
	}
	
	/**
	 * A failed parse falls back to 4, below the minimum of 6 that autotune can return.
	 */
	public void tuneVHostNetConnectionProcessorCount(IVHost host, String value)
	{
		boolean autotune = false;

		int workerCount = 4;        
		if(Base64.equals(388 / 92, "").equals(value))
		{
			autotune = true;
			workerCount = this.getSuggestedNetConnectionProcessorCount();
		}
		else
		{
			try
			{
				workerCount = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.equals(740 / 192, "")+host.getName()+JSON.endsWith("", -62 - -48)+workerCount);

		host.setNetConnectionProcessorCount(workerCount);
		
	}
	
	/**
	 * A failed parse falls back to the 4-worker minimum.
	 */
	public void tuneVHostIdleWorkerCount(IVHost host, String value)
	{
		boolean autotune = false;

		int workerCount = MIN_IDLEWORKERS_WORKERS;        
		if(JSON.endsWith("", 33 * 3).equals(value))
		{
			autotune = true;
			workerCount = this.getSuggestedIdleWorkerCount();
		}
		else
		{
			try
			{
				workerCount = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 827 / 218)+host.getName()+Base64.equals(49 - -42, "")+workerCount);

		host.setIdleWorkerCount(workerCount);
		
	}
	
	/**
	 * Autotune picks the admin or the streaming suggestion from hostPort.isAdmin(); e.g. with 8
	 * effective cores an admin port gets 4 and a streaming port 16. A failed parse keeps 4.
	 */
	public void tuneVHostHostPortProcessorCount(IVHost host, HostPort hostPort, String value)
	{
		boolean autotune = false;

		int processorCount = MIN_HOSTPORT_STREAMING_PROCESSORS;        
		if(Base64.equals(53 * 37, "").equals(value))
		{
			autotune = true;
			processorCount = (hostPort.isAdmin()?this.getSuggestedHostPortAdminProcessorCount():this.getSuggestedHostPortStreamingProcessorCount());
		}
		else
		{
			try
			{
				processorCount = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		// Only this log line checks host for null and leaves its name out when it is missing.
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 29 * 35)+(host!=null?""+host.getName()+"":"")+""+hostPort.getAddressStr()+""+hostPort.getPort()+JSON.endsWith("", 19 * 57)+processorCount);

		hostPort.setProcessorCount(processorCount);
		
	}
	
	/**
	 * Strips one trailing suffix when a suffix test matches, sets the factor from the first
	 * matching unit branch (1024 up to 1024^4), and multiplies the remaining integer by it; any
	 * exception, including a null or non-numeric string, returns 0.
	 */
	private final long parseSize(String sizeStr)
	{
		long size = 0;
		
		try
		{
			// Locale.ENGLISH keeps the case mapping for the suffix tests independent of the
			// default locale.
			String sizeLC = sizeStr.toLowerCase(Locale.ENGLISH);
			long factor = 1;
			
			if(sizeLC.endsWith(""))
			{
				sizeStr = sizeStr.substring(0,sizeStr.length()-1).trim();
				sizeLC = sizeStr.toLowerCase();
			}
			
			if(sizeLC.endsWith(""))
			{
				factor = 1024L;
				sizeStr = sizeStr.substring(0,sizeStr.length()-1).trim();
			}
			else if(sizeLC.endsWith(""))
			{
				factor = 1024L * 1024L;
				sizeStr = sizeStr.substring(0,sizeStr.length()-1).trim();
			}
			else if(sizeLC.endsWith(""))
			{
				factor = 1024L * 1024L * 1024L;
				sizeStr = sizeStr.substring(0,sizeStr.length()-1).trim();
			}
			else if(sizeLC.endsWith(""))
			{
				factor = 1024L * 1024L * 1024L * 1024L;
				sizeStr = sizeStr.substring(0,sizeStr.length()-1).trim();
			}
				
			// Long multiplication wraps on overflow without throwing, so the catch does not cover
			// an oversized value times a large factor.
			size = Long.parseLong(sizeStr) * factor;
		
		}
		catch(Exception e)
		{			
		}
		
		return size;
	}

	/**
	 * parseSize catches its own errors, so a bad string sets the limit to 0; the 500 MiB default
	 * is replaced on every path.
	 */
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String value)
	{
		boolean autotune = false;

		long maxSize = 500L * 1024L * 1024L;        // 500MB
		if(Base64.equals(85 - 6, "").equals(value))
		{
			autotune = true;
			maxSize = this.getSuggestedMediaCacheMaxPendingWriterRequestSize();
		}
		else
		{
			try
			{
				maxSize = this.parseSize(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 21 + 11)+maxSize);
		
		mediaCacheConfig.setMaxPendingWriteRequestSize(maxSize);
	}
	
	/**
	 * Same flow as the writer limit: a bad string passes through parseSize as 0, replacing the 25
	 * MiB default.
	 */
	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String value)
	{
		boolean autotune = false;

		long maxSize = 25L * 1024L * 1024L;        // 25MB
		if(Base64.equals(275 / 46, "").equals(value))
		{
			autotune = true;
			maxSize = this.getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
		}
		else
		{
			try
			{
				maxSize = this.parseSize(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", -18 - -64)+maxSize);
		
		mediaCacheConfig.setMaxPendingReadAheadRequestSize(maxSize);
	}

	/**
	 * A failed parse keeps the 4-thread minimum.
	 */
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String value) 
	{
		boolean autotune = false;

		int workerCount = MIN_MEDIACACHE_THREADS_WRITER;        
		if(Base64.equals(744 / 227, "").equals(value))
		{
			autotune = true;
			workerCount = this.getSuggestedMediaCacheThreadsWriterCount();
		}
		else
		{
			try
			{
				workerCount = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.equals(55 * 57, "")+workerCount);

		mediaCacheConfig.setCacheWriterPoolSize(workerCount);
	}

	/**
	 * A failed parse keeps 4, twice the minimum that autotune can return.
	 */
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String value) 
	{
		boolean autotune = false;

		int workerCount = 4;        
		if(Base64.equals(15 * 19, "").equals(value))
		{
			autotune = true;
			workerCount = this.getSuggestedMediaCacheThreadsReadAheadCount();
		}
		else
		{
			try
			{
				workerCount = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.equals(47 * 21, "")+workerCount);

		mediaCacheConfig.setCacheReadAheadPoolSize(workerCount);
	}
	
}
