/*
 * Runs the process-wide server singleton and holds the state its parts share: per-type I/O,
 * connection and licence counters, the two server thread pools, the UDP port manager, the VHost
 * list, and a map from each VHost name to the acceptors bound for it. Start and stop are guarded
 * by one lock and two flags, so each runs at most once and a stopped server never starts again.
 * Starting a VHost binds one MINA acceptor per host port, with SSL ahead of the protocol codec in
 * its filter chain, and stopping it unbinds them in reverse. Registered IServerNotify listeners
 * hear each lifecycle step through a copied list, one failing listener not stopping the rest.
 * Every licence and connection maximum here is 0, and the validators compare counts against those
 * maximums.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.restserver.DocumentationRESTServer;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server: one per process (getInstance()). startServer() reads conf/Server.xml, starts logging, runs the licence
 * check, loads the VHosts (VHosts.xml) and starts each one with its host ports, then the command interface, JMX,
 * the watchdog, the shutdown hook and the configured server listeners. stopServer() stops all of it in reverse.
 */
public class Server implements IServer
{
	/**
	 * Sizes licenseCounters and bounds getLicenseCounter, so valid licence types run from 0 to 19.
	 */
	public static final int LICENSE_TYPES = 20;
	/**
	 * Sizes the per-type I/O and connection counters and the rows of ProtocolUsageSessionTracker,
	 * so valid counter types run from 0 to 7.
	 */
	public static final int COUNTER_TYPES = 8;
	/**
	 * The interval handed to the ServerWatchdog that startServer creates.
	 */
	public static final int DEFAULT_WATCHDOG_INTERVAL = 500;

	// incremental byte/duration values for the access log (see WMSLogger); set when the server property logIncrementalValues is true
	public static LogNotifyCalculateIncremental logNotifier = null;

	/**
	 * Volatile so that the unlocked first read in getInstance sees a fully built Server once
	 * another thread has published it.
	 */
	private static volatile Server instance = null;

	/**
	 * Public and read straight from the field; loadServerConfig sets it from a server property,
	 * passing its current value as the default.
	 */
	public boolean debugWOWZProtocol = false;

	private String name = null;
	private String description = null;
	/**
	 * Filled from the <Properties> block of Server.xml by loadServerConfig, and read by the
	 * property-driven flags at the end of that method.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Created along with the Server object; getTimeRunningSeconds and updateLoggingDuration read
	 * it.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per type, created in the constructor and never replaced, so the per-type getter
	 * returns the same object for the life of the process.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[COUNTER_TYPES];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Filled in the constructor alongside ioPerformanceCounters and, like them, never replaced.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[COUNTER_TYPES];
	/**
	 * Each LicenseCounter is built with its own index as its licence type and shares
	 * licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_TYPES];
	/**
	 * Filled lazily by getLicenseTracker and guarded by its own monitor; keys are not limited to
	 * LICENSE_TYPES.
	 */
	private Map<Integer, LicenseSessionTracker> licenseTrackers = new HashMap<Integer, LicenseSessionTracker>();
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();

	private ILicenseValidator licenseValidator = new ServerLicenseValidator();
	private IConnectionValidator connectionValidator = new ServerConnectionValidator();

	private ServerTuningHandler tuningHandler = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private VHostList vhostList = new VHostList();

	/**
	 * Zero or less means unset, and startThreadPools then takes the tuning handler's suggested
	 * count; setCoreTransportPoolSize and setCoreHandlerPoolSize can set them before that.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private java.util.Properties dynamicLogProperties = null;
	/**
	 * Context names already asked about through isDynamicLogContextLoaded; guarded by its own
	 * monitor.
	 */
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();

	private String[] userAgents = null;
	private boolean acceptWOWZConnections = false;
	private boolean initiateWOWZConnections = false;

	/**
	 * serverGUID is derived from the server home in startServer, sessionGUID is random for each
	 * Server object, and adminGUID is 32 random hex characters.
	 */
	private String serverGUID = null;
	private String sessionGUID = null;
	private String adminGUID = null;

	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private String commandInterfaceIpAddress = JSON.endsWith("", 33 * 11);
	/**
	 * Zero or less leaves the command interface unstarted; the CommandInterface/HostPort/Port
	 * element of Server.xml sets it.
	 */
	private int commandInterfacePort = -1;
	/**
	 * Class names from ServerListener/BaseClass in Server.xml, which createServerListeners turns
	 * into serverListeners.
	 */
	private List<String> serverListenerClasses = new ArrayList<String>();
	/**
	 * Guarded by its own monitor; notifications iterate over a copy, so a listener may call
	 * addServerListener during a callback.
	 */
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	/**
	 * Assigned by runLicenseCheck and read by doWatchdog through a local copy.
	 */
	private SubCL licenseChecker = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private ExecutorService commandInterfaceExecutor = null;
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;

