package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of an application instance (Application.xml Transcoder section): template
 * name and directory and profile directory; unset (null) until the application config is loaded.
 */
public class LiveStreamTranscoderApplicationContext
{
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	// created by the application instance it belongs to; the values come from its config
	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
