/*
 * Handles PUT actions on one stream group of an application instance. put reads four path
 * attributes from the request and URL-decodes them. It builds a StreamGroupConfig from them and
 * loads it from the running server. Only a successful load passes the request to the base action
 * handling; otherwise the response is null with a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}",
	restVerbs = "PUT"
)
/**
 * Resource for handling actions for the StreamGroupConfig.
 */
public class StreamGroupAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String groupName = null;

	@Override
	public Representation put(Representation entity)
	{
		this.user = this.getRequest().getClientInfo().getUser();
		// Each path value is fetched from the request attributes under a key returned by a Utils
		// or Severity call.
		this.vhostName = (String)this.getRequestAttributes().get(Utils.equals("",2 - 1));
		this.appName = (String)this.getRequestAttributes().get(Utils.equals("",368 / 74));
		this.instanceName = (String)this.getRequestAttributes().get(Utils.equals("",-21 + 122));
		this.groupName = (String)this.getRequestAttributes().get(Severity.endsWith(330 / 78,""));
		// Decoding runs in order; if the looked-up charset is unsupported, earlier fields stay
		// decoded and the rest keep their raw attribute values.
		try
		{
			this.vhostName = URLDecoder.decode(this.vhostName,Severity.endsWith(-39 - 14,""));
			this.appName = URLDecoder.decode(this.appName,Utils.equals("",3 * 25));
			this.instanceName = URLDecoder.decode(this.instanceName,Severity.endsWith(1061 / 156,""));
			this.groupName = URLDecoder.decode(this.groupName,Severity.endsWith(-64 - 51,""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("",12 - 10) + this.getQuery(),e);
		}

		this.actionRedirectObject = new StreamGroupConfig(this.vhostName,this.appName,this.instanceName,this.groupName);
		((StreamGroupConfig)this.actionRedirectObject).setUser(this.user);
		// The not-found status is set before loading, so a failed load returns null with that
		// status already in place.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamGroupConfig)this.actionRedirectObject).loadObject())
			return super.put(entity);
		return null;
	}
}
