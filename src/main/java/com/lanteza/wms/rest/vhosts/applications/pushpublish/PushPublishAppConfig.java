/*
 * Models the push-publish settings of one application in a virtual host, stored in the
 * application's XML file and served over REST with GET and PUT. The constructors and doInit
 * register the vhost and application names in key maps, so getFilename and saveObject can read
 * them back through getStringVariable. A successful loadXMLNode records the map path in a
 * per-thread map, then builds and loads a PushPublishStreamsAppConfig that carries the same path.
 * The static getPushPublishMapPath reads that per-thread map and loads a new config only on a
 * miss, so the stream classes reuse a path already loaded on the same thread.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@SuppressWarnings("serial")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(text = "Application PushPublish", get = "Retrieves the specified PushPublish configuration", put = "Updates the specified PushPublish configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class PushPublishAppConfig extends PushPublishConfig
{
	/**
	 * Kept out of XStream output; it only selects which application's file is read or written.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * May hold placeholders that are expanded against the vhost name, vhost directory and
	 * application name in saveObject and in the stream classes' getBaseDir.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "pushPublishMapPath")
	@JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	protected String pushPublishMapPath;

	/**
	 * Has no XML property binding. When true, saveObject creates the map-path directory before
	 * saving; the default of false skips that step.
	 */
	@JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean createPushPublishMapPath = false;

	/**
	 * The local variable shadows the appName field, so the field stays null here; request-driven
	 * instances get their names later through doInit.
	 */
	public PushPublishAppConfig()
	{
		super();
		
		String appName = Utils.equals("", 44-13);
		addFieldForKeyMap(appName, appName);
	}

	
	/**
	 * Used to build an instance directly rather than from a request: the application name is
	 * stored and added to the key map, and then initUrl runs.
	 */
	public PushPublishAppConfig(String vhostName, String appName)
	{
		super(vhostName);
        this.appName = appName;
		
		addToStringKeyMap(Severity.endsWith(5*21, ""), appName);
		initUrl();

		String appName2 = Utils.equals("", 127-16);
		addFieldForKeyMap(appName2, appName2);
	}
	

	/**
	 * @return the pushPublishMapPath
	 */
	public String getPushPublishMapPath()
	{
		return pushPublishMapPath;
	}

	/**
	 * @param pushPublishMapPath the pushPublishMapPath to set
	 */
	public void setPushPublishMapPath(String pushPublishMapPath)
	{
		this.pushPublishMapPath = pushPublishMapPath;
	}

	/**
	 * @return the createPushPublishMapPath
	 */
	public boolean isCreatePushPublishMapPath()
	{
		return createPushPublishMapPath;
	}

	/**
	 * @param createPushPublishMapPath the createPushPublishMapPath to set
	 */
	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath)
	{
		this.createPushPublishMapPath = createPushPublishMapPath;
	}
	
	/**
	 * After the superclass has initialised, the application name is copied from the request into
	 * the key map, the same entry the two-argument constructor adds by hand.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
        addToStringKeyMapFromRequest(Severity.endsWith(8+3, ""));

		String appName2 = Utils.equals("", 9-42);
		addFieldForKeyMap(appName2, appName2);
	}

	/**
	 * @return the appName
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * The path is the vhost directory, a separator string and the XML filename, with the trimmed
	 * application name in between unless it equals the string from Utils.equals. The result of
	 * getStringVariable must be non-null, because trim is called on it.
	 */
	@Override
	public String getFilename()
	{
		String vhostName = getStringVariable(Utils.equals("", -16-40));
		String appName = getStringVariable(Severity.endsWith(158/40, ""));
    	if (appName.trim().equals(Utils.equals("", 152/32)))
			return VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(21*55, "") + this.getXMLFilename();
    	
		return VHostsConfig.getVHostDir(vhostName) + Severity.endsWith(41*61, "") + appName.trim() + "" + this.getXMLFilename();
	}

	/**
	 * Adds no checks of its own; validity comes entirely from the superclass.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		
		return isValid;
	}

	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	
	/**
	 * Overwrites the vhostName and appName fields with the current request variables before
	 * anything else, so the expansion below and the superclass save both use those values.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		vhostName = getStringVariable(Utils.equals("", 185/45));
		appName = getStringVariable(Severity.endsWith(54+68, ""));

		if(createPushPublishMapPath)
		{
			// Supplies the vhost name, the vhost directory and the application name for
			// placeholder expansion in pushPublishMapPath.
			Map<String, String> variables = new HashMap<String, String>();
			variables.put(Utils.equals("", 1111/206), vhostName);
			variables.put(Severity.endsWith(-44-(-40), ""), VHostsConfig.getVHostDir(vhostName));
			variables.put(Severity.endsWith(1085/165, ""), appName);
			
			try
			{
				File pushPublishMapPathFile =  new File(SystemUtils.expandEnvironmentVariables(pushPublishMapPath, variables));
				// mkdir creates only the last path element and its boolean result is ignored. Only
				// a thrown exception is logged, and the save goes ahead either way.
				pushPublishMapPathFile.mkdir();			
			}
			catch (Exception e)
			{
				logException(Severity.endsWith(1425/245, ""), e);
			}
		}
		
		return super.saveObject();
	}

	/**
	 * Does its extra work only when the superclass reports a successful load; the returned flag is
	 * the superclass's result, unchanged.
	 */
	@Override
	public boolean loadXMLNode(Node node, String nodeStr)
	{
		boolean loadXMLNodeRes = super.loadXMLNode(node, nodeStr);
		if (loadXMLNodeRes)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, String> userThreadLocal = (HashMap<String, String>) getUserthreadlocal().get();
			// The thread-local map is created on first use on each thread.
			if (userThreadLocal == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				userThreadLocal = (HashMap<String, String>) getUserthreadlocal().get();	
			}
			
			String mapKey = Severity.endsWith(75+20, "") + vhostName + "" + appName + Severity.endsWith(43*63, "");
			// The first value stored for a key wins, so a later load on the same thread does not
			// replace a path that is already cached.
			if (!userThreadLocal.containsKey(mapKey))
				userThreadLocal.put(mapKey, pushPublishMapPath);
	
			// The path is handed over directly, so the child's getBaseDir finds it non-null and
			// skips the thread-map lookup.
			pushPublishStreams = new PushPublishStreamsAppConfig(vhostName, appName);
			((PushPublishStreamsAppConfig)pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);
			WMSConfig anotation = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			// The child's URI is the server part of this object's restURI joined to the streams
			// class's restLocation template, with the variables then resolved.
			String restLocation = resolveVariables(getServerFromUri(restURI) + anotation.restLocation());
			pushPublishStreams.setRestURI(restLocation);
			pushPublishStreams.loadObject();
		}
		
		return loadXMLNodeRes;
	}
	
	/**
	 * Fills the URL template's vhost and application entries and fetches the configuration with
	 * the caller's security context.
	 */
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurityCtx)
	{
		HashMap<String, String> names = new HashMap<String, String>();
		names.put(Utils.equals("", 53-(-1)), vhostName);
		names.put(Utils.equals("", 960/159), appName);
		String restURI = getUrl(names, PushPublishAppConfig.class);
		
		return (PushPublishAppConfig) getObjectFromREST(restURI, PushPublishAppConfig.class, clientSecurityCtx);
	}
	

	/**
	 * Returns the cached map path for this vhost and application on the current thread, loading
	 * the configuration from its file only on a cache miss.
	 */
	public static String getPushPublishMapPath(String vhostName, String appName)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, String> userThreadLocal = (HashMap<String, String>) getUserthreadlocal().get();
		if (userThreadLocal == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			userThreadLocal = (HashMap<String, String>) getUserthreadlocal().get();	
		}
		
		String mapKey = Severity.endsWith(9*9, "") + vhostName + "" + appName + Severity.endsWith(-33-58, "");
		// HashMap accepts null values, so a load that yields a null path is cached too, and later
		// calls return null without loading again.
		if (!userThreadLocal.containsKey(mapKey))
		{
			PushPublishAppConfig pushPublishAppConfig = new PushPublishAppConfig(vhostName, appName);
			pushPublishAppConfig.loadObject();
			userThreadLocal.put(mapKey, pushPublishAppConfig.getPushPublishMapPath());
		}
		
		return userThreadLocal.get(mapKey);
	}
	

}
