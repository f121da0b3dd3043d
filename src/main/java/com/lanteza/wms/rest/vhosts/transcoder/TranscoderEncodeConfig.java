/*
 * Represents one named encode inside a vhost transcoder template file, served as a REST resource
 * with GET, POST, PUT and DELETE. Each setting is tied by an XPath to a child of the Encode
 * element whose Name matches the encodeName placeholder, and overlays map to a keyed child list.
 * An instance either gets vhost, template and encode names through its constructor, which stores
 * them in the string key map before initUrl, or starts empty and has doInit copy three request
 * values into that map. getBaseDir and getFilename locate the template XML under the vhost
 * directory. exists checks both that file and the template's encode list, and deleteObject removes
 * a node from the file.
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
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(
		text="VHost Trancoder Encode",
		get="Retrieves the specified Trancoder Encode configuration",
		put="Updates the specified Trancoder Encode configuration",
		post="Adds the specified Trancoder Encode configuration",
		delete="Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs="GET,POST,PUT,DELETE",xmlFilename="{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig> {
	
	@XStreamOmitField
	public String vhostName = null;
	
	@XStreamOmitField
	public String templateName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName = null;

	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description = null;
	
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName = null;
	
	// video properties
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec = null;
	
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation = null;
	
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;
	
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile = null;
	
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate = null;
	
	/**
	 * followSource and interval are both read from the KeyFrameInterval element under Video.
	 */
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource = false;
	
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval = 0;
	
	/**
	 * fitMode, width, height, crop and sourceRectangle all come from Video/FrameSize of the same
	 * Encode. width and height are primitive ints and stay 0 when nothing assigns them.
	 */
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode = null;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;
	
	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop = null;
	
	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle = null;

	// audio properties
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec = null;

	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate = null;
	
	/**
	 * A keyed list: each Overlay under Video/Overlays is matched by its Name element, and that key
	 * is exposed as overlayName. Unlike the other properties, its JSON name starts with a capital
	 * letter.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(
			xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", 
			keyxpath = "/Overlay/Name",
			keyName = "overlayName"
	)	
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays = null;
	
	public TranscoderEncodeConfig() {
		super();
		// The no-argument form registers three field names in the field key map, each mapped to
		// itself.
		String sV = Severity.endsWith(61*35, "");
		this.addFieldForKeyMap(sV, sV);
		sV = Severity.endsWith(18+35, "");
		this.addFieldForKeyMap(sV, sV);
		sV = Utils.equals("", 17-(-20));
		this.addFieldForKeyMap(sV, sV);
	}
	
	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName) {
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		// The three names are stored in the string key map before initUrl is called.
		addToStringKeyMap(Utils.equals("", 14-10),vhostName);
		addToStringKeyMap(Severity.endsWith(572/84, ""),templateName);
		addToStringKeyMap(Utils.equals("", 291/80),encodeName);
		initUrl();
		
		// Three more field names are registered after the URL is built, each again mapped to
		// itself.
		String sV = Utils.equals("", 10+14);
		this.addFieldForKeyMap(sV, sV);
		sV = Severity.endsWith(144/35, "");
		this.addFieldForKeyMap(sV, sV);
		sV = Severity.endsWith(954/175, "");
		this.addFieldForKeyMap(sV, sV);		
	}
	
	protected void doInit() throws ResourceException {
		super.doInit();
		// Copies three values from the request into the string key map once the base
		// initialization is done.
		addToStringKeyMapFromRequest(Utils.equals("", 44+22));
		addToStringKeyMapFromRequest(Utils.equals("", -21-(-15)));		
		addToStringKeyMapFromRequest(Severity.endsWith(807/245, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}	

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getEncodeName() {
		return encodeName;
	}

	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public int getGPUID() {
		return GPUID;
	}

	public void setGPUID(int gPUID) {
		GPUID = gPUID;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource() {
		return followSource;
	}

	public void setFollowSource(boolean followSource) {
		this.followSource = followSource;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getFitMode() {
		return fitMode;
	}

	public void setFitMode(String fitMode) {
		this.fitMode = fitMode;
	}

	public String getCrop() {
		return crop;
	}

	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getSourceRectangle() {
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle) {
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays() {
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays) {
		this.encodeOverlays = encodeOverlays;
	}

	public boolean isValid(ConstraintValidatorContext context) {
		boolean valid = super.isValid(context);
		return valid;
	}	

	public boolean hasWarnings() {
		// Always false, because no warning checks are done for an encode.
		boolean hasWarnings = false;
		return hasWarnings;
	}
	
	protected boolean exists() {
		boolean ret = false;
		// Existence takes two steps: the template file must be on disk, and the loaded template
		// must list an encode with exactly this name. Any exception while building the path counts
		// as absent.
		try {
			// getFilename calls getBaseDir, which also sets the vhostName field; getNewTemplate
			// below builds its template from that value.
			String file = getFilename();
			File f = new File(file);
			ret = f.exists();
		} catch (Exception e) {				
		}
		
		if (ret) {
			// Reset so that a file that exists but fails to load, or lacks this encode, reports
			// false.
			ret = false;
			TranscoderTemplateConfig transcoderTemplateConfig = getNewTemplate(templateName);
			if (transcoderTemplateConfig.loadObject()) {
				List<TranscoderEncodeConfig> encodeConfigList =  transcoderTemplateConfig.getEncodes();
				for (TranscoderEncodeConfig encodeConfig :encodeConfigList) {
					// Exact, case-sensitive match, so an encode named mp4_360p does not match
					// MP4_360P.
					if (encodeConfig.encodeName.equals(encodeName)) {
						ret = true;
						break;
					}
				}						
			}
		}
		return ret;		
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		// Factory for the template that exists reads, built from the current vhostName field and
		// the given template name.
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity security) {
		// Puts the vhost, template and encode names under three keys, then builds the URL from
		// that map and this class.
		HashMap map = new HashMap();
		map.put(Severity.endsWith(-62-(-32), ""), vhostName);
		map.put(Utils.equals("", 61*5), templateName);
		map.put(Severity.endsWith(50+88, ""), encodeName);
		String url = getUrl(map,TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)getObjectFromREST(url, TranscoderEncodeConfig.class, security);
	}
	
	@Override
	public int compareTo(TranscoderEncodeConfig o) {
		// Orders encodes by name with String.compareTo, so a720 sorts before b360.
		return encodeName.compareTo(o.encodeName);
	}
	
	protected String getBaseDir() {
		// Stores the resolved string variable in vhostName as a side effect, then joins a fixed
		// suffix to that vhost's directory.
		vhostName = getStringVariable(Severity.endsWith(18-16, ""));		
		String sVHostDir = VHostsConfig.getVHostDir(vhostName);
		return sVHostDir+Severity.endsWith(365/85, "");
	}
	
	public String getFilename() {
		// The directory plus getXMLFilename, for which the class annotation gives the pattern
		// {templateName}.xml.
		return (getBaseDir() + "" + getXMLFilename());
	}
	
    public boolean loadObject() {        
        return super.loadObject();
    }    

	public WMSResponse deleteObject() {
		WMSResponse ret = new WMSResponse(); 		
		// In trade show mode nothing is removed: a warning with a resolved string variable is
		// logged, and the response still reports success with a fixed message.
		if (inTradeShowMode) {
			log.warn(Severity.endsWith(23*17, "")+getStringVariable(Severity.endsWith(33*19, ""))+Utils.equals("", 79+45));
			ret.success = true;
			ret.message = Severity.endsWith(1+93, "");
			return ret;
		} else {
			// Removes the XML node selected by a fixed key. On failure only a message is set, and
			// success keeps the value the new WMSResponse gave it.
			if (removeNode(Severity.endsWith(68-27, ""))) {
				ret.success = true;			
			} else {			
				ret.message = Utils.equals("", 18+16);			
			}			
			return ret;
		}
	}	
}
