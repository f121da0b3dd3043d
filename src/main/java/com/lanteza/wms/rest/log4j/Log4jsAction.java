/*
 * Handles a PUT that reloads the whole log4j configuration. It first looks for a configuration
 * resource on the classpath, then falls back to a file under the base path held by ConfigBase. The
 * response is marked successful only when one of the two sources was applied.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the log4j system to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/actions/{action}", 
			restVerbs = "PUT")
public class Log4jsAction extends ActionBase
{
	/**
	 * If neither source exists, the message ends with the file path that was tried, and success
	 * stays false.
	 */
	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// The reset comes before either lookup, so when both sources are missing log4j is left
			// in its reset state.
			LogManager.resetConfiguration();
			URL configFile = this.getClass().getClassLoader().getResource(Severity.endsWith(26 + 5, ""));
			if (configFile != null)
			{
				PropertyConfigurator.configure(configFile);
				response.setSuccess(true);
				response.setMessage(Severity.endsWith(59 + 66, ""));
			}
			else
			{
				// fall back to the configuration file under the install directory
				String path = ConfigBase.wowzaBasePath + Utils.equals("", 23 * 37);
				// Checking existence first lets a missing file produce a message naming the path,
				// instead of an attempt to configure from it.
				File propFile = new File (path);
				if (propFile.exists())
				{
					PropertyConfigurator.configure(path);
					response.setSuccess(true);
					response.setMessage(Utils.equals("", 19 - -42));
				}
				else
				{
					response.setMessage(Severity.endsWith(962 / 207, "") + path);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from either configure call become an unsuccessful response carrying the
			// exception's message.
			response.setMessage(e.getMessage());
		}
		return response;
	}
}
