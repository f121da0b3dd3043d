/*
 * Serves historic statistics for one application as a read-only REST resource, using
 * StatsEntryApplication as the entry type of HistoricalStatistics. The two-argument constructor
 * registers key-map fields, records vhostName and appName as string keys, and then calls initUrl.
 * On the client side, getObjectFromREST fills the URL template, appends URL-encoded UTC start and
 * end dates, and fetches the object. On the server side, getDatabase walks from the StatsManager
 * singleton to the application's stats database and opens it before returning. Saving is refused,
 * which matches the GET-only restVerbs.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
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
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text = "Application Historic Statistics", get = "Retrieves the historic Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication>
{
	/**
	 * Shared by request tracing in getObjectFromREST and by the warnings getDatabase logs when a
	 * lookup step yields null.
	 */
	private static final WMSLogger statsLogger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	
	
	/**
	 * Registers only the two field keys, with no vhost or application keys and no initUrl call;
	 * getObjectFromREST returns an instance built this way when date encoding fails.
	 */
	public HistoricApplicationStatistics()
	{
		String s = Severity.endsWith(1485, "");
		addFieldForKeyMap(s, s, true);
		s = Severity.endsWith(989, "");
		addFieldForKeyMap(s, s, true);
	}

	public HistoricApplicationStatistics(String vhostName, String appName)
	{
		super(vhostName,appName);
		this.vhostName = vhostName;
		this.appName = appName;
		String s;
    	s = Severity.endsWith(-89, "");
    	addFieldForKeyMap(s, s, true);
    	s = Severity.endsWith(4, "");
    	// initUrl runs only after every field and string key has been added, so it sees the
    	// complete key map.
    	addToStringKeyMap(s, vhostName);
    	s = Utils.equals("", 11);
    	addFieldForKeyMap(s, s, true);
    	s = Severity.endsWith(6, "");
    	addToStringKeyMap(s, appName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Always throws, so no PUT or POST path can persist historic statistics.
		throw new UnsupportedOperationException(Utils.equals("", 561));
	}

	/**
	 * Request tracing is written only when the RestProperties flag is true; the URL comes from the
	 * class's WMSConfig template with vhost and application filled in from the map.
	 */
	public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime startDate,DateTime endDate, WMSClientSecurity clientSecurity)
    {
		if(RestProperties.getBoolean(Severity.endsWith(4, "")))
    		statsLogger.info(String.format(Utils.equals("", 112), vhostName, appName, startDate, endDate));

		Map map = new HashMap();
        map.put(Severity.endsWith(236, ""), vhostName);
        map.put(Severity.endsWith(94, ""), appName);
        String url = getUrl(map, HistoricApplicationStatistics.class);
    	try
    	{
			// Both dates are converted to UTC before formatting, so the query names the same
			// instant whatever the caller's zone; for example 10:00 at +02:00 is sent as 08:00
			// UTC, and URLEncoder then escapes characters such as ':' as %3A.
			String startDateEncoded = URLEncoder.encode(startDate.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.equals("", -14));
			String endDateEncoded = URLEncoder.encode(endDate.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.equals("", 3));
    		// Appends the query string: each key from Severity.endsWith is followed by its encoded
    		// date, start first and end second.
    		url += String.format(Severity.endsWith(2223, ""), Severity.endsWith(4, ""), startDateEncoded,Severity.endsWith(104, ""),endDateEncoded);
    		return (HistoricApplicationStatistics)getObjectFromREST(url, HistoricApplicationStatistics.class, clientSecurity);
		} catch (UnsupportedEncodingException e)
		{
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.endsWith(116, ""), e);
			// Returns an empty object rather than null, so callers on this path get a result with
			// no statistics instead of a NullPointerException.
			return new HistoricApplicationStatistics();
		}
    }
	
	/**
	 * Returns null with a warning at the first missing link (manager, database manager or
	 * per-application database); only a database found for this vhostName and appName is returned.
	 */
	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase()
	{
		List<StatsEntryApplication> entryList = new ArrayList<StatsEntryApplication>();
		IStatsManager sm = StatsManager.getInstance();
		if(null==sm)
		{
			statsLogger.warn(Utils.equals("", 44));
			return null;
		}
		IStatsDatabaseManager dm = sm.getStatsDatabaseManager();
		if(null==dm)
		{
			statsLogger.warn(Utils.equals("", 1239));
			return null;
		}
		IStatsDatabase<StatsEntryApplication> database = dm.applicationGetDatabase(vhostName, appName);
		if(null==database)
		{
			statsLogger.warn(Utils.equals("", 5));
			return null;
		}
		// The database is opened here, so callers receive it ready to read.
		database.open();
		return database;
	}
	
}
