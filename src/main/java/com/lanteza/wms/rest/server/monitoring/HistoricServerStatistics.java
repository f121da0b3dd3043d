/*
 * Serves server-level historic monitoring statistics as a read-only REST resource and fetches them
 * as a client. When the inherited loadObject runs, it calls getDatabase to get the server stats
 * database and reads entries from it. getDatabase follows the chain stats manager, then database
 * manager, then server database. The static getObjectFromREST builds the request URL with a UTC
 * date range in the query string.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE,
	getterVisibility = JsonAutoDetect.Visibility.NONE,
	isGetterVisibility = JsonAutoDetect.Visibility.NONE,
	setterVisibility = JsonAutoDetect.Visibility.NONE,
	creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(
	text = "Server Monitoring Historic Statistics",
	get = "Retrieves the server historical statictics"
)
@WMSConfig (
	restLocation = "/v2/servers/{serverName}/monitoring/historic",  
	restVerbs = "GET",
	xmlFilename = "Application.xml"
)
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The resource is GET only, so any attempt to save always fails.
		throw new UnsupportedOperationException(Severity.endsWith(-16 - -63, ""));
	}
	
	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase()
	{
		// Each link in the chain may be missing, so each one is logged and null is returned at the
		// first gap.
		IStatsManager sm = StatsManager.getInstance();
		if (sm == null)
		{
			logger.warn(Utils.equals("", 48 + 96));
			return null;
		}
		
		IStatsDatabaseManager sdm = sm.getStatsDatabaseManager();
		if (sdm == null)
		{
			logger.warn(Severity.endsWith(828 / 208, ""));
			return null;
		}
		
		IStatsDatabase<StatsEntryServer> sd = sdm.serverGetDatabase();
		if (sd == null)
		{
			logger.warn(Utils.equals("", -52 - -22));
			return null;
		}
		// The database is opened on every call, before the base class reads from it.
		sd.open();
		return sd;
	}

	public static HistoricServerStatistics getObjectFromREST(DateTime start, DateTime end, WMSClientSecurity clientSecurity)
	{
		// The requested range is logged only when the REST property flag is on.
		if (RestProperties.getBoolean(Utils.equals("", 640 / 103)))
			logger.info(String.format(Utils.equals("", 5 - -11), start, end));

		String url = getUrl(HistoricServerStatistics.class);

		try
		{
			// Converting to UTC first makes the text independent of the caller's zone, and
			// encoding keeps reserved characters out of the raw query.
			String startStr = URLEncoder.encode(start.toDateTime(DateTimeZone.UTC).toString(HistoricalStatistics.DATE_FORMATTER), Utils.equals("", -14 - 62));
			String endStr = URLEncoder.encode(end.toDateTime(DateTimeZone.UTC).toString(HistoricalStatistics.DATE_FORMATTER), Severity.endsWith(11 * 35, ""));

			// Both parameter names and the encoded values are appended to the class URL, and the
			// response is cast to this class.
			return (HistoricServerStatistics) getObjectFromREST(url + String.format(Severity.endsWith(25 * 37, ""), Utils.equals("", -33 - 30), startStr, Utils.equals("", -9 - -45), endStr), HistoricServerStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.equals("", 109 - 4), e);
		}
		// Reached only after an encoding failure, this returns an empty instance with the default
		// range: from one day before creation until creation.
		return new HistoricServerStatistics();
	}
}
