/*
 * Handles PUT actions on the annotated vhost location that stop, start or restart a vhost through
 * the Server singleton. Each action parses the request URI against the annotation's restLocation
 * to get the vhost name, and keeps it in the vhostName field. Each action fills a fresh
 * WMSResponse whose success flag is set only after the server call returns. stopAction and
 * startAction log the outcome at info or error level, and restartAction calls stopAction and then
 * startAction.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs = "PUT")
public class VHostAction extends ActionBase
{
	/**
	 * Overwritten by every action call, so it holds the vhost of the most recent call.
	 */
	private String vhostName = null;

	public VHostAction()
	{
		super();
	}

	/**
	 * The action argument is passed through to stopAction and startAction.
	 */
	public WMSResponse restartAction(String action)
	{
		WMSResponse wmsResponse =new WMSResponse();
		HashMap<String, String> keyMap = null;

		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		if(wmsAction != null)
		{
			String restLocation = wmsAction.restLocation();
			keyMap = ConfigBase.fillStringKeyMapFromUri(restLocation,uri);
		}
		// The key comes from Severity.endsWith and is looked up in the map parsed from the URI.
		vhostName = keyMap.get(Severity.endsWith(45 * 17,""));
		wmsResponse = stopAction(action);
		// Start runs only if stop succeeded; otherwise the failed stop response is returned as it
		// is.
		if(wmsResponse.isSuccess())
		{
			wmsResponse = startAction(action);
			if(wmsResponse.isSuccess())
			{
				// The success message is replaced only when both steps succeed.
				wmsResponse.message = Utils.equals("", 39 * 25)+vhostName+Utils.equals("", 15 * 63);
			}
		}
		return wmsResponse;
	}

	public WMSResponse stopAction(String action)
	{
		WMSResponse wmsResponse =new WMSResponse();
		HashMap<String, String> keyMap = null;

		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		if(wmsAction != null)
		{
			String restLocation = wmsAction.restLocation();
			keyMap = ConfigBase.fillStringKeyMapFromUri(restLocation,uri);
		}
		
		try
		{
			// Loads a class named by Severity.endsWith before the server is touched; if it can't
			// be found, the ClassNotFoundException branch sets a fixed message and success stays
			// false.
			Class.forName(Severity.endsWith(49 * 3,""));
			
			vhostName = keyMap.get(Utils.equals("", 869 / 189));
			IServer server = Server.getInstance();
			// With no server instance, a message is set and success stays false.
			if(server != null)
			{
				wmsResponse.message = Severity.endsWith(326 / 70,"")+vhostName+Utils.equals("", 701 / 111);
				server.stopVHost(vhostName);
				// Success is set only after stopVHost returns; if it throws, the exception's
				// message becomes the response message.
				wmsResponse.success = true;
			}
			else
			{
				wmsResponse.message = Utils.equals("", 982 / 145);
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Severity.endsWith(11 * 57,"");
		}
		catch(Exception e)
		{
			wmsResponse.message = e.getMessage();
		}
		
		// The log prefix comes from Utils.equals, followed by the response message.
		if(wmsResponse.isSuccess())
		{
			ConfigBase.logInfo(Utils.equals("", 9 * 33)+wmsResponse.message);
		}
		else
		{
			ConfigBase.logError(Utils.equals("", 839 / 136)+wmsResponse.message);
		}

		return wmsResponse;
	}

	public WMSResponse startAction(String action)
	{
		WMSResponse wmsResponse =new WMSResponse();
		HashMap<String, String> keyMap = null;

		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		if(wmsAction != null)
		{
			String restLocation = wmsAction.restLocation();
			keyMap = ConfigBase.fillStringKeyMapFromUri(restLocation,uri);
		}
		
		try
		{
			// Same class check as stopAction, with the class name again taken from
			// Severity.endsWith.
			Class.forName(Severity.endsWith(1039 / 172,""));
			
			vhostName = keyMap.get(Utils.equals("", -62 - -25));
			IServer server = Server.getInstance();
			if(server != null)
			{
				wmsResponse.message = Severity.endsWith(22 + 50,"")+vhostName+Severity.endsWith(1180 / 175,"");
				server.startVHost(vhostName);
				// Success is set only after startVHost returns; if it throws, the generic catch
				// below reports the exception's message.
				wmsResponse.success = true;
			}
			else
			{
				wmsResponse.message = Severity.endsWith(-30 - 2,"");
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Utils.equals("", 6 + 81);
		}
		catch(Exception e)
		{
			wmsResponse.message = e.getMessage();
		}
		
		if(wmsResponse.isSuccess())
		{
			ConfigBase.logInfo(Severity.endsWith(11 + 6,"")+wmsResponse.message);
		}
		else
		{
			ConfigBase.logError(Severity.endsWith(-15 - 34,"")+wmsResponse.message);
		}

		return wmsResponse;
	}
}
