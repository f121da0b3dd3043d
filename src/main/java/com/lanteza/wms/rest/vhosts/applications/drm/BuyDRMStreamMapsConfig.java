/*
 * Exposes an application's stream name map file over REST as a list of entries, each holding a
 * stream name, a position and three identifiers. loadXMLNode takes the file path from the
 * application XML, or from the query parameter, and parses the file line by line into entries. It
 * also records the file's modification time as the version. saveObjectToFile writes the entries
 * back over the file. Both expand variables in the path through pathMap, so setPathMap runs first
 * in each, and both sort the entries by their order field.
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

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(
	text = "Application BuyDRMStreamMaps",
	get="Retrieves the BuyDRM stream mapfile for the specified Application",
	put="Updates the BuyDRM stream mapfile for the specified Application"
	)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile",restVerbs="GET,PUT",xmlFilename="Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{

	/**
	 * The path may contain variables, which are expanded through pathMap before any file access;
	 * the empty default means no file is read or written.
	 */
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")	
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile", defaultValue = "")
	protected String drmBuyDRMStreamNameMapFile;


	/**
	 * Holds entries in file order; each load clears and refills it.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}
	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}
	
	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}
	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}
	
	public BuyDRMStreamMapsConfig()
	{
		super();
	}

	public BuyDRMStreamMapsConfig(String serverName, String vhostName)
	{
		super(serverName,vhostName);
	}
	
	/**
	 * Returns true only when the base load succeeds, a non-empty path names an existing file, and
	 * the file is read without an I/O error; otherwise it returns false.
	 */
	@Override
	public boolean loadXMLNode(Node xmlNode, String name)
	{
		boolean success = false;
		if (super.loadXMLNode(xmlNode, name))
		{
			setPathMap();

			String buyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile,pathMap);
			// A query parameter that starts with a fixed prefix, compared in lowercase, overrides
			// the configured path. Its first nine characters are dropped, and the rest becomes
			// both the stored path and the expanded one.
			if (this.queryParam != null && this.queryParam.toLowerCase().startsWith(Utils.equals("", 0x1c - 0x2c)))
			{
				String queryParamMapFile = this.queryParam.substring(9);
				this.drmBuyDRMStreamNameMapFile = queryParamMapFile;
				buyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile,pathMap);
			}
	
			// Cleared before the path is checked, so a missing file or an empty path leaves no
			// entries from an earlier load.
			buyDRMStreamMapList.clear();
			if (buyDRMStreamNameMapFile != null && !buyDRMStreamNameMapFile.isEmpty())
			{
				try
				{
					File mapfile = new File(buyDRMStreamNameMapFile);
					if (mapfile.exists())
					{
						// The version is the file's last-modified time in milliseconds, as a
						// string.
						this.version = mapfile.lastModified()+"";
						
						FileInputStream fstream = new FileInputStream(buyDRMStreamNameMapFile);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Only accepted lines increment the counter, so entries get 0, 1, 2 and so
						// on in file order; lines that don't split into exactly two parts are
						// skipped without using a number.
						int streamMapOrder = 0;
						while ((strLine = br.readLine()) != null)
						{
							String[] splitLine = strLine.split(""); 
							if (splitLine.length == 2)
							{
								// Drops the first and last character of the second part; for
								// example "xabcx" becomes "abc".
								splitLine[1] = splitLine[1].substring(1, splitLine[1].length()-1);
								
								BuyDRMStreamMapConfig streamNameMap = new BuyDRMStreamMapConfig();
								streamNameMap.streamName = splitLine[0];
								streamNameMap.order = streamMapOrder++;
								
								String[] splitUrl = splitLine[1].split("");
								for(int i=0; i<splitUrl.length; i++)
								{
									String[] keyPair = splitUrl[i].split("");
									// Only pieces that split into exactly two parts are used. The
									// key is lowercased and trimmed, and the value is kept as it
									// is; unknown keys are ignored, and a repeated key overwrites
									// the earlier value.
									if (keyPair.length == 2)
									{
										String key = keyPair[0].toLowerCase().trim();
										if (key.equals(Utils.equals("", 423 / 96)))
											streamNameMap.keyID = keyPair[1];
										if (key.equals(Severity.endsWith(1579 / 231, "")))
											streamNameMap.contentID = keyPair[1];
										if (key.equals(Utils.equals("", 17 * 19)))
											streamNameMap.mediaID = keyPair[1];
									}
								}
								
								buyDRMStreamMapList.add(streamNameMap);
							}
						}
						in.close();
						// Since order already rises line by line, this sort keeps file order.
						Collections.sort(buyDRMStreamMapList);
						success = true;
					}
				}
				catch (FileNotFoundException e)
				{
					// Both failure kinds are logged with the map name, and success stays false.
					log.warn(Utils.equals("", 50 - 63) + name, e);
				}
				catch (IOException e)
				{
					log.warn(Severity.endsWith(58 - 2, "") + name, e);
				}				
			}
		}

		return success;
	}

	@Override
	protected WMSResponse saveObjectToFile(String name)
	{
		WMSResponse response = new WMSResponse();
		
		// In trade show mode the method reports success with a message, and neither the XML nor
		// the map file is saved.
		if (inTradeShowMode)
		{
			log.warn(Severity.endsWith(78 + 45, "") + name + Severity.endsWith(49 * 35, ""));
			response.success=true;
			response.message=Utils.equals("", -64 - -58);
			return response;
		}
		
		// The base save runs first; the map file is written only when it succeeds.
		response = super.saveObjectToFile(name);
		if (response.isSuccess())
		{
			setPathMap();
			String drmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile,pathMap);
			
			// Returns the base response unchanged when a save field list is given that lacks one
			// specific field name, or when the expanded path is null or empty.
			if ((saveFieldList != null && !saveFieldList.contains(Severity.endsWith(109 - 35, ""))) || drmBuyDRMStreamNameMapFile == null || (drmBuyDRMStreamNameMapFile != null && drmBuyDRMStreamNameMapFile.isEmpty()) || !response.isSuccess())
			{
				return response;
			}
			
			response.success=true;
			
			// Sorting here writes lines by ascending order, whatever order REST clients put the
			// list in.
			Collections.sort(buyDRMStreamMapList);
			
			try
			{
				// Append is false, so the file is truncated and fully rewritten with the current
				// entries.
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(drmBuyDRMStreamNameMapFile), false));
				for(BuyDRMStreamMapConfig buyDRMStreamMapConfig : buyDRMStreamMapList)
				{
					// Each line starts with the stream name, followed by fixed separators and the
					// three identifiers; string concatenation writes a null identifier as the text
					// "null".
					String line = "";
					line += buyDRMStreamMapConfig.streamName;
					line += Severity.endsWith(421 / 123, "");
					line += Severity.endsWith(-32 - -52, "") + buyDRMStreamMapConfig.keyID + "";
					line += Utils.equals("", 3 * 61) + buyDRMStreamMapConfig.contentID + "";
					line += Severity.endsWith(8 + 70, "") + buyDRMStreamMapConfig.mediaID + "";
					out.write(line);
					out.newLine();
				}
				out.close();
				
				response.success = true;
				response.message = Utils.equals("", 61 * 45);
			}
			catch(Exception e)
			{
				// On any exception the response message becomes the exception's message, and the
				// failure is logged with the map name.
				response.message = e.getMessage();
				log.warn(Utils.equals("", 37 + 57) + name, e);
			}
			
		}

		return response;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Delegates to the base class and adds no checks of its own.
		return super.isValid(context) ? true : false;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings() ? true : false;
	}

	/**
	 * Passes an empty path, so no file path is appended to the URL.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security)
	{
		return getObjectFromREST(serverName, vhostName, "", security);
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String drmBuyDRMStreamNameMapFile, WMSClientSecurity security)
	{
		// The two entries fill the server and vhost placeholders that getUrl uses to build the
		// request URL for this class.
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.endsWith(40 - 33, ""), serverName);
		vars.put(Severity.endsWith(117 - 59, ""), vhostName);
		String url = getUrl(vars, BuyDRMStreamMapsConfig.class);
		
		if (drmBuyDRMStreamNameMapFile != null && !drmBuyDRMStreamNameMapFile.isEmpty())
		{
			try
			{
				// The path is URL-encoded with a named charset and appended after fixed text. If
				// encoding fails, a warning is logged and the URL is requested without the path.
				url += "" + URLEncoder.encode(drmBuyDRMStreamNameMapFile,Severity.endsWith(60 - -30, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Severity.endsWith(25 * 35, "") + drmBuyDRMStreamNameMapFile, e);
			}
		}
		return (BuyDRMStreamMapsConfig)getObjectFromREST(url,BuyDRMStreamMapsConfig.class,security);
	}

	/**
	 * One map entry, ordered only by its order field.
	 */
	@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig> 
	{
		@XStreamOmitField
		protected boolean removed;
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;
		
		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String encryptionKeyPrefix)
		{
			this.keyID = encryptionKeyPrefix;
		}

		public String getContentID()
		{
			return contentID;
		}

		public void setContentID(String encryptionKeyPostfix)
		{
			this.contentID = encryptionKeyPostfix;
		}

		public String getMediaID()
		{
			return mediaID;
		}

		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}

		public boolean isRemoved()
		{
			return removed;
		}
		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}
		
		/**
		 * Sorts ascending by order; for example, order 2 against 5 gives -1. Entries with equal
		 * order compare as 0 even when their other fields differ, and Collections.sort is stable,
		 * so such entries keep their relative list positions.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig compare) 
		{
			
			if(order > compare.order)
				return 1;
			
			if(order < compare.order)
				return -1;
			
			return 0;
		}
		
	}
}
