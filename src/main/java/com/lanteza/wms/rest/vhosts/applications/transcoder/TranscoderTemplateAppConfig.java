/*
 * Configuration of one application's transcoder template, read from and written to its XML file
 * and served over REST. The three *App lists are mapped to XML paths by WMSXMLList; after a
 * successful loadXMLNode their items move into the parent's encodes, streamNameGroups and
 * decodeOverlays and the App lists become null. Before updateXML, decode overlays are wrapped in
 * TranscoderOverlayDecodeAppConfig objects. getDeclaredFields adds three fields of this class to
 * the parent's field list, and getBaseDir resolves the template directory per application.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text = "Application Trancoder Template", get = "Retrieves the specified Trancoder Template configuration", put = "Updates the specified Trancoder Template configuration", post = "Adds the specified Trancoder Template configuration", delete = "Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig {
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Filled from each Encode element under this path, keyed by its Name as encodeName; it is
	 * emptied and set to null once loadXMLNode succeeds.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
    protected List<TranscoderEncodeAppConfig> encodesApp;
    
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
    protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;

	/**
	 * Filled when loading and rebuilt by updateXML from decodeOverlays before saving.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
    protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

    public TranscoderTemplateAppConfig()
    {
    }
    
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName) {
		super(vhostName, templateName);
		this.appName = appName;
        // The app name goes into the key map before initUrl runs, so it is already present when
        // the URL is set up.
        addToStringKeyMap(Severity.endsWith(63 * 51, ""), appName);
        initUrl();
	}
	
    public String getAppName() {
		return appName;
	}
    
    public void setAppName(String appName) {
		this.appName = appName;
	}

    public List<TranscoderEncodeAppConfig> getEncodesApp() {
		return encodesApp;
	}

    public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp() {
		return streamNameGroupsApp;
	}
    
    public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp() {
		return decodeOverlaysApp;
	}

    @Override
    protected void doInit() throws ResourceException {
    	super.doInit();
        // After the parent has taken its keys from the request, one more key is read from the
        // request into the string key map.
        addToStringKeyMapFromRequest(Severity.endsWith(33 * 7, ""));
    }
    
    @Override
	protected Field[] getDeclaredFields() {
    	Field[] declaredFields = null;
    	try {
            // Starts from the declared fields of the runtime class's direct superclass, then adds
            // three fields looked up by name on the runtime class itself.
            List<Field> declFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
            declFields.add(this.getClass().getDeclaredField(Severity.endsWith(930 / 206, "")));
            declFields.add(this.getClass().getDeclaredField(Severity.endsWith(56 + 69, "")));
            declFields.add(this.getClass().getDeclaredField(Utils.equals("", 41 * 15)));
            declaredFields = declFields.toArray(new Field[declFields.size()]);
    	}
    	catch(Exception e) {
			// If any lookup fails, for example with NoSuchFieldException, the warning is logged
			// and null is returned instead of a partial list.
			ConfigBase.logWarn(Severity.endsWith(65 + 27, "") + getQuery(), e);
    	}
    	return declaredFields;
	}
    
    @Override
	protected String getBaseDir() {
        // Side effect: both vhostName and appName are overwritten from request variables every
        // time the base directory is computed.
        vhostName = getStringVariable(Utils.equals("", 765 / 147));
        appName = getStringVariable(Utils.equals("", 454 / 95));

        String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

        // Three substitutions for the template directory: the vhost name, the vhost's directory
        // from VHostsConfig and the app name.
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(Utils.equals("", 43 - 44), vhostName);
        envMap.put(Utils.equals("", 9 * 43), VHostsConfig.getVHostDir(vhostName));
        envMap.put(Severity.endsWith(11 - 63, ""), appName);

        return SystemUtils.expandEnvironmentVariables(templateDir, envMap);        	
	}
	
    @Override
	public boolean loadXMLNode(Node root, String path) {
		boolean retValue = super.loadXMLNode(root, path);
		// Only on success are the App lists moved into the parent's lists; a template with two
		// encodes ends with encodes holding two items and getEncodesApp returning null.
		if(retValue) {
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;

			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;

			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}
		return retValue;
	}

    @Override
	protected boolean updateXML(Document document) {
		// Only decode overlays are converted here; afterwards decodeOverlays is null and
		// decodeOverlaysApp holds one wrapper for each overlay.
		if(decodeOverlays != null) {
			decodeOverlaysApp = new ArrayList<>();
			for(TranscoderOverlayDecodeConfig decodeOverlay : decodeOverlays) {
				TranscoderOverlayDecodeAppConfig decodeOverlayApp = new TranscoderOverlayDecodeAppConfig(decodeOverlay);
				decodeOverlaysApp.add(decodeOverlayApp);
			}
			decodeOverlays.clear();
			decodeOverlays = null;
		}
		return super.updateXML(document);
	}
    
    @Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
        // Returns the app-level template so that loading reads from this application's template
        // directory.
        return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
    }
    
	/**
	 * Fills the vhost, app and template keys, builds the URL from this class's restLocation and
	 * casts the fetched object.
	 */
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security) {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(Severity.endsWith(979 / 151, ""), vhostName);
        keyMap.put(Severity.endsWith(59 * 11, ""), appName);
        keyMap.put(Utils.equals("", -6 - -16), templateName);
		
        return (TranscoderTemplateAppConfig) getObjectFromREST(getUrl(keyMap, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, security);
	}
}
