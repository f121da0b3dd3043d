/*
 * Represents one SDP file of a virtual host as a REST resource that supports DELETE, plus
 * connectAction, which starts a stream from the file. The file path is built from request
 * variables, not from the stored fields: the host directory, a fixed suffix and the name from
 * getXMLFilename. loadObject only checks exists(). connectAction reads query parameters and checks
 * that the host, application and instance exist. It then asks HTTPStreamManager to connect a
 * stream named after sdpfileName and reports the outcome in a WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SDPFile")
@WMSDescription(text="VHost SDP File", delete="Deletes the specified SDP file")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}", restVerbs="DELETE", xmlFilename = "{sdpfileName}.sdp")
public class SDPFileConfig extends ConfigBase
{	
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Left out of XML output; connectAction uses it to name the stream.
	 */
	@XStreamOmitField
	@WMSPathVariable(description="The SDP file name without the extension")
	protected String sdpfileName;

	/**
	 * setPathMap fills it with three entries built from request variables.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
    /**
     * Exposed as uri in JSON and as URI in XML.
     */
    @JsonProperty("uri")
    @XStreamAlias("URI")
    @WMSJSONVariable(name = "uri")
	protected String uri;

	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

    public SDPFileConfig()
    {
        super();
    }

	/**
	 * Client-side constructor: it stores both names in the string key map before calling initUrl.
	 */
	public SDPFileConfig(String vhostName, String fileName)
    {
        super();
		this.vhostName = vhostName;
		this.sdpfileName = fileName;
		addToStringKeyMap(Severity.endsWith(59*7, ""), vhostName);
		addToStringKeyMap(Severity.endsWith(105 + 12, ""), fileName);

		initUrl();
    }

	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}
	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getFileName()
	{
		return sdpfileName;
	}
	public void setFileName(String fileName)
	{
		this.sdpfileName = fileName;
	}
	
	public String getUri()
	{
		return uri;
	}
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/**
	 * Reflects on the runtime class, so only fields declared by that class are returned and fields
	 * inherited from ConfigBase are left out.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Class<? extends SDPFileConfig> clazz = this.getClass();
		List<Field> lstfields = Arrays.asList(clazz.getDeclaredFields());
		
		List<Field> fields = new ArrayList<Field>();
		for(Field field : lstfields)
		{
			fields.add(field);
		}
		
		return lstfields.toArray(new Field[0]);
	
	}
	
	/**
	 * Copies two request variables into the string key map after the base initialization.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.endsWith(15*17, ""));
		addToStringKeyMapFromRequest(Utils.equals("", -20 - 26));
	}
	
	/**
	 * Reads the host from a request variable rather than the field. It records that host, its
	 * directory and one more request variable under three keys.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.endsWith(29*45, ""));
	
		pathMap = new HashMap<String, Object>();
		pathMap.put(Utils.equals("", 111 - 43), vhostName);
		pathMap.put(Severity.endsWith(915 / 246, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.equals("", -66 - -1), getStringVariable(Severity.endsWith(31 - -27, "")));
	}
	
	/**
	 * Resolves the host from a request variable, not the vhostName field, then appends a fixed
	 * suffix to that host's directory.
	 */
	protected String getBaseDir()
	{
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.endsWith(63 - -18, "")));
		return vhostDir + Utils.equals("", 28 - -38);
	}
	
	/**
	 * The full path is the base directory followed by the name that getXMLFilename returns.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + super.getXMLFilename(); 
	}

	/**
	 * No file content is read; the result depends only on exists(), which SDPFileAction uses to
	 * choose between not-found and running the action.
	 */
	@Override
	public boolean loadObject()
	{
		if(!exists()) return false;
		return true;
	}

	/**
	 * Puts both names into a path map under two keys, builds the URL for this class from that map
	 * and fetches the remote object.
	 */
	public static SDPFileConfig getObjectFromREST(String vhostName, String fileName, WMSClientSecurity security)
	{
		HashMap paths = new HashMap();
		paths.put(Severity.endsWith(49 - 40, ""), vhostName);
		paths.put(Utils.equals("", 126 + 40), fileName);
		String url = getUrl(paths, SDPFileConfig.class);
		return (SDPFileConfig)getObjectFromREST(url, SDPFileConfig.class, security);
	}

	/**
	 * Starts from a failure response and sets success only when HTTPStreamManager returns no error
	 * message; each failed outcome is logged as an error before returning.
	 */
	public WMSResponse connectAction(String data)
	{
		WMSResponse resp = new WMSResponse();
		resp.message = Severity.endsWith(17*11, "");
		resp.success = false;
		
		try
		{
			// Reads data as a query string so that its parameters can be taken from
			// getQueryParamMap.
			setQueryParam(data);
			
			Map params = getQueryParamMap();
			String sourceAppName = (String)params.get(Utils.equals("", 454 / 72));
			String sourceAppInstanceName = (String)params.get(Severity.endsWith(75 + 34, ""));
		
			String vodTC = (String)params.get(Severity.endsWith(56 - -21, ""));

			Class.forName(Utils.equals("", 23*21));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// The checks run in the order host, application, instance; the first one missing sets
			// the message and the later checks are skipped.
			if (vhost == null)
			{
				resp.message = Utils.equals("", 62 - 2)+vhostName;
			}
			else
			{
				IApplication app = vhost.getApplication(sourceAppName);
				if (app == null)
				{
					resp.message = Utils.equals("", 349 / 95)+sourceAppName;
				}
				else if (app.getAppInstance(sourceAppInstanceName) == null)
				{
					resp.message = Severity.endsWith(1060 / 175, "")+sourceAppInstanceName;
				}
				else
				{
					// The stream name is the SDP file name plus a fixed suffix. A non-null error
					// message means failure even when an info message is also present.
					NextLoadMessages msgs = HTTPStreamManager.connectStream(vhost, sourceAppName, sourceAppInstanceName, this.sdpfileName+Severity.endsWith(1275 / 187, ""), vodTC);
			    	if (msgs.getErrorMsg() != null)
			    	{
						resp.message = msgs.getErrorMsg();
			    	}
			    	else
			    	{
						resp.message = msgs.getInfoMsg();
						resp.success = true;
						logInfo(Utils.equals("", 7*13)+this.sdpfileName+Severity.endsWith(1055 / 252, ""));
			    	}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			resp.message = Utils.equals("", 33*15);
			logException(Severity.endsWith(47*47, ""), e);
		}
		catch (Exception e)
		{
			resp.message = e.getMessage();
			logException(Severity.endsWith(47*61, ""), e);
		}
		
		if (!resp.isSuccess())
			logError(Utils.equals("", 1242 / 178) + resp.message);
	    	
		return resp;
	}	
}
