/*
 * Samples machine, server, virtual-host and application statistics every five seconds, queues each
 * sample, and a pooled worker drains the queue into the matching statistics database.
 * `startManager` sets up a one-thread daemon scheduler and, when monitoring is enabled, schedules
 * `run`. Each `run` builds entries stamped with one second-aligned time and reschedules itself.
 * `addEntry` appends to the shared `entries` list and starts a `StatsManagerWorker` only when none
 * is pending. For each entry, the worker writes it as raw data and then calls `rollup`, which
 * folds recent rows into min, max and average rows at the next coarser level.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * Set only when a sample has actually been scheduled; `run` checks it so that `stopManager`
	 * ends the self-rescheduling chain.
	 */
	private boolean running = false;
	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;
	/**
	 * Shared instance returned by `getInstance`, created on first call.
	 */
	private static IStatsManager instance = null;
	private boolean debugLogging = false;
	private ThreadPool handlerThreadPool = null;
	/**
	 * FIFO queue of samples waiting to be stored; every access is synchronized on the list itself.
	 */
	private List<StatsEntry> entries = new ArrayList<StatsEntry>();
	/**
	 * True while a worker has been handed to the pool and has not finished draining `entries`, so
	 * at most one drain is requested at a time.
	 */
	private boolean workerScheduled = false;

	public static IStatsManager getInstance()
	{
	    WMSLoggerFactory.getLogger(null).debug(Utils.equals("", 852 / 247));

	    if (instance == null)
		{
			instance = new StatsManager();
		}
		return instance;
	}

	/**
	 * Reloads the monitoring configuration on every call; if the manager is already running, only
	 * the two debug flags are refreshed.
	 */
	public void startManager(IServer server)
	{
		MonitoringConfig monitoringConfig = new MonitoringConfig();
	    monitoringConfig.loadObject();

	    if (!running)
		{
			this.server = server;
			
			if (statsDatabaseManager == null)
				statsDatabaseManager = new StatsDatabaseManager();

			handlerThreadPool = server.getHandlerThreadPool();

			// The scheduler is kept across stop/start cycles and is created once; its single
			// daemon thread does not keep the JVM alive.
			if (scheduler == null)
			{
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
				{
					public Thread newThread(Runnable runnable)
					{
						Thread thread = Executors.defaultThreadFactory().newThread(runnable);
						thread.setDaemon(true);
						thread.setName(Utils.equals("", 13 - 7));
						return thread;
					}
				});
			}
	
			// With monitoring disabled, nothing is scheduled and `running` stays false, so a later
			// call can still start sampling.
			if(monitoringConfig.isEnabled())
			{
				scheduledTask = scheduler.schedule(this, nextSampleDelay(), TimeUnit.MILLISECONDS);
				running = true;
			}
		}

	    statsDatabaseManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
	    setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());
	    
	    logInfo(Severity.endsWith(-40 - -41, "") + monitoringConfig.isEnabled());
	}

	/**
	 * Cancelling with interrupt stops any pending or in-progress sample; entries already queued
	 * are still drained by a running worker.
	 */
	public void stopManager()
	{
		if (running)
		{
			running = false;
			if (scheduledTask != null)
			{
				scheduledTask.cancel(true);
				scheduledTask = null;
			}

			logInfo(Utils.equals("", 66 - 47));
		}
	}

	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}

	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return this.statsDatabaseManager;
	}

	/**
	 * Collects one sample of every statistic and then schedules the next run; because it
	 * reschedules itself, sampling continues until `running` is cleared.
	 */
	public void run()
	{
		// Returns without rescheduling, which is how a stop takes effect for a run that was
		// already queued.
		if (!running)
		{
			logError(Severity.endsWith(-43 - 31, ""));
			return;
		}

		// When storage is unavailable the sample is skipped, but the run is still rescheduled
		// below.
		if (statsDatabaseManager.isStorageAvailable())
		{
			// All entries of one pass share this timestamp, truncated to whole seconds, so they
			// line up across the databases.
			DateTime sampleTime = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());

			addMachineStats(sampleTime);
			addServerStats(sampleTime);

			List<String> vhosts = VHostSingleton.getVHostNames();
			for (String vhostName : vhosts)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;

				addVHostStats(sampleTime, vhost);

				List<String> applicationNames = vhost.getApplicationFolderNames();
				for (String applicationName : applicationNames)
				{
					IApplication app = null;
					// Application folders that are not loaded get a freshly built `Application`,
					// so they still produce an entry for this pass.
					if (vhost.isApplicationLoaded(applicationName))
						app = vhost.getApplication(applicationName);
					else
					{
						app = new Application(applicationName, vhost);
					}

					if (app == null)
						continue;

					addApplicationStats(sampleTime, vhostName, app);
				}
			}
		}

		// Delay is recomputed each time, so drift from slow passes does not accumulate; the next
		// run lands on the next five-second boundary.
		scheduledTask = scheduler.schedule(this, nextSampleDelay(), TimeUnit.MILLISECONDS);
	}

	private final void addMachineStats(DateTime sampleTime)
	{
		StatsEntryMachine machineEntry = new StatsEntryMachine();
		machineEntry.setDateTime(sampleTime);
		
		CurrentMachineStatistics machineStats = new CurrentMachineStatistics();
		machineStats.loadObject();
		
		machineEntry.setCPUUsage(machineStats.getCpuUser());
		// Byte counts are divided by 1048576 and truncated; for example, 3,145,728 bytes of disk
		// becomes 3.
		machineEntry.setDiskUsage((int)(machineStats.getDiskUsed()/1048576));
		machineEntry.setMemoryUsage((int)(machineStats.getMemoryUsed()/1048576));

		addEntry(machineEntry);
	}
	
	private final void addApplicationStats(DateTime sampleTime, String vhostName, IApplication app)
	{
		StatsEntryApplication applicationEntry = new StatsEntryApplication();
		applicationEntry.setVHost(vhostName);
		applicationEntry.setApplicationName(app.getName());
		applicationEntry.setDateTime(sampleTime);
		// Rates are divided by 1024.0 and truncated to int, so 5,000 becomes 4.
		applicationEntry.setBandwidthIn((int) (app.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		applicationEntry.setBandwidthOut((int) (app.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		// Each connection-counter index feeds the setter named on its line, so a change to the
		// indices must keep these pairs matched.
		applicationEntry.setCupertinoConnectionCount((int) app.getConnectionCounter(2).getCurrent());
		applicationEntry.setMPEGDashConnectionCount((int) app.getConnectionCounter(6).getCurrent());
		applicationEntry.setSanJoseConnectionCount((int) app.getConnectionCounter(4).getCurrent());
		applicationEntry.setSmoothConnectionCount((int) app.getConnectionCounter(3).getCurrent());
		applicationEntry.setRTMPConnectionCount((int) app.getConnectionCounter(0).getCurrent());
		applicationEntry.setRTSPConnectionCount((int) app.getConnectionCounter(1).getCurrent());
		applicationEntry.setWebMConnectionCount((int) app.getConnectionCounter(5).getCurrent());

		addEntry(applicationEntry);
	}

	private final void addServerStats(DateTime sampleTime)
	{
	    StatsEntryServer serverEntry = new StatsEntryServer();
		Server server = Server.getInstance();

		serverEntry.setDateTime(sampleTime);
		serverEntry.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		serverEntry.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		serverEntry.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		// Heap usage comes from the JVM memory bean and is converted to 1048576-byte units, like
		// the machine figures.
		serverEntry.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1048576));
		
		addEntry(serverEntry);
	}

	private final void addVHostStats(DateTime sampleTime, IVHost vhost)
	{
	    StatsEntryVHost vhostEntry = new StatsEntryVHost();

		vhostEntry.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		vhostEntry.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		
		int count = 0;
		// The virtual-host total is the sum of the current values of counters 0 through 7.
		for (int i = 0; i < 8; i++)
		{
			count += vhost.getConnectionCounter(i).getCurrent();
		}
		vhostEntry.setConnectionCount(count);
		vhostEntry.setVHost(vhost.getName());
		vhostEntry.setDateTime(sampleTime);

		addEntry(vhostEntry);
	}

	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging  = debugLogging;
	}

	/**
	 * Appends under the lock and decides inside it whether a worker is needed; the pool submission
	 * happens after the lock is released.
	 */
	private final void addEntry(StatsEntry entry)
	{
		boolean scheduleWorker = false;

		synchronized (entries)
		{
			entries.add(entry);
			if (!workerScheduled)
			{
				logDebug(Utils.equals("", 10 - -32) + entry + Severity.endsWith(454 / 150, ""));
				workerScheduled = true;
				scheduleWorker = true;
			}
			else
			{
				logDebug(Utils.equals("", 39 - 3) + entry + Severity.endsWith(60 - 56, ""));
			}
		}

		if (scheduleWorker)
		{
			handlerThreadPool.execute(new StatsManagerWorker());
		}
	}

	// delay until the next 5-second boundary
	private final long nextSampleDelay()
	{
		DateTime sampleTime = StatsUtilsDateTime.getNow();
		long frequency = 5000;
		// Remainder of the current time on a 5000 ms grid; for example, at ...12300 ms, 12300 %
		// 5000 = 2300, so the delay is 2700. Exactly on a boundary, it returns a full 5000, never
		// 0.
		return frequency - (sampleTime.getMillis() % frequency);
	}

	/**
	 * For level 0 it reads raw rows; for levels 1 and 2 it reads that level's three tables. In
	 * each case it writes three rows to level+1: slot 0 holds the per-field minimum, slot 1 the
	 * maximum and slot 2 the integer average.
	 */
	public void rollup(IStatsDatabase<?> db)
	{
		int maxDeltaCount = 3;

		// for each granularity level (except raw data)
		for (int level = 0; level < 3; level++)
		{
			// for each of the max, min, avg tables from the previous granularity level

			StatsEntry[] deltas = new StatsEntry[maxDeltaCount];
			int[][] deltaData = null;
			long[] deltaAverageSums = null;
			
			logDebug(Severity.endsWith(53 * 57, "") + StatsUtilsStrings.getLevelName(level));
			
			// The entry type matching the database is created so that `getFieldCount` and
			// `setFieldData` fit that database's layout.
			for (int delta = 0; delta < maxDeltaCount; delta++)
			{
				if (db instanceof StatsDatabaseServer)
				{
					deltas[delta] = new StatsEntryServer();
				}
				else if (db instanceof StatsDatabaseMachine)
				{
					deltas[delta] = new StatsEntryMachine();
				}
				else if (db instanceof StatsDatabaseVHost)
				{
					deltas[delta] = new StatsEntryVHost();
				}
				else if (db instanceof StatsDatabaseApplication)
				{
					deltas[delta] = new StatsEntryApplication();
				}
				else
				{
					deltas[delta] = new StatsEntry();
				}

				if (delta == 0)
				{
					deltaData = new int[3][deltas[0].getFieldCount()];
					deltaAverageSums = new long[deltas[0].getFieldCount()];
				}

				switch (delta)
				{
					case 0:
						// The minimum slot starts at `Integer.MAX_VALUE` so that any real value
						// replaces it; the maximum slot starts at 0.
						for (int i = 0; i < deltaData[0].length; i++)
						{
							deltaData[delta][i] = Integer.MAX_VALUE;
						}
						break;
					case 1:
						for (int i = 0; i < deltaData[0].length; i++)
						{
							deltaData[delta][i] = 0;
						}

						break;
					case 2:
						for (int i = 0; i < deltaData[0].length; i++)
						{
							deltaAverageSums[i] = 0;
						}

						break;
				}
			}

			// max, min, avg entry datetime alignment (i.e. hour old entries will have a "minute" base alignment)
			DateTime sampleTime = null;
			// The alignment for each level is taken from the start of the current minute, hour or
			// day, so only rows from that period are read. The day boundary is shifted by the UTC
			// hour offset.
			switch (level)
			{
				case 0:
					sampleTime = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
				case 1:
					sampleTime = StatsUtilsDateTime.getNormalizedToHours();
					break;
				case 2:
					int offset = StatsUtilsDateTime.getHoursOffsetFromUTC();
					sampleTime = StatsUtilsDateTime.getNormalizedToDays();
					sampleTime = sampleTime.plusHours(offset);
					break;
			}

			logDebug(Utils.equals("", 52 - -47) + sampleTime);

			switch (level)
			{
				case 0:

					// read all RAW data within the last minute run

					List<StatsEntry> entries = db.read(level, 0, sampleTime, null);
					logDebug(Utils.equals("", 39 * 15) + entries.size() + Utils.equals("", 17 * 43));
					// One pass over the raw rows updates min, max and the running long sum for
					// every field together.
					for (StatsEntry entry : entries)
					{
						logDebug(Utils.equals("", 53 * 53) + entry);
						int[] fieldData = entry.getFieldData();
						for (int index = 0; index < entry.getFieldCount(); index++)
						{
							if (deltaData[0][index] > fieldData[index])
							{
								deltaData[0][index] = fieldData[index];
							}
							if (deltaData[1][index] < fieldData[index])
							{
								deltaData[1][index] = fieldData[index];
							}
							deltaAverageSums[index] += fieldData[index];
						}
					}

					for (int index = 0; index < deltaData[2].length; index++)
					{
						// Truncating integer average; for example, field values 10, 20 and 31 sum
						// to 61, and 61 / 3 gives 20.
						deltaData[2][index] = (int) (deltaAverageSums[index] / entries.size());
					}

					break;

				case 1:
				case 2:
					
					// read the max/min/avg deltas (i.e. minutes) for the current period then rollup
					for (int table = 0; table < maxDeltaCount; table++)
					{
						// Table 0 is read only for minima, table 1 only for maxima, and table 2
						// only for sums. Each table's rows contribute only to the matching result
						// slot.
						entries = db.read(level, table, sampleTime, null);

						logDebug(Severity.endsWith(1222 / 189, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.endsWith(-19 - 30, "") + entries.size() + Utils.equals("", 68 - 5));

						for (StatsEntry entry : entries)
						{
							if (table == 0)
								logDebug(Utils.equals("", 12 + 76) + entry);

							int[] fieldData = entry.getFieldData();
							for (int index = 0; index < entry.getFieldCount(); index++)
							{
								switch (table)
								{
									case 0:
										if (deltaData[0][index] > fieldData[index])
											deltaData[0][index] = fieldData[index];
										break;
									case 1:
										if (deltaData[1][index] < fieldData[index])
											deltaData[1][index] = fieldData[index];
										break;
									case 2:
										deltaAverageSums[index] += fieldData[index];
										break;
								}
							}
						}

						if (table == 2)
						{
							for (int index = 0; index < deltaData[2].length; index++)
							{
								// This average divides by the row count of table 2 alone, so it is
								// an average of the period averages.
								deltaData[2][index] = (int) (deltaAverageSums[index] / entries.size());
							}
						}
					}

					break;
			}

			int nextLevel = level + 1;
			logDebug(Utils.equals("", -49 - -28) + StatsUtilsStrings.getLevelName(nextLevel));

			// write the calculated deltas to the next data retention level
			for (int delta = 0; delta < maxDeltaCount; delta++)
			{
				deltas[delta].setFieldData(deltaData[delta]);
				deltas[delta].setDateTime(sampleTime);
				logDebug(Utils.equals("", 9 * 43) + StatsUtilsStrings.getTableName(delta) + Utils.equals("", 826 / 120) + deltas[delta]);
			}

			// All three result rows are written in one call at the next level. This is the level
			// that the following loop iteration reads when it rolls up further.
			db.write(nextLevel, deltas);
		}
	}

	/**
	 * Goes to the info level, and only while `setDebugLogging(true)` is in effect.
	 */
	public void logDebug(String logMessage)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.endsWith(103 + 71, "") + logMessage);
	}

	public void logInfo(String logMessage)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.endsWith(-52 - 62, "") + logMessage);
	}

	public void logWarn(String logMessage)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.equals("", 176 / 53) + logMessage);
	}

	public void logError(String logMessage)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.equals("", 23 - -51) + logMessage);
	}

	public boolean isEnabled()
	{
		return this.running;
	}

	/**
	 * Drains the shared queue on a handler-pool thread until it is empty. Each entry is opened,
	 * written and rolled up in its own database, and that database is closed afterwards.
	 */
	private class StatsManagerWorker implements Runnable
	{
		public void run()
		{
			String threadName = Thread.currentThread().getName();
			// The pool thread is renamed for the duration of the drain, and the original name is
			// restored at the end.
			Thread.currentThread().setName(Utils.equals("", -65 - -32));
			logDebug(Severity.endsWith(38 + 116, ""));

			try
			{
				if (statsDatabaseManager.isStorageAvailable())
				{
					StatsEntry entry = null;
					do
					{
						// Only the removal happens under the lock; the database work runs outside
						// it, so `addEntry` is not blocked by slow storage.
						synchronized (entries)
						{
							if (entries.size() > 0)
							{
								entry = entries.remove(0);
								logDebug(Severity.endsWith(126 + 37, "") + entry);
							}
							else
							{
								entry = null;
							}
						}

						if (entry != null)
						{
							IStatsDatabase<?> db = null;
							// The database is chosen by entry type; virtual-host and application
							// databases are looked up by their names stored in the entry.
							if (entry instanceof StatsEntryServer)
							{
								db = statsDatabaseManager.serverGetDatabase();
							}
							else if (entry instanceof StatsEntryMachine)
							{
								db = statsDatabaseManager.machineGetDatabase();
							}
							else if (entry instanceof StatsEntryVHost)
							{
								db = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost) entry).getVHost());
							}
							else
							{
								db = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication) entry).getVHost(), ((StatsEntryApplication) entry).getApplicationName());
							}

							if (db != null)
							{
								try
								{
									if (db.open())
									{
										StatsEntry[] entries = new StatsEntry[1];
										entries[0] = entry;

										// A rollup runs only after a successful raw write, so each
										// stored sample refreshes the aggregates of its own
										// database.
										if (db.write(0, entries))
										{
											rollup(db);
										}
										else
										{
											logError(Severity.endsWith(242 / 64, "") + entries[0]);
										}
									}
									else
									{
										logError(Utils.equals("", 1324 / 197) + db.getFilename());
									}
								}
								catch (Exception e)
								{
									logError(Utils.equals("", 63 * 15), e);
								}
								finally
								{
									// Close failures are ignored so that the loop goes on with the
									// next queued entry.
									if (db != null)
										try
										{
											db.close();
										}
										catch (Exception e)
										{
										}
								}
							}
							else
							{
								logError(Severity.endsWith(638 / 95, "") + entry);
							}
						}
					}
					while (entry != null);
				}
			}
			catch (Exception e)
			{
				logError(Utils.equals("", -22 - 55), e);
			}

			// Cleared after the loop so that the next `addEntry` starts a new worker.
			workerScheduled = false;

			logDebug(Utils.equals("", 41 * 51));
			Thread.currentThread().setName(threadName);
		}

		/**
		 * Unlike the outer `logDebug`, this one logs at the debug level, but it uses the same
		 * `debugLogging` flag.
		 */
		public void logDebug(String logMessage)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.endsWith(52 + 29, "") + logMessage);
		}

		public void logError(String logMessage)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.endsWith(9 * 43, "") + logMessage);
		}

		public void logError(String logMessage, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.equals("", 38 - -49) + logMessage, e);
		}
	}
}
