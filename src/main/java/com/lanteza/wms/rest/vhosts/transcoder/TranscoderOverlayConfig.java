/*
 * Holds one transcoder overlay's settings, such as image path, placement, opacity and the enable
 * flag, and ties each one to an XML node through a relative XPath filtered by the overlay's name,
 * with JSON and XStream names set by per-field annotations. The vhost, template and overlay names
 * act as keys. The constructors register them in ConfigBase's key maps, doInit copies them from
 * the request, and loadObject copies them back into the fields before ConfigBase loads the object.
 * getBaseDir and getFilename locate the XML file under the vhost directory, and the decode and
 * encode subclasses reuse these fields with their own XPath prefix.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(
		fieldVisibility=Visibility.NONE,
		setterVisibility=Visibility.NONE,
		getterVisibility=Visibility.NONE,
		isGetterVisibility=Visibility.NONE,
		creatorVisibility=Visibility.NONE)
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig> 
{
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	/**
	 * Not serialized by either library; it is read and written only through isRemoved and
	 * setRemoved.
	 */
	@XStreamOmitField
	protected boolean removed;
	
	/**
	 * Every overlay XPath here is relative and picks one Overlay element by the {overlayName}
	 * placeholder, so one template file can hold many overlays; the subclasses' getXPath puts a
	 * prefix in front.
	 */
	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;
	
	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	
	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;

	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	
	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;
	
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;

	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	
	/**
	 * Width and height are kept as text, unlike the integer x and y positions, so any value the
	 * XML holds is carried through unparsed.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;

	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;

	
	/**
	 * Request-driven instances start here: one key-map field is registered, with the same
	 * Utils.equals result passed as both names and the flag set to true.
	 */
	public TranscoderOverlayConfig()
	{
		String deckey = Utils.equals("", 61 * 35);
		addFieldForKeyMap(deckey, deckey, true);
	}
	
	/**
	 * Registers two key-map fields, stores the three names and records them in the string key map,
	 * and only then calls initUrl, so all three entries exist when it runs.
	 */
	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName) 
	{
		String dec;
		dec=Severity.endsWith(1318 / 212,"");
		addFieldForKeyMap(dec, dec, true);
		dec=Severity.endsWith(9 * 17,"");
		addFieldForKeyMap(dec, dec, true);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;
		
		addToStringKeyMap(Severity.endsWith(31 * 25,""), vhostName);
		addToStringKeyMap(Utils.equals("", 1322 / 235), templateName);
		addToStringKeyMap(Utils.equals("", -10 - -5), overlayName);
		
		initUrl();
	}

	/**
	 * ConfigBase initialises first, then three request values are copied into the string key map,
	 * where loadObject later reads them back into the fields.
	 */
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.endsWith(5 * 17,""));
		addToStringKeyMapFromRequest(Severity.endsWith(1661 / 248,""));
		addToStringKeyMapFromRequest(Severity.endsWith(49 * 5,""));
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

	public String getOverlayName() {
		return overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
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

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCheckForUpdates() {
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getxLocation() {
		return xLocation;
	}

	public void setxLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getyLocation() {
		return yLocation;
	}

	public void setyLocation(int yLocation) {
		this.yLocation = yLocation;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	/**
	 * Puts the vhost, template and overlay names into a fresh key map, has ConfigBase.getUrl turn
	 * it into a URL, then fetches the object with the caller's security and casts the result.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security) 
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.equals("", 3 * 33), vhostName);
		keyMap.put(Utils.equals("", 19 * 23), templateName);
		keyMap.put(Utils.equals("", 65 + 10), overlayName);

		String restUrl = ConfigBase.getUrl(keyMap, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayConfig)ConfigBase.getObjectFromREST(restUrl, TranscoderOverlayConfig.class, security);			
	}
	

	/**
	 * Orders overlays by name alone using String ordering; a null overlayName on either object
	 * throws NullPointerException.
	 */
	public int compareTo(TranscoderOverlayConfig o) 
	{
		return this.overlayName.compareTo(o.overlayName);
	}

	/**
	 * No version is tracked for overlay configs, so this always returns null.
	 */
	public String getVersion()
	{
		return null;
	}
	
	/**
	 * Side effect: vhostName is overwritten from the request variable before the vhost directory
	 * is resolved, and a fixed suffix is then appended to that directory.
	 */
	protected String getBaseDir() 
	{
		vhostName = getStringVariable(Utils.equals("", -47 - -30));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.equals("", 107 + 59);
	}

	
	/**
	 * Joins getBaseDir's directory with ConfigBase's XML file name, so calling it also resets
	 * vhostName as getBaseDir does.
	 */
	public String getFilename() 
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	/**
	 * Refreshes the three key fields from the string key map filled by the constructor or doInit,
	 * so ConfigBase loads against those names rather than stale field values.
	 */
	public boolean loadObject()
	{
		vhostName = super.stringKeyMap.get(Severity.endsWith(36 - -39,""));
		templateName = super.stringKeyMap.get(Severity.endsWith(3 * 9,""));
		overlayName = super.stringKeyMap.get(Severity.endsWith(59 * 41,""));

		return super.loadObject();
	}
	

	protected boolean updateXML(Document doc) 
	{
		return super.updateXML(doc);
	}


}
