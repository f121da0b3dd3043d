package com.lanteza.wms.rest.vhosts.applications.security;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

/**
 * The security part of an application's configuration (Application.xml), held by ApplicationConfig.
 */
@JsonAutoDetect(fieldVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@XStreamAlias("SecurityConfig")
@WMSDescription(text="Application Security",get="Retrieves the security configuration for the specified Application")
@WMSConfig(restVerbs="GET",xmlFilename="Application.xml",restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security")
public class SecurityConfig extends ApplicationConfigBase
{
	public SecurityConfig()
	{
		super();
	}

	/**
	 * Both constructors only delegate. All fields and behaviour come from ApplicationConfigBase.
	 */
	public SecurityConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
}
