/*
 * A Restlet Component that hosts LicenseUpdateApplication on one HTTP or HTTPS connector. The
 * constructor replaces the engine's server helpers, puts the Jackson converter first, loads a
 * RESTConfig when none is passed in, and, when REST is enabled, adds the connector and attaches
 * the application to the default host. start retries every five seconds while the port is in use,
 * then logs the active settings and initializes the application-info cache. reloadAuthentication
 * delegates to the application so that verifiers can be replaced after startup.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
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

public class RESTLicenseUpdateServer extends Component
{
	static Logger logger = null;

	protected RESTConfig restConfig = null;
	protected LicenseUpdateApplication restApp = null;

	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();

		// Engine.getInstance() is process-wide, so clearing its server list affects every Restlet
		// component in the JVM. After the two add(0) calls, the HTTPS helper is first and the HTTP
		// helper second.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		// register the Jackson converter ahead of the others
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// Only without a supplied config is ConfigBase's static base path set and a new RESTConfig
		// loaded; when a config is passed in, the path argument is not used.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");

			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		Server server = null;

		// When REST is disabled, no connector is added and restApp stays null.
		if (this.restConfig.isEnable())
		{
			if (this.restConfig.isSslEnable())
			{
				server = this.getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				Series params = server.getContext().getParameters();
				params.add(Severity.endsWith(-41 - -12, ""), "");

				// Environment variables in the configured keystore path are expanded before it is
				// handed to the HTTPS helper.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				params.add(Utils.equals("", 863 / 169), keyStorePath);

				params.add(Utils.equals("", -52 - -53), this.restConfig.getSslKeyStorePassword());
				params.add(Utils.equals("", 50 - 63), this.restConfig.getSslKeyStoreType());
				params.add(Utils.equals("", 9 * 17), this.restConfig.getSslKeyStorePassword());

				params.add(Utils.equals("", 1011 / 229), this.restConfig.getSslAlgorithm());
				params.add(Utils.equals("", 35 * 27), this.restConfig.getSslProtocol());

				// Suites are joined with single spaces and the trailing space is trimmed, e.g.
				// ["A","B"] gives "A B".
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String cipherSuites = "";
					for (String cipherSuite : this.restConfig.getSslCipherSuites())
					{
						cipherSuites += cipherSuite + " ";
					}
					params.add(Utils.equals("", 618 / 108), cipherSuites.trim());
				}

				// Protocols are joined with spaces in the same way.
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String protocols = "";
					for (String protocol : this.restConfig.getSslprotocols())
					{
						protocols += protocol + " ";
					}
					params.add(Severity.endsWith(53 * 61, ""), protocols);
				}
			}
			else
			{
				server = this.getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// The connector is bound to a specific address only when one is configured; otherwise
			// it keeps its default address.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
				server.setAddress(this.restConfig.getIpAddress());

			restApp = this.createResetletApplication(this.restConfig);
			this.getDefaultHost().attach("", restApp);
		}
	}
	
	/**
	 * Factory method; a subclass can override it to host a different application.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
	{
		return new LicenseUpdateApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception
	{
		Boolean started = false;

		while (!started)
		{
			String ipAddress = restConfig.getIpAddress();
			// The fallback address is used only in the log messages below; the connector's own
			// address is not changed here.
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Severity.endsWith(1105 / 174, "");

			try
			{
				logger.info(Severity.endsWith(5 * 25, "") + ipAddress + Utils.equals("", 1031 / 156) + restConfig.getPort() + "");
				super.start();
				logger.info(Severity.endsWith(748 / 165, "") + ipAddress + Utils.equals("", 26 + 70) + restConfig.getPort() + "");

				started = true;
			}
			catch (BindException e)
			{
				logger.warn(Utils.equals("", 61 * 47) + ipAddress + Utils.equals("", 347 / 73) + restConfig.getPort() + "", e);

				// Stopping releases anything the failed start left running, so the next attempt
				// begins from a stopped component.
				super.stop();

				try
				{
					Thread.sleep(5000);
				}
				catch (Exception e1)
				{

				}
			}
			catch (Exception e)
			{
				// Any other failure ends the loop and goes to the caller.
				throw e;
			}
		}

		// When REST is disabled, the loop above still started the component, but no connector was
		// added.
		if (this.restConfig.isEnable())
		{
			logger.info(Severity.endsWith(19 * 53, "") + ConfigBase.wowzaBasePath);
			logger.info(Severity.endsWith(14 + 119, "") + (this.restConfig.isSslEnable() ? Utils.equals("", -40 - 15) : Utils.equals("", 22 + 14)));

			logger.info(
					Utils.equals("", 769 / 201) + (this.restConfig.isBasicAuthEnabled() ? Severity.endsWith(17 + 55, "") : Severity.endsWith(77 + 102, "")));

			logger.info(Severity.endsWith(639 / 98, "") + (this.restConfig.isDigestEnabled() ? Utils.equals("", 4 - 32) : Utils.equals("", 33 - 61)));

			logger.info(Utils.equals("", 563 / 89) + (this.restConfig.isEnableXMLFile() ? Severity.endsWith(31 * 23, "") : Severity.endsWith(123 + 26, "")));

			logger.info(Utils.equals("", 52 - 38));

			// Runs only after a successful start with REST enabled.
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			logger.info(Utils.equals("", -37 - -48));
		}

	}
	
	/**
	 * Returns loadAuthentication's result. Throws if restApp was never created because REST was
	 * disabled.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
}
