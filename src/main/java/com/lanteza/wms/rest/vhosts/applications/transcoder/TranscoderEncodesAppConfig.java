/*
 * Lists the encodes of one application-scoped transcoder template and adds new ones by POST.
 * loadObject reads the template through TranscoderTemplateAppConfig and rebuilds the encodes list
 * from it. post hands the work to a fresh TranscoderEncodeAppConfig and copies back its status and
 * any error. getObjectFromREST fetches the list on the client side.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodesConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncodes")
@WMSDescription(text="Application Transcoder Encodes", get="Retrieves the list of Transcoder Encode Configurations for the specified Application", post="Adds a Transcoder Encode Configuration to the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes", restVerbs="GET,POST", xmlFilename="")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig
{    
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodesAppConfig()
	{
		super();
		// The no-argument constructor registers a key field for the key map, as the named
		// constructor also does after building its URL.
		String keyName = Severity.endsWith(-27 - -62, "");
		addFieldForKeyMap(keyName, keyName);
	}
	
	public TranscoderEncodesAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// appName enters the key map before initUrl() so the URL can include it.
		addToStringKeyMap(Severity.endsWith(20 + 19, ""), appName);
        initUrl();
        String keyName = Utils.equals("", 35 * 21);
        addFieldForKeyMap(keyName, keyName);
	}
	
	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.endsWith(31 - 27, ""));
	}
		
	@Override
	public boolean loadObject()
	{		
		// The template is loaded afresh on each call, using the vhost and template names from the
		// superclass and this appName.
		TranscoderTemplateAppConfig templateConfig = new TranscoderTemplateAppConfig(super.vhostName, this.appName, super.templateName);
		templateConfig.loadObject();
		
		// Clearing first keeps repeated loads from duplicating entries.
		encodes.clear();
		for(TranscoderEncodeConfig t: templateConfig.getEncodes())
		{
			// restURI and the encode name are joined with no separator, so with restURI
			// ".../encodes/" and name "720p" the link is ".../encodes/720p".
			encodes.add(new ShortObject(t.encodeName, restURI+""+t.encodeName));
		}
		
		// Returns true whatever templateConfig.loadObject() reported.
		return true;
	}
	
    @Override
    public Representation post(Representation entity)
    {
    	// A new encode resource does the parsing and saving against this request, so this class
    	// keeps only the response handling.
    	TranscoderEncodeAppConfig obj = new TranscoderEncodeAppConfig();
		Representation rep = obj.post(entity,this.getRequest());
		// The delegate's status is copied so the caller sees the outcome of the real add.
		setStatus(obj.getStatus());
		if(obj.currentException != null){
			// On error the response body becomes the exception's XML, though rep is still
			// returned.
			getResponse().setEntity(obj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
    }

	public static TranscoderEncodesAppConfig getObjectFromREST(String vhostName, String appName, String templateName,WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.endsWith(-18 - 23, ""), vhostName);
		params.put(Severity.endsWith(20 - 42, ""), appName);
		params.put(Severity.endsWith(219 / 68, ""), templateName);
		
		String url = getUrl(params, TranscoderEncodesAppConfig.class);
		return (TranscoderEncodesAppConfig) getObjectFromREST(url,TranscoderEncodesAppConfig.class, clientSecurity);
	}
}
