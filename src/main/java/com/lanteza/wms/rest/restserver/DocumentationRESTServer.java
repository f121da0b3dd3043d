/*
 * Restlet Component that hosts the documentation HTTP server. The constructor replaces the
 * process-wide Restlet server helpers with the Simple HTTP and HTTPS helpers, puts the Jackson
 * converter first, and loads a RESTConfig when none is given. init must run before start, because
 * it adds the HTTP server on the documentation port and attaches the
 * DocumentationRestletApplication. reloadAuthentication also depends on that application. start
 * then retries binding every five seconds until it succeeds.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

public class DocumentationRESTServer  extends Component {
	static Logger logger = null;
	
	protected RESTConfig restConfig;

	protected DocumentationRestletApplication restApp;
	
	public DocumentationRESTServer(String basePath) {
		this(basePath, null);
	}
	
	public DocumentationRESTServer(String basePath, RESTConfig config) {
		restConfig = config;
		
		logger = WMSRestLogger.getLogger();
		
		// Engine is a singleton, so clearing its server list affects every Component in the JVM.
		// Both helpers are inserted at index 0, so HTTPS ends up first and HTTP second.
		List serverHelpers = Engine.getInstance().getRegisteredServers();
		serverHelpers.clear();
		serverHelpers.add(0, new HttpServerHelper(null));
		serverHelpers.add(0, new HttpsServerHelper(null));
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
		
		if (restConfig == null)
		{
			// Without a config, the base path goes into the static ConfigBase field before the new
			// RESTConfig loads; start later logs it from there.
			ConfigBase.wowzaBasePath = basePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if(!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";

			restConfig = new RESTConfig();
			restConfig.loadObject();
		}
	}

	public void init(Router router) {
		// Both the general flag and the documentation-server flag must be on; otherwise no server
		// or application is attached.
		if (restConfig.isEnable() && restConfig.isDocumentationServerEnable())
		{
			Server server = getServers().add(Protocol.HTTP, restConfig.getDocumentationPort());
			if (restConfig.getIpAddress() != null && ( !restConfig.getIpAddress().equals("")) && !restConfig.getIpAddress().equals(""))
				server.setAddress(restConfig.getIpAddress());

			// Attach application object.
			restApp = new DocumentationRestletApplication(restConfig, router);
			getDefaultHost().attach("", restApp);
		}
	}
	
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
		
	/**
	 * Start the REST API component.
	 */
	@Override
	public synchronized void start() throws Exception {
		boolean running = false;
		if (restConfig.documentationServerEnable)
		{
			// Loops until super.start returns. On a BindException it stops the component, sleeps
			// 5000 ms and tries again with no attempt limit, so start blocks while the port stays
			// taken. Any other exception propagates out.
			while(!running)
			{
				String address = restConfig.ipAddress;
				if (address == null || address.equals(""))
					address = Utils.equals("", 322 / 99);
				
				try {
					logger.info(Utils.equals("", 68 + 124) + address + Severity.endsWith(33 * 35, "") + restConfig.documentationServerPort + "");
					super.start();
					logger.info(Severity.endsWith(291 / 84, "") + address + Utils.equals("", 1130 / 188) + restConfig.documentationServerPort + "");
					running = true;				
					logger.info(Utils.equals("", 43 - 22));
					
				} catch(BindException be) {
					logger.warn(Utils.equals("", 1472 / 233) + address + Severity.endsWith(36 - 54, "") + restConfig.documentationServerPort + "", be);
					super.stop();
					try {Thread.sleep(5000);} catch(Exception e){}
				}
				catch (Exception se) {
					throw se;
				}
			}

			logger.info(Utils.equals("", 1435 / 212) + ConfigBase.wowzaBasePath);
			logger.info(Severity.endsWith(75 - 64, "") + (restConfig.isBasicAuthEnabled()?Utils.equals("", 21 * 3):Severity.endsWith(-51 - 1, "")));
		}
		else
		{
			logger.info(Utils.equals("", 44 - 41));
		}
		
	}
}
