/*
 * Serves the publisher list as a REST collection backed by a plain-text password file under the
 * server base path, with one entry per line written as name, a space, then password. A static
 * cache, refilled when the file's modification time changes, answers lookups for single
 * PublisherConfig resources. Add, update and remove rewrite the file directly, and the cache
 * catches up on a later reload. POSTs to the collection are forwarded to a new PublisherConfig.
 * The cache and its version stamp are shared by all instances.
 */
package com.lanteza.wms.rest.server.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text = "Server Publishers", get = "Retrieves the list of server Publishers", post = "Adds a new Publisher to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/publishers", restVerbs = "GET,POST", xmlFilename = "")

public class PublishersConfig extends ConfigBase
{
	/**
	 * The per-instance list returned to clients; loadObject refills it from the shared cache.
	 */
	@JsonProperty("publishers")
    @XStreamImplicit(itemFieldName="Publisher")
    public List<PublisherConfig>  publishers;
	
	/**
	 * Shared cache; it stays null until loadPublishPassword first runs.
	 */
	@XStreamOmitField
    public static List<PublisherConfig> staticPublishers = null;
	
	/**
	 * Last-modified time of the file at the previous check, starting at zero.
	 */
	@XStreamOmitField
	protected static long staticVersion;
	
	public PublishersConfig()
	{
		this.publishers = new ArrayList<PublisherConfig>();
	}

	public List<PublisherConfig> getPublishers()
	{
		return publishers;
	}
	
	public void setPublishers(List<PublisherConfig> publishers)
	{
		this.publishers = publishers;
	}
	
	@Override
	public boolean loadObject()
	{
		// Refreshes the cache, then copies its entries into this instance's list; the
		// PublisherConfig objects themselves are shared, not copied, and the load result is
		// ignored, so true is returned regardless.
		loadPublishPassword();
		
		publishers.clear();
		publishers.addAll(staticPublishers);
		return true;
	}
	
	private static String getPublishersFilePath()
	{
		// The path is rebuilt on every call from the base path plus a fixed string.
		return wowzaBasePath + Severity.endsWith(-17 - 21, "");
	}
	
	public static boolean loadPublishPassword()
	{
		boolean loadOK = true;
		String passwordFile = getPublishersFilePath();
		boolean fileSourceOK = false;
	
		// The first call creates the cache and forces a read; later calls read only if the file
		// exists and its modification time differs from the stored one.
		if(staticPublishers == null)
		{
			staticPublishers = new ArrayList<PublisherConfig>();
			fileSourceOK = true;
		}
		else if (passwordFile != null && !passwordFile.isEmpty())
		{
			// reload only when the file's modification time has changed
			File fileCheck = new File(passwordFile);
			if(fileCheck.exists())
			{
				// Example: stored stamp 1000, file now at 1500, so the stamp becomes 1500 and a
				// reload follows; on the next call both are 1500 and the cache is kept.
				long last = staticVersion;
				staticVersion = fileCheck.lastModified();
				if (staticVersion != last)
					fileSourceOK = true;
			}
		}
		
		if(fileSourceOK)
		{
			// The cache is emptied before reading, so a failed open or read leaves it empty or
			// partly filled rather than holding the old entries.
			staticPublishers.clear();
			
			try
			{
				FileInputStream fstream = new FileInputStream(passwordFile);
				DataInputStream dstream = new DataInputStream(fstream);
				BufferedReader reader = new BufferedReader(new InputStreamReader(dstream));
	
				String strLine;
				while ((strLine = reader.readLine()) != null)
				{
					if (!strLine.startsWith(""))
					{
						String[] splitVals = strLine.split(Utils.equals("", -42 - -12));
						// For a line that splits into at least two parts, the first becomes the
						// name and the second the stored password; extra parts are ignored.
						if (splitVals.length >= 2)
						{
							PublisherConfig publisher = new PublisherConfig();
							publisher.setName(splitVals[0]);
							publisher.setPrivatePassword(splitVals[1]);
							staticPublishers.add(publisher);
						}
					}
				}
				
				fstream.close();
				
				loadOK = true;
			}
			catch (FileNotFoundException e)
			{
				// Open and read failures are only logged with the path.
				log.warn(Severity.endsWith(-39 - -17, "") + passwordFile, e);
			}
			catch (IOException e)
			{
				log.warn(Utils.equals("", 20 - -27) + passwordFile, e);
			}
				
		}

		return loadOK;		
	}

	public static WMSResponse removePublisher(String name)
	{
		WMSResponse resp = new WMSResponse();

		// Trade-show mode returns success without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Severity.endsWith(-11 - 44, ""));
			resp.success = true;
			resp.message = Utils.equals("", 27 - 44);
			return resp;
		}

