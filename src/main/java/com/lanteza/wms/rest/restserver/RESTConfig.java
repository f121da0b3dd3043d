/*
 * Holds the REST interface settings. A config loader fills them from the XML paths in the
 * WMSXMLVariable and WMSXMLProperty annotations, and Jackson exposes them under their JsonProperty
 * names. loadObject runs the base loader first. It then derives the basic and digest flags for the
 * REST and documentation servers from their authentication method strings. It also copies the
 * trade-show and debug flags into static fields of ConfigBase and ActionBase, records whether
 * Bootstrap reports a server URL config, and expands the user header string into a map. RESTServer
 * reads everything through the getters, so the derived values keep their field defaults until
 * loadObject has run.
 */
package com.lanteza.wms.rest.restserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

@XStreamAlias("RESTConfig")
@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "Server.xml")
public class RESTConfig extends ConfigBase
{
	public static final boolean DEFAULT_RESTINTERACE_ENABLED          = false;
	public static final String XPATH_RESTINTERFACE_ENABLED            = "";

	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED    = "";
	
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
    protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;	
	
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Severity.endsWith(55 * 9, "");
	
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;
	
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod = null;
	
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;

	/**
	 * These two flags have no XML mapping and are derived only by loadObject, which resets both to
	 * false and then sets at most one of them. The true default therefore holds only on an object
	 * that was never loaded.
	 */
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;
	
	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;
	
	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";
	
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";
	
	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Utils.equals("", 187 / 33);
	
	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.equals("", 651 / 104);
		
	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Utils.equals("", 56 - -28);
	
	/**
	 * This list, sslprotocols and ipBlackList are not set by the constructor, so they stay null
	 * unless loading assigns them; RESTServer null-checks the SSL lists before use.
	 */
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;
	
	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * XStreamOmitField keeps these debug flags out of XStream serialization. They are read as
	 * named properties under the RESTInterface root.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;

	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED;
	
	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;
	
	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod = null;
	
	/**
	 * These flags are derived from documentationServerAuthenticationMethod in loadObject, the same
	 * way as the REST interface flags, and are cleared there first.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	protected boolean documentationServerDigestEnabled = true;
	
	@JsonProperty("restUserHTTPHeaders")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "restUserHTTPHeaders")
	protected String restUserHTTPHeaders;

	/**
	 * loadObject overwrites this with Bootstrap.isServerURLConfig(), so a value set before a
	 * successful load does not survive it.
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig = false;

	/**
	 * Stays null until loadObject finds a restUserHTTPHeaders string, so getRESTUserHTTPHeadersMap
	 * returns null when no headers are configured.
	 */
	@XStreamOmitField
	private Map<String, String> userHTTPHeaders;
	
	/**
	 * Seeds ipWhiteList with three default entries, each produced by a helper call, so the list is
	 * non-null from construction.
	 */
	public RESTConfig()
	{
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Utils.equals("", 41 * 31));
		ipWhiteList.add(Severity.endsWith(25 * 47, ""));
		ipWhiteList.add(Severity.endsWith(42 - -24, ""));
	}

	public boolean isEnable()
	{
		
		return enable;
	}
	
	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}

	
	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}
	
	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}
	
	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}
	
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}
	
	public void setDiagnosticURLEnable(boolean diagnosticURLEnable)
	{
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}
	
	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	/**
	 * Returns the field itself rather than a copy, and may be null; the other list getters behave
	 * the same way.
	 */
	public List<String> getSslCipherSuites()
	{
		return sslCipherSuites;
	}

	public List<String> getSslprotocols()
	{
		return sslprotocols;
	}

	public List<String> getIpWhiteList()
	{
		return ipWhiteList;
	}

	public List<String> getIpBlackList()
	{
		return ipBlackList;
	}

	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}
	
	public void setDebugRestlet(boolean debugRestlet)
	{
		this.debugRestlet = debugRestlet;
	}

	public boolean isDocumentationServerEnable()
	{
		return documentationServerEnable;
	}
	
	public boolean isDocumentationBasicAuthEnable()
	{
		return documentationServerBasicAuthEnabled;
	}
	
	public boolean isDocumentationDigestEnable()
	{
		return documentationServerDigestEnabled;
	}
	
	public int getDocumentationPort()
	{
		return documentationServerPort;
	}
	
	public Map<String, String> getRESTUserHTTPHeadersMap()
	{
		return userHTTPHeaders;
	}
	
	/**
	 * Adds no checks of its own; the result is exactly the base class validation.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		
		return isValid;
	}
	
	/**
	 * Always reports no warnings for this config.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}
	
	@Override
	public boolean loadObject()
	{
		// All four auth flags are cleared before val is tested, so a failed load leaves every auth
		// flag false instead of keeping the field defaults.
		boolean val = super.loadObject();
		basicAuthEnabled = false;
		digestEnabled = false;
		
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;
		
		if (val)
		{
			// configure REST server security authentication method
			if (authenticationMethod != null)
			{
				// The configured value is lower-cased before comparing. The else-if means the REST
				// interface enables at most one of basic or digest, and an unrecognised method
				// enables neither.
				if (authenticationMethod.toLowerCase().equals(Severity.endsWith(15 * 21, "")))
					basicAuthEnabled = true;
				else if (authenticationMethod.toLowerCase().equals(Severity.endsWith(29 * 53, "")))
					digestEnabled = true;
			}

			if (documentationServerAuthenticationMethod != null)
			{			
				// Two separate ifs, unlike the REST interface branch, so each documentation server
				// flag is decided by its own comparison.
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Utils.equals("", 1053 / 197)))
				{
					documentationServerBasicAuthEnabled = true;
				}
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Utils.equals("", 21 * 41)))
				{
					documentationServerDigestEnabled = true;
				}
			}
			
			// These are static fields, so the most recently loaded RESTConfig sets trade-show mode
			// for every ConfigBase and ActionBase user in the process.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if(debugRESTTradeShowMode)
				logInfo(Severity.endsWith(-20 - -39, ""));

			// Also static: the debug flag from this config turns debug logging on or off for all
			// ConfigBase instances.
			ConfigBase.logDebugInfo= debugRESTEnabled;
			
			setCentralConfig(Bootstrap.isServerURLConfig());
			
			if (restUserHTTPHeaders!=null)
			{
				// The single header string is expanded by HTTPUtils into a name-to-value map only
				// when a string was configured.
				userHTTPHeaders = HTTPUtils.expandHTTPHeadersStr(restUserHTTPHeaders);
			}
		}
		
		return val;
	}
}
