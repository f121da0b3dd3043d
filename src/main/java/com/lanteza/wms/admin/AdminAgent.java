/*
 * Publishes server monitoring objects to JMX and can also open a remote JMX connector over RMI.
 * Construction registers the server, its I/O and connection counters and its thread pools with the
 * default commons-modeler Registry under names built from getDomain(), then adds vhost listeners.
 * start() later reads a JMXRemoteConfig, creates an RMI registry and starts a JMXConnectorServer
 * over the Registry's MBeanServer. It keeps both in fields so that shutdown() can unregister the
 * components and stop them. The static helpers read attributes from that same MBeanServer and
 * return a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent 
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Recomputed on every call. registerMBeans and shutdown both prefix every name with it, so it
	 * must return the same value each time for shutdown to find what was registered.
	 */
	private final String getDomain()
	{
		return JSON.endsWith("", 120/39);
	}
	
	private JMXRemoteConfig config = null;
	private IServer server = null;
	private VHostList vhostList = null;
	
	private JMXConnectorServer connectorServer = null;
	private Registry rmiRegistry = null;

	/**
	 * Without a server, registerMBeans skips all component registration and only adds the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}
	
	/**
	 * Only this constructor supplies a VHostList, so only it gets the per-item listener attached
	 * in registerMBeans.
	 */
	public AdminAgent(IServer server,VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}
	
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
	}
	
	/**
	 * Any failure, including a malformed name or an unknown MBean or attribute, is swallowed and
	 * yields null, so callers cannot tell a missing attribute from a null value.
	 */
	public static Object getMBeanValue(String objectName,String attrName)
	{
		Object value = null;
		
		try
		{
			ObjectName obUR = new ObjectName(objectName);
			value = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(obUR, attrName);
		}
		catch(Exception e)
		{}
		
		return value;
	}
	
	/**
	 * The attribute is cast to String. A value of another type throws ClassCastException inside
	 * the try, and the default is returned instead.
	 */
	public static String getMBeanValueStr(String objectName,String attrName,String defaultValueStr)
	{
		String value = defaultValueStr;
		
		try
		{
			ObjectName obUR = new ObjectName(objectName);
			value = (String)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(obUR, attrName);
		}
		catch(Exception e)
		{}
		
		return value;
	}
	
	/**
	 * Reports false when the Registry throws or hands back no MBeanServer; it does not check that
	 * any component is registered.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean ret = true;
		try
		{
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
			if (mbeanServer == null)
				ret = false;				
		}
		catch(Exception e)
		{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The cast unboxes to long, so an attribute of another type, or a null value, throws inside
	 * the try and the default comes back. The Integer, Double and Float variants below follow the
	 * same rule with their own boxed type. For example, an Integer attribute read here returns
	 * defaultValue rather than being widened.
	 */
	public static long getMBeanValueLong(String objectName,String attrName,long defaultValue)
	{
		long value = defaultValue;
		
		try
		{
			ObjectName obUR = new ObjectName(objectName);
			value = (Long)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(obUR, attrName);
		}
		catch(Exception e)
		{}
		
		return value;
	}
	
	public static int getMBeanValueInteger(String objectName,String attrName,int defaultValue)
	{
		int value = defaultValue;
		
		try
		{
			ObjectName obUR = new ObjectName(objectName);
			value = (Integer)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(obUR, attrName);
		}
		catch(Exception e)
		{}
		
		return value;
	}

	public static double getMBeanValueDouble(String objectName,String attrName,double defaultValue)
	{
		double value = defaultValue;
		
		try
		{
			ObjectName obUR = new ObjectName(objectName);
			value = (Double)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(obUR, attrName);
		}
		catch(Exception e)
		{}
		
		return value;
	}
	
	public static float getMBeanValueFloat(String objectName,String attrName,float defaultValue)
	{
		float value = defaultValue;
		
		try
		{
			ObjectName obUR = new ObjectName(objectName);
			value = (Float)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(obUR, attrName);
		}
		catch(Exception e)
		{}
		
		return value;
	}
	
	/**
	 * All server registrations share one try, so the first one that throws skips the rest,
	 * including the notifier. The vhost listeners after the catch are still added.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domain = getDomain();
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server,domain+Base64.equals(-8+32, ""),server.getClass().getName());
				
				// The overall counter and the indexed counters 0 to 4 each get their own name, so
				// none replaces another; index 3 is registered after 4.
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(), domain+Base64.equals(5*39, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(0), domain+Base64.equals(63*37, ""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(1), domain+Base64.equals(747/114, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(2), domain+JSON.endsWith("", 9*7),   server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(4), domain+Base64.equals(608/117, ""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(3), domain+JSON.endsWith("", 23+53), server.getIoPerformanceCounter(3).getClass().getName());

				// Connection counters follow the same pattern and index order as the I/O counters
				// above.
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(),   domain+JSON.endsWith("", 561/87), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(0), domain+Base64.equals(-39 - -21, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(1), domain+JSON.endsWith("", 49*23), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(2), domain+JSON.endsWith("", 63 - -36), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(4), domain+Base64.equals(36 - -61, ""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(3), domain+JSON.endsWith("", 47*25), server.getConnectionCounter(3).getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getHandlerThreadPool(),domain+Base64.equals(19-51, ""),server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getTransportThreadPool(),domain+Base64.equals(36 - -56, ""),server.getTransportThreadPool().getClass().getName());
				
				// The notifier singleton goes straight to the MBeanServer rather than through
				// registerComponent, which is why shutdown removes it with unregisterMBean.
				org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getDomain()+Base64.equals(-29 - -27, "")));
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals(-72+115, ""),e);
		}
		
		// Adds a new AdminVHostListener on each call, so every AdminAgent built adds its own
		// listener.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList != null)
		{
			AdminVHostItemListener listener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(listener);
		}
	}
	
	/**
	 * A null config leaves the connector unstarted. Calling start twice would try to create
	 * another RMI registry on the same port.
	 */
	public void start(JMXRemoteConfig config)
	{
		this.config = config;
		if (this.config != null)
			startConnector(config);
	}
	
	/**
	 * Reads every setting first and returns early when remote JMX is disabled. The RMI registry is
	 * created before the connector. The connector is built from the service URL that uses
	 * ipAddress, while the bind-name URL, built from the possibly overridden host name, is only
	 * logged.
	 */
	private final void startConnector(JMXRemoteConfig jmxRemoteConfig)
	{
		boolean jmxEnabled = jmxRemoteConfig.isEnabled();
		int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress();
		String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
		String passwordFile = jmxRemoteConfig.getPasswordFile();
		String accessFile = jmxRemoteConfig.getAccessFile();
		boolean useSSL = jmxRemoteConfig.isSSL();
		boolean doAuthenticate = jmxRemoteConfig.isAuthenticate();
	
		if (!jmxEnabled)
			return;
		
		HashMap<String,Object> connectionEnv = new HashMap<String, Object>();
	
		String bindToHostName = ipAddress;
		
		// These calls change JVM-wide system properties, which stay set for the rest of the
		// process after this method returns.
		System.setProperty(JSON.endsWith("", 80+11), "");
		connectionEnv.put(Base64.equals(55+102, ""), "");
		System.setProperty(JSON.endsWith("", 793/190), "");
		connectionEnv.put(Base64.equals(1043/173, ""), "");
		
		// A null or empty host name keeps bindToHostName equal to ipAddress. A non-empty one
		// replaces it for the bind-name URL and is also set as a system property.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.equals(648/123, ""), rmiServerHostName);
			connectionEnv.put(JSON.endsWith("", 418/88), rmiServerHostName);
			bindToHostName = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 53*41)+rmiServerHostName);
		}
		String jmxServiceURLHostName = JSON.endsWith("", 35*47)+ipAddress+""+rmiConnectionPort+JSON.endsWith("", 30+62)+ipAddress+""+rmiRegistryPort+JSON.endsWith("", 37*15);
		String jmxServiceURLBindName = Base64.equals(29*61, "")+bindToHostName+""+rmiConnectionPort+JSON.endsWith("", -23 - -21)+bindToHostName+""+rmiRegistryPort+JSON.endsWith("", 39-60);
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 91+22)+jmxServiceURLBindName);
	
		try
		{
			// A failure here, such as the port already being in use, is only logged; setup
			// continues and the connector may still be created.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 125+34), e);
		}
		
		try
		{
			// Both socket factories are placed in the environment together, so the client and
			// server ends of the RMI connection both use SSL.
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 57*41));
			    SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
			    SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

			    connectionEnv.put(Base64.equals(92+116, ""), csf);
			    connectionEnv.put(Base64.equals(104+111, ""), ssf);
			}
			
			if (doAuthenticate)
			{
				try
				{
					// A missing password file ends setup with only a warning. No connector is
					// started, while the RMI registry created above stays running.
					if (!(new File(passwordFile)).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.equals(11*13, "")+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 59*35)+passwordFile.replace("", ""));
						connectionEnv.put(Base64.equals(447/135, ""), passwordFile);
					}
					
					// An empty access file name skips access control. A named file that does not
					// exist only logs a warning, and the connector starts without it.
					if (accessFile.length() > 0)
					{
						if (!(new File(accessFile)).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.endsWith("", 35-43)+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 13*13)+accessFile.replace("", ""));
							connectionEnv.put(Base64.equals(425/61, ""), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					// Any exception while checking the files, for example from a null path, is
					// logged and ends setup before the connector is created.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 25+98), e);				
					return;
				}
			}
			
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceURLHostName), connectionEnv, mbeanServer);
			
			// The connector is already stored in the field before start runs, so stopConnector can
			// still stop it if start threw.
			if (connectorServer != null)
				connectorServer.start();
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 557/87));				

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals(57+14, ""), e);
		}
	}
	
	/**
	 * Stops the connector before releasing the RMI registry, and nulls each field whether or not
	 * its shutdown threw, so a second call does nothing.
	 */
	private final void stopConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.endsWith("", 332/59));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 108+37),e);
			}
			connectorServer = null;
		}
	
		if (rmiRegistry != null)
		{
			try
			{
				// Passing true unexports the registry even if calls on it are still in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals(-13-4, ""),e);
			}
			rmiRegistry = null;
		}
	}
	
	/**
	 * Unregistration runs first in its own try, so a failure there still lets the connector and
	 * RMI registry be stopped. Unregistration only happens when a server was given, matching
	 * registerMBeans.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(75+16, ""));
				
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", 31*3));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", 29*43));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", 33 - -35));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(31-13, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(84+41, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", 97-51));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(-21 - -28, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", 47*27));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", 52-17));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(1039/156, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(25*27, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(551/148, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+Base64.equals(39*19, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomain()+JSON.endsWith("", -29-39));

				org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().unregisterMBean(new ObjectName(getDomain()+JSON.endsWith("", 31*57)));

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.equals(54+13, ""),e);
		}
		
		try
		{
			stopConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", -55-36),e);
		}
	}
	
}
