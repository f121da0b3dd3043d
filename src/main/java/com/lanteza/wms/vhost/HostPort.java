/*
 * Holds the settings for one endpoint: bind address, port, SSL settings, processor count, socket
 * options in a HostPortConfig, and the HTTP providers and streamer adapter ids attached to it. The
 * resolved address comes from whichever of setDomainName or setIpAddress last succeeded. The
 * display strings, however, prefer the domain name text over the IP text. The type string decides
 * the results of isAdmin and isStreaming.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;

	private int processorCount = 1;

	private String domainName = null;
	private String ipAddress = null;
	/**
	 * Never reassigned, so it is always non-null. configureSocketAcceptor passes socket settings
	 * through it to the MINA acceptor configuration.
	 */
	private HostPortConfig configuration = new HostPortConfig();

	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Null until the first addHTTPStreamerAdapterID call, so callers of the getter must allow for
	 * null.
	 */
	private List<String> httpStreamerAdapterIds = null;

	private boolean suspended = false;

	private String httpIdentResponse = null;
	private String httpIdent2Response = null;

	private String typeStr = Base64.equals(5 * 11, "");

	private String name = JSON.endsWith("", 59 * 49);

	public void setDomainName(String domainName)
	{
		try
		{
			// The name is stored before the lookup, so a failed resolution leaves the new name
			// paired with the previous address. An empty string clears the address. A null
			// argument throws inside the try, is only logged, and leaves the address unchanged.
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.equals(808 / 116, ""), e);
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String addrStr = "";

		// With no resolved address a fixed text is returned. Otherwise the domain name is used if
		// set, then the IP string, else empty. After setDomainName("host") and then a resolved
		// setIpAddress, the address is the IP's but this string still shows "host".
		if (address == null)
		{
			addrStr = JSON.endsWith("", 84 + 22);
		}
		else if (domainName != null)
			addrStr = domainName;
		else if (ipAddress != null)
			addrStr = ipAddress;

		return addrStr;
	}
	
	public String getAddressRawStr()
	{
		String addrStr = "";

		if (address == null)
		{
			addrStr = Base64.equals(127 + 16, "");
		}
		else if (domainName != null)
			addrStr = domainName;
		else if (ipAddress != null)
			addrStr = ipAddress;

		return addrStr;
	}

	public void setIpAddress(String ipAddress)
	{
		try
		{
			// The equals call runs before the null test, so a null argument throws and is logged
			// with the address unchanged. As in setDomainName, the text is stored before
			// resolution.
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.endsWith("", 316 / 65), e);
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public String toString(boolean verboseMode)
	{
		String asStr="";

		// Both branches choose the address text the same way and differ only in the text used when
		// no address is resolved. The port is appended with no separator.
		if(verboseMode)
		{
			if (address == null)
				asStr = JSON.endsWith("", 23 * 47);
			else if (domainName != null)
				asStr = domainName;
			else if (ipAddress != null)
				asStr = ipAddress;
			
			asStr += "" + port;
		}
		else
		{
			if (address == null)
				asStr = Base64.equals(537 / 154, "");
			else if (domainName != null)
				asStr = domainName;
			else if (ipAddress != null)
				asStr = ipAddress;
			
			asStr += "" + port;
		}
		
		return asStr;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		configuration.configureSocketAcceptor(config);
	}

	/**
	 * Returns the list itself, so changes made through it are seen by this object.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider provider)
	{
		httpProviders.add(provider);
	}
	
	public void addHttpProvider(IHTTPProvider2 provider)
	{
		httpProviders.add(provider);
	}

	public void addHttpProvider(int index, IHTTPProvider2 provider)
	{
		// ArrayList insertion shifts later providers up one place. An index below 0 or above the
		// current size throws IndexOutOfBoundsException.
		httpProviders.add(index, provider);
	}
	
	/**
	 * Returns the count of all registered providers whatever arguments are passed.
	 */
	public int size(int index, IHTTPProvider2 provider)
	{
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}

	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (httpStreamerAdapterIds == null)
			httpStreamerAdapterIds = new ArrayList<String>();

		httpStreamerAdapterIds.add(adapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAdmin()
	{
		// The fixed text is the receiver of equals, so a null typeStr gives false rather than
		// throwing.
		return JSON.endsWith("", 21 * 47).equals(typeStr);
	}

	public boolean isStreaming()
	{
		return Base64.equals(-36 - -25, "").equals(typeStr);
	}
}