	/**
	 * Per VHost name, the host ports bound for it in binding order; insertion order keeps the
	 * VHosts in start order, and all access to the map synchronizes on the map itself.
	 */
	private Map<String, List<BoundHostPort>> boundHostPorts = new LinkedHashMap<String, List<BoundHostPort>>();
	/**
	 * Identity keys, so two transcoders that are equal by equals() still count as two.
	 */
	private Map<ILiveStreamTranscoder, Boolean> liveStreamTranscoders = Collections.synchronizedMap(new IdentityHashMap<ILiveStreamTranscoder, Boolean>());

	/**
	 * started and stopped are read and set only under lifecycleLock; started never resets, so
	 * startServer after stopServer does nothing, and stopLatch is released once at the end of
	 * stopServer.
	 */
	private boolean started = false;
	private boolean stopped = false;
	private boolean stoppedByShutdownHook = false;
	private CountDownLatch stopLatch = new CountDownLatch(1);
	private Object lifecycleLock = new Object();

	// a host port this server has bound: its acceptor and the address it listens on
	static class BoundHostPort
	{
		HostPort hostPort = null;
		SocketAcceptor acceptor = null;
		InetSocketAddress address = null;
		/**
		 * An executor used by this port's acceptor alone; unbindHostPorts shuts it down, and
		 * bindHostPorts does so when the bind fails.
		 */
		ExecutorService ioExecutor = null;
	}

