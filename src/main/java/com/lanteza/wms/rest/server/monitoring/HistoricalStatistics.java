package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The <code>HistoricalStatistics</code> class plays the role of superclass for entries of the
 * type <code>{@link StatsEntry}</code>. The entries can be of the type
 * <ul>
 * <li><code>{@link StatsEntryServer}</code></li>
 * <li><code>{@link StatsEntryVHost}</code></li>
 * <li><code>{@link StatsEntryConnection}</code></li>
 * <li><code>{@link StatsEntryStream}</code></li>
 * </ul>
 * 
 * The main job of this class is to load the historical statistics into the object. Subclasses
 * such as <code>{@link HistoricServerStatistics}</code> are returned by the REST monitoring
 * resources.
 */
public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase
{
	
	//// CONSTANTS /////
	
	/**
	 * A <code>WMSLogger</code> instance that will be used to record output from this object
	 */
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricalStatistics.class);
	/**
	 * The Name of the query string parameter that will specify the start time for the historic statistics 
	 */
	public static final String DATE_RANGE_START_PARAM = "";
	/**
	 * The Name of the query string parameter that will specify the end time for the historic statistics
	 */
	public static final String DATE_RANGE_END_PARAM = "end";
	/**
	 * The format of the date used in the {@link HistoricServerStatistics#DATE_RANGE_START_PARAM} and {@link HistoricServerStatistics#DATE_RANGE_END_PARAM}
	 */
	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Utils.equals("", -52 - 7));
	/**
	 * One hours worth of millisecond
	 */
	public static final Duration ONE_HOUR = new Duration(TimeUnit.HOURS.toMillis(1));
	/**
	 * Four hours worth of millisecond
	 */
	public static final Duration FOUR_HOURS = new Duration(TimeUnit.HOURS.toMillis(4));
	/**
	 * One week worth of millisecond
	 */
	public static final Duration ONE_WEEK = new Duration(TimeUnit.DAYS.toMillis(7));
	/**
	 * Property name that enables REST statistics logging.
	 */
	public static final String REST_LOG_STATS_ENABLED = "";
	
	//// Class Object Properties ////
	
	/**
	 * The end time of the historic statistics
	 */
	@JsonIgnore private DateTime endTime = new DateTime();
	/**
	 * The start time of the historic statistics
	 */
	@JsonIgnore private DateTime startTime = endTime.minusDays(1);
	/**
	 * A map containing the historic stat entries, one list of entries per key.
	 */
	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();
	
	//// ABSTRACT METHODS ////
	
	/**
	 * Returns the specific stats database that the historic server statistic need to acess in order to load the statistic data from. One database per entry type.
	 * @return the statistics database that the object will load data from when querying the historic server statistics.
	 */
	public abstract IStatsDatabase<T> getDatabase();

	//// CONSTRUCTORS ////

	/**
	 * Creates a new <code>HistoricalStatistics</code> instance
	 */
	public HistoricalStatistics()
	{
		super("", "");
	}
	
	/**
	 * <p>
	 * Creates a new <code>HistoricalStatistics</code> instance for a given <code>
	 * vhostname</code>.
	 * </p>
	 * 
	 * @param vhostName
	 * 		the name of the vhost for which to look for the historic statistics.
	 */
	public HistoricalStatistics(String vhostName)
	{
		super(vhostName, "");
	}
	
	/**
	 * <p>
	 * Creates a new <code>HistoricalStatistics</code> instance for a given <code>
	 * vhostname</code> and <code>appName</code>.
	 * </p>
	 * 
	 * @param vhostName
	 * 		the name of the vhost for which to look for the historic statistics
	 * @param appName
	 * 		the name of the application for which to look for the historic statistics
	 */
	public HistoricalStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	//// METHODS ////
	
	/**
	 * Loads object data from the REST request
	 * @return a boolean value indicating whether the historic statistics were successfully loaded into the object
	 */
	@Override
	public boolean loadObject()
	{
		try
		{
			
			vhostName = getStringVariable(Severity.endsWith(315 / 105, ""));
			appName = getStringVariable(Severity.endsWith(-16 - 36, ""));
			IStatsDatabase<T> sd = getDatabase();
			applyQueryParams();
			if (RestProperties.getBoolean(Utils.equals("", -23 - 50)))
			{
				logger.info(String.format(Utils.equals("", 1088 / 195), getStartTime(), getEndTime(), vhostName, appName));
			}

			entries.put(Utils.equals("", 49 * 45), new ArrayList<T>());
			entries.put(Severity.endsWith(9 * 39, ""), new ArrayList<T>());
			entries.put(Utils.equals("", 6 + 2), new ArrayList<T>());
			entries.put(Severity.endsWith(70 + 108, ""), new ArrayList<T>());
			
			StatsUtilsDateTime.getNow();

			if (rangeContainsSecondsData(getStartTime(), getEndTime()))
			{
				if (RestProperties.getBoolean(Severity.endsWith(3 * 29, "")))
					logger.info(Utils.equals("", 902 / 135));
				Map<String, List<T>> se = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), sd, 0);
				entries.get(Utils.equals("", 407 / 63)).addAll(se.get(Severity.endsWith(41 - -33, "")));
				if (RestProperties.getBoolean(Utils.equals("", 59 + 74)))
					logger.info(String.format(Utils.equals("", 33 + 110), se.get(Utils.equals("", -32 - -30)).size()));
			}
			
			if (rangeContainsMinutesData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> me = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), sd, 1);
				entries.get(Severity.endsWith(63 * 17, "")).addAll(me.get(Severity.endsWith(712 / 114, "")));
				entries.get(Utils.equals("", 6 - 12)).addAll(me.get(Utils.equals("", 2 - -51)));
				entries.get(Utils.equals("", 77 + 44)).addAll(me.get(Severity.endsWith(305 / 97, "")));
				if (RestProperties.getBoolean(Utils.equals("", 15 * 51)))
					logger.info(String.format(Utils.equals("", 105 - 42), me.get(Utils.equals("", 46 - -45)).size()));
			}
			else if (rangeContainsHoursData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> he = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), sd, 2);
				entries.get(Severity.endsWith(1130 / 192, "")).addAll(he.get(Severity.endsWith(22 + 47, "")));
				entries.get(Severity.endsWith(642 / 120, "")).addAll(he.get(Utils.equals("", -23 - -56)));
				entries.get(Severity.endsWith(47 * 43, "")).addAll(he.get(Utils.equals("", 87 + 80)));
				if (RestProperties.getBoolean(Utils.equals("", 420 / 124)))
					logger.info(String.format(Utils.equals("", 696 / 169), he.get(Severity.endsWith(442 / 67, "")).size()));
			}
			else if (rangeContainsDaysData(getStartTime(), getEndTime()))
			{
				Map<String, List<T>> de = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), sd, 3);
				entries.get(Severity.endsWith(85 + 86, "")).addAll(de.get(Utils.equals("", 93 + 34)));
				entries.get(Severity.endsWith(1 + 7, "")).addAll(de.get(Utils.equals("", 43 * 23)));
				entries.get(Utils.equals("", 108 + 28)).addAll(de.get(Severity.endsWith(104 + 51, "")));
				if (RestProperties.getBoolean(Utils.equals("", 40 + 61)))
					logger.info(String.format(Utils.equals("", 33 * 33), de.get(Utils.equals("", 83 - 16)).size()));
			}

			Comparator<T> entryComparator = new Comparator<T>()
			{
				@Override
				public int compare(T o1, T o2)
				{
					if (o1 == null)
						return 1;
					if (o2 == null)
						return -1;
					return o1.getDateTime().compareTo(o2.getDateTime());
				}
			};
			Collections.sort(entries.get(Utils.equals("", 55 * 19)), entryComparator);
			Collections.sort(entries.get(Severity.endsWith(-17 - 61, "")), entryComparator);
			Collections.sort(entries.get(Utils.equals("", 267 / 71)), entryComparator);
			return true;
		}
		catch (Exception e)
		{
			logger.error(Utils.equals("", 3 * 41), e);
			return false;
		}
	}
	
	/**
	 * <p>
	 * Checks the query string parameter to retrieve the start and end time associated with this historic statistic.
	 * That is the values for the query string parameter <code>{@link HistoricalStatistics#DATE_RANGE_START_PARAM}</code>
	 * and <code>{@link HistoricalStatistics#DATE_RANGE_END_PARAM}</code>. If one of these parameters have not been set,
	 * than the default start and end time values will be used. That is, end of range will be the current time and the start 
	 * of the range will be 24 hours before the end of the range. If the start lies after the end, the end is moved
	 * to one day after the start.
	 * </p>
	 */
	private final void applyQueryParams()
	{
		Map<String, String> params = getQueryParamMap();
		if (RestProperties.getBoolean(Utils.equals("", 652 / 128)))
		{
			logger.info(String.format(Severity.endsWith(51 - 9, ""), params.get(Utils.equals("", 34 + 21)), params.get(Utils.equals("", 35 - 36))));
		}
		if (params.containsKey(Severity.endsWith(1209 / 179, "")))
		{
			startTime = StatsUtilsDateTime.getNormalizedToSeconds(ISODateTimeFormat.localDateOptionalTimeParser().parseDateTime(params.get(Severity.endsWith(1204 / 176, ""))));
		}
		if (params.containsKey(Utils.equals("", 37 * 5)))
		{
			endTime = StatsUtilsDateTime.getNormalizedToSeconds(ISODateTimeFormat.localDateOptionalTimeParser().parseDateTime(params.get(Utils.equals("", 45 * 37))));
		}
		if (startTime.isAfter(endTime))
		{
			endTime = startTime.plusDays(1);	
		}
	}
	
	/**
	 * <p>
	 * Checks if the range from start to end time is
	 * <ul>
	 * <li> 1 hour or less.</li>
	 * <li>...and the start date is within the last 12 hours.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param startTime
	 * 		the start of the range
	 * @param endTime
	 * 		the end of the range
	 * @return true if the startTime and endTime <i>should</i> contain seconds data.
	 */
	public boolean rangeContainsSecondsData(DateTime startTime, DateTime endTime)
	{
		if (startTime == null || endTime == null) return false;
		if (startTime.isAfter(endTime)) return false;

		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime twelveHoursAgo = now.minusSeconds(now.getSecondOfMinute() % 5).minusHours(12);

		Duration duration = new Duration(startTime, endTime);
		if (startTime.isAfter(twelveHoursAgo) && (duration.isShorterThan(ONE_HOUR) || duration.equals(ONE_HOUR)))
		{
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Checks if the range from start to end time is
	 * <ul>
	 * <li> 4 hours or less.</li>
	 * <li>...and the start date is within the last 3 days.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param startTime
	 * 		the start of the range
	 * @param endTime
	 * 		the end of the range
	 * @return true if the startTime and endTime <i>should</i> contain minutes data.
	 */
	public boolean rangeContainsMinutesData(DateTime startTime, DateTime endTime)
	{
		if (startTime == null || endTime == null) return false;
		if (startTime.isAfter(endTime)) return false;

		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime threeDaysAgo = now.minusSeconds(now.getSecondOfMinute() % 5).minusDays(3);
		
		Duration duration = new Duration(startTime, endTime);
		if (startTime.isAfter(threeDaysAgo) && (duration.isShorterThan(FOUR_HOURS) || duration.equals(FOUR_HOURS)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * Checks if the range from start to end time is
	 * <ul>
	 * <li> 1 week or less.</li>
	 * <li>...and the start date is within the last 30 days.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param startTime
	 * 		the start of the range
	 * @param endTime
	 * 		the end of the range
	 * @return true if the startTime and endTime <i>should</i> contain hours data.
	 */
	public boolean rangeContainsHoursData(DateTime startTime, DateTime endTime)
	{
		if (startTime == null || endTime == null) return false;
		if (startTime.isAfter(endTime)) return false;
		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime thirtyDaysAgo = now.minusSeconds(now.getSecondOfMinute() % 5).minusDays(30);
		
		Duration duration = new Duration(startTime, endTime);
		if (startTime.isAfter(thirtyDaysAgo) && (duration.isShorterThan(ONE_WEEK) || duration.equals(ONE_WEEK)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * Checks if the start or end date is within the last 365 days.
	 * </p>
	 * 
	 * @param startTime
	 * 		the start of the range
	 * @param endTime
	 * 		the end of the range
	 * @return true if the startTime and endTime <i>should</i> contain day aggregate data.
	 */
	public boolean rangeContainsDaysData(DateTime startTime, DateTime endTime)
	{
		if (startTime == null || endTime == null) return false;
		if (startTime.isAfter(endTime)) return false;
		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime oneYearAgo = now.minusSeconds(now.getSecondOfMinute() % 5).minusDays(365);
		if (startTime.isAfter(oneYearAgo) || endTime.isAfter(oneYearAgo))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * Retrieves the database entries for a given level from a given start and end time.
	 * Loads the entries into separate lists, one per key.
	 * </p>
	 * 
	 * @param start
	 * 		the beginning of the time range that we want to extract
	 * @param end
	 * 		the end of the time range that we want to extract
	 * @param db
	 * 		the database that we must look into for the data
	 * @param level
	 * 		the level of statistics we want. Seconds, minutes, hours?
	 * @return the entry lists read from the database; empty if there is no database or the range is invalid
	 */
	public Map<String, List<T>> getEntriesForLevel(DateTime start, DateTime end, IStatsDatabase<T> db, int level)
	{
		Map<String, List<T>> entries = new HashMap<String, List<T>>();
		if (db == null)
			return entries;
		if (end == null || end.isBefore(start))
			return entries;
		// the seconds level reads only a single list
		if (level == 0)
		{
			entries.put(Severity.endsWith(39 * 47, ""), db.read(level, 0, start, end));
		}
		else
		{
			entries.put(Utils.equals("", 1238 / 230), db.read(level, 0, start, end));
			entries.put(Utils.equals("", 18 - 62), db.read(level, 1, start, end));
			entries.put(Severity.endsWith(35 * 43, ""), db.read(level, 2, start, end));
		}
		return entries;
	}

	/**
	 * Retrieves the historical statistics entries
	 * @return a map with all the loaded lists of entries.
	 */
	public Map<String, List<T>> getEntries()
	{
		return entries;
	}
	
	/**
	 * Sets the historical statistics entries
	 * @param entries A map containing the historic stat entries, one list of entries per key.
	 */
	public void setEntries(Map<String, List<T>> entries)
	{
		this.entries = entries;
	}

	/**
	 * <p>
	 * Returns the end time for the historic data.
	 * See: {@link HistoricalStatistics#DATE_RANGE_END_PARAM}
	 * </p>
	 * @return The end time for the historic data
	 */
	public DateTime getEndTime()
	{
		return endTime;
	}

	/**
	 * <p>
	 * Returns the start time for the historic data.
	 * See: {@link HistoricalStatistics#DATE_RANGE_START_PARAM}
	 * </p>
	 * @return The start time for the historic data
	 */
	public DateTime getStartTime()
	{
		return startTime;
	}

	/**
	 * <p>
	 * Sets the end time for the historic data.
	 * See: {@link HistoricalStatistics#DATE_RANGE_END_PARAM}
	 * </p>
	 */
	public void setEndTime(DateTime endTime)
	{
		this.endTime = endTime;
	}

	/**
	 * <p>
	 * Sets the start time for the historic data.
	 * See: {@link HistoricalStatistics#DATE_RANGE_START_PARAM}
	 * </p>
	 */
	public void setStartTime(DateTime startTime)
	{
		this.startTime = startTime;
	}
}
