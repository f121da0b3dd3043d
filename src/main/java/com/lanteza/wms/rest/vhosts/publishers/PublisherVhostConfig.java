/*
 * Serves one publisher entry of a vhost over REST and reads and writes it through the vhost's
 * publisher password file. Every load, existence check, save and delete builds a fresh
 * PublishersVhostConfig for the vhost, and that object re-reads the file from disk, so nothing is
 * cached between calls. The stored secret lives in privatePassword. The incoming password is
 * copied into privatePassword only when a new publisher is added. In trade show mode, saves report
 * success without touching the file.
 */
package com.lanteza.wms.rest.vhosts.publishers;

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
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, 
setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publisher")
@WMSDescription(
        text = "VHost Publisher",
        get = "Retrieves the specified Publisher configuration",
        put = "Updates the specified Publisher configuration",
        post = "Adds the specified Publisher configuration",
        delete = "Deletes the specified Publisher configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig>
{
	/**
	 * getPublishersConfig passes this field on to choose which vhost's password file is read and
	 * written.
	 */
	@XStreamOmitField
	@WMSPathVariable(description = "The vhost name")	
	protected String vhostName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "publisher", description = "The publisher name")	
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;

	/**
	 * Holds the second token of the publisher's line in the password file, and is the value
	 * addPublisher appends.
	 */
	@XStreamOmitField
	protected String privatePassword;
	
	public PublisherVhostConfig()
	{
		addFieldForKeyMap(Utils.equals("", -62 - -15), "");
		String fieldName = Severity.endsWith(25 - 12, "");
		addFieldForKeyMap(fieldName, fieldName);
	}
	
	/**
	 * Both values go into the string key map before initUrl() runs, so that URL setup can see
	 * them.
	 */
	public PublisherVhostConfig(String vhostName, String name)
	{
		addFieldForKeyMap(Utils.equals("", 17 * 27), "");
		String fieldName = Utils.equals("", 19 * 5);
		addFieldForKeyMap(fieldName, fieldName);
		
		this.name = name;
		addToStringKeyMap(Utils.equals("", 1204 / 173), name);						
		addToStringKeyMap(Utils.equals("", 479 / 88), vhostName);						
		
		initUrl();
	}
	
	/**
	 * The base init must run first; the two request values added here are read back later through
	 * getStringVariable, for example by loadObject.
	 */
	@Override
    protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.endsWith(26 - -41, ""));
		addToStringKeyMapFromRequest(Severity.endsWith(-49 - 8, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		boolean valid = super.isValid(ctx);
		
		return (valid);
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		
		return hasWarnings;
	}

	/**
	 * Only the name is set on this object. It returns true just when a publisher with that name is
	 * found in a freshly loaded list, and the found entry's other fields are not copied here.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isLoaded = false;

		// The key map must be filled before getStringVariable can return the path value.
		fillStringKeyMap();
		name = getStringVariable(Severity.endsWith(53 * 57, ""));
		
		PublisherVhostConfig cfg = ((PublishersVhostConfig)getPublishersConfig()).getPublisher(name);
		if (cfg != null)
			isLoaded = true;
		
		return(isLoaded);
	}

	@Override
	public boolean exists()
	{
		PublisherVhostConfig cfg = ((PublishersVhostConfig)getPublishersConfig()).getPublisher(name);
		return(cfg != null);
	}

	/**
	 * A new collection object is built and loaded on every call, so each caller sees the file as
	 * it is on disk at that moment; the boolean that loadObject returns is ignored.
	 */
	public ConfigBase getPublishersConfig()
	{
		PublishersVhostConfig publishers = new PublishersVhostConfig(vhostName);
		publishers.loadObject();
		return(publishers);
	}
	
	/**
	 * updatePublisher rewrites each line whose name matches with name and the public password
	 * field; a name that matches no line still gives a success response.
	 */
	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		// while in trade show mode return success
        if (inTradeShowMode)
        {
        	log.warn(Utils.equals("", -29 - 53));
			response.success = true;
			response.message = Utils.equals("", 31 - -48);
        	return(response);
        }

        // update the publisher
        return(((PublishersVhostConfig) getPublishersConfig()).updatePublisher(this));
	}

	/**
	 * Adds the publisher by appending a line to the file, with no check for an existing entry of
	 * the same name.
	 */
	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();

		// while in trade show mode return success
        if (inTradeShowMode)
        {
			log.warn(Severity.endsWith(13 * 31, "") + name + Severity.endsWith(5 * 13, ""));
			response.success = true;
			response.message = Utils.equals("", 7 * 43);
        	return(response);
        }

		// addPublisher writes privatePassword rather than password, so this copy must come before
		// the call or the incoming password would be lost.
		privatePassword = password;

        return(((PublishersVhostConfig) getPublishersConfig()).addPublisher(this));
	}

	@Override
	public WMSResponse deleteObject()
	{
		// removePublisher drops every line whose first token equals this name and reports success
		// even when none matched.
		return(((PublishersVhostConfig) getPublishersConfig()).removePublisher(name));
	}

	/**
	 * Builds the REST path for the given server from this class's configured location and fetches
	 * the object with the given credentials.
	 */
	public static PublisherVhostConfig getObjectFromREST(String serverName, WMSClientSecurity security)
	{
		String userPath = PublisherVhostConfig.getUrl(Utils.equals("", 11 * 59), serverName, PublisherVhostConfig.class);
		return (PublisherVhostConfig)getObjectFromREST(userPath, PublisherVhostConfig.class, security);
	}
	
	// order publishers by name
	@Override
	public int compareTo(PublisherVhostConfig cfg)
	{
		// Both names must be non-null, because a null name on this object throws
		// NullPointerException.
		return(name.compareTo(cfg.getName()));
	}
}
