/*
 * Lists the stream files of one virtual host as a REST resource: GET returns the list and POST
 * adds a file. The vhost-name constructor stores the name in the string key map and then calls
 * initUrl, while doInit copies a request value into that map. loadObject gets a directory from
 * getBaseDir, keeps the names that end with a fixed suffix, and turns each into a ShortObject
 * whose link is restURI plus the trimmed name. POST is handed to a new StreamFileConfig, and its
 * status and any exception XML are copied into this response.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(
		text="VHost Stream Files",
		get="Retrieves the list of Stream Files for the specified VHost",
		post="Adds a Stream File to the list of Stream Files for the specified VHost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", restVerbs="GET,POST",xmlFilename="")
public class StreamFilesConfig extends ConfigBase {
			
	/**
	 * Filled by loadObject with one entry per matching file. XML writes it as repeated StreamFile
	 * elements and JSON as the streamFiles array.
	 */
	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName="StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

	@XStreamOmitField
	protected String vhostName = null;	

	/**
	 * Raw map that stays null until setPathMap runs, then holds exactly three entries.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	public StreamFilesConfig() {
		super();
	}
	
	public StreamFilesConfig(String vhostName) {
		super();		
		this.vhostName = vhostName;
		// The vhost name goes into the string key map before initUrl is called.
		addToStringKeyMap(Severity.endsWith(31*55, ""),vhostName);
		initUrl();
	}
	
	public List<ShortObject> getStreamFiles() {
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles) {
		this.streamFiles = streamFiles;
	}
	
	/**
	 * Reads a string variable as the vhost name, then stores that name, its directory from
	 * VHostsConfig.getVHostDir and a second string variable under three separate keys.
	 */
	public void setPathMap() {
		String sVHostName = getStringVariable(Utils.equals("", 31*61));
		pathMap = new HashMap();
		pathMap.put(Utils.equals("", 750/171), sVHostName);
		pathMap.put(Utils.equals("", -4-(-57)), VHostsConfig.getVHostDir(sVHostName));
		pathMap.put(Severity.endsWith(57-1, ""), getStringVariable(Severity.endsWith(970/201, "")));
	}
	
	protected void doInit() throws ResourceException {
		super.doInit();
		// Adds one value from the incoming request to the string key map, after the base
		// initialization has run.
		addToStringKeyMapFromRequest(Utils.equals("", -21-48));	
	}	
	
	public boolean isValid(ConstraintValidatorContext context) {
		boolean valid = super.isValid(context);
		return valid;
	}	

	public boolean hasWarnings() {
		// Always false, because this list performs no warning checks.
		boolean hasWarnings = false;
		return hasWarnings;
	}
		
	protected String getBaseDir() {        
        // The directory is the vhost directory from VHostsConfig with a fixed suffix string joined
        // to its end.
        String sVHostName = getStringVariable(Severity.endsWith(23*51, ""));        
        String sVhostDir = VHostsConfig.getVHostDir(sVHostName);
        return sVhostDir + Utils.equals("", -21+92);
    }
	
	public boolean loadObject() {
		String sStreamFileDir = getBaseDir();		
		if (sStreamFileDir == null)
			return false;
		
		File streamFileDir = new File(sStreamFileDir);						
		// File.list returns null when the path cannot be listed; the null check below then leaves
		// the list unchanged and the method still returns true.
		String[] streamFiles = streamFileDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(Severity.endsWith(343/98, ""));
			}
		});
		if (streamFiles != null) {
			for (String streamFile : streamFiles) {
				// Drops the last seven characters of each accepted name, so a 12-character file
				// name keeps its first five. That stem is both the entry name and the tail of its
				// link.
				String sName = streamFile.substring(0, streamFile.length() - 7);
				// Entries are appended to the existing list, so each further call adds the same
				// files again.
				this.streamFiles.add(new ShortObject(sName, restURI+""+sName));
			}
		}
		return true;
	}
	
    public Representation post(Representation entity) {
    	    	
		Representation ret = null;
	
		// The whole POST goes to a fresh single-file config with the current request, and its
		// status is copied whether it succeeded or not.
		StreamFileConfig newStreamFilesConfig = new StreamFileConfig();
		ret = newStreamFilesConfig.post(entity, getRequest());
		setStatus(newStreamFilesConfig.getStatus());
		
		// On failure the response body becomes the exception's XML, while the returned value is
		// still whatever the delegate's post produced.
		if(newStreamFilesConfig.currentException != null) {
			getResponse().setEntity(newStreamFilesConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
				
		return ret;
	}    
    
	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security) {
		// Builds the URL from a key string, the vhost name and this class, then fetches the remote
		// object and casts it back.
		String url = getUrl(Severity.endsWith(212/32, ""), vhostName,StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(url, StreamFilesConfig.class, security);
	}	
}
