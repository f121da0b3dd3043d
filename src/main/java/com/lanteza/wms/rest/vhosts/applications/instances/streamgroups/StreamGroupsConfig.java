/*
 * Lists every stream group of one application instance for the REST layer. loadObject takes the
 * vhost, application and instance names from request variables and walks to the instance's stream
 * map. It turns each name group into a StreamGroupConfig loaded directly from that group, then
 * sorts the list by group name. Only the annotated fields are serialized.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamGroups")
@WMSDescription(text = "Application Instance Stream Groups",
		get="Retrieves the list of Stream Groups for the specified Application Instance"
)
/**
 * Resource for listing the stream groups of an ApplicationInstance.
 */
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups",
		restVerbs = "GET",
		xmlFilename = ""
)
public class StreamGroupsConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	/**
	 * With XStreamImplicit, each StreamGroupConfig is written as its own StreamGroups element
	 * directly inside the parent, with no wrapping list element.
	 */
	@JsonProperty("streamGroups")
	@XStreamImplicit(itemFieldName = "StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	/**
	 * Registers one field key; the names are read from request variables when loadObject runs.
	 */
	public StreamGroupsConfig()
	{
		addFieldForKeyMap(Severity.endsWith(-28 - 57,""),Severity.endsWith(-28 - 57,""),true);
	}
	
	/**
	 * Sets the names directly and calls initUrl after registering the keys.
	 */
	public StreamGroupsConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		addFieldForKeyMap(Severity.endsWith(956 / 226,""),Severity.endsWith(956 / 226,""));
		addToStringKeyMap(Severity.endsWith(14 + 73,""),instanceName);
		this.initUrl();
	}

	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}
	
	@Override
	public boolean loadObject()
	{
        boolean results = false;
        // All three names are overwritten from request variables, so values given to the
        // constructor do not survive a load.
        this.vhostName = this.getStringVariable(Severity.endsWith(31 * 23,""));
        this.appName = this.getStringVariable(Utils.equals("",-42 - 36));
        this.instanceName = this.getStringVariable(Utils.equals("",1346 / 208));
        // The list is replaced before the try, so after any failure it is empty rather than null
        // and the sort below still runs.
        streamGroups = new ArrayList<StreamGroupConfig>();
        try
        {
            Class.forName(Utils.equals("",114 + 7));
            IVHost vhost = VHostSingleton.getInstance(this.vhostName);
            if (vhost != null)
            {
                IApplication application = vhost.getApplication(this.appName);
                if (application != null)
                {
                	IApplicationInstance appInst = application.getAppInstance(instanceName);
                	if(appInst!=null)
                	{
                		MediaStreamMap msm = appInst.getStreams();
                		if(msm!=null)
                		{
	                		Set<MediaStreamMapGroup> mediaStreamMapGroups = msm.getNameGroups();
                            if (mediaStreamMapGroups != null)
                            {
                                for (MediaStreamMapGroup mediaStreamMapGroup : mediaStreamMapGroups)
                                {
                                	// Each child gets the same names and is filled straight from
                                	// the group object, so no second lookup by name is needed per
                                	// group.
                                	StreamGroupConfig streamGroupConfig = new StreamGroupConfig(this.vhostName,this.appName,this.instanceName,mediaStreamMapGroup.getName());
                                	streamGroupConfig.loadObject(mediaStreamMapGroup);
                                	streamGroups.add(streamGroupConfig);
                                }
                                // results becomes true whenever the group set exists, even if it
                                // is empty; a missing vhost, application, instance, stream map or
                                // set leaves it false.
                                results = true;
                            }
                		}
                	}
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            logException(Severity.endsWith(88 + 19,""),e);
        }
        // Sorting uses StreamGroupConfig.compareTo, so groups named beta and Alpha come out as
        // Alpha, beta.
        Collections.sort(streamGroups);
        return results;
    }
	
	/**
	 * Puts the vhost and application names under looked-up keys, resolves this class's URL from
	 * them, and fetches the list through the base REST helper.
	 */
	public static StreamGroupsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity client)
	{
		Map<String,String> map = new HashMap<String,String>();
		map.put(Severity.endsWith(-19 - -58,""),vhostName);
		map.put(Severity.endsWith(208 / 62,""),appName);
		return (StreamGroupsConfig)ApplicationConfigBase.getObjectFromREST(getUrl(map,StreamGroupsConfig.class),StreamGroupsConfig.class,client);
	}
}
