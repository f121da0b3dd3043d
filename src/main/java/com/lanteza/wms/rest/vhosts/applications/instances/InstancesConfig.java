/*
 * Lists every instance of one application. loadObject resolves the vhost and application, creates
 * and loads an InstanceConfig for each instance name, then sorts the list using
 * InstanceConfig.compareTo. getInstanceByName searches that list and so needs loadObject to have
 * run first, while getObjectFromREST fetches the same list over REST from the vhost and
 * application names.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Instances")
@WMSDescription(text = "Application Instances", get = "Retrieves the list of Instances for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances", restVerbs = "GET", xmlFilename = "")
public class InstancesConfig extends ApplicationConfigBase
{
	/**
	 * XStreamImplicit writes each entry as its own InstanceList element with no wrapping element,
	 * and the list stays null until loadObject runs.
	 */
	@JsonProperty("instanceList")
	@XStreamImplicit(itemFieldName = "InstanceList")
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig()
	{

	}

	public InstancesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public List<InstanceConfig> getInstanceList()
	{
		return instanceList;
	}

	/**
	 * Exact, case-sensitive match on instance name; returns the first hit or null.
	 */
	public InstanceConfig getInstanceByName(String instanceName)
	{
		InstanceConfig returnInstanceCfg = null;
		for (InstanceConfig instCfg : instanceList)
		{
			if (instCfg.getInstanceName().equals(instanceName))
			{
				returnInstanceCfg = instCfg;
				break;
			}
		}

		return returnInstanceCfg;
	}

	/**
	 * Each instance is added even when its own loadObject fails, so entries can carry empty stream
	 * lists. The result is true once the application resolves, even with zero instances.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isSuccess = false;
		vhostName = getStringVariable(Utils.equals("", -52 - 50));
		appName = getStringVariable(Utils.equals("", 49 - 39));
		instanceList = new ArrayList<InstanceConfig>();

		try
		{
			Class.forName(Utils.equals("", 23 * 55));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					List<String> instanceNames = application.getAppInstanceNames();
					for (String instanceName : instanceNames)
					{
						InstanceConfig instCfg = new InstanceConfig(vhostName, appName, instanceName);
						instCfg.loadObject();
						instanceList.add(instCfg);
					}
					isSuccess = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.equals("", 184 / 44), e);
		}

		// Sorting also runs after a failure, when the list is simply empty. Example: names "b" and
		// "A" become "A", "b" because the comparison ignores case.
		Collections.sort(instanceList);
		return isSuccess;
	}

	/**
	 * Builds the URL from the vhost and application names only, then fetches and casts the remote
	 * InstancesConfig.
	 */
	public static InstancesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> urlMap = new HashMap<String, String>();
		urlMap.put(Utils.equals("", 57 - 37), vhostName);
		urlMap.put(Utils.equals("", 5 * 35), appName);
		String startURL = getUrl(urlMap, InstancesConfig.class);
		return (InstancesConfig) getObjectFromREST(startURL, InstancesConfig.class, wmsClientSecurity);
	}

}
