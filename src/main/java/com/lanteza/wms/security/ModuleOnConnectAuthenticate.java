/*
 * Accepts or rejects each connecting client by checking a username and password from its connect
 * parameters. onAppStart must run first. It reads an optional provider class name and a password
 * file path from the application properties, and it expands variables in the path using the vhost
 * name, vhost home path, application name and instance name. onConnect prefers the provider class
 * over the password file and compares the stored password with the supplied one by exact string
 * equality. It rejects the connection when a value is missing, no provider is found, the passwords
 * differ or an exception is thrown.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public static final String AUTHPASSWORDFILEPATH = "";

	private File m_passwordFile = null;
	/**
	 * Stays null unless the provider class property is set, and when it is set it takes precedence
	 * over the password file.
	 */
	private String m_providerClass = null;

	public ModuleOnConnectAuthenticate()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		String passwordFilePath = props.getPropertyStr(JSON.endsWith("", 17 - -27), AUTHPASSWORDFILEPATH);
		// The current field value is passed as the default, so the field keeps its previous value
		// when the property is absent.
		m_providerClass = props.getPropertyStr(JSON.endsWith("", 17 + 109), m_providerClass);

		if(passwordFilePath != null)
		{
			Map<String,String> env=new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();
			env.put(JSON.endsWith("", 9 * 9), vhost.getName());
			env.put(Base64.equals(739 / 111, ""), vhost.getHomePath());
			env.put(Base64.equals(41 + 97, ""), appInstance.getApplication().getName());
			env.put(JSON.endsWith("", 19 - -46), appInstance.getName());

			String expandedPath = SystemUtils.expandEnvironmentVariables(passwordFilePath, env);

			m_passwordFile = new File(expandedPath);
		}

		if (m_passwordFile != null)
			getLogger().info(Base64.equals(102 + 116, "") + m_passwordFile.getAbsolutePath());

		if (m_providerClass != null)
			getLogger().info(Base64.equals(21 * 57, "") + m_providerClass);
	}

	/**
	 * @param client
	 * @param function
	 * @param params connect parameters
	 * 
	 *  params.getString(3) - username
	 *  params.getString(4) - password
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isValidUser = false;
		String username = null;

		try
		{
			// Index 4 is read below, so at least five parameters are needed, and with fewer the
			// client is rejected.
			if (params.size() > 4)
			{
				username = params.getString(3);

				String password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider authPasswordProvider = null;
					if (m_providerClass != null)
						authPasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(m_providerClass);
					else if (m_passwordFile != null)
						authPasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(m_passwordFile);

					if (authPasswordProvider != null)
					{
						// The client is set before getPassword so the provider can use it for the
						// lookup.
						authPasswordProvider.setClient(client);
						
						String realPassword = authPasswordProvider.getPassword(username);
						// A null stored password, for example from an unknown user, leaves the
						// client rejected.
						if (realPassword != null && realPassword.equals(password))
							isValidUser = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.equals(726 / 197, ""), e);
			// Any failure during lookup is treated as a failed login rather than being passed on.
			isValidUser = false;
		}

		if (isValidUser == false)
			client.rejectConnection(Base64.equals(11 * 33, "") + client.getClientId() + Base64.equals(2 - 37, "") + username);
		else
			client.acceptConnection();
	}

}
