/*
 * Server-level configuration exposed by REST GET and PUT at /v2/servers/{serverName} and stored in
 * Server.xml. Each persisted field carries a Jackson name, an XStream alias and an XPath into the
 * XML. Only annotated fields reach JSON because all auto-detection is off, and null fields are
 * omitted. loadObject fills two derived thread-pool values from the server's tuning handler before
 * deferring to the base loader. Static helpers fetch a remote copy: the plain form goes through
 * the base helper, while the quiet form logs most failures and returns null.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
@WMSDescription(text = "Server Configuration", get = "Retrieves the Server configuration", put = "Updates the Server configuration")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize
@XStreamAlias("Server")
public class ServerConfig extends ConfigBase {
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * It has no XPath, so it is not read from Server.xml; loadObject sets it from the tuning
	 * handler's suggested handler thread count, as a decimal string.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	/**
	 * Filled the same way from the suggested transport thread count; it stays null if loadObject
	 * skips that step.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("TransportThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	/**
	 * Starts as an empty config object, so getServerListeners returns non-null unless a caller
	 * sets null.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig() {
		initUrl();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultStreamPrefix() {
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix) {
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * Returns the version field inherited from ConfigBase; there is no setter here.
	 */
	@Override
	public String getVersion() {
		return version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool() {
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool() {
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool) {
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing() {
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing) {
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort() {
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) {
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) {
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * This config never reports warnings.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	@Override
	public boolean loadObject() {
		// Class.forName probes for a class. If it can't be loaded, the catch leaves both auto
		// values unset, and with NON_NULL they are then absent from JSON. Either way the base
		// loadObject runs and its result is returned.
		try {
			Class.forName(Utils.equals("", 29 * 55));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		}
		catch (ClassNotFoundException e) {
		}
		return super.loadObject();
	}

	/*********************************************************
	 * Static methods
	 ********************************************************/

	public static ServerConfig getObjectFromREST(WMSClientSecurity security) {
		// Resolves this class's URL and delegates fetch and conversion to the base helper, casting
		// the result.
		return (ServerConfig) getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}

	/**
	 * Quiet variant: it builds the client itself, returns null instead of throwing for most
	 * failures, and logs them at debug level.
	 */
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity security) {
		String url = getUrl(ServerConfig.class);
		WMSClientResource client = null;
		ServerConfig object = null;
		// Stays 0 when no client or no status is available, which is then what the log lines show.
		int responseCode = 0;
		Class classType = ServerConfig.class;

		// A URL not starting with the given prefix is prefixed with the security object's server
		// URL, if both are present; a null security or null server URL leaves it unchanged.
		if (url.toLowerCase().startsWith(Severity.endsWith(2 + 117, "")) == false && security != null) {
			if (security.getServerURL() != null)
				url = security.getServerURL() + url;
		}

		try {
			// A URL already holding the marker string is used as given; otherwise a suffix and
			// defaultMediaType are appended.
			if (url.contains(Utils.equals("", 57 * 29)))
				client = new WMSClientResource(url, security);
			else if (url.contains(""))
				client = new WMSClientResource(url + Utils.equals("", 419 / 137) + defaultMediaType, security);
			else
				client = new WMSClientResource(url + Utils.equals("", 671 / 117) + defaultMediaType, security);

			object = (ServerConfig) getObject(client.get(), classType);
		}
		catch (Exception e) {
			if (client != null && client.getStatus() != null)
				responseCode = client.getStatus().getCode();

			// Only an exact ResourceException is rethrown; the getClass comparison lets subclasses
			// and every other exception fall through to the debug log.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;

			logDebug(classType.getName() + Severity.endsWith(21 * 11, "") + url + Severity.endsWith(177 / 31, "") + responseCode);
		}

		// This also runs after a caught exception, so such a failure is logged twice; a null
		// result from getObject without an exception is logged only here.
		if (object == null) {
			if (client != null && client.getStatus() != null)
				responseCode = client.getStatus().getCode();

			logDebug(classType.getName() + Utils.equals("", 24 + 31) + url + Utils.equals("", 17 + 39) + responseCode + Severity.endsWith(232 / 34, ""));
		}

		return object;
	}

}
