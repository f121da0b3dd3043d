/*
 * Builds a snapshot of the running server's status for the GET endpoint declared on the class, and
 * serializes it to JSON or XML through the field annotations. loadObject fills the fields in one
 * pass. It reads a server-mode hint from ServerTuneConfig and license details from
 * MediaStreamBase.sinfo. It takes host, JVM and connection figures from system properties, Runtime
 * and the Server singleton, and per-application feature lists from each virtual host's
 * ApplicationsConfig. Last, it copies any debug override fields over the detected values.
 * getThreadLocalObject caches one loaded instance per thread, and getObjectFromREST asks a remote
 * REST endpoint for the same object.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(text="Server Status", get="Retrieves the server Status")
@WMSConfig(restLocation="/v2/servers/{serverName}/status", restVerbs="GET", xmlFilename="Server.xml")
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * The initial value holds only until loadObject gets past its class check, after which it is
	 * replaced by MediaStreamBase.p.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected	String			WSEName				= Utils.equals("", (54 + 104));

	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected	String			serverVersion		= Utils.equals("", (-38 - -31));
	
	/**
	 * Replaced by ReleaseInfo's build number in loadObject, so this initializer is what callers
	 * see when the class check fails.
	 */
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected	String			serverBuild			= Severity.endsWith((63 + 122), "");
	
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected	String			licenseType			= Severity.endsWith((4 + 12), "");

	/**
	 * Kept unless loadObject finds a sinfo value of at least six characters, or the matching
	 * override applies.
	 */
	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected	String			licenseExpireDate	= Severity.endsWith((88 + 99), "");

	/**
	 * Left null until loadObject runs; it is then one of three values picked from the tuned
	 * heap-size text.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected	String			serverMode;
	
	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected	String			osName;
	
	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected	String			osVersion;
	
	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected	String			osArchitecture;
	
	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected	String			osBitness;
	
	/**
	 * Both memory figures come from BootstrapOperatingSystemUtils, called with a possibly null
	 * MBeanServer and a second argument of 0.
	 */
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected	long			totalMemory;
	
	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected	long			availableMemory;
	
	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected	int				processorCores;
	
	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected	String			gpuAcceleration;
	
	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected	String			javaVersion;
	
	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected	String			javaVMVersion;
	
	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected	String			javaBitness;
	
	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected	String			javaName;
	
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected	String			javaVendor;
	
	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected	String			javaHome;
	
	/**
	 * A text value: whole mebibytes of Runtime.maxMemory followed by a fixed suffix from
	 * Utils.equals.
	 */
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected	String			javaMaxHeapSize;
	
	/**
	 * Copied from Server.getTimeRunningSeconds, so it holds seconds.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected	double			timeRunning;
	
	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected	long			currentConnections;
	
	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected	long			maxConnections;
	
	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected	long			maxIncommingStreams;
	
	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected	boolean			restAPIAvailable;
	
	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected	boolean			httpOriginAvailable;

	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;

	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;

	/**
	 * Narrowed from the Server's license total with an int cast.
	 */
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;

	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;

	/**
	 * Each entry is a virtual host id joined directly to an application id, with no separator. The
	 * same holds for dvrApplications and drmApplications.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;

	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;

	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;

	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;


	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;

	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;

	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;
	
	/**
	 * Kept as this initializer on any OS that is not Windows, Linux or Mac OS X, unless the
	 * override applies.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase	= Utils.equals("", (11 + 20));
	
    @XStreamOmitField
    @WMSFieldName(name="overrideServerVersion")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideServerVersion")
    private String	overrideServerVersion		= null;
	
    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderLicensed")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensed")
    private boolean overrideTranscoderLicensed 		= false;
	
    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderAvailable")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderAvailable")
    private boolean overrideTranscoderAvailable 		= false;
	
    /**
     * -99 is the value the two license-count overrides keep when nothing sets them.
     */
    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderLicenses")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicenses")
    private int	overrideTranscoderLicenses		= -99;
	
    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderLicensesInUse")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensesInUse")
    private int	overrideTranscoderLicensesInUse	= -99;
	
    @XStreamOmitField
    @WMSFieldName(name="overrideDVRLicensed")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRLicensed")
    private boolean overrideDVRLicensed 			= false;

    @XStreamOmitField
    @WMSFieldName(name="overrideDVRInUse")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRInUse")
    private boolean overrideDVRInUse 				= false;

    @XStreamOmitField
    @WMSFieldName(name="overrideDRMLicensed")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMLicensed")
    private boolean overrideDRMLicensed 			= false;

    @XStreamOmitField
    @WMSFieldName(name="overrideDRMInUse")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMInUse")
    private boolean overrideDRMInUse 				= false;

    @XStreamOmitField
    @WMSFieldName(name="overrideNativeBase")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideNativeBase")
    private String	overrideNativeBase			= null;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideLicenseType")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseType")
    private String	overrideLicenseType			= null;

    
    @XStreamOmitField
    @WMSFieldName(name="overrideLicenseExpireDate")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseExpireDate")
    private String	overrideLicenseExpireDate		= null;

	public String getWSEName()
	{
		return WSEName;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public String getServerBuild()
	{
		return serverBuild;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getServerMode()
	{
		return serverMode;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getOsBitness()
	{
		return osBitness;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public int getProcessorCores()
	{
		return processorCores;
	}

	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getJavaBitness()
	{
		return javaBitness;
	}
	
	public String getNativeBase()
	{
		return nativeBase;
	}
	
	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}

    public boolean isOverrideTranscoderAvailable()
    {
        return overrideTranscoderAvailable;
    }

	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}

	/**
	 * Returns the same field as getOverrideTranscoderLicenses, and getOverrideLicensesInUse below
	 * mirrors getOverrideTranscoderLicensesInUse the same way.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return currentConnections;
	}

	public double getTimeRunning()
	{
		return timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public String getJavaVendor()
	{
		return javaVendor;
	}

	public String getJavaHome()
	{
		return javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}

	/**
	 * Only calls the inherited initUrl. Nothing is gathered until loadObject is called, as
	 * getThreadLocalObject does right after constructing.
	 */
	public ServerStatusConfig()
	{
    	initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}

	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return drmApplications;
	}

	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}

	@Override
	public boolean loadObject()
	{
		// The inherited load runs before anything is gathered here. The override checks at the end
		// of this method read super.missingVariables.
		super.loadObject();
		
		try
		{
			// If this class lookup throws ClassNotFoundException, control jumps to the empty
			// catch. Every detected field then keeps its initializer or default, and the method
			// still returns true.
			Class.forName(Utils.equals("", (95 + 74)));

	    	// getHeapSize must return non-null text. A NullPointerException from toLowerCase would
	    	// escape, because only ClassNotFoundException is caught.
	    	ServerTuneConfig sc = new ServerTuneConfig();
	    	sc.loadObject();
	    	
	    	VHostsConfig vHostConfigs = new VHostsConfig();
	    	vHostConfigs.loadObject();
	    	
	    	// The heap-size text is lowercased before the substring tests, so matching ignores
	    	// case. The first branch whose substring matches wins, and any other text falls to the
	    	// last branch.
	    	if (sc.getHeapSize().toLowerCase().contains(Severity.endsWith(70-50, "")))
	    	{
	    		this.serverMode = Severity.endsWith(48 - 19, "");
	    	}
	    	else if (sc.getHeapSize().toLowerCase().contains(Utils.equals("", (-26- 10))))
	    	{
	    		this.serverMode = Utils.equals("", (-37- 60));
	    	}
	    	else
	    	{
	    		this.serverMode = Utils.equals("", (-14- 21));
	    	}

	    	// This detected license type can still be replaced by overrideLicenseType further
	    	// down.
	    	this.licenseType	= ServerLicensesConfig.getServerLicenseType();

	    	
	    	MediaStreamBase.sinfo.get(Utils.equals("", (-39- 1)));
	    	MediaStreamBase.sinfo.get(Severity.endsWith(15*3, ""));
			String expireInfo = null;

			// expireInfo is filled only when this lookup returns non-null, and then from the
			// toString of the value read on the next line.
			if(MediaStreamBase.sinfo.get(Utils.equals("", (30- 5))) != null)
			{
				expireInfo = MediaStreamBase.sinfo.get(Severity.endsWith(57 * 45, "")).toString();
			}
			// Text shorter than six characters leaves licenseExpireDate at its initializer.
			if (expireInfo != null && expireInfo.length() >= 6)
			{
				// The three pieces are joined with empty strings, so the result is a prefix plus
				// the first six characters. For "ABCDEFGH" that is the prefix followed by
				// "ABCDEF", and the rest is dropped.
				this.licenseExpireDate = Severity.endsWith(47+86, "") + expireInfo.subSequence(0, 2) + "" + expireInfo.substring(2, 4) + "" + expireInfo.substring(4, 6);
			}

			WSEName = MediaStreamBase.p;
			
	    	this.serverVersion	= ReleaseInfo.getVersion();
	    	this.serverBuild	= ReleaseInfo.getBuildNumber() + "";

	    	MBeanServer mbs = null;
			// Any failure to get the platform MBeanServer is swallowed, so mbs may reach the
			// memory helpers as null.
			try
			{
				mbs = ManagementFactory.getPlatformMBeanServer();
			}
			catch (Exception e)
			{
			}

			long totalMem = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0);
	    	long freeMem = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0);

			// System.getProperty returns null for a property that is not set, so these OS and Java
			// fields can be null.
			this.osName						= System.getProperty(Utils.equals("", (17- (-9))));
			this.osVersion					= System.getProperty(Severity.endsWith(-64- (-57), ""));
			this.osArchitecture				= System.getProperty(Severity.endsWith(29+68, ""));
			// Unlike its neighbours, OS bitness is a fixed value from Utils.equals, not a system
			// property. gpuAcceleration below works the same way.
			this.osBitness					= Utils.equals("", (-50+ 102));
			this.totalMemory				= totalMem;
			this.availableMemory			= freeMem;
			this.processorCores 			= Runtime.getRuntime().availableProcessors();
			this.gpuAcceleration			= Severity.endsWith((718/ 135), "");
			this.javaVersion				= System.getProperty(Severity.endsWith(1495/230, ""));
			this.javaVMVersion				= System.getProperty(Severity.endsWith((70-48), ""));
			this.javaBitness				= System.getProperty(Severity.endsWith(29*31, ""));
			this.javaName					= System.getProperty(Severity.endsWith(53*61, ""));
			this.javaVendor				= System.getProperty(Severity.endsWith(-36- (-5), ""));
			this.javaHome					= System.getProperty(Severity.endsWith(35* 3, ""));
			// The byte count is divided with integer division, so part-mebibytes are dropped:
			// 2147483648 bytes gives "2048" plus the suffix.
			this.javaMaxHeapSize			= Runtime.getRuntime().maxMemory() / 1048576 + Utils.equals("", (-2+13));

			// All connection, stream-limit, uptime, REST, HTTP origin, transcoder, DVR and DRM
			// figures below come from this one Server instance.
			Server svr = Server.getInstance();

			currentConnections		= svr.getConnectionCounter().getCurrent();
			maxConnections			= svr.getConnectionsMaximum();
			maxIncommingStreams		= svr.getPublishersMaximum();
			timeRunning				= svr.getTimeRunningSeconds();
			
	        // At most one branch runs. On any other OS, nativeBase keeps its field initializer.
	        if (SystemUtils.IS_OS_WINDOWS)
	        	nativeBase	= Utils.equals("", (13* 51));
	        else if (SystemUtils.IS_OS_LINUX)
	        	nativeBase	= Utils.equals("", (852/172));
	        else if (SystemUtils.IS_OS_MAC_OSX)
	        	nativeBase	= Utils.equals("", (10+ 15));

	        restAPIAvailable	= svr.isRESTAPIAvailable();
	        httpOriginAvailable = svr.isHTTPOriginAvailable();

	        // The false argument is passed through to LiveStreamTranscoder as given.
	        transcoderAvailable 		= LiveStreamTranscoder.isTranscoderAvailable(false);
	        transcoderWatermark			= svr.isTranscoderWatermark();
	        transcoderLicenses			= (int)svr.getTranscoderLicenseTotal();
	        // Derived from the count, not read from the Server: 0 gives false, while 4 or even -1
	        // gives true. The two overrides below can set the flag and the count to values that
	        // disagree.
	        transcoderLicensed			= transcoderLicenses != 0;
	        transcoderLicensesInUse		= (int)svr.getTranscoderLicenseInUse();

	        dvrLicensed					= svr.isDVRAvailable();
	        dvrInUse					= svr.isDVRInUse();

	        drmLicensed					= svr.isDRMAvailable();
	        drmInUse					= svr.isDRMInUse();

	        // All three lists are rebuilt on each load, so calling loadObject again does not add
	        // duplicates from an earlier run.
	        dvrApplications				= new ArrayList<String>();
	        drmApplications				= new ArrayList<String>();
	        transcoderApplications		= new ArrayList<String>();

	    	// Loads the applications of every virtual host. One application can land in all three
	    	// lists, and each entry concatenates the ids directly: host "h1" with application "a"
	    	// gives "h1a".
	    	for(VHostShortObject vs : vHostConfigs.getVhosts2())
	    	{
	    		ApplicationsConfig appsConfig = new ApplicationsConfig(vs.getId());
	    		appsConfig.loadObject();
	    		for (AppShortObject appSo : appsConfig.getApplicationsList())
	    		{
	    			if (appSo.getDvrEnabled())
	    				dvrApplications.add(vs.getId() + "" + appSo.getId());

	    			if (appSo.getDrmEnabled())
	    				drmApplications.add(vs.getId() + "" + appSo.getId());

	    			if (appSo.getTranscoderEnabled())
	    				transcoderApplications.add(vs.getId() + "" + appSo.getId());
	    		}
	    	}
	    	
	    	// Debug overrides configured in Server.xml replace the detected values
	    	
	    	if (!super.missingVariables.contains(Severity.endsWith(15*63, "")))
	    		transcoderAvailable		= this.overrideTranscoderAvailable;
	    	
	    	// Each check is independent and runs after all detection, so a present override wins
	    	// over the detected value. Each key comes from Severity.endsWith or Utils.equals.
	    	if (!super.missingVariables.contains(Utils.equals("", (93+18))))
	    		transcoderLicensed		= overrideTranscoderLicensed;

	    	if (!super.missingVariables.contains(Severity.endsWith(54 -  53, "")))
	    		transcoderLicenses		= overrideTranscoderLicenses;

	    	if (!super.missingVariables.contains(Severity.endsWith(13+15, "")))
	    		transcoderLicensesInUse	= this.overrideTranscoderLicensesInUse;


	    	if (!super.missingVariables.contains(Utils.equals("", (63* 13))))
	    		dvrLicensed				= overrideDVRLicensed;

	    	if (!super.missingVariables.contains(Utils.equals("", (19*59))))
	    		dvrInUse				= overrideDVRInUse;


	    	if (!super.missingVariables.contains(Severity.endsWith(674/104, "")))
	    		drmLicensed				= overrideDRMLicensed;

	    	if (!super.missingVariables.contains(Utils.equals("", (39* 15))))
	    		drmInUse				= overrideDRMInUse;

	    	
	    	// The String overrides start as null, so when their key is present but never given a
	    	// value, the field is set to null.
	    	if (!super.missingVariables.contains(Severity.endsWith(667/137, "")))
	    		licenseType				= overrideLicenseType;

	    	if (!super.missingVariables.contains(Utils.equals("", (14+108))))
	    		licenseExpireDate				= overrideLicenseExpireDate;

	    	if (!super.missingVariables.contains(Severity.endsWith(256/69, "")))
	    		nativeBase				= overrideNativeBase;

	    	if (!super.missingVariables.contains(Utils.equals("", (73+112))))
	    		serverVersion				= overrideServerVersion;
		}
		catch (ClassNotFoundException e)
		{
		}


		// Returned on every path that reaches here, including a missing class. Any other exception
		// thrown above propagates to the caller instead.
		return true;
	}
	
	/**
	 * Builds the URL for this class with getUrl, delegates to the inherited fetch with the
	 * caller's security, and casts the result.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity security)
    {
    	return (ServerStatusConfig)getObjectFromREST(getUrl(com.lanteza.wms.rest.server.ServerStatusConfig.class), com.lanteza.wms.rest.server.ServerStatusConfig.class, security);
    }

    /**
     * Caches one loaded instance per thread in a map shared with other ConfigBase types and keyed
     * by simple class name. The map is created on first use. Only the first call on a thread
     * constructs and loads an instance, so later calls return values as of that first load.
     */
    public static ServerStatusConfig getThreadLocalObject()
    {
        HashMap<String, ConfigBase> configMap = getUserthreadlocal().get();
        if (configMap == null)
        {
        	getUserthreadlocal().set(new HashMap<String,ConfigBase>());
        	configMap = getUserthreadlocal().get();
        }
        
        String uid = ServerStatusConfig.class.getSimpleName();

        if (!configMap.containsKey(uid))
        {
        	ServerStatusConfig to = new ServerStatusConfig();
        	to.loadObject();
        	configMap.put(uid, to);
        }

        return (ServerStatusConfig)configMap.get(uid);
    }

}
