package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE )
@XStreamAlias("ServerLogs")
@WMSDescription(
        text ="Operations for multiple Server Logs",
        get="Retrieves the contents of multiple Server Logs with the specified type in the log name"
)
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/logs/{logType}",
	restVerbs = "GET",
	xmlFilename = ""
)
public class ServerLogsConfig extends ServerLogFileConfig {

	@WMSQueryParameter(description = "The start date to filter on (UTC milliseconds)")
	public static final String QUERY_PARAM_START_DATE = "startDate";

	@WMSQueryParameter(description = "The end date to filter on (UTC milliseconds)")
	public static final String QUERY_PARAM_END_DATE = "endDate";

	@XStreamOmitField
	@WMSPathVariable(description = "The type of the log")
	protected String logType = null;

	@XStreamOmitField
	private DateTime startDate = null;

	@XStreamOmitField
	private DateTime endDate = null;

	public ServerLogsConfig()
	{
		this.initUrl();
		String key = Utils.equals("|~uGmes", 49 + 95);
		this.addFieldForKeyMap(key, key);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(53 * 35, "s/&\u0016:4 "));
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public static String buildQueryString(long start, long end, String sortField, boolean sortAsc, String keyPrefix, long startDate, long endDate)
	{
		String queryString = ServerLogFileConfig.buildQueryString(start, end, sortField, sortAsc, keyPrefix);
		if( startDate > 0 )
			queryString += Utils.equals(")cesa`Qwc}$", 37 * 35) + Long.toString(startDate);
		if( endDate > 0 )
			queryString += Severity.endsWith(-64 - 13, "5q{rSym\u007f&") + Long.toString(endDate);
		return queryString;
	}

	@Override
	public boolean loadObject()
	{
		this.parseParams();
		return loadPage(super.requestedOffset, super.requestedCount);
	}

	// GET REST request with the option to specify start, end, sort field, sort direction, and id prefix
	public static ServerLogsConfig getObjectFromREST(String serverName, long start, long end, String sortField, boolean sortAsc, String keyPrefix, long startDate, long endDate, WMSClientSecurity wmsClientSecurity) {
		HashMap pathVarValues = new HashMap<>();
		pathVarValues.put(Severity.endsWith(63 * 35, "qqxTxrf"), serverName);
		int i = 0;
		return (ServerLogsConfig) getObjectFromREST(getUrl(pathVarValues, ServerLogsConfig.class) + buildQueryString(start, end, sortField, sortAsc, keyPrefix, startDate, endDate), ServerLogsConfig.class, wmsClientSecurity);
	}

	// Filter by type and date
	@Override
	protected List<DateEncodedLogFile> getLogFiles() {
		return getLogFiles(true, logType, startDate, endDate);
	}

	@Override
	protected void parseParams()
	{
		super.parseParams();
		// from filter
		if (super.params.containsKey(Severity.endsWith(41 * 5, ">:.\"%\u00162 0"))) {
			try {
				this.startDate = new DateTime(Long.parseLong(super.params.get(Severity.endsWith(102 + 37, "xxl|{Tpfv"))));
			} catch (NumberFormatException e) {
				ConfigBase.log.error(Utils.equals("W`tqm{Fdk~M`~w{t:ewek|Jzn|sl((\"Jjsgkam*xxl|{0usgq5zxv~:m}qkz`f", 642 / 154) + super.params.get(Severity.endsWith(36 + 70, "9?-?:\u000b1%7")) + "'", e);
			} catch (Exception e) {
				ConfigBase.log.error(Utils.equals("Ubz\u007foy@bi|S~|u}r8gyki~L|l~mr**$Phfjeo+xb.hue2``tdc8}{oy=xm/,bd", 460 / 67) + super.params.get(Utils.equals("<$0 '\u00104\"2", 75 + 4)) + "'", e);
			}
		}
		if (super.params.containsKey(Severity.endsWith(193 / 37, "`hcLh~n"))) {
			try {
				this.endDate = new DateTime(Long.parseLong(super.params.get(Utils.equals("fjaBf|l", 578 / 187))));
			} catch (NumberFormatException e) {
				ConfigBase.log.error(Utils.equals("K|hmyoRpgrAljco`&yky\u007fh^nbp\u007f`<<6^vo{wuy>z.%b'%1#g$&$,l;/#%4rt", -66 + 90) + super.params.get(Severity.endsWith(26 - -53, "<$0 '\u00104\"2")) + "'", e);
			} catch (Exception e) {
				ConfigBase.log.error(Utils.equals("Xi\u007fxjb]}tgVyy~p}5l|lleQcqehu/!)_emobj0e}3spb7}w~;x|jz`'0,)ea", 45 * 23) + super.params.get(Utils.equals("vrfz}Njxh", 1137 / 193)) + "'", e);
			}
		}
	}

}
