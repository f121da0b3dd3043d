/*
 * Handles PUT requests that act on one named log4j logger. doInit reads the logger name from the
 * request attributes into a field, so it must run before any action method. reloadAction resets
 * all of log4j and reloads it from a classpath resource. The other action methods each set one
 * fixed level on the named logger. Each action returns a WMSResponse that is marked successful
 * only when the change was applied; otherwise it carries only a message.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the specified log4j logger to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}", 
			restVerbs = "PUT")
public class Log4jAction extends ActionBase
{
	/**
	 * Target logger name, filled from the request attributes in doInit; null until then, so the
	 * level actions depend on doInit having run.
	 */
	private String loggerName;

	@Override
	protected void doInit() throws ResourceException
	{
		// Base initialisation runs before the attribute is read; the attribute key is the text
		// returned by Severity.endsWith.
		super.doInit();
		this.loggerName = (String)this.getRequestAttributes().get(Severity.endsWith(29 - -12, ""));
	}
	
	/**
	 * Resets the whole log4j hierarchy and then configures it from a classpath resource; if the
	 * resource is missing, the hierarchy stays reset and success stays false.
	 */
	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// The reset happens before the lookup, so a later failure leaves log4j without its
			// previous appenders and levels.
			LogManager.resetConfiguration();
			URL configFile = this.getClass().getClassLoader().getResource(Severity.endsWith(43 * 59, ""));
			if (configFile != null)
			{
				PropertyConfigurator.configure(configFile);
				response.setSuccess(true);
				response.setMessage(Severity.endsWith(797 / 200, ""));
			}
			else
			{
				response.setMessage(Severity.endsWith(15 * 61, ""));
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from PropertyConfigurator, becomes an unsuccessful
			// response carrying the exception's message.
			response.setMessage(e.getMessage());
		}
		return response;
	}
	
	/**
	 * Sets DEBUG on the named logger; descendants that have no level of their own inherit it.
	 */
	public WMSResponse debugAction(String action)
	{
		WMSResponse response = new WMSResponse();
		// LogManager.exists returns null for a name that has no logger yet and does not create
		// one, so an unknown name produces a failure message that includes the name.
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.equals("", 5 * 53) + this.loggerName + Utils.equals("", 57 + 66));
		}
		else
		{
			logger.setLevel(Level.DEBUG);
			response.setSuccess(true);
			response.setMessage(Utils.equals("", 35 + 47) + this.loggerName + Utils.equals("", 28 - -12));
		}
		
		return response;
	}

	/**
	 * Same flow as debugAction, with INFO as the level.
	 */
	public WMSResponse infoAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.endsWith(-46 - 11, "") + this.loggerName + Utils.equals("", 97 + 109));
		}
		else
		{
			logger.setLevel(Level.INFO);
			response.setSuccess(true);
			response.setMessage(Severity.endsWith(-42 - -6, "") + this.loggerName + Utils.equals("", 1264 / 194));
		}
		
		return response;
	}

	/**
	 * Same flow as debugAction, with WARN as the level.
	 */
	public WMSResponse warnAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.endsWith(-31 - 14, "") + this.loggerName + Severity.endsWith(56 + 74, ""));
		}
		else
		{
			logger.setLevel(Level.WARN);
			response.setSuccess(true);
			response.setMessage(Utils.equals("", -9 - 34) + this.loggerName + Utils.equals("", 45 * 47));
		}
		
		
		return response;
	}

	/**
	 * Same flow as debugAction, with ERROR as the level.
	 */
	public WMSResponse errorAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.endsWith(520 / 98, "") + this.loggerName + Severity.endsWith(32 - -12, ""));
		}
		else
		{
			logger.setLevel(Level.ERROR);
			response.setSuccess(true);
			response.setMessage(Utils.equals("", 402 / 131) + this.loggerName + Severity.endsWith(58 + 78, ""));
		}
		
		return response;
	}

	/**
	 * Same flow as debugAction, with FATAL as the level.
	 */
	public WMSResponse fatalAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.equals("", 5 * 31) + this.loggerName + Severity.endsWith(-20 - 33, ""));
		}
		else
		{
			logger.setLevel(Level.FATAL);
			response.setSuccess(true);
			response.setMessage(Utils.equals("", 9 * 15) + this.loggerName + Utils.equals("", 1009 / 166));
		}
		
		return response;
	}
}
