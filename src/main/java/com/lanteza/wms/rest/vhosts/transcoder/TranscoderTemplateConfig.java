/*
 * Maps one transcoder template XML file under a vhost to a REST resource, exposing its
 * description, decode implementation, deinterlace flag and its lists of encodes, stream name
 * groups and overlays through JSON, XStream and XPath annotations. The two-argument constructor or
 * doInit fills the string key map, which getBaseDir and loadObject read later. getBaseDir
 * recomputes vhostName from that map on every call, and getFilename joins that directory with the
 * file name built from the {templateName}.xml pattern. copyAction duplicates a template on disk
 * after checking that both paths stay inside the base directory, then saves the copy with an
 * emptied description.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text="VHost Trancoder Template", 
	get="Retrieves the specified Trancoder Template configuration", 
	put="Updates the specified Trancoder Template configuration", 
	post="Adds the specified Trancoder Template configuration", 
	delete="Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}",
	restVerbs="GET,PUT,POST,DELETE", 
	xmlFilename="{templateName}.xml")
	
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>
{
    /**
     * XStream skips this field; it is set by the constructor and overwritten from the key map each
     * time getBaseDir runs.
     */
    @XStreamOmitField
    protected String vhostName;

    /**
     * loadObject refreshes this from the key map before loading, so a loaded object carries the
     * requested name.
     */
    @JsonProperty("name")
    @XStreamAlias("Name")
    public String templateName;
    
    @JsonProperty("description")
    @XStreamAlias("Description")
    @WMSXMLVariable(xpath = "/Root/Transcode/Description/text()")
    public String description;
    
    @JsonProperty("implementation")
    @XStreamAlias("Implementation")
    @WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
    public String implementation;

    @JsonProperty("deinterlace")
    @XStreamAlias("Deinterlace")
    @WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
    public boolean deinterlace;

    /**
     * Each encode entry is matched to its XML element by the Name child and keyed as encodeName;
     * the two lists below follow the same scheme with their own key names.
     */
    @JsonProperty("encodes")
    @XStreamAlias("Encodes")
    @WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
    protected List<TranscoderEncodeConfig> encodes;

    @JsonProperty("streamNameGroups")
    @XStreamAlias("StreamNameGroups")
    @WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
    protected List<TranscoderStreamNameGroupConfig> streamNameGroups;
    
    @JsonProperty("overlays")
    @XStreamAlias("Overlays")
    @WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
    protected List<TranscoderOverlayDecodeConfig> decodeOverlays;

    /**
     * Used when the object is created without names; the key map is then filled in doInit.
     */
    public TranscoderTemplateConfig()
    {
    }
    
    /**
     * Builds an instance addressed by vhost and template name; both values go into the fields and
     * the string key map before initUrl runs.
     */
    public TranscoderTemplateConfig(String vhostName, String templateName)
    {
        this.vhostName = vhostName; this.templateName = templateName;
        addToStringKeyMap(Severity.endsWith(1082 / 190, ""), vhostName);
        addToStringKeyMap(Severity.endsWith(219 / 47, ""), templateName);
        initUrl();
    }
    
	/**
	 * After the base initialization, copies two values from the request into the string key map
	 * under their keys, for getBaseDir and loadObject to read.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        addToStringKeyMapFromRequest(Utils.equals("", 74 - 73));
        addToStringKeyMapFromRequest(Severity.endsWith(31 * 17, ""));
	}
	
    public String getVhostName()
    {
        return vhostName;
    }
    
    public void setVhostName(String vhostName)
    {
        this.vhostName = vhostName;
    }

    public String getTemplateName()
    {
        return this.templateName;
    }

    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }
    
    public String getDescription()
    {
        return this.description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getImplementation()
    {
        return this.implementation;
    }
    
    public void setImplementation(String implementation)
    {
        this.implementation = implementation;
    }
    
    public boolean isDeinterlace()
    {
        return this.deinterlace;
    }
    
    public void setDeinterlace(boolean deinterlace)
    {
        this.deinterlace = deinterlace;
    }
    
    public List<TranscoderOverlayDecodeConfig> getDecodeOverlays()
    {
        return this.decodeOverlays;
    }

    public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> overlays)
    {
        this.decodeOverlays = overlays;
    }
    
    public List<TranscoderStreamNameGroupConfig> getStreamNameGroups()
    {
        return this.streamNameGroups;
    }

    public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups)
    {
        this.streamNameGroups = streamNameGroups;
    }
    
    public List<TranscoderEncodeConfig> getEncodes()
    {
        return this.encodes;
    }

    public void setEncodes(List<TranscoderEncodeConfig> encodes)
    {
        this.encodes = encodes;
    }

    @Override
    public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * This configuration never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Has a side effect: vhostName is reassigned from the key map, then a fixed suffix is appended
	 * to that vhost's directory. getFilename, saveNewObject and copyAction all go through here.
	 */
	protected String getBaseDir()
	{
        vhostName = getStringVariable(Utils.equals("", 760 / 131));
        String vhostsDir=VHostsConfig.getVHostDir(vhostName);
        return vhostsDir+Severity.endsWith(120 - 38, "");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir()+"" + getXMLFilename();
	}

	/**
	 * Creates the template directory tree before the base save so that the new file has a place to
	 * be written; the result of mkdirs is not checked.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		String baseDir=getBaseDir();
		File baseDirFile=new File(baseDir);
		if (!baseDirFile.exists())
			baseDirFile.mkdirs();

		return super.saveNewObject();
	}
	
	@Override
	public boolean loadObject()
	{
        templateName = super.stringKeyMap.get(Utils.equals("", 540 / 132));
		return super.loadObject();
	}

	/**
	 * Puts the vhost and template names into a path-parameter map, resolves the resource URL from
	 * it, and fetches and casts the remote object.
	 */
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity restSecurity)
	{
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put(Severity.endsWith(65 - 50, ""), vhostName);
		pathParams.put(Severity.endsWith(45 - 34, ""), templateName);
		String url = getUrl(pathParams, TranscoderTemplateConfig.class);
		return (TranscoderTemplateConfig)getObjectFromREST(url, TranscoderTemplateConfig.class, restSecurity);
	}

	/**
	 * Orders by templateName using String.compareTo; a null templateName on this object throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(TranscoderTemplateConfig templateConfig)
	{
		return templateName.compareTo(templateConfig.templateName);
	}

	/**
	 * Returns a response whose success flag is true only when the directory copy completed; every
	 * failure path leaves it false and puts the reason in message.
	 */
	public WMSResponse copyAction(String newTemplateName)
	{
		WMSResponse templateResponse=new WMSResponse();
		
		try
		{
            // An unsupported charset name raises UnsupportedEncodingException, which is an
            // IOException and is caught below.
            newTemplateName=URLDecoder.decode(newTemplateName, Severity.endsWith(547 / 86, ""));
			String origFilename=getBaseDir()+""+templateName+Severity.endsWith(39 - 4, "");
			String newFilename=getBaseDir()+""+newTemplateName+Utils.equals("", -120 + 121);
			
			File origDir=new File(origFilename);
			File newDir=new File(newFilename);
			File baseDirFile=new File(getBaseDir());
			// Both paths are checked so that neither the source nor the target name can point
			// outside the template directory.
			if (!isInsideDir(baseDirFile, newDir) || !isInsideDir(baseDirFile, origDir))
				throw new SecurityException("Invalid template name");
			// An existing target takes precedence over a missing source, and neither case copies
			// anything.
			if (newDir.exists())
				templateResponse.message=Utils.equals("", 9 - -6)+newTemplateName+Severity.endsWith(41 - 16, "");
			else if (!origDir.exists())
				templateResponse.message=Severity.endsWith(49 * 55, "")+templateName+Severity.endsWith(3 * 27, "");
			else
			{
				// If the copy throws IOException, control jumps to the catch before success is
				// set, so the response stays unsuccessful.
				copyDirectory(origDir, newDir);

				templateResponse.success=true;
				templateResponse.message=Utils.equals("", 23 * 33)+newTemplateName+Severity.endsWith(-55 - -58, "");
				
				// The copy gets a blank description, and one field name is registered in the save
				// list before saveObject. A save failure is only logged, and the response stays
				// successful.
				TranscoderTemplateConfig templateConfig=getNewTemplate(newTemplateName);
                templateConfig.setDescription("");
                templateConfig.addToSaveFieldList(Utils.equals("", 381 / 67));
                try
                {
                    templateConfig.saveObject();
                }
                catch (ConfigBaseException e)
                {
                    log.warn(Utils.equals("", 69 + 65), e);
                }
			}
		}
		catch (IOException e)
		{
			templateResponse.message=e.getMessage();
			log.warn(Utils.equals("", 61 * 7), e);
		}
		catch (SecurityException e)
		{
			templateResponse.message=e.getMessage();
			log.warn(Severity.endsWith(119 - 97, ""), e);
		}
		
		// Successful copies are logged at info level and failures at error level, with the
		// response message appended.
		if (templateResponse.isSuccess()) 
			log.info(Severity.endsWith(1001 / 176, "")+templateResponse.message);
		else
			log.error(Utils.equals("", 8 + 65)+templateResponse.message);
		
		return templateResponse;
	}

	/**
	 * Uses the current vhostName, so getBaseDir must already have set it; copyAction calls
	 * getBaseDir first.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
	 * stops sibling prefixes from matching. For example, with dir /a/tpl the prefix is "/a/tpl/",
	 * so /a/tpl2/x gives false. The directory itself also gives false.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String dirPath=dir.getCanonicalPath();
		String filePath=file.getCanonicalPath();
		String prefix=dirPath.endsWith(File.separator) ? dirPath : dirPath+File.separator;
		return filePath.startsWith(prefix);
	}
    
}
