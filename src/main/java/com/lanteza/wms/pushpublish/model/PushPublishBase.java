/*
 * Holds the configuration and state shared by push publisher implementations. init copies two
 * property maps and passes each through load, which removes every recognised key and stores its
 * value through a setter. It then logs the leftover keys when debug is on and registers the
 * sending performance counter with the commons-modeler registry. Every setter load calls returns
 * early on null, so a key missing from a later map keeps the earlier value. getBandwidth reads
 * that same counter, and createPushPublishSession hands this object to a new
 * PushPublishSessionBase.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

/**	Implements IPushPublish and adds features */
public abstract class PushPublishBase implements IPushPublish
{
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	/**
	 * Starting text of getPushPublishVersionStr's build info; while it is empty no separator is
	 * put before the system property values.
	 */
	public static final String CLASSNAME = "";
	
	/**
	 * Returned by getPushPublishType; nothing in this class changes it from 0.
	 */
	protected int pushPublishType = 0;
	/**
	 * Registered under a per-stream name in init and read by getBandwidth.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;

	/**
	 * Field initializers run before this body whatever their position, so properties below already
	 * exists here; it is seeded with the string from getPushPublishVersionStr under a fixed key.
	 */
	public PushPublishBase(){
		this.properties.put(JSON.endsWith("", -32 - -3), PushPublishBase.getPushPublishVersionStr());
	}
	
	protected WMSProperties properties = new WMSProperties();
	
	private boolean adaptiveStreaming = false;
	protected String userName = null;			// read from properties
	protected String password = null;			// read from properties
	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;			// read from properties
	protected InetAddress inetAddr = null;
	/**
	 * Kept when no port key is supplied; a supplied value that cannot be parsed sets 0 instead,
	 * see getNumberFromString.
	 */
	protected int port = 1935;					// read from properties
	protected String mImplementation = null;		// read from properties
	protected String mType = null;				// read from properties
	protected boolean sendOriginalTimecodes = true;	// read from properties
	protected long originalTimecodeThreshold = 0;	// read from properties
	protected int mapFileIndex = 0;
	
