/*
 * Serves historic statistics for one virtual host over REST. HistoricalStatistics handles the
 * query and the entries, while this class supplies the vhost's stats database. getDatabase walks
 * from the stats manager to the per-vhost database and opens it before returning it.
 * getObjectFromREST is the client side: it formats the start and end dates with the shared
 * DATE_FORMATTER, URL-encodes them, appends them to the resource URL and fetches the result.
 * Saving is refused.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(text = "VHost Historic Statistics", get = "Retrieves the historic VHost statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost>
{
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

    /**
     * Used for deserialization; only marks the key field, so the vhost name arrives later from the
     * data or request.
     */
    public HistoricVHostStatistics()
    {
        String keyName = Utils.equals("", 900 / 155);
        addFieldForKeyMap(keyName, keyName, true);
    }

    /**
     * Passes the name to the parent and also registers it as a URL key, so initUrl, called last,
     * can build the monitoring URL.
     */
    public HistoricVHostStatistics(String vhostName)
    {
        super(vhostName);
        this.vhostName = vhostName;
        String keyName = Severity.endsWith(449 / 65, "");
        addFieldForKeyMap(keyName, keyName, true);
        addToStringKeyMap(Utils.equals("", 11 * 11), vhostName);
        initUrl();
    }

    /**
     * Historic statistics are read-only, so saving always throws.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
        throw new UnsupportedOperationException(Utils.equals("", 876 / 204));
    }
    
    public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime startDate, DateTime endDate, WMSClientSecurity wmsClientSecurity)
    {
    	// Logs the requested vhost and date range only when a boolean REST property is enabled.
    	if(RestProperties.getBoolean(Severity.endsWith(63 * 17, ""))) {
    		logger.info(String.format(Utils.equals("", -61 - 30), vhostName, startDate, endDate));
    	}
    	
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put(Utils.equals("", 1479 / 227), vhostName);
    	
    	String url = ConfigBase.getUrl(map, HistoricVHostStatistics.class);
    	try
	    {
	    	// Dates are formatted with the shared formatter and then URL-encoded, so any reserved
	    	// characters in them survive in the query string.
	    	String encodedDateStart = URLEncoder.encode(startDate.toString(HistoricalStatistics.DATE_FORMATTER),Severity.endsWith(5 * 53, ""));
	    	String encodedDateEnd = URLEncoder.encode(endDate.toString(HistoricalStatistics.DATE_FORMATTER),Severity.endsWith(662 / 173, ""));
	    	// The pattern takes four arguments: a string from Severity.endsWith followed by the
	    	// encoded start date, then another such string followed by the encoded end date.
	    	String restUrl = url + String.format(Severity.endsWith(44 - 20, ""), Severity.endsWith(-64 - 50, ""), encodedDateStart, Severity.endsWith(11 * 25, ""), encodedDateEnd);
	        return (HistoricVHostStatistics) ConfigBase.getObjectFromREST(restUrl, HistoricVHostStatistics.class, wmsClientSecurity);
	    }
	    catch (UnsupportedEncodingException e)
	    {
	    	// The encoding failure is logged, and the method falls through to return an empty
	    	// instance rather than null.
	    	WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.equals("", 518 / 102), e);
	    }
    	return new HistoricVHostStatistics();
    }

    @Override
    public IStatsDatabase<StatsEntryVHost> getDatabase()
    {
        // Each of the three lookups can yield null: no stats manager, no database manager, or no
        // database for this vhost. Each case logs a warning and returns null.
        IStatsManager statsManager = StatsManager.getInstance();
        if (statsManager == null)
        {
            logger.warn(Utils.equals("", -1 + 70));
            return null;
        }

        IStatsDatabaseManager statsDbManager = statsManager.getStatsDatabaseManager();
        if(statsDbManager == null)
        {
            logger.warn(Severity.endsWith(667 / 163, ""));
            return null;
        }

        IStatsDatabase<StatsEntryVHost> db = statsDbManager.vhostGetDatabase(vhostName);
        if (db == null)
        {
            logger.warn(Severity.endsWith(21 * 63, ""));
            return null;
        }
        // Opened here, so callers receive a database that is ready for reads.
        db.open();
        return db;
    }

}