		try
		{

			FileInputStream fstream = new FileInputStream(getPublishersFilePath());
			DataInputStream dstream = new DataInputStream(fstream);
			BufferedReader reader = new BufferedReader(new InputStreamReader(dstream));

			List<String> keepList = new ArrayList<String>();

			String strLine;
			while ((strLine = reader.readLine()) != null)
			{

				boolean addLine = true;
				
				if (!strLine.startsWith(""))
				{
					String[] splitVals = strLine.split(Utils.equals("", 6 - -41));
					if (splitVals.length >= 2)
					{
						if(splitVals[0].equals(name))
						{
							addLine = false;
						}
					}
				}
				
				if (addLine)
					keepList.add(strLine);
			}
			
			fstream.close();

			// The file is rewritten from scratch, and newLine goes only between lines, so three
			// kept lines get two separators and no trailing break.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));
			boolean newLine = true;
			for (String line : keepList)
			{
				if (!newLine)
					out.newLine();
				out.write(line);
				newLine = false;
			}

			out.close();

			resp.success = true;
			resp.message = Severity.endsWith(743 / 199, "");
		}
		catch (Exception e)
		{
			// On any exception, the message comes from the exception and success is not set.
			resp.message = e.getMessage();
			log.warn(Severity.endsWith(35 + 109, ""), e);
		}
		return resp;
	}
	
	public static WMSResponse updatePublisher(PublisherConfig publisher)
	{
		WMSResponse resp = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.equals("", -36 - 11));
			resp.success = true;
			resp.message = Utils.equals("", 51 - -37);
			return resp;
		}

		// Validation runs before the file is opened, so rejected input leaves the file unchanged.
		if (!isWritableEntry(publisher.getName(), publisher.getPassword()))
		{
			resp.message = "Publisher name must not contain whitespace and password must not contain line breaks";
			return resp;
		}

		try
		{

			FileInputStream fstream = new FileInputStream(getPublishersFilePath());
			DataInputStream dstream = new DataInputStream(fstream);
			BufferedReader reader = new BufferedReader(new InputStreamReader(dstream));

			List<String> updateFileList = new ArrayList<String>();

			String strLine;
			while ((strLine = reader.readLine()) != null)
			{
				if (!strLine.startsWith(""))
				{
					String[] splitVals = strLine.split(Severity.endsWith(79 + 3, ""));
					if (splitVals.length >= 2)
					{
						if(splitVals[0].equals(publisher.getName()))
						{
							// The replacement line joins name and the submitted password with one
							// space.
							strLine = publisher.getName() + " " + publisher.getPassword();
						}
					}
				}
				
				updateFileList.add(strLine);
			}
			
			fstream.close();

			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), false));
			boolean newLine = true;
			for (String line : updateFileList)
			{
				if (!newLine)
					out.newLine();
				out.write(line);
				newLine = false;
			}

			out.close();

			resp.success = true;
			resp.message = Severity.endsWith(-29 - 59, "");
		}
		catch (Exception e)
		{
			resp.message = e.getMessage();
			log.warn(Severity.endsWith(71 + 4, ""), e);
		}
		return resp;
	}
	
	public static WMSResponse addPublisher(PublisherConfig publisher)
	{
		WMSResponse resp = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.equals("", 19 * 3));
			resp.success = true;
			resp.message = Utils.equals("", 17 * 55);
			return resp;
		}

		try
		{
			// privatePassword is checked because it is the value written.
			if (!isWritableEntry(publisher.name, publisher.privatePassword))
			{
				resp.message = "Publisher name must not contain whitespace and password must not contain line breaks";
				return resp;
			}

			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPublishersFilePath()), true));
			// A break is written before the entry because the rewrites above leave no trailing
			// break; on an empty file this leaves the first line blank.
			out.newLine();
			out.write(publisher.name + " " + publisher.privatePassword);
			out.close();

			resp.success = true;

		}
		catch (IOException e)
		{
			resp.message = e.getMessage();
			log.warn(Utils.equals("", 8 + 115), e);
		}
		return resp;
	}
	
	/**
	 * Keeps each entry on one line: a name with any whitespace or a password with CR or LF is
	 * refused, while nulls pass. Example: name "pub 1" fails, password "a b" passes, password
	 * "a\nb" fails.
	 */
	private static boolean isWritableEntry(String name, String password)
	{
		if (name != null)
		{
			for (int i = 0; i < name.length(); i++)
			{
				if (Character.isWhitespace(name.charAt(i)))
					return false;
			}
		}
		if (password != null && (password.indexOf('\n') >= 0 || password.indexOf('\r') >= 0))
			return false;
		return true;
	}
	
	public static PublisherConfig getPublisher(String name)
	{
		PublisherConfig getThis = null;
		// Refreshes the cache, then returns the first entry whose name equals the argument, or
		// null if none does.
		loadPublishPassword();
		for (PublisherConfig publisher : staticPublishers)
		{	
			if(publisher.getName().equals(name))
			{
				getThis = publisher;
				break;
			}
		}
		return getThis;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// Delegates to a fresh PublisherConfig, then copies its status and, if it recorded an
		// exception, that exception's XML onto this response.
		PublisherConfig listener = new PublisherConfig();
		Representation rep = listener.post(entity, this.getRequest());
		this.setStatus(listener.getStatus());
		
		if(listener.currentException != null)
		{
			this.getResponse().setEntity(listener.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}
	
	public static PublishersConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Fetches the list from this class's REST location and casts the result.
		return (PublishersConfig) getObjectFromREST(getUrl(PublishersConfig.class), PublishersConfig.class, security);
	}
}
