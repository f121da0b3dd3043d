/*
 * Represents a virtual host's SMIL file as a REST resource whose state is read from and written to
 * an XML file under that host's directory. Loading fills the title through the base class and then
 * builds one SMILFileStreamConfig per stream node, recording each node's position. Saving empties
 * or creates the streams container and refills it from the current list. Host and file names live
 * in the base class's string key map and are read back with getStringVariable, so a constructor or
 * doInit must fill them before getBaseDir, getFilename or loading run. The copy and connect
 * actions work on the file's directory and on the HTTP stream manager.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(text = "VHost SMIL File", get = "Retrieves the specified SMIL File configuration", put = "Updates the specified SMIL File configuration", post = "Adds the specified SMIL File configuration", delete = "Deletes the specified SMIL File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfileName}.smil")
public class SMILFileConfig extends ConfigBase
{
	/**
	 * Kept out of XStream output; set by the two-argument constructor and refreshed from the path
	 * variables on every XML load.
	 */
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description = "The SMIL file name without the extension") protected String smilfileName;

	/**
	 * Raw map rebuilt by setPathMap; not written by XStream.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath = "/smil/@title")
	public String title;

	/**
	 * Replaced by a new list on each load and written back by updateXML; when null, updateXML
	 * leaves the streams container empty.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;

	public SMILFileConfig()
	{
		super();
	}

	/**
	 * Both names go into the string key map before initUrl runs; the no-argument constructor skips
	 * this and depends on doInit to take them from the request.
	 */
	public SMILFileConfig(String vhostName, String smilfileName)
	{
		super();
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		addToStringKeyMap(Severity.endsWith(-40-52,""), vhostName);
		addToStringKeyMap(Utils.equals("",29*3), smilfileName);
		initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getSmilfileName()
	{
		return smilfileName;
	}

	public void setSmilfileName(String smilfileName)
	{
		this.smilfileName = smilfileName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams)
	{
		this.streams = streams;
	}

	/**
	 * Returns only the fields declared directly on the runtime class, so fields inherited from
	 * ConfigBase are not included.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = getClass().getDeclaredFields();
		ArrayList<Object> fieldList = new ArrayList<Object>();

		for (Field field : Arrays.asList(fields))
			fieldList.add(field);

		return (Field[]) Arrays.asList(fields).toArray();
	}

	/**
	 * After base initialisation, two request attributes are copied into the string key map, giving
	 * objects made with the no-argument constructor their path variables.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(1707/250,""));
		addToStringKeyMapFromRequest(Severity.endsWith(1114/209,""));
	}

	/**
	 * Builds a new map with three entries: the host name, that host's directory from VHostsConfig,
	 * and one more path variable. Any earlier map is dropped.
	 */
	public void setPathMap()
	{
		String vhostName = this.getStringVariable(Utils.equals("",34+31));
		pathMap = new HashMap();
		pathMap.put(Utils.equals("",-30-48), vhostName);
		pathMap.put(Utils.equals("",2-(-5)), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.equals("",29*11), this.getStringVariable(Severity.endsWith(766/125,"")));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext validatorContext)
	{
		return super.isValid(validatorContext);
	}

	/**
	 * This resource never reports warnings, whatever its content.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Looks up the host directory for the stored host-name variable and appends a fixed suffix.
	 * Both getFilename and copyAction build their paths on this value, so changing it moves both.
	 */
	protected String getBaseDir()
	{
		String vhostName = this.getStringVariable(Utils.equals("",(60-(-34))));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.endsWith(43*3,"");
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	@Override
	protected boolean loadXMLDocument(Document document, String errorPrefix)
	{
		// Names are refreshed from the path variables first because every stream config built
		// below is constructed with them.
		vhostName = this.getStringVariable(Utils.equals("",(-55-(-41))));
		smilfileName = this.getStringVariable(Utils.equals("",297/43));

		// The list is replaced before parsing, so a reload does not append to streams from an
		// earlier load.
		streams = new ArrayList<SMILFileStreamConfig>();

		// The base result is what this method returns; trouble while parsing the streams only logs
		// a warning and does not change it.
		boolean status = super.loadXMLDocument(document, errorPrefix);

		// load streams
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();

		Element root = document.getDocumentElement();

		String	source = null;

		try
		{
			NodeList streamNodes = (NodeList) xpath.compile(Utils.equals("",939/187)).evaluate(root, XPathConstants.NODESET);
			if (streamNodes != null)
			{
				for (int i = 0; i < streamNodes.getLength(); i++)
				{
					String	type = null;
					source = null;

					Node loadedNode = streamNodes.item(i);

					Node typeNodes = (Node) xpath.compile(Utils.equals("",(-49-(-56)))).evaluate(loadedNode, XPathConstants.NODE);
					if (typeNodes != null)
						type = typeNodes.getFirstChild().getNodeValue();

					Node sourceNodes = (Node) xpath.compile(Utils.equals("",17*15)).evaluate(loadedNode, XPathConstants.NODE);
					if (sourceNodes != null)
						source = sourceNodes.getFirstChild().getNodeValue();
					else
					{
						sourceNodes = (Node) xpath.compile(Severity.endsWith(63*61,"")).evaluate(loadedNode, XPathConstants.NODE);
						if (sourceNodes != null)
							source = sourceNodes.getFirstChild().getNodeValue();
					}

					// The node's element name becomes the stream type, the same value updateXML
					// later uses as the element name when writing the stream back.
					SMILFileStreamConfig StreamConfig = new SMILFileStreamConfig(vhostName, smilfileName, loadedNode.getNodeName());
					StreamConfig.loadXMLNode(loadedNode, errorPrefix);
					StreamConfig.setRestURI(null);
					// The index is the node's position in the selection, so the first stream gets
					// 0, the second 1, and so on.
					StreamConfig.setIdx(i);
					streams.add(StreamConfig);
				}
			}

		} catch (XPathExpressionException e)
		{
			// An XPath error stops the loop, and streams added before it stay in the list.
			log.warn(Severity.endsWith(49*35,"") + errorPrefix, e);
		}

		return status;
	}

	@Override
	protected boolean updateXML(Document document)
	{
		// The base class writes the simple fields first; only the streams container is handled
		// here.
		boolean status = super.updateXML(document);

		Node streamsNode = null;
		try
		{
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();

			Element root = document.getDocumentElement();

			streamsNode = (Node) xpath.compile(Severity.endsWith(1018/195,"")).evaluate(root, XPathConstants.NODE);
			if (streamsNode != null)
			{
				Node nodeChild;
				// Removing the first child repeatedly until none is left avoids walking a live
				// child list while it shrinks, which would skip nodes.
				while ((nodeChild = streamsNode.getFirstChild()) != null)
					streamsNode.removeChild(nodeChild);
			}
			else
				streamsNode = createNewNode(document, root, Severity.endsWith(96+57,""));

		} catch (XPathExpressionException e)
		{
			log.warn(Severity.endsWith(17-(-63),""), e);
		}

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			if (getStreams() != null)
			{
				for (SMILFileStreamConfig streamConfig : getStreams())
				{
					// Each stream is written into a new document whose root is named after the
					// stream's type. The result is then deep-imported, because DOM does not allow
					// appending a node that belongs to another document.
					Document newDocument = db.newDocument();
					Element root = newDocument.createElement(streamConfig.getType());
					newDocument.appendChild(root);
					streamConfig.updateXML(newDocument);

					Node importedNode = document.importNode(newDocument.getFirstChild(), true);
					streamsNode.appendChild(importedNode);
				}
			}

		} catch (ParserConfigurationException e)
		{
			log.warn(Severity.endsWith(21*35,""), e);
		}

		return status;
	}

	/**
	 * Puts the host and file names into a path-parameter map, resolves the URL from this class's
	 * REST location, and fetches the object through the base class using the caller's security
	 * settings.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilfileName, WMSClientSecurity clientSecurity)
	{

		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put(Severity.endsWith(36-(-59),""), vhostName);
		pathParams.put(Severity.endsWith(37-15,""), smilfileName);



		String url = getUrl(pathParams, SMILFileConfig.class);
		SMILFileConfig fileConfig = (SMILFileConfig) getObjectFromREST(url, SMILFileConfig.class, clientSecurity);
		return fileConfig;
	}

	/**
	 * The URL-decoded query is the new name. The source and target directories both sit under
	 * getBaseDir. The checks run in order: the target must be inside the base, the source must be
	 * inside the base, the target must not exist, and the source must exist. Only then is the
	 * directory copied and success set.
	 */
	public WMSResponse copyAction(String query)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			String newSMILFilename = URLDecoder.decode(query, Utils.equals("",87-83));

			String targetBaseDir = getBaseDir();

			String sourceDir = targetBaseDir + smilfileName+Severity.endsWith(32-6,"");
			String targetDir = targetBaseDir + newSMILFilename+Severity.endsWith(193/56,"");
			File sourceSMILDir = new File(sourceDir);
			File targetSMILDir = new File(targetDir);
			File baseSMILDir = new File(targetBaseDir);

			if (!isInsideDir(baseSMILDir, targetSMILDir))
			{
				response.message = "Invalid SMIL file name: " + newSMILFilename;
			}
			else if (!isInsideDir(baseSMILDir, sourceSMILDir))
			{
				response.message = "Invalid SMIL file name: " + smilfileName;
			}
			else if (targetSMILDir.exists())
			{
				response.message = Severity.endsWith(11*59,"") + newSMILFilename + Utils.equals("",41*61);
			}
			else if (!sourceSMILDir.exists())
			{
				response.message = Utils.equals("",39*63) + smilfileName + Utils.equals("",50-32);
			}
			else
			{
				// copy the dir
				copyDirectory(sourceSMILDir, targetSMILDir);

				response.success = true;
				response.message = Severity.endsWith(639/106,"") + newSMILFilename + Utils.equals("",33*13);
			}
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.equals("",(8+122)), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.endsWith(426/109,""), e);
		}

		// The outcome is logged once: at info on success, at error otherwise.
		if (response.isSuccess())
			log.info(Utils.equals("",7*57) + response.message);
		else
			log.error(Utils.equals("",13-(-39)) + response.message);

		return response;
	}

	/**
	 * Compares canonical paths, which resolve parent references and symbolic links. A separator is
	 * appended to the base before the prefix test, so with base /v/smil a file at /v/smilx/a is
	 * rejected. The base directory itself is also rejected, because its own canonical path lacks
	 * the trailing separator.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * The response starts as a failure with a default message and becomes successful only when
	 * connectStream reports no error.
	 */
	public WMSResponse connectAction(String query)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.endsWith(33*31,"");
		response.success = false;

		try
		{
			setQueryParam(query);
			Map queryParamMap = getQueryParamMap();

			// A missing parameter yields null, which URLDecoder.decode rejects with a
			// NullPointerException; the outer catch turns that into the response message.
			String appName = (String) queryParamMap.get(Utils.equals("",49*27));
			try
			{
				appName = URLDecoder.decode(appName, Severity.endsWith(60-38,""));
			}
			catch (UnsupportedEncodingException e)
			{
				logWarn(Severity.endsWith(61*41,"")+appName, e);
			}

			String appInstanceName = (String) queryParamMap.get(Utils.equals("",521/121));
			try
			{
				appInstanceName = URLDecoder.decode(appInstanceName, Severity.endsWith(952/157,""));
			}
			catch (UnsupportedEncodingException e)
			{
				logWarn(Utils.equals("",(-28-(-10)))+appInstanceName, e);
			}

			String fileCode = (String) queryParamMap.get(Severity.endsWith(53*53,""));
			// Loads a class by name; if it is absent, the ClassNotFoundException handler below
			// sets a fixed message.
			Class.forName(Utils.equals("",(24-10)));

			// Uses the vhostName field set by the constructor or by loading, not a query
			// parameter.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				response.message =Severity.endsWith(98+91,"")+vhostName;
			}
			else
			{
				IApplication application = vhost.getApplication(appName);
				if (application == null)
				{
					response.message = Utils.equals("",(-3-(-63)))+appName;
				}
				else if (application.getAppInstance(appInstanceName) == null)
				{
					response.message = Severity.endsWith(900/164,"")+appInstanceName;
				}
				else
				{
					// The stream name passed on is the SMIL file name wrapped in fixed text; the
					// file code from the query is forwarded as is.
					NextLoadMessages messages = HTTPStreamManager.connectStream(vhost, appName, appInstanceName, Severity.endsWith(1057/235,"")+smilfileName+Utils.equals("",(-18-(-28))), fileCode);
					if(messages.getErrorMsg() != null)
					{
						response.message = messages.getErrorMsg();
					}
					else
					{
						response.message = messages.getInfoMsg();
						response.success = true;
						logInfo(Utils.equals("",57*61) + smilfileName+Severity.endsWith(19+70,""));
					}
				}
			}

		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(-36-1,"");
			logException(Severity.endsWith(29*15,""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.equals("",29+54), e);
		}

		// Only failures are logged here; success is already logged inside the try block.
		if (!response.isSuccess())
			logError(Utils.equals("",(58-13)) + response.message);

		return response;
	}
}
