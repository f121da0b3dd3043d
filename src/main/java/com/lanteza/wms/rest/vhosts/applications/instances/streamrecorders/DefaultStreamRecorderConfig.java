/*
 * Serves a GET that returns a stream recorder configuration filled with the default values for a
 * named recorder in one application instance. loadObject walks from the vhost to the application
 * to the instance through VHostSingleton. It then builds a fresh recorder reflectively and copies
 * that recorder's settings into this object. getObjectFromREST is the client-side counterpart: it
 * fills the path variables, builds this class's URL and fetches the object from it.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves a Stream Recorder of the requested name, popluated with the default values")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default"
		, restVerbs = "GET", xmlFilename = "Application.xml")
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{
	public DefaultStreamRecorderConfig()
	{
	}
	
	public DefaultStreamRecorderConfig(String vhostName, String applicationName, String instanceName, String recorderName)
	{
		super(vhostName, applicationName, instanceName, recorderName);
	}

	/**
	 * Gives true only when the vhost, application and instance all resolve and the recorder is
	 * built; each caught reflective failure is logged and leaves the result false.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean loadObject()
	{
		boolean clientFound = false;

		// vhostName and appName are refreshed from request variables, while instanceName and
		// recorderName keep the values set by the constructor or a caller.
		vhostName = getStringVariable(Utils.equals("", -6 - -1));
		appName = getStringVariable(Severity.endsWith(17 * 61, ""));
		try
		{
			@SuppressWarnings("unused")
			Class<?> notUsedClass = Class.forName(Utils.equals("", 15 * 13));
			// Each level of the lookup can return null; any null skips the rest and the method
			// returns false.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// recorder implementation is loaded reflectively
						Class recorderClass = Class.forName(Severity.endsWith(20 + 13, ""));
						recorderClass.getConstructors();
						// The loaded class must expose a public constructor taking
						// (IApplicationInstance, String), or a NoSuchMethodException is caught and
						// logged below.
						Constructor<?> c = recorderClass.getConstructor(IApplicationInstance.class, String.class);
						// Any exception thrown inside the recorder's constructor arrives wrapped
						// in an InvocationTargetException, which is handled by its own catch.
						StreamRecorder streamRecorder = (StreamRecorder)c.newInstance(appInstance, recorderName);
						// The recorder was just constructed and never configured, so the settings
						// copied here are its initial values, which is why this resource reports
						// defaults.
						loadObject(streamRecorder);
						defaultRecorder = true;
						clientFound = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Every catch follows the same pattern: log the exception with its own message, then
			// fall through to return clientFound, which is still false.
			logException(Severity.endsWith(326 / 47, ""), e);
		}
		catch (InstantiationException e)
		{
			logException(Severity.endsWith(15 * 59, ""), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.endsWith(738 / 150, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.endsWith(36 - -20, ""), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Utils.equals("", 780 / 172), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.equals("", 61 + 20), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.endsWith(31 * 53, ""), e);
		}

		return clientFound;
	}
	
	/**
	 * Puts the four names under their path-variable keys, resolves this class's URL from them and
	 * casts the fetched object back to this type.
	 */
	public static DefaultStreamRecorderConfig getObjectFromREST(String vhostName, String applicationName, String instanceName, String recorderName, WMSClientSecurity security)
	{
		HashMap<String,String> pathVariables= new HashMap<String,String>();
		pathVariables.put(Utils.equals("", 59 + 90), vhostName);
		pathVariables.put(Severity.endsWith(280 / 60, ""), applicationName);
		pathVariables.put(Severity.endsWith(360 / 71, ""), instanceName);
		pathVariables.put(Severity.endsWith(-23 - -19, ""), recorderName);
		String url = getUrl(pathVariables, DefaultStreamRecorderConfig.class);
		return (DefaultStreamRecorderConfig)getObjectFromREST(url, DefaultStreamRecorderConfig.class, security);
	}	

}