	/**
	 * Fills every counter slot before anything can ask for one, so the per-type getters never
	 * return null for a type in range; the GUIDs and the command set are ready before startServer
	 * runs.
	 */
	private Server()
	{
		for (int i = 0; i < COUNTER_TYPES; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < LICENSE_TYPES; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		sessionGUID = UUID.randomUUID().toString();
		adminGUID = newRandomHex(16);
		tuningHandler = new ServerTuningHandler();
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
	}

	/**
	 * Double-checked locking: once the server exists the first read needs no lock, and the second
	 * check under the class lock keeps two racing first callers from building two servers.
	 */
	public static Server getInstance()
	{
		Server server = instance;
		if (server == null)
		{
			synchronized (Server.class)
			{
				if (instance == null)
					instance = new Server();
				server = instance;
			}
		}
		return server;
	}

	/**
	 * Two hex digits per byte, so 16 bytes give 32 characters; masking with 0xff turns a negative
	 * byte such as -1 into "ff" rather than a sign-extended "ffffffff".
	 */
	private static String newRandomHex(int bytes)
	{
		byte[] data = new byte[bytes];
		new SecureRandom().nextBytes(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private RESTServer restServer = null;
	private DocumentationRESTServer documentationServer = null;

	private static Logger logger()
	{
		return WMSLoggerFactory.getLogger(Server.class);
	}

	// ---------------------------------------------------------------- start

	public void startServer()
	{
		// Only the first caller gets past this; started stays true even if a later step throws, so
		// startServer never retries.
		synchronized (lifecycleLock)
		{
			if (started)
				return;
			started = true;
		}

		String serverHome = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG);
		// A name-based UUID of the home path, so the same home gives the same serverGUID on every
		// start, unlike the random sessionGUID.
		serverGUID = UUID.nameUUIDFromBytes(serverHome.getBytes(StandardCharsets.UTF_8)).toString();

		// logging
		WMSLoggerFactory.initializeLogging(Bootstrap.getServerLog4jPropertiesURL());
		// Checked right after initializeLogging, so a configuration that sets up no appender still
		// leaves INFO and above visible.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
		{
			// the log4j settings set up no appender: log to the console
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		logger().info("Server starting: home " + serverHome);

		// Server.xml and the listeners it names
		loadServerConfig(Bootstrap.getServerXMLURL());
		// Listeners are built from the class names loadServerConfig has just read, so they hear
		// every step from onServerCreate on; onServerConfigLoaded comes next because the
		// configuration is already in place.
		createServerListeners();
		notifyServerCreate();
		notifyServerConfigLoaded();

		// Runs after loadServerConfig so the generator gets the properties read from Server.xml.
		clientIdGenerator.init(properties);
		// The tuning handler is initialised before startThreadPools, which asks it for suggested
		// pool sizes when none were set.
		tuningHandler.init(this);
		tuningHandler.tuneServerStart(this);
		startThreadPools();

		// the licence check
		runLicenseCheck();

		udpPortManager.init(this);

		// the VHosts and their host ports
		VHostSingleton.setServer(this);
		// VHostSingleton is given the server before any VHost is created from the loaded list.
		vhostList.loadConfig();
		List<String> vhostNames = vhostList.getVHostNames();
		if (vhostNames.isEmpty())
			logger().warn("Server: no VHost loaded from " + Bootstrap.getVHostsXMLURL());
		// A VHost that fails to start is logged inside startVHost, and the loop goes on with the
		// next one.
		for (String vhostName : vhostNames)
			startVHost(vhostName);

		// The command interface, the REST servers and the stats manager start only after every
		// VHost has tried to bind its ports.
		startCommandInterface();
		startRESTServer();
		StatsManager.getInstance().startManager(this);

		adminAgent = new AdminAgent(this, vhostList);
		try
		{
			adminAgent.start(jmxRemoteConfig);
		}
		catch (Exception e)
		{
			// a connector that cannot start leaves the server running without remote JMX
			logger().error("Server: JMX remote connector not started: " + e.toString(), e);
		}

		// A daemon thread, so it never keeps the JVM alive on its own; stopServer halts it.
		watchdog = new ServerWatchdog(this, DEFAULT_WATCHDOG_INTERVAL);
		watchdog.setDaemon(true);
		watchdog.start();

		// stopServer removes this hook again unless stopServer is running on the hook's own
		// thread.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		notifyServerInit();

		// Counts bound ports under the map's lock; a port that failed to bind is in no list, so
		// two VHosts with 2 and 1 working ports report 3.
		int portCount = 0;
		synchronized (boundHostPorts)
		{
			for (List<BoundHostPort> list : boundHostPorts.values())
				portCount += list.size();
		}
		logger().info("Server started: " + VHostSingleton.getVHostNames().size() + " vhost(s), " + portCount + " host port(s) bound"
				+ (commandInterfaceAcceptor != null ? ", command interface on " + commandInterfaceIpAddress + ":" + commandInterfacePort : ""));
	}

	/**
	 * A parse or XPath failure is logged: settings read before it keep their new values, later
	 * ones keep their defaults, and the flags after the catch are read either way.
	 */
	private void loadServerConfig(String serverXMLURL)
	{
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXMLURL);
			Element root = document.getDocumentElement();
			XMLUtils.getVersion(root);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Each read passes the current field value as the default, so a missing element leaves
			// the value set at construction.
			name = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/Name/text()", root, name);
			description = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/Description/text()", root, description);

			commandInterfaceIpAddress = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/CommandInterface/HostPort/IpAddress/text()", root, commandInterfaceIpAddress);
			commandInterfacePort = getXMLInt(xpath, "/Root/Server/CommandInterface/HostPort/Port/text()", root, commandInterfacePort);

			// Entries are trimmed and lower-cased and blank ones dropped, so an empty setting adds
			// nothing to adminInterfaceObjectList.
			String adminObjects = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",421/133), root, "");
			for (String item : adminObjects.split(Base64.equals(59*5, "")))
			{
				if (item.trim().length() > 0)
					adminInterfaceObjectList.add(item.trim().toLowerCase());
			}

			jmxRemoteConfig.setEnabled(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/JMXRemoteConfiguration/Enable/text()", root, false));
			jmxRemoteConfig.setIpAddress(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/IpAddress/text()", root, jmxRemoteConfig.getIpAddress()));
			jmxRemoteConfig.setRmiServerHostName(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()", root, ""));
			// 8084 and 8085 are the RMI ports used when Server.xml gives none or gives something
			// that is not a decimal number.
			jmxRemoteConfig.setRmiConnectionPort(getXMLInt(xpath, "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()", root, 8084));
			jmxRemoteConfig.setRmiRegistryPort(getXMLInt(xpath, "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()", root, 8085));
			jmxRemoteConfig.setAuthenticate(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/JMXRemoteConfiguration/Authenticate/text()", root, false));
			jmxRemoteConfig.setPasswordFile(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()", root, ""));
			jmxRemoteConfig.setAccessFile(XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/JMXRemoteConfiguration/AccessFile/text()", root, ""));
			jmxRemoteConfig.setSSL(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()", root, false));

			// The pool sizes go to the tuning handler as raw strings, empty when absent, before
			// startThreadPools reads coreTransportPoolSize and coreHandlerPoolSize.
			String transportPoolSize = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/TransportThreadPool/PoolSize/text()", root, "");
			String handlerPoolSize = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/HandlerThreadPool/PoolSize/text()", root, "");
			tuningHandler.tuneServerThreadPools(this, transportPoolSize, handlerPoolSize);

			udpPortManager.setDatagramStaringPort(getXMLInt(xpath, "/Root/Server/RTP/DatagramStartingPort/text()", root, UDPPortManager.UDPSTARTINGPORT));
			udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, "/Root/Server/RTP/DatagramPortSharing/text()", root, false));

			// Only BaseClass elements with non-blank text are kept, trimmed and in document order,
			// which becomes the order in which listeners are created and notified.
			NodeList listeners = (NodeList)xpath.evaluate("/Root/Server/ServerListeners/ServerListener/BaseClass", root, XPathConstants.NODESET);
			for (int i = 0; listeners != null && i < listeners.getLength(); i++)
			{
				String className = XMLUtils.getNodeValue(listeners.item(i));
				if (className != null && className.trim().length() > 0)
					serverListenerClasses.add(className.trim());
			}

			// the <Properties> block, read the way every config file's properties are read
			XMLUtils.loadConfigProperies(root, JSON.endsWith("",1245/193), properties);
		}
		catch (Exception e)
		{
			logger().error("Server.loadServerConfig: " + serverXMLURL, e);
		}

		// These flags are read after the catch, so they are set even when Server.xml failed to
		// parse; each passes the field's current value as the default.
		acceptWOWZConnections = properties.getPropertyBoolean(JSON.endsWith("", 39 * 35), acceptWOWZConnections);
		initiateWOWZConnections = properties.getPropertyBoolean(Base64.equals(25 - -29, ""), initiateWOWZConnections);
		debugWOWZProtocol = properties.getPropertyBoolean(Base64.equals(23 * 13, ""), debugWOWZProtocol);
		// logNotifier is static, so the setting applies to the whole process; this method only
		// ever sets it, never clears it.
		if (properties.getPropertyBoolean(Base64.equals(886/176, ""), false))
			logNotifier = new LogNotifyCalculateIncremental();
	}

	// a decimal integer setting (XMLUtils.getXMLPropertyInt also reads a hexadecimal form, which a plain port number can be taken for)
	private static int getXMLInt(XPath xpath, String path, Element root, int defaultValue)
	{
		// Surrounding spaces are trimmed, so " 1935 " gives 1935, while "abc" logs a warning and
		// returns the default.
		String value = XMLUtils.getXMLPropertyStr(xpath, path, root, null);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			logger().warn("Server: not a number: " + path + ": " + value);
			return defaultValue;
		}
	}

	private void startThreadPools()
	{
		// A size of 0 or less, as when no pool size was configured, falls back to the tuning
		// handler's suggestion; a positive value set earlier is kept.
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();

		transportThreadPool = new ThreadPool(null, Base64.equals(120 + 61, ""));
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, Base64.equals(26 + 5, ""));
		handlerThreadPool.init(coreHandlerPoolSize);
	}

	// the licence check: there is no licence, so this fails and the server runs without one
	private void runLicenseCheck()
	{
		if (!ApplicationUtils.isGood())
			logger().warn("Server: no licence loaded; licensed sessions and features are refused");
		// Any Throwable from here, errors included, is only logged, so startup goes on either way.
		try
		{
			// licenseChecker is assigned before the call on the empty array, so doWatchdog still
			// uses it if that call throws.
			licenseChecker = new SubCL();
			licenseChecker.cs(new byte[0]);
		}
		catch (Throwable e)
		{
			logger().warn("Server: licence check failed: " + e);
		}
	}

	/**
	 * The servers are built on the calling thread; a failure there is logged and the method
	 * returns before anything starts.
	 */
	private void startRESTServer()
	{
		String home = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG);
		try
		{
			restServer = new RESTServer(home);
			documentationServer = new DocumentationRESTServer(home, restServer.getRESTConfig());
			// The documentation server is wired to the REST application's authorized router only
			// when the REST server built an application.
			if (restServer.getRestletApplication() != null)
				documentationServer.init(restServer.getRestletApplication().getApiAuthorizedRouter());
		}
		catch (Exception e)
		{
			logger().error("Server.startRESTServer: " + e.toString(), e);
			return;
		}
		// start() waits while its port is taken: start both off the start's thread
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					restServer.start();
					documentationServer.start();
				}
				catch (Exception e)
				{
					logger().error("Server.startRESTServer: " + e.toString(), e);
				}
			}
		}, Base64.equals(29 - -30, ""));
		// Daemon, so a REST server still waiting for its port never holds the JVM open.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The documentation server stops before the REST server it was built from; a failure in either
	 * skips what follows, but both fields are cleared, so a second call finds nothing to stop.
	 */
	private void stopRESTServer()
	{
		try
		{
			if (documentationServer != null)
				documentationServer.stop();
			if (restServer != null)
				restServer.stop();
		}
		catch (Exception e)
		{
			logger().error("Server.stopRESTServer: " + e.toString(), e);
		}
		documentationServer = null;
		restServer = null;
	}

