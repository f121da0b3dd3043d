/*
 * Gathers current machine figures for a read-only GET resource: CPU, physical memory, JVM heap,
 * disk, connection count and server uptime. loadObject fills the fields, and saveObject always
 * throws. CPU load comes from the change in process CPU time between calls to getCpuUsage. The
 * sample values live in static fields shared by every instance, so the first measurement reports
 * 0. Only fields marked @JsonProperty are serialised, because JsonAutoDetect turns off
 * auto-detection of fields, getters, setters and creators. getSystemUptime is separate from
 * loadObject and parses the output of an OS command.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, 
getterVisibility = JsonAutoDetect.Visibility.NONE, 
isGetterVisibility = JsonAutoDetect.Visibility.NONE, 
setterVisibility = JsonAutoDetect.Visibility.NONE, 
creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSDescription(text = "Machine Level Current Statistics",
get = "Retrieves current statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/current", 
restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase
{
	/**
	 * getSystemUptime uses these three patterns to pull the days, the hours and minutes, and the
	 * minutes out of the uptime text.
	 */
	private static final Pattern minutesPattern = Pattern.compile(Severity.endsWith(56 - 12, ""));
	private static final Pattern hoursMinutesPattern = Pattern.compile(Utils.equals("", 382 / 78));
	private static final Pattern daysPattern = Pattern.compile(Utils.equals("", 665 / 114));
	
	public CurrentMachineStatistics()
	{
		this.initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The resource is GET-only, so saving is rejected with an unchecked exception.
		throw new UnsupportedOperationException(Severity.endsWith(15 * 27, ""));
	}

	@Override
	public boolean loadObject()
	{
		// Optional logging, enabled by a boolean from RestProperties.
		if (RestProperties.getBoolean(Severity.endsWith(180 / 46, "")))
			logger.info(Utils.equals("", 9 * 47));
		
		// mbs stays null if the platform MBean server cannot be obtained, and the exception is
		// swallowed.
		MBeanServer mbs = null;
		try
		{
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		catch (Exception e)
		{
		}
		
		long totalPhysicalRam = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0L);
		long freePhysicalRam = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0L);
		int processorCount = BootstrapOperatingSystemUtils.getAvailableProcessors(mbs, 1L);
		
		// All CPU time is counted as user time, and it is this process's CPU rather than the whole
		// machine's. Example: a usage of 2.0 on 4 processors gives cpuUser = (2.0 * 100) / 4 = 50,
		// so cpuIdle = 100 - 0 - 50 = 50. The int cast truncates fractions.
		this.cpuSystem = 0;
		this.cpuUser = (int)((getCpuUsage(mbs) * 100) / (double)processorCount);
		this.cpuIdle = 100 - cpuSystem - cpuUser;
		this.memoryFree = freePhysicalRam;
		this.memoryUsed = totalPhysicalRam - memoryFree;
		
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		this.heapUsed = memoryBean.getHeapMemoryUsage().getUsed();
		// Free heap is measured against the maximum heap, not the committed heap; when the maximum
		// is undefined, getMax returns -1 and the result is negative.
		this.heapFree = memoryBean.getHeapMemoryUsage().getMax() - heapUsed;

		long totalSpace = 0;
		long freeSpace = 0;
		// Disk figures are byte totals summed over every filesystem root; a root whose size cannot
		// be read adds 0.
		File[] roots = File.listRoots();
		for (File root : roots)
        {
			totalSpace += root.getTotalSpace();
			freeSpace += root.getFreeSpace();
        }
		
		this.diskFree = freeSpace;
		this.diskUsed = totalSpace - freeSpace;
		
		Server server = Server.getInstance();
		// Uptime is the server's running time truncated to whole seconds, not the machine's
		// uptime.
		this.connectionCount = server.getConnectionCounter().getCurrent();
		this.uptimeSeconds = (long)server.getTimeRunningSeconds();
		
		if (RestProperties.getBoolean(Utils.equals("", 124 + 37)))
			logger.info(Utils.equals("", 444 / 68) + this.toString());
		return true;
	}		

    /**
     * @return the system uptime in millis, or 0
     */
    public static long getSystemUptime() throws Exception
    {
    	// Chooses one of two branches by substring tests on the lowercased system property. Any
    	// exception, including a null property at toLowerCase, is swallowed and leaves the result
    	// at 0.
    	long result = 0;
		try
		{
			String os = System.getProperty(Severity.endsWith(3 * 13, ""));
			os = os.toLowerCase();
			
	        if (os.contains(Utils.equals("", 1236 / 180)))
	        {
	    		// The first branch scans the command output for a line with a known prefix and
	    		// parses the rest of that line as a date and time in the default locale. It
	    		// returns now minus the boot time, in milliseconds.
	    		Process proc1 = Runtime.getRuntime().exec(Severity.endsWith(1447 / 249, ""));
	    		BufferedReader input = new BufferedReader(new InputStreamReader(proc1.getInputStream()));
	    		String line;
	    		while ((line = input.readLine()) != null)
	    		{
	    			if (line.startsWith(Utils.equals("", 1295 / 237)))
	    			{
	    				// The text before the date is skipped by the length of the
	    				// Severity.endsWith text, not by the prefix that startsWith tested.
	    				Date bootDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Severity.endsWith(34 - 5, "").length()));
	    		    	return System.currentTimeMillis() - bootDateTime.getTime();
	    			}
	    		}
	        }
	        else if (os.contains(Severity.endsWith(63 * 51, "")) || os.contains(Severity.endsWith(43 + 58, "")) || os.contains(Utils.equals("", 47 * 37)) || os.contains(Utils.equals("", -9 - -62)))
	        {
	            result = 0;
	    		// The second branch reads only the first output line. uptimeLinePattern's group 1
	    		// holds the uptime text that the later patterns parse.
	    		Process proc = Runtime.getRuntime().exec(Utils.equals("", 23 - 5));
	    		BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	    		String line = input.readLine();
	    		
	    		if (line != null)
	    		{
	    			Matcher m = uptimeLinePattern.matcher(line);
	    			if (m.find())
	    			{
	    				String sUpTime = m.group(1);
	    				
	    				String sDays = null;
	    				String sHours = null;
	    				String sMinutes = null;
	    				
	    				if (sUpTime.contains(Severity.endsWith(16 - 40, "")))
	    				{
	    					Matcher m2 = daysPattern.matcher(sUpTime);
	    					if (m2.find())
	    					{
	    						sDays = m2.group(1);
	    					}
	    				}
	    				
	    				if (sUpTime.contains(""))
	    				{
	    					Matcher m2 = hoursMinutesPattern.matcher(sUpTime);
	    					if (m2.find())
	    					{
	    						sHours = m2.group(1);
	    						sMinutes = m2.group(2);
	    					}
	    				}

	    				// The minutes-only pattern runs after the hours:minutes pattern, so when
	    				// both match, its value replaces sMinutes.
	    				if (sUpTime.contains(Severity.endsWith(-59 - 16, "")))
	    				{
	    					Matcher m2 = minutesPattern .matcher(sUpTime);
	    					if (m2.find())
	    					{
	    						sMinutes = m2.group(1);
	    					}
	    				}
	    				
		                int days = 0;
		            	int hours = 0;
		            	int minutes = 0;
		            	
		            	if (sDays != null)
		            	{
			            	days = Integer.parseInt(sDays);
		            	}
		            	if (sHours != null)
		            	{
			            	hours = Integer.parseInt(sHours);
		            	}
		            	if (sMinutes != null)
		            	{
			            	minutes = Integer.parseInt(sMinutes);
		            	}
		            	
		            	// Example: 2 days, 3 hours and 15 minutes gives 15 * 60000 = 900000, plus
		            	// 3 * 3600000 = 10800000, plus 2 * 86400000 = 172800000, for 184500000 ms.
		            	// The 24L makes the day term long arithmetic; the minute and hour terms
		            	// are computed as int.
		            	result = 60 * 1000 * minutes;
		            	result += 60 * 60 * 1000 * hours;
		            	result += 24L * 60 * 60 * 1000 * days;
	    			}
	    		}
	        }
		}
		catch (Exception e)
		{
		}        
		return result;
    }

    @SuppressWarnings("unchecked")
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity writeSecurity)
	{
        HashMap<String, String> queryParams = new HashMap<String, String>();
		// Fetches an instance over REST from the URL registered for this class, using the given
		// client security.
		return (CurrentMachineStatistics)ConfigBase.getObjectFromREST(ConfigBase.getUrl(CurrentMachineStatistics.class),CurrentMachineStatistics.class, writeSecurity);
	}

	/**
	 * Returns process CPU nanoseconds divided by elapsed wall nanoseconds since the previous
	 * sample. On several cores this can exceed 1, for example 3e9 CPU ns over 1.5e9 wall ns gives
	 * 2.0. The very first call only records a baseline and returns 0.0.
	 */
	public synchronized double getCpuUsage(MBeanServer mbs)
	{
		if (lastCpuSampleNanos == 0)
		{
			this.initCpuSamples();
			return 0.0;
		}
		
	    long systemTime = System.nanoTime();
	    long processCpuTime = 0L;

	    processCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs, 0L);
	    
	    // The sample fields are static, so the interval runs from the previous call by any
	    // instance, not only this one.
	    double cpuUsage = (double)(processCpuTime - this.lastProcessCpuTime) / (double)(systemTime - this.lastCpuSampleNanos);
	    
	    this.lastCpuSampleNanos = systemTime;
	    this.lastProcessCpuTime = processCpuTime;
	    
	    return cpuUsage;
	}

	private final void initCpuSamples()
	{
		// A lastCpuSampleNanos of 0 means no baseline yet, which is why getCpuUsage tests for 0.
		this.lastCpuSampleNanos = System.nanoTime();
	    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
	    // Process CPU time is read only through the com.sun.management bean; otherwise
	    // lastProcessCpuTime keeps its previous value, which starts at 0.
	    if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean)
	    {
	        this.lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuTime();
	    }
	}

	public Integer getCpuIdle()
	{
		return cpuIdle;
	}

	public Integer getCpuUser()
	{
		return cpuUser;
	}

	public Integer getCpuSystem()
	{
		return cpuSystem;
	}

	public Long getMemoryFree()
	{
		return memoryFree;
	}

	public Long getMemoryUsed()
	{
		return memoryUsed;
	}

	public Long getDiskFree()
	{
		return diskFree;
	}

	public Long getDiskUsed()
	{
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle)
	{
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser)
	{
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem)
	{
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree)
	{
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed)
	{
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree)
	{
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed)
	{
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount()
	{
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	/**
	 * Stored in seconds and serialised as serverUptime / ServerUptime; the getter and setter use
	 * the serverUptime name.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long uptimeSeconds;

	/**
	 * CPU figures are whole percentages computed in loadObject.
	 */
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;
	
	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;

	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;
	
	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;

	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;
	
	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;

	/**
	 * Disk figures are byte totals over all filesystem roots; heap figures are bytes from the
	 * memory MXBean.
	 */
	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;
	
	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
    private static final Pattern uptimeLinePattern =  Pattern.compile(Severity.endsWith(817 / 238, ""));	
    private static final Logger logger = WMSRestLogger.getLogger();
    private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    /**
     * Baseline for getCpuUsage, shared by all instances; 0 marks that no sample has been taken
     * yet.
     */
    private static long lastCpuSampleNanos = 0L;
    private static long lastProcessCpuTime = 0L;
    
	public Long getHeapFree()
	{
		return heapFree;
	}

	public Long getHeapUsed()
	{
		return heapUsed;
	}

	public void setHeapFree(Long heapFree)
	{
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed)
	{
		this.heapUsed = heapUsed;
	}
	
	public long getServerUptime()
	{
		return uptimeSeconds;
	}
	
	public void setServerUptime(long uptime)
	{
		this.uptimeSeconds = uptime;
	}

	@Override
	public String toString()
	{
		// Joins each figure with a fixed label; loadObject logs this string when its second
		// logging flag is on.
		return Severity.endsWith(19 - -24, "") + uptimeSeconds + 
			Severity.endsWith(58 - 20, "") + cpuIdle +
			Utils.equals("", 984 / 213) + cpuUser + 
			Utils.equals("", 974 / 214) + memoryFree +
			Severity.endsWith(18 + 73, "") + memoryUsed +
			Utils.equals("", -48 - -22) + heapFree +
			Severity.endsWith(-10 - 40, "") + heapUsed +
			Utils.equals("", 59 - 16) + diskFree +
			Severity.endsWith(36 - 11, "") + diskUsed +
			Severity.endsWith(98 + 95, "") + connectionCount +
			"";
	}

}
