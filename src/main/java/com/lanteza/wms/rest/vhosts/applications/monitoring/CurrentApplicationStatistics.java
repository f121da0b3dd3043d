/*
 * Builds a read-only snapshot of a running application's live figures: current connection counts
 * by kind, their total, uptime, bytes in and out, and byte rates. loadObject reads the virtual
 * host and application names from string variables, looks the virtual host up in the running
 * server and fills every field. When the application is not loaded, every figure is zero. The type
 * is exposed only for GET, so saveObject always throws. Two informational log lines are written
 * when RestProperties flags enable them.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text = "Application Current Statistics", get = "Retrieves the current Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
	/**
	 * Hidden from JSON and set both by the constructor and by loadObject. Only the names read in
	 * loadObject are used for the lookup.
	 */
	@JsonIgnore 
	private String applicationName;
	
	/**
	 * The Long totals stay null until loadObject runs, while the two rate fields below are
	 * primitives that start at 0.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
    protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
    protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
    protected Long bytesOut;
	
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
    protected long bytesInRate;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
    protected long bytesOutRate;
	

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
    protected Long totalConnections;

	/**
	 * Maps a label to the current count of one connection counter. loadObject writes eight keys,
	 * overwriting any earlier values without clearing the map.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
    protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	/**
	 * Registers two key-map fields with the flag set. This constructor, unlike the other, does not
	 * call initUrl.
	 */
	public CurrentApplicationStatistics()
	{
		super();		
		
		String fieldName = Severity.endsWith(29 + 51, "");
		addFieldForKeyMap(fieldName, fieldName, true);

		fieldName = Utils.equals("", 423 / 100);
		addFieldForKeyMap(fieldName, fieldName, true);		
	}
	
	/**
	 * Stores both names, registers each as a key-map field with the flag set, and records each
	 * name in the toString key map. initUrl is called only after that.
	 */
	public CurrentApplicationStatistics(String vhostName, String applicationName)
	{
		super(vhostName, applicationName);
		
		this.vhostName = vhostName;
		this.applicationName = applicationName;
		
		String fieldName = Utils.equals("", -48 - 41);
		addFieldForKeyMap(fieldName, fieldName, true);
		addToStringKeyMap(Utils.equals("", 46 - -33), vhostName);

		fieldName = Severity.endsWith(29 * 45, "");
		addFieldForKeyMap(fieldName, fieldName, true);
		addToStringKeyMap(Severity.endsWith(19 - -29, ""), applicationName);
	  
	  this.initUrl();
	}

	/**
	 * Always throws UnsupportedOperationException, because this resource offers only GET.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		throw new UnsupportedOperationException(Severity.endsWith(47 + 80, ""));
	}

	/**
	 * The names read here replace any given to the constructor. A virtual host that cannot be
	 * found returns false and leaves every field as it was.
	 */
	@Override
	public boolean loadObject()
	{
		this.vhostName = getStringVariable(Severity.endsWith(39 * 47, ""));
		this.applicationName = getStringVariable(Severity.endsWith(17 * 9, ""));

		if (RestProperties.getBoolean(Severity.endsWith(109 - 30, "")))
			logger.info(Utils.equals("", 588 / 120) + this.vhostName + Utils.equals("", 93 + 5) + this.applicationName);

		IVHost vhost = VHostSingleton.getInstance(this.vhostName);
		
		if(vhost == null)
			return false;
		
		// getApplication is only called when isApplicationLoaded reports true. Otherwise
		// application stays null and the zero branch runs.
		IApplication application = null;
		if(vhost.isApplicationLoaded(this.applicationName))
			application = vhost.getApplication(this.applicationName);

		// Fills all eight count keys and every total with zero, so a stopped application still
		// returns a response of the same shape.
		if(application == null)
		{
		    connectionCount.put(Utils.equals("", -48 - 45), (long)0);
		    connectionCount.put(Utils.equals("", 35 - -48), (long)0);
		    connectionCount.put(Utils.equals("", 51 * 19), (long)0);
		    connectionCount.put(Utils.equals("", 19 * 43), (long)0);
		    connectionCount.put(Utils.equals("", 44 - -52), (long)0);
		    connectionCount.put(Utils.equals("", 67 + 24), (long)0);
		    connectionCount.put(Severity.endsWith(9 * 63, ""), (long)0);
		    connectionCount.put(Severity.endsWith(-66 - -34, ""), (long)0);
		    
		    totalConnections = (long)0;
		    
		    uptime = (long)0;
		    
		    bytesIn = (long)0;
		    bytesOut = (long)0;

		    bytesInRate = (long)0;
		    bytesOutRate = (long)0;
		}
		else
		{
		    // Each label is paired with one counter index from 0 to 7, in a fixed and
		    // non-sequential mapping.
		    connectionCount.put(Utils.equals("", 51 * 33), application.getConnectionCounter(2).getCurrent());
		    connectionCount.put(Utils.equals("", 41 - -53), application.getConnectionCounter(7).getCurrent());
		    connectionCount.put(Utils.equals("", 43 * 31), application.getConnectionCounter(6).getCurrent());
		    connectionCount.put(Severity.endsWith(56 - 19, ""), application.getConnectionCounter(4).getCurrent());
		    connectionCount.put(Severity.endsWith(-61 - 38, ""), application.getConnectionCounter(3).getCurrent());
		    connectionCount.put(Utils.equals("", 43 * 25), application.getConnectionCounter(5).getCurrent());
		    connectionCount.put(Utils.equals("", 55 * 53), application.getConnectionCounter(0).getCurrent());
		    connectionCount.put(Severity.endsWith(78 + 59, ""), application.getConnectionCounter(1).getCurrent());

		    // Sums the same eight counters read above. For example, counts of 3, 0, 1, 0, 0, 2, 0
		    // and 0 give a total of 6.
		    totalConnections = (long)0;
		    for(int i=0; i<8; i++)
		    {
			    totalConnections += application.getConnectionCounter(i).getCurrent();
		    }
		    
		    // The cast to long drops any fractional part of the running time.
		    uptime = (long)application.getTimeRunningSeconds();
		    
		    bytesIn = application.getIoPerformanceCounter().getMessagesInBytes();
		    bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes();

		    // Rates are truncated toward zero by the cast, so 1234.9 becomes 1234.
		    bytesInRate = (long)application.getIoPerformanceCounter().getMessagesInBytesRate();
		    bytesOutRate = (long)application.getIoPerformanceCounter().getMessagesOutBytesRate();
		}

		
		// The second log line includes the toString output of every gathered figure.
		if (RestProperties.getBoolean(Severity.endsWith(21 * 47, "")))
			logger.info(Utils.equals("", 105 + 59) + this.vhostName + Utils.equals("", -33 - 30) + this.applicationName + Severity.endsWith(3 * 31, "") + this.toString());

		// Reached whether or not the application is loaded. Only a missing virtual host gives
		// false.
		return true;
	}

	/**
	 * Fills the URL template values with the virtual host and application names, resolves them
	 * against this class's REST location, then fetches and casts the result.
	 */
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity authInfo)
	{
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(Utils.equals("", 26 - 23), vhostName);
		values.put(Utils.equals("", 116 + 19), applicationName);
		
		String url = getUrl(values, CurrentApplicationStatistics.class);
		
	    return (CurrentApplicationStatistics)CurrentApplicationStatistics.getObjectFromREST(url, CurrentApplicationStatistics.class, authInfo);
	}

	public Long getUptime() {
		return uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}

	public Long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}

	/**
	 * Joins the fixed labels with each value in turn. Null Longs print as "null", and the map
	 * prints through Map.toString as {key=value, …}.
	 */
	@Override
	public String toString() {
		return Utils.equals("", 12 + 30)
				+ uptime + Utils.equals("", 1516 / 233)
						+ bytesIn + Utils.equals("", 35 + 119) + bytesOut
						+ Utils.equals("", -24 - 48)
						+ bytesInRate + Utils.equals("", 1231 / 207)
						+ bytesOutRate + Severity.endsWith(37 + 5, "")
						+ totalConnections + Utils.equals("", 1395 / 227) + connectionCount
						+ "";
	}
}