	/**
	 * A port of 0 or less disables it; any address or bind failure is logged and
	 * stopCommandInterface undoes what was built, leaving commandInterfaceAcceptor null so the
	 * start log leaves it out.
	 */
	private void startCommandInterface()
	{
		if (commandInterfacePort <= 0)
			return;
		try
		{
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);

			commandInterfaceExecutor = Executors.newCachedThreadPool();
			// One I/O processor on a cached pool; with the MANUAL thread model MINA adds no
			// executor filter, so handler calls run on the processor thread.
			commandInterfaceAcceptor = new SocketAcceptor(1, commandInterfaceExecutor);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.setThreadModel(ThreadModel.MANUAL);
			config.getFilterChain().addLast(JSON.endsWith("", 521 / 141), new ProtocolCodecFilter(codecFactory));

			// InetAddress.getByName resolves the configured address, and a name that cannot be
			// resolved throws into the catch below.
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(commandInterfaceIpAddress), commandInterfacePort);
			commandInterfaceAcceptor.bind(address, new CommandInterface(this), config);
			logger().info("Server: command interface listening on " + address);
		}
		catch (Exception e)
		{
			logger().error("Server.startCommandInterface: " + commandInterfaceIpAddress + ":" + commandInterfacePort, e);
			stopCommandInterface();
		}
	}

	/**
	 * Both fields are nulled after use, so a second call does nothing; the executor is shut down
	 * even when unbinding failed.
	 */
	private void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			try
			{
				commandInterfaceAcceptor.unbindAll();
			}
			catch (Exception e)
			{
				logger().error("Server.stopCommandInterface", e);
			}
			commandInterfaceAcceptor = null;
		}
		if (commandInterfaceExecutor != null)
		{
			commandInterfaceExecutor.shutdownNow();
			commandInterfaceExecutor = null;
		}
	}

	// ---------------------------------------------------------------- vhosts

	public void onNewVHost(VHost vHost)
	{
		vHost.setServer(this);
	}

	/**
	 * Does nothing for a name missing from the VHost list or for a VHost already running; other
	 * failures are logged, and ports bound before the failure stay bound.
	 */
	@Override
	public void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			logger().warn("Server.startVHost: unknown vhost: " + vhostName);
			return;
		}
		if (isVHostRunning(vhostName))
			return;

		try
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName, true);
			// A limit of 0 or less in the configuration leaves the VHost's own limit unchanged.
			if (vhostItem.getConnectionLimit() > 0)
				((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());
			VHostSingleton.init(vhostName, vhostItem.getConfigDir());
			tuningHandler.tuneVHostStart(vhost);
			// Ports are bound after init and tuning, so the VHost is set up before its first
			// connection arrives; startup streams start last.
			bindHostPorts(vhost);
			if (vhost.isStartStarupStreams())
				vhost.startStartupStreams();
			logger().info("Server: vhost started: " + vhostName);
		}
		catch (Exception e)
		{
			logger().error("Server.startVHost: " + vhostName, e);
		}
	}

	/**
	 * The list is put in the map before any bind, so unbindHostPorts sees each port as soon as it
	 * succeeds; a port that fails is logged, has its executor shut down and stays out of the list
	 * while the rest still bind.
	 */
	private void bindHostPorts(IVHost vhost)
	{
		List<BoundHostPort> bound = new ArrayList<BoundHostPort>();
		synchronized (boundHostPorts)
		{
			boundHostPorts.put(vhost.getName(), bound);
		}

		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			BoundHostPort boundHostPort = new BoundHostPort();
			boundHostPort.hostPort = hostPort;
			try
			{
				boolean secure = hostPort.getSSLConfig() != null;
				InetAddress address = hostPort.getAddress();
				// With no address the socket listens on every local interface at that port.
				boundHostPort.address = (address == null) ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(address, hostPort.getPort());

				boundHostPort.ioExecutor = Executors.newCachedThreadPool();
				// Each port gets its own executor and at least one I/O processor, so a processor
				// count of 0 still gives 1.
				boundHostPort.acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), boundHostPort.ioExecutor);

				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				// The host port's own socket settings are applied on top of the MANUAL thread
				// model; SSL goes into the chain before the codec, so the codec is given decrypted
				// bytes.
				hostPort.configureSocketAcceptor(config);
				if (secure)
				{
					HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
					SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
					SSLFilter sslFilter = new SSLFilter(sslContext);
					// Cipher suites and protocols are narrowed only when configured; otherwise the
					// SSL context's defaults apply.
					if (sslConfig.getCipherSuites() != null)
						sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
					if (sslConfig.getProtocols() != null)
						sslFilter.setEnabledProtocols(sslConfig.getProtocols());
					config.getFilterChain().addLast(Base64.equals(44 - -31, ""), sslFilter);
				}
				config.getFilterChain().addLast(JSON.endsWith("", 521 / 141), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

				ServerHandler serverHandler = new ServerHandler(vhost.getName(), secure, hostPort, this);
				IoHandlerAdapter ioHandler = serverHandler;
				ThreadPool vhostHandlerPool = vhost.getHandlerThreadPool();
				// With a VHost handler pool, events go to that pool's executor through
				// ServerHandlerThreaded; without one they run on the I/O processor thread.
				if (vhostHandlerPool != null && vhostHandlerPool.getExecutor() != null)
					ioHandler = new ServerHandlerThreaded(serverHandler, vhostHandlerPool.getExecutor());

				boundHostPort.acceptor.bind(boundHostPort.address, ioHandler, config);
				((VHost)vhost).addAcceptor(hostPort, boundHostPort.acceptor, ioHandler);
				// The port is marked live only after its bind succeeds; unbindHostPorts marks it
				// suspended again.
				hostPort.setSuspended(false);
				bound.add(boundHostPort);
				logger().info("Server: vhost " + vhost.getName() + " listening on " + boundHostPort.address);
			}
			catch (Exception e)
			{
				logger().error("Server.bindHostPorts: " + vhost.getName() + " " + hostPort, e);
				if (boundHostPort.ioExecutor != null)
					boundHostPort.ioExecutor.shutdownNow();
			}
		}
	}

	/**
	 * The VHost's entry is removed first, so no second caller unbinds the same ports; ports close
	 * in reverse of binding order, and each port's executor is shut down even when its unbind
	 * threw.
	 */
	private void unbindHostPorts(String vhostName)
	{
		List<BoundHostPort> bound = null;
		synchronized (boundHostPorts)
		{
			bound = boundHostPorts.remove(vhostName);
		}
		if (bound == null)
			return;

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		for (int i = bound.size() - 1; i >= 0; i--)
		{
			BoundHostPort boundHostPort = bound.get(i);
			try
			{
				boundHostPort.acceptor.unbind(boundHostPort.address);
				boundHostPort.hostPort.setSuspended(true);
				if (vhost instanceof VHost)
					((VHost)vhost).removeAcceptor(boundHostPort.hostPort);
				logger().info("Server: vhost " + vhostName + " closed " + boundHostPort.address);
			}
			catch (Exception e)
			{
				logger().error("Server.unbindHostPorts: " + vhostName + " " + boundHostPort.address, e);
			}
			boundHostPort.ioExecutor.shutdownNow();
		}
	}

	/**
	 * Ports are unbound before the VHost shuts down, so no new connection reaches a VHost that is
	 * going away; a failure at any step is logged and the steps after it are skipped.
	 */
	@Override
	public void stopVHost(String vhostName)
	{
		try
		{
			unbindHostPorts(vhostName);
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
				tuningHandler.tuneVHostStop(vhost);
			VHostSingleton.shutdown(vhostName);
			logger().info("Server: vhost stopped: " + vhostName);
		}
		catch (Exception e)
		{
			logger().error("Server.stopVHost: " + vhostName, e);
		}
	}

	/**
	 * Running means VHostSingleton lists that name; null is never running.
	 */
	public boolean isVHostRunning(String vhostStr)
	{
		return vhostStr != null && VHostSingleton.getVHostNames().contains(vhostStr);
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	// ---------------------------------------------------------------- stop

	public void stopServer()
	{
		// Does nothing before startServer or on a second call; the flag is set under the lock, so
		// a shutdown hook and a manual stop racing each other cannot both go on.
		synchronized (lifecycleLock)
		{
			if (!started || stopped)
				return;
			stopped = true;
		}
		// A call from the hook's own thread is noted so the hook is not removed from within
		// itself, which the runtime refuses once shutdown has begun.
		if (Thread.currentThread() instanceof ServerShutdownHook)
			stoppedByShutdownHook = true;

		logger().info("Server stopping");
		notifyServerShutdownStart();

		if (shutdownHook != null && !stoppedByShutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (IllegalStateException e)
			{
				// the JVM is shutting down already
			}
		}

		// The watchdog and the JMX agent go first, so nothing polls or manages the server while
		// its parts shut down.
		if (watchdog != null)
		{
			watchdog.halt();
			watchdog = null;
		}

		if (adminAgent != null)
		{
			adminAgent.shutdown();
			adminAgent = null;
		}

		StatsManager.getInstance().stopManager();
		stopRESTServer();
		stopCommandInterface();

		// A copy is iterated, leaving stopVHost free to change VHostSingleton's names; reversing
		// it stops the VHosts in the opposite order to that list.
		List<String> vhostNames = new ArrayList<String>(VHostSingleton.getVHostNames());
		Collections.reverse(vhostNames);
		for (String vhostName : vhostNames)
			stopVHost(vhostName);

		// UDP ports and the server thread pools close only after every VHost has stopped.
		udpPortManager.shutdown();

		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		tuningHandler.tuneServerStop(this);

		notifyServerShutdownComplete();
		logger().info("Server stopped");
		// Releases every waitForStop caller, and only after the shutdown-complete listeners have
		// run.
		stopLatch.countDown();
	}

	/**
	 * Blocks until stopServer has finished; an interrupt is swallowed and the wait starts again,
	 * so only the latch ends it.
	 */
	public void waitForStop()
	{
		while (true)
		{
			try
			{
				stopLatch.await();
				return;
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public boolean isStoppedByShutdownHook()
	{
		return stoppedByShutdownHook;
	}

	/**
	 * Reads licenseChecker once into a local, so a concurrent change cannot slip in between the
	 * null check and the call.
	 */
	public void doWatchdog()
	{
		SubCL checker = licenseChecker;
		if (checker != null)
			checker.pg();
	}

	// ---------------------------------------------------------------- server listeners

	private void createServerListeners()
	{
		// Each class needs an accessible no-argument constructor; a missing class, a failing
		// constructor or a class that is not an IServerNotify is logged and skipped, so one bad
		// entry never stops startup.
		for (String className : serverListenerClasses)
		{
			try
			{
				Object obj = Class.forName(className).getDeclaredConstructor().newInstance();
				if (obj instanceof IServerNotify)
					serverListeners.add((IServerNotify)obj);
				else
					logger().warn("Server: not a server listener: " + className);
			}
			catch (Throwable e)
			{
				logger().error("Server: cannot create server listener: " + className, e);
			}
		}
	}

	/**
	 * A snapshot taken under the list's monitor, so callbacks run without holding it.
	 */
	private List<IServerNotify> listenersCopy()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : listenersCopy())
		{
			try
			{
				listener.onServerCreate(this);
			}
			catch (Throwable e)
			{
				logger().error("Server.notifyServerCreate: " + listener.getClass().getName(), e);
			}
		}
	}

	private void notifyServerConfigLoaded()
	{
		// Only listeners that also implement IServerNotify2 get onServerConfigLoaded; the others
		// are skipped without a log line.
		for (IServerNotify listener : listenersCopy())
		{
			if (!(listener instanceof IServerNotify2))
				continue;
			try
			{
				((IServerNotify2)listener).onServerConfigLoaded(this);
			}
			catch (Throwable e)
			{
				logger().error("Server.notifyServerConfigLoaded: " + listener.getClass().getName(), e);
			}
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : listenersCopy())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Throwable e)
			{
				logger().error("Server.notifyServerInit: " + listener.getClass().getName(), e);
			}
		}
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : listenersCopy())
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Throwable e)
			{
				logger().error("Server.notifyServerShutdownStart: " + listener.getClass().getName(), e);
			}
		}
	}

	/**
	 * Listeners hear shutdown complete in reverse registration order, so the first one created is
	 * told last.
	 */
	private void notifyServerShutdownComplete()
	{
		List<IServerNotify> listeners = listenersCopy();
		Collections.reverse(listeners);
		for (IServerNotify listener : listeners)
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Throwable e)
			{
				logger().error("Server.notifyServerShutdownComplete: " + listener.getClass().getName(), e);
			}
		}
	}

	// ---------------------------------------------------------------- config files

	public static String readXMLConfig(String configPath)
	{
		// Reads the whole file as UTF-8; any failure, such as a missing file, is logged and
		// returns null rather than throwing.
		try
		{
			return new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			logger().error("Server.readXMLConfig: " + configPath, e);
			return null;
		}
	}

	/**
	 * Creates missing parent directories and replaces any existing content, a null configData
	 * writing an empty file; it returns false on any failure and closes the writer in every case.
	 */
	public static boolean writeXMLConfig(String configPath, String configData)
	{
		Writer writer = null;
		try
		{
			File file = new File(configPath);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			writer.write(configData == null ? "" : configData);
			writer.flush();
			return true;
		}
		catch (Exception e)
		{
			logger().error("Server.writeXMLConfig: " + configPath, e);
			return false;
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	// ---------------------------------------------------------------- licence machinery

	/**
	 * Checks a licence key entered on the console. Licence keys are signed by the licence issuer and verify only
	 * against the issuer's key; this program holds no such key, so no key verifies: the answer is always false.
	 */
	public static boolean decodeSS(String key)
	{
		return false;
	}

	/**
	 * Decodes licence data with the key of a verified licence. No licence verifies (see decodeSS), so there is
	 * no key and nothing decodes: the answer is always null.
	 */
	public static String decodeWithSalt(byte[] v, String salt)
	{
		return null;
	}

	// with no licence the server allows no licensed session
	class ServerLicenseValidator implements ILicenseValidator
	{
		/**
		 * Both the licence and the count must pass; getLicenseMaximum is 0, so a counter at 0
		 * fails because 0 < 0 is false.
		 */
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lc)
		{
			return ApplicationUtils.isGood() && licenseCounter.getCurrent() < getLicenseMaximum(licenseCounter.getLicenseType());
		}
	}

	// with no licence the server allows no connection
	class ServerConnectionValidator implements IConnectionValidator
	{
		/**
		 * Same test against getConnectionsMaximum, which is also 0, so a counter at 0 fails here
		 * too.
		 */
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc)
		{
			return ApplicationUtils.isGood() && connectionCounter.getCurrent() < getConnectionsMaximum();
		}
	}

	// the licence sets the limits; there is none, so every limit is 0
	private long getLicenseMaximum(int licenseType)
	{
		return 0;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public long getConnectionsMaximum()
	{
		return 0;
	}

	public long getPublishersMaximum()
	{
		return 0;
	}

	// the licensed features: none without a licence
	private boolean isLicensed()
	{
		return ApplicationUtils.isGood();
	}

	/**
	 * True as soon as any licence type's counter is above 0; all LICENSE_TYPES counters are
	 * checked, not a type tied to one feature.
	 */
	private boolean isAnyLicenseInUse()
	{
		for (LicenseCounter counter : licenseCounters)
		{
			if (counter.getCurrent() > 0)
				return true;
		}
		return false;
	}

	public boolean isDRMAvailable()
	{
		return isLicensed();
	}

	public boolean isDVRAvailable()
	{
		return isLicensed();
	}

	public boolean isHTTPOriginAvailable()
	{
		return isLicensed();
	}

	public boolean isRESTAPIAvailable()
	{
		return isLicensed();
	}

	/**
	 * In use needs the feature available and at least one licence counter active.
	 */
	public boolean isDRMInUse()
	{
		return isDRMAvailable() && isAnyLicenseInUse();
	}

	public boolean isDVRInUse()
	{
		return isDVRAvailable() && isAnyLicenseInUse();
	}

	// an unlicensed transcoder marks its output
	public boolean isTranscoderWatermark()
	{
		return !ApplicationUtils.isGood();
	}

	/**
	 * Read from licence type 1, whose maximum is 0 like every other here.
	 */
	public int getTranscoderLicenseTotal()
	{
		return (int)getLicenseMaximum(1);
	}

	/**
	 * Counts registered transcoder objects, not licences.
	 */
	public int getTranscoderLicenseInUse()
	{
		return liveStreamTranscoders.size();
	}

	/**
	 * A null transcoder is ignored, and registering the same instance twice still counts it once.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] transcoderKey)
	{
		if (transcoder != null)
			liveStreamTranscoders.put(transcoder, Boolean.TRUE);
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] license)
	{
		if (liveStreamTranscoder != null)
			liveStreamTranscoders.remove(liveStreamTranscoder);
	}

	/**
	 * A type out of range, such as 20 or -1, gives null rather than throwing.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < 0 || licenseType >= licenseCounters.length)
			return null;
		return licenseCounters[licenseType];
	}

	/**
	 * Creates the tracker for a type on first request and returns that same one afterwards; any
	 * int, in range or not, gets one.
	 */
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		synchronized (licenseTrackers)
		{
			LicenseSessionTracker tracker = licenseTrackers.get(licenseType);
			if (tracker == null)
			{
				tracker = new LicenseSessionTracker();
				licenseTrackers.put(licenseType, tracker);
			}
			return tracker;
		}
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	/**
	 * Usage counts of one licence type for the licence server's usage report. The report key is unlocked with the
	 * licence's key: without a licence nothing unlocks and the tracker hands out nothing.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * usage[0] counts sessions and usage[1] sums their durations.
		 */
		private long[] usage = new long[2];

		/**
		 * Two sessions of 1000 and 2500 leave usage at {2, 3500}.
		 */
		public synchronized void addSession(long durationMs)
		{
			usage[0]++;
			usage[1] += durationMs;
		}

		/**
		 * Hands back the current array and starts a fresh zeroed one, so each session is reported
		 * once; without a key or a good licence it returns null and the counts keep growing.
		 */
		public synchronized long[] getAndClear(byte[] mod_key)
		{
			if (mod_key == null || !ApplicationUtils.isGood())
				return null;
			long[] ret = usage;
			usage = new long[2];
			return ret;
		}
	}

	/**
	 * Which protocols were used, for the licence server's usage report; unlocked like LicenseSessionTracker.
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * One row per counter type with two flags each, cleared only by a getAndClear that returns
		 * the array.
		 */
		private boolean[][] usage = new boolean[COUNTER_TYPES][2];

		public synchronized boolean[][] getAndClear(byte[] mod_key)
		{
			if (mod_key == null || !ApplicationUtils.isGood())
				return null;
			boolean[][] ret = usage;
			usage = new boolean[COUNTER_TYPES][2];
			return ret;
		}
	}

	// ---------------------------------------------------------------- accessors

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	/**
	 * The project name alone when no version is known; otherwise project and version joined with
	 * no separator, so "X" and "4.0" give "X4.0".
	 */
	private String getServerHeader()
	{
		String project = ReleaseInfo.getProject();
		String version = ReleaseInfo.getVersion();
		if (version == null || version.length() == 0)
			return project;
		return project + "" + version;
	}

	@Override
	public String getHTTPHeaderServer()
	{
		return getServerHeader();
	}

	@Override
	public String getRTMPTHeaderServer()
	{
		return getServerHeader();
	}

	@Override
	public String[] getUserAgents()
	{
		return userAgents;
	}

	@Override
	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	@Override
	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	/**
	 * Returns the live list, so callers see, and can change, what loadServerConfig filled in.
	 */
	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Types 0 to 7 only; anything else gives null.
	 */
	@Override
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		if (type < 0 || type >= connectionCounters.length)
			return null;
		return connectionCounters[type];
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Types 0 to 7 only; anything else gives null.
	 */
	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		if (type < 0 || type >= ioPerformanceCounters.length)
			return null;
		return ioPerformanceCounters[type];
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	@Override
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	@Override
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@Override
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	/**
	 * A core size takes effect only when set before startThreadPools runs; these setters do not
	 * resize pools already built.
	 */
	@Override
	public void setCoreTransportPoolSize(int poolSizeTransport)
	{
		this.coreTransportPoolSize = poolSizeTransport;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int poolSizeHandler)
	{
		this.coreHandlerPoolSize = poolSizeHandler;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	@Override
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortManager.getUDPPortSharingManager();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	// the server-wide duration log value
	public void updateLoggingDuration()
	{
		// Publishes the elapsed time divided by 1000 as a Double, so 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",25+8), Double.valueOf(elapsedTimer.getTime() / 1000.0));
	}

	@Override
	public java.util.Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(java.util.Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true when the context's dynamic logging was set up before; the first ask marks it set up
	@Override
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		// Set.add reports whether the name was new, so the first call for a name returns false and
		// every later call returns true.
		synchronized (dynamicLogContextsLoaded)
		{
			return !dynamicLogContextsLoaded.add(contextName);
		}
	}
}
