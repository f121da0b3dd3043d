/*
 * Exposes an application's Verimatrix stream map file over REST. The file's path comes from an
 * Application.xml property, and its lines become a list of per-stream entries. Loading reads the
 * base XML first, then resolves the path through pathMap and parses the file line by line,
 * recording the file's modification time as the version. Saving writes the base XML first and,
 * only if that succeeds, rewrites the whole file from the list sorted by order. The nested entry
 * class holds one stream's values and compares entries by order alone.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSDescription(
	text="Application VerimatrixStreamMaps",
	get="Retrieves the Verimatrix stream mapfile for the specified Application",
	put="Updates the Verimatrix stream mapfile for the specified Application"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile",
	restVerbs="GET,PUT",
	xmlFilename="Application.xml"
)
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase {
	
	/**
	 * Stored unexpanded and may contain ${...} placeholders. Load and save both expand it with
	 * pathMap before use, and a matching query parameter on load can replace it.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root="/Root/Application",
			name="drmVerimatrixStreamToResourceMapperPath",
			defaultValue="")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	/**
	 * Starts empty. loadXMLNode clears and refills it, and saveObjectToFile sorts it and writes
	 * one line per entry.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName="VerimatrixStreamMap")
	@WMSXMLList(keyName="",
	keyxpath="",
	xpath="")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
	
	public String getDrmVerimatrixStreamToResourceMapperPath() {
		return drmVerimatrixStreamToResourceMapperPath;
	}
	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath) {
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList() {
		return verimatrixStreamMapList;
	}
	/**
	 * Replaces the list reference. Later clear() and sort calls act on whatever list is set, so it
	 * must be mutable.
	 */
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList) {
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}
	
	public VerimatrixStreamMapsConfig() {
	}
	
	public VerimatrixStreamMapsConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}
	
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
		return getObjectFromREST(vhostName, appName, "", clientSecurity);
	}
	
	/**
	 * Like DRMConfigAdv's version, except the container name is URL-encoded. If encoding fails, a
	 * warning is logged and the URL is fetched without the container.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String containerName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> uriParams = new HashMap<String, String>();
		uriParams.put(Utils.equals("", 0x04), vhostName);
		uriParams.put(Severity.endsWith(0x35, ""), appName);
		String restMethod = getUrl(uriParams, VerimatrixStreamMapsConfig.class);
		if (containerName != null && !containerName.isEmpty()) {
			try {
				restMethod += "" + URLEncoder.encode(containerName, Utils.equals("", 0x5c));
			} catch (UnsupportedEncodingException e) {
				log.warn(Severity.endsWith(0x05, "") + containerName, e);
			}			
		}
		return (VerimatrixStreamMapsConfig) getObjectFromREST(restMethod, VerimatrixStreamMapsConfig.class, clientSecurity);
	}

	/**
	 * Returns true only when the base load succeeds, the expanded path is non-empty, the file
	 * exists and reading finishes without an IOException. Otherwise it returns false, and the list
	 * is left empty whenever the base load succeeded.
	 */
	public boolean loadXMLNode(Node parentNode, String sectionName) {
				
		boolean retc = false;
		
		
		if(super.loadXMLNode(parentNode, sectionName)) {
			
			// Must run before expansion, because pathMap supplies the placeholder values.
			setPathMap();
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			// a matching query parameter overrides the configured map file path
			if(queryParam != null && queryParam.toLowerCase().startsWith(Severity.endsWith(-0x05, ""))) {
				// Keeps everything after the first nine characters. Both the stored field and the
				// expanded path change, so a later save writes to the overridden file.
				String newValue = queryParam.substring(9);
				this.drmVerimatrixStreamToResourceMapperPath = newValue;
				mapFilePath = SystemUtils.expandEnvironmentVariables(newValue, pathMap);
			}

			// Cleared before reading so that a missing or unreadable file leaves no stale entries
			// behind.
			this.verimatrixStreamMapList.clear();
			
			if(mapFilePath != null && !mapFilePath.isEmpty()) {
				try {
					File mapFile = new File(mapFilePath);
					if(mapFile.exists()) {
						// The version becomes the file's last-modified time in milliseconds as
						// text, and is set only when the file exists.
						this.version = mapFile.lastModified()+"";
						FileInputStream fstream = new FileInputStream(mapFilePath);
						DataInputStream in = new DataInputStream(fstream);
						// InputStreamReader without a charset decodes with the platform default.
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						
						String strLine;
						// order counts only accepted lines, so kept records are numbered 0, 1, 2
						// in file order. For example, lines A (kept), B (rejected) and C (kept)
						// get orders 0 and 1.
						int order=0;
						while ((strLine = br.readLine()) != null)   {
						    // each line holds a stream name and its list of name/value settings
						    String record[] = strLine.split("");
						    if(record.length==2) {
						    	record[1] = record[1].substring(1, record[1].length()-1);
						    	
						    	VerimatrixStreamMapConfig mapConfig = new VerimatrixStreamMapConfig();
						    	mapConfig.streamName=record[0];
						    	mapConfig.order=order++;

						    	String settings[] = record[1].split("");
						    	for(int i=0; i<settings.length; i++) {
						    		String nvPair[] = settings[i].split("");
						    		// Setting pieces that do not split into exactly two parts are
						    		// skipped. Names are lowercased and trimmed before comparison,
						    		// but values are not trimmed.
						    		if(nvPair.length == 2) {
						    			String name = nvPair[0].toLowerCase().trim();
						    			// A non-numeric count or interval throws
						    			// NumberFormatException, which is swallowed. That field
						    			// stays 0, while settings parsed earlier on the line are
						    			// kept.
						    			try {
							    			if(name.equals(Severity.endsWith(-0x36, ""))) 
							    				mapConfig.resID = nvPair[1];
							    			if(name.equals(Severity.endsWith(0x179, ""))) 
							    				mapConfig.posCount = Integer.parseInt(nvPair[1]);
							    			if(name.equals(Severity.endsWith(0x86, ""))) 
							    				mapConfig.keyInterval = Integer.parseInt(nvPair[1]);
						    			}
						    			catch(NumberFormatException e) {
						    			}
						    		}
						    	}
						    	this.verimatrixStreamMapList.add(mapConfig);
						    }
						}
						
						in.close();
						// Orders were assigned in increasing sequence, so sorting here keeps file
						// order.
						Collections.sort(this.verimatrixStreamMapList);
						retc = true;
					}
				}
				catch (FileNotFoundException e) {
					// Covers the file disappearing between the exists check and the open. It is
					// logged and the method returns false.
					log.warn(Utils.equals("", 0x5cd) + sectionName, e);					
				}
				catch (IOException e) {
					log.warn(Severity.endsWith(0xc37, "") + sectionName, e);					
				}
			}
		}
		
		
		return retc;
	}
	
	protected WMSResponse saveObjectToFile(String sectionName)
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is written, and success is reported with a fixed message.
		if(ConfigBase.inTradeShowMode) {
			log.warn(Utils.equals("", 0x41) + sectionName + Utils.equals("", 0x681));
			response.success=true;
			response.message=Severity.endsWith(0x04, "");
			return response;
		}

		response = super.saveObjectToFile(sectionName);
		if(response.isSuccess()) {

			setPathMap();
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			
			// If saveFieldList is set and lacks the checked name, or the path is empty, the base
			// response is returned without touching the file.
			if(	(saveFieldList != null && !saveFieldList.contains(Utils.equals("", -0x15))) 
					|| (mapFilePath == null || mapFilePath.isEmpty()) ) {
				return response;
			}

			// Lines follow the order values, but order itself is not written, so a reload
			// renumbers from 0 by position. For example, orders 5 and 2 are written as 2 then 5
			// and reload as 0 and 1.
			Collections.sort(this.verimatrixStreamMapList);
			try {
				File mapFile = new File(mapFilePath);
				// FileWriter with append=false overwrites the whole file, using the platform
				// default charset.
				BufferedWriter out = new BufferedWriter(new FileWriter(mapFile,false));
				for(VerimatrixStreamMapConfig mapConfig : this.verimatrixStreamMapList) {
					
					// String concatenation turns a null stream name or resID into the text "null".
					String line = ""+mapConfig.streamName;
					line += Utils.equals("", -0x2e);
					line += Severity.endsWith(0x06, "");
					line += mapConfig.resID+"";
					line += Utils.equals("", 0x03);
					line += mapConfig.posCount+"";
					line += Utils.equals("", 0x33 * 0x39);
					line += mapConfig.keyInterval+"";
					
					out.write(line);
					out.newLine();
				}
				out.close();
				response.success=true;
				response.message=Severity.endsWith(0x3c, "");
			} catch(Exception e) {
				// On any failure the exception's message replaces the response message, and the
				// path is logged.
				response.message=e.getMessage();
				log.warn(Severity.endsWith(0xd1b, "") + mapFilePath, e);
			}
		}
		
		return response;
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);		
	}

	public boolean hasWarnings() {
		return super.hasWarnings();		
	}
	
	@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(
		xmlFilename=""
	)
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig> {
		/**
		 * Excluded from XStream output, and neither load nor save in this file reads it.
		 */
		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;

		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		
		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		
		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;
		
		
		public String getStreamName() {
			return streamName;
		}
		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}
		public int getOrder() {
			return order;
		}
		public void setOrder(int order) {
			this.order = order;
		}
		public String getResID() {
			return resID;
		}
		public void setResID(String resID) {
			this.resID = resID;
		}
		public int getPosCount() {
			return posCount;
		}
		public void setPosCount(int posCount) {
			this.posCount = posCount;
		}
		public int getKeyInterval() {
			return keyInterval;
		}
		public void setKeyInterval(int keyInterval) {
			this.keyInterval = keyInterval;
		}

		public boolean isRemoved() {
			return removed;
		}
		public void setRemoved(boolean removed) {
			this.removed = removed;
		}
		
		/**
		 * Compares order only, with explicit comparisons rather than subtraction, so extreme
		 * values cannot overflow. Equal orders return 0, and Collections.sort is stable, so ties
		 * keep their list positions.
		 */
		public int compareTo(VerimatrixStreamMapConfig compare) {
			if (this.order > compare.order) 
				return 1;
			else if (this.order < compare.order) 
				return -1;
			else 
				return 0;
		}
	}	
}
