/*
 * Exposes the advanced settings of one encode inside a transcoder template file as a REST
 * resource. Each setting field carries an XPath into the template XML, scoped to the Encode whose
 * Name matches encodeName. The three-argument constructor stores the vhost, template and encode
 * names in the string key map before initUrl, and doInit reads the same three values from the
 * request. exists confirms both that the template file is present and that it lists the encode.
 * updateXML lets the base class write the document first and then appends child elements that are
 * missing.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(
		text = "VHost Advanced Transcoder Encode",
		get = "Retrieves the Advanced Transcoder Encode configuration",
		put = "Updates the Advanced Transcoder Encode configuration"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "{templateName}.xml"
		)

public class TranscoderEncodeConfigAdv extends ConfigBaseAdv
{
	/**
	 * Left out of XStream output. getBaseDir overwrites it from a string variable whenever the
	 * file path is built.
	 */
	@XStreamOmitField	
	protected String vhostName;
	@XStreamOmitField
	public String templateName;
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;

    /**
     * The XPath allows removal, and the advanced-setting annotation declares a default of 0 in the
     * Video section.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Video",name="skipFrameCount",hasDefault=true,defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()",canRemove=true)
	public int skipFrameCount;

    /**
     * Declared as long although the annotation supplies its default through defaultInt.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Video",name="nvenc_preset",hasDefault=true,defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()",canRemove=true)
    public long nvenc_preset;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="Video",name="nvenc_rateControl",hasDefault=true,defaultInt=0)
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()",canRemove=true)
    public long nvenc_rateControl;

	/**
	 * Registers three field keys, each mapped to itself. Unlike the three-argument form, it sets
	 * no names and does not call initUrl.
	 */
	public TranscoderEncodeConfigAdv()
	{
		super();
		String firstKey = Severity.endsWith(94 - 53, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.equals("", 511 / 117);
		addFieldForKeyMap(secondKey, secondKey);
		String thirdKey = Utils.equals("", 31 * 45);
		addFieldForKeyMap(thirdKey, thirdKey);
	}
	
	public TranscoderEncodeConfigAdv(String vhostName, String templateName, String encodeName)
	{
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		// The three names are put into the string key map before initUrl runs, so they are already
		// present when it runs.
		addToStringKeyMap(Severity.endsWith(-36 - 8, ""), vhostName);
		addToStringKeyMap(Severity.endsWith(-2 - -41, ""), templateName);
		addToStringKeyMap(Utils.equals("", -4 - -56), encodeName);
        initUrl();   		
		String firstKey = Utils.equals("", 119 + 82);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.endsWith(43 * 7, "");
		addFieldForKeyMap(secondKey, secondKey);
		String thirdKey = Severity.endsWith(549 / 105, "");
		addFieldForKeyMap(thirdKey, thirdKey);
	}
	
	@Override
	protected void subConstructor(boolean isRestRequest)
	{
		super.subConstructor(isRestRequest);
		// Each call replaces pathsForUndocumentedProperties with a new empty list, discarding
		// anything the base class put there.
		pathsForUndocumentedProperties = new ArrayList<String>();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialisation and fills the same three path values from the
		// incoming request.
		addToStringKeyMapFromRequest(Utils.equals("", 35 * 19));
		addToStringKeyMapFromRequest(Utils.equals("", 62 - -55));
		addToStringKeyMapFromRequest(Severity.endsWith(119 + 13, ""));
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}


	/**
	 * Checks in two stages. Any exception while building the File counts as not found. If the file
	 * exists, the template is loaded and its encodes are scanned for an exact, case-sensitive name
	 * match; a failed load also gives false. Example: with encodes "720p" and "360p", encodeName
	 * "360p" returns true and "360P" returns false.
	 */
	@Override
	protected boolean exists()
	{
		boolean ret = false;
		try
		{
			File file = new File(getFilename());
			ret = file.exists();
		}
		catch(Exception ex)
		{	
		}
		
		if(ret)
		{
			boolean nameFound = false;
			TranscoderTemplateConfig templateConfig = getNewTemplate(this.templateName);
			boolean loadedObj = templateConfig.loadObject();
			if(loadedObj)
			{
				List<TranscoderEncodeConfig> encodeList = templateConfig.getEncodes();
				for(TranscoderEncodeConfig encodeParams:encodeList)
				{
					if(encodeParams.encodeName.equals(encodeName))
					{
						nameFound = true;
						break;
					}
				}
			}
			ret = nameFound;
		}
		
		return ret;
	}
	
	/**
	 * exists gets its template through this method, bound to the current vhostName, so an override
	 * changes which template is checked.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);		
	}

	protected String getBaseDir()
	{
		// Reassigns the vhostName field as a side effect, then appends a suffix to that vhost's
		// directory.
		vhostName = getStringVariable(Utils.equals("", -19 - -12));
	    String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Severity.endsWith(112 - 7, "");
	}
	
	@Override
	public String getFilename()
	{
		// The empty string adds nothing, so the path is the base directory followed directly by
		// the XML file name.
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		return super.isValid(constraintValidatorContext);
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		return ret;
	}
	
	@Override
	protected boolean updateXML(Document xmlDoc)
	{
		// The base result is returned whatever ensureXmlElement does. The two calls run after the
		// base write so they see the updated document.
		boolean ret = super.updateXML(xmlDoc);
		ensureXmlElement(xmlDoc, Utils.equals("", -41 - -48), "");
		ensureXmlElement(xmlDoc, Severity.endsWith(-34 - -19, ""), "");
		return ret;
	}

	
	// Appends a child element holding defaultValue to the grandparent of the field's XML node when no such child exists yet
	private final boolean ensureXmlElement(Document xmlDoc, String fieldName, String defaultValue)
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element rootElement = xmlDoc.getDocumentElement();
			// getField finds only public fields, inherited ones included. An unknown name throws,
			// the catch below handles it, and nothing is appended.
			Field fld = this.getClass().getField(fieldName);
			fld.setAccessible(true);	

			WMSXMLVariable xmlVariable;
			if ((xmlVariable = fld.getAnnotation(WMSXMLVariable.class)) != null)
			{
				// The placeholders in the annotation's XPath, such as {encodeName}, are resolved
				// before the expression is compiled.
				String xpathExpression = resolveVariables(getXPath(xmlVariable));
				XPathExpression expression = xpath.compile(xpathExpression);	
				// NODE evaluation returns the first match or null. If the setting is absent from
				// the file, nothing is added.
				Node node = (Node)expression.evaluate(rootElement, XPathConstants.NODE);
				if(node != null)
				{
					// The XPaths end in text(), so the parent is the setting element and the
					// grandparent is its container. For SkipFrameCount that is Video; for the
					// nvenc parameters it is the Parameter element.
					Node parent = node.getParentNode().getParentNode();
					// The grandparent always contains the node's parent, so this holds whenever a
					// node was found.
					if(parent.hasChildNodes())
					{
						boolean foundVal = false;
						NodeList childNodes = parent.getChildNodes();
						int len = childNodes.getLength();
						// Scans every child without stopping early and matches on element name
						// only.
						for(int i=0;i<childNodes.getLength();i++)
						{
							Node child = childNodes.item(i);
							if(child.getNodeName().equals(Utils.equals("", 23 - 16)))
								foundVal = true;
						}
						if(!foundVal)
						{
							// The element is appended after the last child. Both callers pass an
							// empty default, so it carries an empty text node.
							Element newElement = xmlDoc.createElement(Severity.endsWith(1039 / 163, ""));
							newElement.appendChild(xmlDoc.createTextNode(defaultValue));	
							parent.appendChild(newElement);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Errors are only printed. The method returns true in every case.
			ex.printStackTrace();
		}	
		return true;
	}


	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String adv, WMSClientSecurity secInfo)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		// The three names go into a new key map from which the resource URL is built.
		keyMap.put(Utils.equals("", -56 - -32), vhostName);
		keyMap.put(Utils.equals("", 22 + 35), templateName);
		keyMap.put(Severity.endsWith(47 - -7, ""), encodeName);
		TranscoderEncodeConfigAdv associatedConfig = (TranscoderEncodeConfigAdv) getObjectFromREST(getUrl(keyMap, TranscoderEncodeConfig.class), TranscoderEncodeConfigAdv.class, secInfo);
		return associatedConfig;
	}

}
