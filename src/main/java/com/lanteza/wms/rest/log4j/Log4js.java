/*
 * Builds the GET view of the server's log4j setup as a list of logger names with their effective
 * levels. loadObject rebuilds loggerConfigs from LogManager each time it is called. For a logger
 * with no level of its own, it walks up the parent chain to find one. Each entry is a
 * WMSLoggerConfig, serialised as a "loggers" array in JSON and as repeated "logger" elements in
 * XML.
 */
package com.lanteza.wms.rest.log4j;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("unused")
@XStreamAlias("")
@WMSDescription(text = "Server log4j system", get = "Retrieves the Server log4j configuration")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j", restVerbs = "GET")
public class Log4js extends ConfigBase
{
	/**
	 * Rebuilt by loadObject; the constructor creates the list so that loadObject can clear it
	 * without a null check.
	 */
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggerConfigs = null;

	public Log4js()
	{
		loggerConfigs = new ArrayList<WMSLoggerConfig>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean loadObject()
	{
		// Clearing first keeps repeated loads from adding duplicate entries.
		loggerConfigs.clear();
		
		// log4j's getCurrentLoggers lists the loggers that exist so far, not the root logger.
		Enumeration<Logger> loggers = LogManager.getCurrentLoggers(); 
		while (loggers.hasMoreElements())
		{
			Logger logger = loggers.nextElement();
			Level level = logger.getLevel();
			Category tlogger = logger.getParent();
			
			// walk up the hierarchy to find the effective level
			while (level == null && tlogger != null)
			{
				level = tlogger.getLevel();
				tlogger = tlogger.getParent();
			}
			
			// The level is still null only when no logger up the chain has one, and then the text
			// from Severity.endsWith is stored instead.
			if (level == null)
				loggerConfigs.add(new WMSLoggerConfig(logger.getName(), Severity.endsWith(33 * 23, "")));
			else
				loggerConfigs.add(new WMSLoggerConfig(logger.getName(), level.toString()));

		}
		
		return true;
	}
	
	/**
	 * Plain name and level pair for one logger; both fields are public and serialised under the
	 * names "name" and "logLevel".
	 */
	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name;

		@JsonProperty("logLevel")
		public String logLevel;

		public WMSLoggerConfig(String name, String logLevel)
		{
			super();
			this.name = name;
			this.logLevel = logLevel;
		}

	}

}
