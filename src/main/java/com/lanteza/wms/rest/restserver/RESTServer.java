/*
 * A Restlet Component that hosts the REST application. The constructor swaps the shared Restlet
 * engine's server helpers for the Simple HTTP and HTTPS helpers and puts the Jackson converter
 * first. It loads a RESTConfig if none was passed and, when the interface is enabled, adds one
 * HTTP or HTTPS server on the configured port and attaches a RestletApplication to the default
 * host. start retries binding every five seconds until it succeeds. It may then launch a daemon
 * thread that warms the server configuration by calling the REST interface with the credentials of
 * the first user in a group. Because the engine is a singleton, the helper changes affect the
 * whole process.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component
{
	/**
	 * Static yet reassigned by every constructor, so all instances log through the most recently
	 * obtained logger.
	 */
	static Logger logger = null;
	protected RestletApplication restApp;
	protected RESTConfig restConfig = null;
	/**
	 * Protected so subclasses can turn off the background preload before start runs.
	 */
	protected boolean preloadREST = true;

	public RESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}
	
	public RESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();
		
		// Clearing first removes every helper registered earlier. The two add(0, ...) calls then
		// leave HTTPS at index 0 and HTTP after it.
		List servers = Engine.getInstance().getRegisteredServers();
		// clear out the registered server helpers
		servers.clear();
		
		// use Simple HTTP and HTTPS server helpers
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));
		// use jackson converters to serialize Java Object to JSON
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// Without a supplied config, the base path is stored statically in ConfigBase for the
		// config loaders, and a fresh RESTConfig is loaded. The load result is not checked, so a
		// failed load proceeds with field defaults.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
		
		// When the interface is disabled, no server is added and restApp stays null, so
		// getRestletApplication returns null.
		if (this.restConfig.isEnable())
		{
			
			// start server
			Server server = null;
			
			if (this.restConfig.isSslEnable())
			{
				server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				// SSL settings are passed to the HTTPS helper as context parameters, keyed by
				// strings from helper calls.
				Series params = server.getContext().getParameters();
				params.add(Utils.equals("", 15 * 19), "");
				
				// Environment variables in the keystore path are expanded before it is handed to
				// the helper.
				String keystorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				params.add(Severity.endsWith(72 + 92, ""), keystorePath);
				params.add(Utils.equals("", 75 + 78), this.restConfig.getSslKeyStorePassword());
				params.add(Severity.endsWith(895 / 131, ""), this.restConfig.getSslKeyStoreType());
				// key password
				params.add(Utils.equals("", 773 / 172), this.restConfig.getSslKeyStorePassword());
				params.add(Severity.endsWith(1185 / 246, ""), this.restConfig.getSslAlgorithm());
				params.add(Severity.endsWith(44 - -26, ""), this.restConfig.getSslProtocol());                
                
				// Cipher suites are joined with spaces and trimmed; for example, ["A", "B"] builds
				// "A B " and then "A B".
				if(this.restConfig.getSslCipherSuites()!=null && !this.restConfig.getSslCipherSuites().isEmpty ())
				{
					String sslCipherSuitesStr = "";
					for(String key:this.restConfig.getSslCipherSuites())
					{
						sslCipherSuitesStr +=key+" ";
					}
					params.add (Utils.equals("", 115 + 9), sslCipherSuitesStr.trim ());
				}
				   
				// Protocols are joined the same way but passed without the trim, so a trailing
				// space remains.
				if(this.restConfig.getSslprotocols ()!=null && !this.restConfig.getSslprotocols ().isEmpty ())
				{
					String sslprotocolsStr = "";
					for(String key:this.restConfig.getSslprotocols ())
					{
						sslprotocolsStr +=key+" ";
					}
					
					params.add (Severity.endsWith(50 - 48, ""), sslprotocolsStr);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			
			// The bind address is set only for a non-null, non-empty configured value.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			{
				server.setAddress(this.restConfig.getIpAddress());
			}

			restApp = createResetletApplication(this.restConfig);
			getDefaultHost().attach("", restApp);
		}

	}

	public RESTConfig getRESTConfig()
	{
		return restConfig;
	}

	public RestletApplication getRestletApplication()
	{
		return restApp;
	}
	
	/**
	 * Protected factory hook, so subclasses can attach a different RestletApplication.
	 */
	protected RestletApplication createResetletApplication(RESTConfig restConfig)
	{
		return new RestletApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception
	{
		boolean started = false;

		// Reads the enable field directly; when it is false, only a single log line is written.
		if (this.restConfig.enable)
		{
			while (!started)
			{
				String ipAddress = restConfig.ipAddress;
				// The fallback replaces an empty address only in this local, which is used solely
				// for the log messages.
				if (ipAddress == null || ipAddress.equals(""))
					ipAddress = Severity.endsWith(43 * 59, "");
				try
				{
					logger.info(Utils.equals("", 33 * 41) + ipAddress + Utils.equals("", 55 - -55) + restConfig.port + "");
					super.start();
					logger.info(Severity.endsWith(69 + 20, "") + ipAddress + Severity.endsWith(166 / 55, "") + restConfig.port + "");
					// started becomes true only after super.start() returns, so any exception
					// keeps the loop going or leaves it.
					started = true;
					logger.info(Severity.endsWith(57 * 43, ""));

					// preload configuration objects in a background thread
					if (preloadREST)
					{
						Thread thread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								preloadConfigObjects();
							}
						});
						// The daemon flag keeps the preload thread from holding the JVM open.
						thread.setDaemon(true);
						thread.start();
					}
				}
				catch (BindException bEx)
				{
					// On a port conflict the component is stopped and retried after five seconds.
					// The loop has no limit, so start blocks until the bind succeeds, and an
					// interrupted sleep is ignored.
					logger.warn(Severity.endsWith(43 * 27, "") + ipAddress + Severity.endsWith(-24 - -51, "") + restConfig.port + "", bEx);
					super.stop();
					try
					{
						Thread.sleep(5000);
					}
					catch (Exception e)
					{
					}
				}
				catch (Exception ex)
				{
					// Any other startup failure is rethrown, ending start without the summary
					// logs.
					throw ex;
				}
			}

			// These summary lines and the cache initialisation run only once the server is bound.
			logger.info(Severity.endsWith(875 / 229, "") + ConfigBase.wowzaBasePath);
			logger.info(Utils.equals("", 613 / 178) + (restConfig.isSslEnable() ? Severity.endsWith(28 + 124, "") : Utils.equals("", 25 * 15)));
			logger.info(Severity.endsWith(30 + 83, "") + (restConfig.isBasicAuthEnabled() ? Utils.equals("", 603 / 185) : Severity.endsWith(941 / 222, "")));
			logger.info(Utils.equals("", 85 + 125) + (restConfig.isDigestEnabled() ? Severity.endsWith(758 / 116, "") : Severity.endsWith(461 / 73, "")));
			logger.info(Utils.equals("", 54 - -54) + (restConfig.isEnableXMLFile() ? Severity.endsWith(-10 - -9, "") : Utils.equals("", 26 - -60)));

			// initialize the application info cache
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			logger.info(Utils.equals("", -5 - -17));
		}
	}

	/**
	 * Delegates to restApp, which exists only when the constructor found the interface enabled.
	 */
	public Boolean reloadAuthentication()
	{
		Boolean authenticationReloaded = restApp.loadAuthentication();
		return authenticationReloaded;
	}
	
	/**
	 *  preload the server configuration object
	 */
	private final void preloadConfigObjects()
	{
		try
		{
			String ipAddress = this.restConfig.ipAddress;
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Utils.equals("", 503 / 79);

			// Builds a REST client pointed at this server, with auth flags mirroring the server's
			// own basic and digest settings.
			WMSClientSecurity security = new WMSClientSecurity();
			security.setServerURL(Severity.endsWith(-52 - -30, "") + ipAddress + "" + restConfig.port);
			security.setDigest(this.restConfig.digestEnabled);
			security.setBasicAuth(this.restConfig.basicAuthEnabled);
			
			UsersConfig uc = new UsersConfig();
			if (uc.loadObject())
			{
				// use the credentials of the first user in the required group
				for (UserConfig user : uc.getUsers())
				{
					if (user.isMemberOf(Severity.endsWith(1360 / 241, "")))
					{
						security.setPassword(user.getPrivatePassword());
						security.setUsername(user.getName());
						break;
					}
				}
				// preload server config object
				try
				{
					// The quiet REST fetch warms the server config; a failure is logged only at
					// debug level.
					ServerConfig.getObjectFromRESTQuietly(security);
					logger.info(Severity.endsWith(18 + 65, ""));
				}
				catch (Exception ex)
				{
					logger.debug(Utils.equals("", 119 + 4), ex);
				}
			}			
		}
		catch (Exception ex)
		{
		}
	}
}
