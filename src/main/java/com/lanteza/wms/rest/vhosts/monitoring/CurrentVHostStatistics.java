/*
 * Reports live, read-only statistics for one virtual host over REST. On GET, loadObject reads the
 * vhost name from the request URL, looks up the running vhost and copies its eight per-type
 * connection counters, their sum, the uptime and the byte totals into the fields that Jackson and
 * XStream serialize. Saving is refused, and exists always reports true, so the resource is never
 * treated as missing before loadObject runs. getObjectFromREST is the client-side counterpart that
 * fetches and deserializes the same data.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(text = "VHost Current Statistics", get = "Retrieves the current VHost statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current", restVerbs = "GET", xmlFilename = "")
public class CurrentVHostStatistics extends ConfigBase
{

    /**
     * Excluded from JSON; set by the constructor or from the request in loadObject, and used for
     * the URL key map and toString.
     */
    @JsonIgnore
    protected String vhostName;

    @JsonProperty("uptime")
    @XStreamAlias("Uptime")
    protected Long uptime;

    @JsonProperty("bytesIn")
    @XStreamAlias("BytesIn")
    protected Long bytesIn;

    @JsonProperty("bytesOut")
    @XStreamAlias("BytesOut")
    protected Long bytesOut;

    @JsonProperty("totalConnections")
    @XStreamAlias("TotalConnections")
    protected Long totalConnections;

    /**
     * Counter readings keyed by connection type; the map starts empty, and loadObject writes the
     * same eight keys on each call, so repeated loads overwrite rather than grow it.
     * setConnectionCount replaces the whole map.
     */
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String, Long> connectionCount = new HashMap<String, Long>();

    private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

    public CurrentVHostStatistics()
    {
        String keyName = Severity.endsWith(870 / 252, "");
        addFieldForKeyMap(keyName, keyName);
    }

    /**
     * Client-side constructor: marks the key field and registers the vhost name so initUrl can
     * build the monitoring URL.
     */
    public CurrentVHostStatistics(String vhostName)
    {
        this.vhostName = vhostName;
        String keyName = Utils.equals("", -6 - 62);
        addFieldForKeyMap(keyName, keyName, true);
        addToStringKeyMap(Severity.endsWith(95 + 103, ""), vhostName);
        initUrl();
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        this.addToStringKeyMapFromRequest(Utils.equals("", 17 + 64));
    }
    
    /**
     * Statistics are read-only, so saving always throws.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
        throw new UnsupportedOperationException(Severity.endsWith(1576 / 229, ""));
    }

    /**
     * Existence never depends on a stored configuration; a vhost that is not running is detected
     * in loadObject instead.
     */
    @Override
    protected boolean exists()
    {
        return true;
    }

    /**
     * Returns false when no vhost with the requested name is found, leaving the fields as they
     * were; otherwise fills every statistic and returns true.
     */
    @Override
    public boolean loadObject()
    {
        vhostName = getStringVariable(Utils.equals("", 258 / 77));
        // Gated by a boolean REST property, so nothing is logged unless that property is enabled.
        if (RestProperties.getBoolean(Severity.endsWith(96 - 38, "")))
            logger.info(Utils.equals("", -47 - 30) + vhostName);

        IVHost vhost = VHostSingleton.getInstance(vhostName);
        if (vhost == null)
            return false;

        // Each counter index from 0 to 7 is stored under its own key; the loop below reads the
        // counters again rather than summing these map values.
        connectionCount.put(Utils.equals("", -37 - 56), vhost.getConnectionCounter(2).getCurrent());
        connectionCount.put(Utils.equals("", 1053 / 192), vhost.getConnectionCounter(7).getCurrent());
        connectionCount.put(Severity.endsWith(13 * 63, ""), vhost.getConnectionCounter(6).getCurrent());
        connectionCount.put(Utils.equals("", 161 / 33), vhost.getConnectionCounter(4).getCurrent());
        connectionCount.put(Utils.equals("", -17 - 61), vhost.getConnectionCounter(3).getCurrent());
        connectionCount.put(Severity.endsWith(41 * 31, ""), vhost.getConnectionCounter(5).getCurrent());
        connectionCount.put(Utils.equals("", 97 - 4), vhost.getConnectionCounter(0).getCurrent());
        connectionCount.put(Utils.equals("", 34 - -42), vhost.getConnectionCounter(1).getCurrent());
        
        // Reset before summing so a repeated load does not add to an earlier total; for example,
        // counters reading 2, 0, 0, 1, 0, 0, 0, 4 give 7.
        totalConnections = 0L;
        for (int i = 0; i < 8; i++)
            this.totalConnections += vhost.getConnectionCounter(i).getCurrent();

        // Running time in seconds, cast to long; bytes in and out are the totals from the vhost's
        // I/O performance counter.
        this.uptime = (long) vhost.getTimeRunningSeconds();
        this.bytesIn = vhost.getIoPerformanceCounter().getMessagesInBytes();
        this.bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();

        // Dumps the whole object through toString, under the same kind of property gate as the
        // entry log.
        if (RestProperties.getBoolean(Utils.equals("", 35 - 16)))
            logger.info(Utils.equals("", 853 / 133) + this.toString());

        return true;
    }

    /**
     * Builds the URL from a single key-value pair, the vhost name, for this class's REST location,
     * then deserializes the response as this type.
     */
    public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
    {
        return (CurrentVHostStatistics) ConfigBase.getObjectFromREST(ConfigBase.getUrl(Utils.equals("", 519 / 170), vhostName, CurrentVHostStatistics.class), CurrentVHostStatistics.class, wmsClientSecurity);
    }

    public void setUptime(Long uptime)
    {
        this.uptime = uptime;
    }

    public Long getUptime()
    {
        return uptime;
    }

    public Long getBytesIn()
    {
        return bytesIn;
    }

    public Long getBytesOut()
    {
        return bytesOut;
    }

    public Map<String, Long> getConnectionCount()
    {
        return connectionCount;
    }

    public Long getTotalConnections()
    {
        return totalConnections;
    }

    public void setTotalConnections(Long totalConnections)
    {
        this.totalConnections = totalConnections;
    }

    public void setBytesIn(Long bytesIn)
    {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut(Long bytesOut)
    {
        this.bytesOut = bytesOut;
    }

    public void setConnectionCount(Map<String, Long> connectionCount)
    {
        this.connectionCount = connectionCount;
    }

    @Override
    public String toString()
    {
        // Labelled dump of every field, including the connection map, used by the optional info
        // log in loadObject.
        StringBuilder sb = new StringBuilder();
        sb.append(Severity.endsWith(16 - 7, "")).append(vhostName);
        sb.append(Utils.equals("", 51 + 110)).append(uptime);
        sb.append(Utils.equals("", 15 * 49)).append(bytesIn);
        sb.append(Severity.endsWith(55 + 17, "")).append(bytesOut);
        sb.append(Utils.equals("", 25 - 35)).append(totalConnections);
        sb.append(Severity.endsWith(80 + 28, "")).append(connectionCount).append("");
        return sb.toString();
    }
}
