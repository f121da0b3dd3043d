package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of an application instance (Application.xml Transcoder section): template
 * name(s) and directory and profile directory, as the application config sets them (no template name and no
 * directories until then).
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * templateName starts as an empty string while both directories start as null, so a "not set"
	 * check differs between them.
	 */
	private String templateName = "";
	private String templateDir = null;
	private String profileDir = null;

	// created by the application instance it belongs to; the values come from its config
	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * The instance given to the constructor; there is no setter, so it never changes.
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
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
