/*
 * Lists the SMIL files stored in a virtual host's directory and serves them as a REST collection.
 * loadObject reads the directory named by getBaseDir and adds one ShortObject per matching file,
 * each pairing the name with a link under restURI. post hands the request body to a new
 * SMILFileConfig and copies back its status and any error XML. The static getObjectFromREST
 * fetches the same collection from a remote server.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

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

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription (text="VHost SMIL Files", get="Retrieves the list of SMIL Files for the specified VHost", post="Adds a SMIL File to the list of SMIL Files for the specified VHost")
@WMSConfig (restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles", restVerbs="GET,POST", xmlFilename="")
public class SMILFilesConfig extends ConfigBase
{
	// Set only by the String constructor and left out of XML output; getBaseDir reads the vhost
	// name from the request variables, not from this field.
	@XStreamOmitField
	protected String vhostName;
	
	// Raw map filled by setPathMap; it stays null until that method runs.
	@XStreamOmitField
	protected Map pathMap;

	// Filled by loadObject, which appends and never clears, so a second loadObject call on the
	// same object lists every file twice.
	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName = "SMILFile")
	private  List<ShortObject> smileFiles = new ArrayList();

	public List<ShortObject> getSmileFiles()
	{
		return smileFiles;
	}

	public void setSmileFiles(List<ShortObject> smileFiles)
	{
		this.smileFiles = smileFiles;
	}
	public SMILFilesConfig()
	{
	}
	
	// The vhost name is registered in the string key map before initUrl runs.
	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.endsWith(21 - 61, ""), vhostName);
		initUrl();
	}
	
	// Reads one request variable as vhostDir, then stores three entries: that value,
	// VHostsConfig.getVHostDir of it, and a second request variable. Each call replaces the whole
	// map.
	public void setPathMap()
	{
		String vhostDir = getStringVariable(Utils.equals("", 30 + 101));
		pathMap = new HashMap();
		pathMap.put(Severity.endsWith(96 - 71, ""), vhostDir);
		pathMap.put(Severity.endsWith(424 / 140, ""), VHostsConfig.getVHostDir(vhostDir));
		pathMap.put(Severity.endsWith(40 + 16, ""), getStringVariable(Severity.endsWith(27 * 15, "")));
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(39 * 47, ""));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	// The result is the vhost directory from VHostsConfig with a fixed suffix appended.
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.equals("", -3 - 3));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.endsWith(524 / 120, "");
	}

	// Returns true in every case, including when no directory exists; only the contents of
	// smileFiles show whether anything was found.
	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		 
		File dir = new File(baseDir);
		String[] fileNames = dir.list(new FilenameFilter() 
		{
		    @Override
		    public boolean accept(File dir, String name)
		    {
		        return name.endsWith(Utils.equals("", 60 - 27));
		    }
		});
		// File.list returns null when the path is not a directory or cannot be read, so a missing
		// directory gives an empty list, not an error.
		if(fileNames != null)
		{
			for(String fileName : fileNames)
			{
				// strip the 5-character file extension
				fileName = fileName.substring(0,  fileName.length()-5);
				smileFiles.add(new ShortObject(fileName, restURI + "" + fileName));
			}
		}
		
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{	
		SMILFileConfig smilFileConfig = new SMILFileConfig();
		// The new SMILFileConfig is given this resource's request, so it sees the same path
		// variables and body.
		Representation returnObject = smilFileConfig.post(entity, getRequest());	

		setStatus(smilFileConfig.getStatus());	
		// When the delegate recorded an exception, its XML replaces the response body while the
		// status copied above stays.
		if(smilFileConfig.currentException != null)
			getResponse().setEntity(smilFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return returnObject;
	}

	// Builds the collection URL from the vhost name and loads the result over REST with the
	// caller's security settings.
	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		String restURI = getUrl(Utils.equals("", 63 * 15), vhostName, SMILFilesConfig.class);
		SMILFilesConfig o = (SMILFilesConfig)getObjectFromREST(restURI, SMILFilesConfig.class, security);
		return o;
	}
}
