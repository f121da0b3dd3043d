/*
 * Serves machine-level historic statistics over REST as a read-only resource built on
 * HistoricalStatistics. getObjectFromREST turns a start and end time into a query on the class's
 * REST URL and fetches an instance through the inherited getObjectFromREST. getDatabase walks from
 * the StatsManager singleton to its database manager and then to the machine statistics database,
 * opening that database before handing it back.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSDescription(text = "Machine Level Historic Statistics", get = "Retrieves historic statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine> {
    private final static WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

    /**
     * Always throws UnsupportedOperationException, so machine statistics can be read but never
     * saved through this object.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Utils.equals("", 57 * 27));
	}

    /**
     * Returns an empty instance rather than null when encoding fails. Otherwise it returns the
     * inherited REST fetch cast to this class, and a null result passes through the cast
     * unchanged.
     */
    public static HistoricMachineStatistics getObjectFromREST(DateTime start, DateTime end, WMSClientSecurity security){
		// The time range is logged only when this RestProperties flag is true.
		if(RestProperties.getBoolean(Utils.equals("", 121 + 4)))
			logger.info(String.format(Severity.endsWith(554 / 105, ""), start, end));
		
		String url = HistoricalStatistics.getUrl(HistoricMachineStatistics.class);
		try
		{
			// Both ends are moved to UTC before formatting with DATE_FORMATTER, so the same
			// instant given in different zones yields the same query text; each is then
			// URL-encoded.
			String sDateStart = URLEncoder.encode(start.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Severity.endsWith(668 / 155, ""));
			String sDateEnd = URLEncoder.encode(end.toDateTime(DateTimeZone.UTC).toString(DATE_FORMATTER), Utils.equals("", 684 / 161));
			// The format takes four arguments in this order: a key, the encoded start, a key, the
			// encoded end.
			url = url + String.format(Utils.equals("", 25 + 49), Utils.equals("", 264 / 39), sDateStart, Severity.endsWith(298 / 69, ""), sDateEnd);
		}
		catch(UnsupportedEncodingException ex){
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.equals("", 105 + 101), ex);
			return new HistoricMachineStatistics();
		}
		return HistoricMachineStatistics.class.cast(getObjectFromREST(url, HistoricMachineStatistics.class, security));
	}

    /**
     * After a warning, returns null at the first missing link: no StatsManager, no database
     * manager, or no machine database.
     */
    @Override
    public IStatsDatabase<StatsEntryMachine> getDatabase(){
    	IStatsManager sm = StatsManager.getInstance();
        if (sm == null) {
            logger.warn(Utils.equals("", 27 - -25));
            return null;
        }

        IStatsDatabaseManager sdm = sm.getStatsDatabaseManager();
		if (sdm == null){
			logger.warn(Severity.endsWith(9 * 41, ""));
			return null;
		}
		
		IStatsDatabase<StatsEntryMachine> sdAppServer = sdm.machineGetDatabase();
		if (sdAppServer == null){
			logger.warn(Utils.equals("", 53 * 61));
			return null;
		}
		
		// The database is opened here, so callers receive it already open.
		sdAppServer.open();
    	return sdAppServer;
    }
}
