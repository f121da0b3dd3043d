package com.lanteza.wms.bootstrap;

import com.lanteza.util.JSON;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The launcher. main() takes the server home from the system property lanteza.home (or the first argument;
 * default: the folder "home" under the current folder), creates the Server and starts it. The server stops on a
 * line "stop" read on standard input, on a stop through the command interface, and on the JVM's shutdown
 * (Server registers a ServerShutdownHook); the process exits once the server has stopped.
 *
 * The static members answer where things are: the server home (1 = install/app home, 2 = config home, both the
 * server home), the conf files as URLs, an optional central config URL (system property lanteza.configURL),
 * the run mode (system property lanteza.runmode=service) and the native platform.
 */
public class Bootstrap
{
	public static final String PROP_HOME = "lanteza.home";
	public static final String PROP_CONFIGURL = "lanteza.configURL";
	public static final String PROP_RUNMODE = "lanteza.runmode";
	public static final String PROP_NATIVELIBPATH = "lanteza.nativeLibPath";

	public static final int HOME_APP = 1;
	public static final int HOME_CONFIG = 2;

	public static final String CONF_DIR = "conf";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String LOG4J_PROPERTIES = JSON.endsWith("", 43 - 11);

	/**
	 * Null until it is set or first resolved. Once resolved it is kept, so later changes to the
	 * lanteza.home property have no effect.
	 */
	private static String serverHome = null;

	public static synchronized void setServerHome(String home)
	{
		// Stored as an absolute path, so a relative home such as "home" is resolved against the
		// current folder at this moment. Null clears it, and the next lookup reads the property
		// again.
		serverHome = (home == null) ? null : new File(home).getAbsolutePath();
	}

	private static synchronized String resolveServerHome()
	{
		if (serverHome == null)
		{
			String home = System.getProperty(PROP_HOME);
			if (home == null || home.trim().length() == 0)
				home = "home";
			serverHome = new File(home).getAbsolutePath();
		}
		return serverHome;
	}

	public static String getServerHome(int which)
	{
		// the install (app) home and the config home are the same folder: the server home
		return resolveServerHome();
	}

	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIGURL);
		if (url == null || url.trim().length() == 0)
			return null;
		return url.trim();
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	private static String getConfFileURL(String fileName)
	{
		// With a central config URL, conf file URLs are built onto that URL instead of pointing
		// into the local conf folder.
		String configURL = getConfigURL();
		if (configURL != null)
			return configURL + (configURL.indexOf("") >= 0 ? "" : "") + JSON.endsWith("", 37 * 63) + fileName;
		// For example, home /opt/srv gives /opt/srv/conf/Server.xml, returned as a file: URI.
		File file = new File(getServerHome(HOME_CONFIG) + File.separatorChar + CONF_DIR + File.separatorChar + fileName);
		return file.toURI().toString();
	}

	public static String getServerXMLURL()
	{
		return getConfFileURL(SERVER_XML);
	}

	public static String getVHostsXMLURL()
	{
		return getConfFileURL(VHOSTS_XML);
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfFileURL(LOG4J_PROPERTIES);
	}

	public static boolean isRunModeService()
	{
		// A missing property becomes "", so only an explicit "service" in any case counts.
		return "service".equalsIgnoreCase(System.getProperty(PROP_RUNMODE, ""));
	}

	public static boolean isNativeWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String getNativeOS()
	{
		// Lower-cased with spaces removed, so "Windows 10" becomes "windows10". This feeds the
		// native library folder name.
		return System.getProperty("os.name", "").toLowerCase().replace(" ", "");
	}

	public static int getNativeArchitecture()
	{
		// sun.arch.data.model is JVM specific. When it is absent or not a number, the fallback is
		// whether os.arch contains "64".
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null)
		{
			try
			{
				return Integer.parseInt(dataModel.trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		String arch = System.getProperty("os.arch", "");
		return arch.indexOf("64") >= 0 ? 64 : 32;
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		if (path != null && path.trim().length() > 0)
			return path.trim();
		// For example, home /opt/srv on a 64-bit Linux JVM gives /opt/srv/lib-native/linux64.
		return getServerHome(HOME_APP) + File.separatorChar + "lib-native" + File.separatorChar + getNativeOS() + getNativeArchitecture();
	}

	public static void main(String[] args)
	{
		String home = System.getProperty(PROP_HOME);
		// The system property wins over the first argument, and blank values count as missing.
		if ((home == null || home.trim().length() == 0) && args != null && args.length > 0)
			home = args[0];
		if (home == null || home.trim().length() == 0)
			home = "home";
		setServerHome(home);
		// The resolved absolute home is written back to the property, so code that reads
		// lanteza.home sees the same folder.
		System.setProperty(PROP_HOME, getServerHome(HOME_APP));

		final Server server = Server.getInstance();
		try
		{
			server.startServer();
		}
		catch (Throwable e)
		{
			System.err.println("Bootstrap: the server failed to start: " + e);
			e.printStackTrace();
			// Stops whatever did start before the process exits with status 1.
			server.stopServer();
			System.exit(1);
		}

		// a line "stop" on standard input stops the server
		Thread stdinReader = new Thread("BootstrapStdinReader")
		{
			@Override
			public void run()
			{
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (line.trim().equalsIgnoreCase("stop"))
						{
							server.stopServer();
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		// A daemon thread, so a reader blocked on standard input doesn't keep the JVM alive after
		// the server stops.
		stdinReader.setDaemon(true);
		stdinReader.start();

		// Blocks until the server stops by any route: stdin, the command interface or the shutdown
		// hook.
		server.waitForStop();

		// the shutdown hook stops the server while the JVM is exiting already: exit only for the other stops
		if (!server.isStoppedByShutdownHook())
			System.exit(0);
	}
}