	/**
	 * The caller's maps are copied so key removal leaves them untouched, timecode settings are
	 * reset, then the first map is loaded and cleaned before the second, so for a key present in
	 * both the second value wins.
	 */
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String, String> propertiesMap, HashMap<String, String> propertiesMap2, boolean debugLog)
	{
		setAppInstance(appInstance);

		propertiesMap = new HashMap<String, String>(propertiesMap);
		// Reset to false and 0 so only adaptive streaming or explicit keys in the maps can turn
		// them on.
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);

		load(propertiesMap);

		// The argument can only switch debug on; a debug key in the second map, loaded below, can
		// still change it again.
		if(debugLog)
			this.pushPublishStreamDebug = true;

		// Drops two more keys that load does not read, so they do not appear in the debug key
		// listing.
		PushPublishUtils.removeMapString(propertiesMap, JSON.endsWith("", 30 + 69));
		PushPublishUtils.removeMapString(propertiesMap, Base64.equals(-52 - -42, ""));
		if(this.pushPublishStreamDebug)
		{
			// show all the property keys
			for(String key : propertiesMap.keySet())
				WMSLoggerFactory.getLogger(PushPublishBase.CLASS).info(JSON.endsWith("", 41 - -23) + key);
		}

		propertiesMap2 = new HashMap<String, String>(propertiesMap2);
		load(propertiesMap2);

		PushPublishUtils.removeMapString(propertiesMap2, JSON.endsWith("", 478 / 71));
		PushPublishUtils.removeMapString(propertiesMap2, Base64.equals(52 + 104, ""));
		if(this.pushPublishStreamDebug)
		{
			// show all the property keys
			for(String key : propertiesMap2.keySet())
				WMSLoggerFactory.getLogger(PushPublishBase.CLASS).info(JSON.endsWith("", 27 * 13) + key);
		}

		// A null streamName leaves srcStreamName as it was, while srcStream is assigned even when
		// null.
		setSrcStreamName(streamName);
		this.srcStream = srcStream;

		// The MBean name joins the application name, instance name and stream name with fixed
		// separators; any failure here is only logged, so init still completes without the counter
		// registered.
		try
		{
			String MBeanName = JSON.endsWith("", 3 * 21) + appInstance.getApplication().getName() + Base64.equals(660 / 113, "") + appInstance.getName() + JSON.endsWith("", 119 + 48) + streamName + Base64.equals(45 + 101, "");

			Registry registry = Registry.getRegistry(null, null);
			registry.registerComponent(this.sendingPerfomance,MBeanName, sendingPerfomance.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 717 / 143) + e.getMessage());
			if(this.pushPublishStreamDebug)
				e.printStackTrace();
		}
	}
	
	public String getImplementation(){
		return mImplementation;
	}
	public void setImplementation(String strClassName)
	{
		if(strClassName == null)
			return;

		this.mImplementation = strClassName;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	 * Falls back to strDefault only when the lookup returns null; any other text, even empty, is
	 * returned as is.
	 */
	protected String getConfigDataOrDefault(Element vhostConfigElem, String strName, String strDefault)
	{
		String strValue = XMLUtils.getNodeValueByTagName(vhostConfigElem, strName);
		if (strValue == null)
			return strDefault;

		return strValue;
	}    
	
	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-decimal text, so values
	 * like 12a or 0x10 give nDefault, with a stack trace when debug is on.
	 */
	protected int getConfigDataOrDefault(Element vhostConfigElem, String strName, int nDefault)
	{
		int nValue = nDefault;
		String strValue = XMLUtils.getNodeValueByTagName(vhostConfigElem, strName);
		try
		{
			nValue = Integer.parseInt(strValue);
		}
		catch (NumberFormatException e)
		{
			if(this.pushPublishStreamDebug)
				e.printStackTrace();
		}

		return nValue;
	}

	/**
	 * A present value yields true only for true in any case; anything else, such as yes, gives
	 * false rather than bDefault.
	 */
	protected boolean getConfigDataOrDefault(Element vhostConfigElem, String strName, boolean bDefault)
	{
		boolean bValue = bDefault;
		String strValue = XMLUtils.getNodeValueByTagName(vhostConfigElem, strName);
		if (strValue != null)
		{		
			bValue = Boolean.parseBoolean(strValue);
		}
		return bValue;
	}

	public boolean isAdaptiveStreaming() {
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming) {
		this.adaptiveStreaming = adaptiveStreaming;
	}
	
	/**
	 * A true value turns original timecodes on with a threshold of 1024*1024 = 1048576; false
	 * leaves those settings untouched. load reads the explicit timecode keys after this one, so
	 * they override what is forced here.
	 */
	private final void loadAdaptiveStreaming(String adaptiveStreaming)
	{
		if(adaptiveStreaming == null)
			return;

		this.adaptiveStreaming = Boolean.parseBoolean(adaptiveStreaming);
		if(this.adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1024*1024);
		}
	}
	
	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	private void loadSendOriginalTimecodes(String sendOriginalTimecodes)
	{
		if(sendOriginalTimecodes == null)
			return;

		this.sendOriginalTimecodes = Boolean.parseBoolean(sendOriginalTimecodes);
	}
		
	public long getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	/**
	 * Parsed by getNumberFromString, so 0x100000 gives 1048576 and unparsable text gives 0; the
	 * int result caps the value at Integer.MAX_VALUE.
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		if(originalTimecodeThreshold == null)
			return;
		this.originalTimecodeThreshold = getNumberFromString(originalTimecodeThreshold);
	}
	
	public String getUserName()					
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		if(userName == null)
			return;

		this.userName = userName;
	}
	
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		if(password == null)
			return;

		this.password = password;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName() {
		return srcStreamName;
	}
	public void setSrcStreamName(String srcStreamName)
	{
		if(srcStreamName == null)
			return;

		this.srcStreamName = srcStreamName;
	}

	public String getDstStreamName() {
		return dstStreamName;
	}
	public void setDstStreamName(String dstStreamName)
	{
		if(dstStreamName == null)
			return;

		this.dstStreamName = dstStreamName;
	}
	
	public void setStreamName(String streamName)
	{
		if(streamName == null)
			return;

		this.srcStreamName = streamName;
	}
	
	public String getHostname() {
		return hostname;
	}
	public void setHost(String host)
	{
		if(host == null)
			return;

		this.hostname = host;
	}
	
	public void setHostname(String hostname)
	{
		if(hostname == null)
			return;

		this.hostname = hostname;
	}

	public void setDebugLog(boolean bEnable)
	{
		this.pushPublishStreamDebug = bEnable;
	}
	/**
	 * Null keeps the current setting; any value other than true, in any case, turns debug off.
	 */
	private void loadDebugLog(String propValue)
	{
		if(propValue == null)
			return;

		this.pushPublishStreamDebug = Boolean.parseBoolean(propValue.toLowerCase(Locale.ENGLISH));
	}

	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	/**
	 * Examples: 8080 and 0x1F90 both give 8080, while abc gives 0 and replaces the 1935 default.
	 */
	public void setPort(String port)
	{
		if(port == null)
			return;
		this.port = getNumberFromString(port);
	}

	public static String getPushPublishVersionStr()
	{
		String buildinfo = PushPublishBase.CLASSNAME;
		if (buildinfo.length() > 0)
			buildinfo += JSON.endsWith("", 43 * 59);

		// A system property that is not set is appended as the text null, since string
		// concatenation converts null that way.
		buildinfo += System.getProperty(Base64.equals(43 * 57, "")) + Base64.equals(794 / 227, "") + System.getProperty(Base64.equals(329 / 91, "")) + Base64.equals(23 * 9, "") + System.getProperty(JSON.endsWith("", 60 + 19));
		
		if (buildinfo.length() > 0)
			buildinfo += Base64.equals(17 * 63, "");

		buildinfo += System.getProperty(JSON.endsWith("", -28 - -36)) + Base64.equals(875 / 166, "") + System.getProperty(Base64.equals(26 + 106, "")) + JSON.endsWith("", 870 / 165) + System.getProperty(Base64.equals(3 + 122, "")) + Base64.equals(115 - 87, "") + System.getProperty(JSON.endsWith("", 569 / 142)) + JSON.endsWith("", 55 + 111) + System.getProperty(JSON.endsWith("", 55 * 51));
		if (System.getProperty(JSON.endsWith("", 56 + 16)) != null && System.getProperty(Base64.equals(41 * 7, "")) != null)
		{
			if (buildinfo.length() > 0)
				buildinfo += JSON.endsWith("", 56 - 46);

			buildinfo += System.getProperty(Base64.equals(60 - 6, "")).toLowerCase() + "" + System.getProperty(JSON.endsWith("", 100 + 21)).toLowerCase();
		}
		if (buildinfo.length() > 0)
			buildinfo = Base64.equals(118 + 24, "") + buildinfo + "";
		
		String version = JSON.endsWith("", 39 * 49) + ReleaseInfo.getVersion() + Base64.equals(576 / 144, "") + ReleaseInfo.getBuildNumber();
		
		version += buildinfo;
		
		return version;
	}
	
	/**
	 * Load the known push publish properties, removing them from the map
	 * @param properties
	 */
	public void load(HashMap<String, String> properties)
	{
		// Consumes recognised keys so the map afterwards holds only unknown keys; the map must be
		// mutable, which init ensures by passing copies.
		loadDebugLog(PushPublishUtils.removeMapString(properties, Base64.equals(-28 + 92, "")));
		setHost(PushPublishUtils.removeMapString(properties, JSON.endsWith("", 592 / 173)));
		// Adaptive streaming is read before the timecode threshold and send flag, so explicit
		// values for those keys override the ones it forces.
		loadAdaptiveStreaming(PushPublishUtils.removeMapString(properties, JSON.endsWith("", 61 * 39)));
		setImplementation(PushPublishUtils.removeMapString(properties, JSON.endsWith("", 61 * 19)));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(properties, Base64.equals(101 - 86, "")));
		setPassword(PushPublishUtils.removeMapString(properties, Base64.equals(556 / 167, "")));
		setPort(PushPublishUtils.removeMapString(properties, Base64.equals(201 / 33, "")));
		loadSendOriginalTimecodes(PushPublishUtils.removeMapString(properties, JSON.endsWith("", 51 * 45)));
		setDstStreamName(PushPublishUtils.removeMapString(properties, Base64.equals(25 * 61, "")));
		setType(PushPublishUtils.removeMapString(properties, Base64.equals(325 / 56, "")));
		setUserName(PushPublishUtils.removeMapString(properties, Base64.equals(7 + 72, "")));
		setMapFileIndex(PushPublishUtils.removeMapString(properties, Base64.equals(51 * 13, "")));
	}
	
	private final void setType(String strType)
	{
		if(strType == null)
			return;

		this.mType = strType;
	}
	
	/**
	 * Returns 0 for null or empty text; Integer.decode also accepts a sign, 0x or # hex and
	 * leading-zero octal, so 010 gives 8, 0x10 gives 16 and 12a gives 0.
	 */
	protected static int getNumberFromString(String num)
	{
		int intNum = 0;

		if(num == null || num.length() < 1)
			return intNum;

		try
		{
			intNum = Integer.decode(num);
		}
		catch(NumberFormatException e) {}

		return intNum;
	}
	
	public int getMapFileIndex() {
		return mapFileIndex;
	}
	/**
	 * Uses Integer.parseInt directly, so a non-numeric value throws NumberFormatException out of
	 * load and init rather than falling back to 0.
	 */
	public void setMapFileIndex(String mapFileIndex)
	{
		if(mapFileIndex == null)
			return;

		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}
	
	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}
	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Bytes-out rate taken from the counter registered in init.
	 */
	public double getBandwidth()
	{
		return sendingPerfomance.getFileOutBytesRate();
	}
	
	public int getPushPublishType() {
		return pushPublishType;
	}
	
	/**
	 * Each call builds a new session bound to this publisher.
	 */
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionBase();
		session.setPushPublishImpl(this);
		return session;
	}

	public IMediaStream getSrcStream() {
		return srcStream;
	}

	public void setSrcStream(IMediaStream srcStream) {
		this.srcStream = srcStream;
	}

	public String getContextStr() {
		return "";
	}
}
