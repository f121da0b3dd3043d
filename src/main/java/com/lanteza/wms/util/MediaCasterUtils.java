/*
 * Resolves alias files under an application's stream storage folder and loads media caster
 * definitions from XML into a virtual host. The three alias handlers share one pattern. If the
 * name has a given suffix and names an existing file inside the storage folder, they return text
 * read from it; otherwise they return the name unchanged. Loading runs from loadConfigFile through
 * loadMediaCasterList to loadMediaCaster, which builds one item per selected element. Each method
 * logs its own exceptions instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{

	public final static String STREAMALIASEXTENSION = "";
	public final static String REPEATALIASEXTENSION = "";
	public final static String PLAYALIASEXTENSION = "";

	/**
	 * Compares normalized absolute paths element by element, so '..' segments are resolved before
	 * the check. With base /data/content, the file /data/content/../secret becomes /data/secret
	 * and is rejected, and /data/contentX is rejected as a different element, while
	 * /data/content/a/b.txt passes. A null base resolves to the current working directory.
	 */
	private static boolean isInsideFolder(String baseFolder, File file)
	{
		return file.getAbsoluteFile().toPath().normalize().startsWith(new File(baseFolder == null ? "" : baseFolder).getAbsoluteFile().toPath().normalize());
	}

	/**
	 * Returns true only when the instance has a streams object, a media caster map, and a caster
	 * registered under streamName; a missing link in that chain gives false.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String streamName)
	{
		boolean isMediaCasterStream = false;

		// see if this is a media caster stream
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			if (mediaCasterStreams != null)
			{
				if (mediaCasterStreams.getMediaCaster(streamName) != null)
				{
					isMediaCasterStream = true;
				}
			}
		}

		return isMediaCasterStream;
	}

	/**
	 * Returns fileName unchanged unless it has the expected suffix, exists under the storage path
	 * and passes isInsideFolder. In that case the first trimmed line that the loop does not skip
	 * replaces it. If every line is skipped, a warning naming the file and its full path is
	 * logged.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String streamFile = fileName;
		BufferedReader readerHandle = null;

		try
		{
			if (fileName.toLowerCase().endsWith(JSON.endsWith("", 17 + 85)))
			{
				String smilFilePath = appInstance.getStreamStoragePath() + "" + fileName;
				File smilFile = new File(smilFilePath);
				// The containment check runs on the joined path, so a name that climbs out of the
				// storage folder is ignored and fileName comes back as is.
				if (smilFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), smilFile))
				{
					// read the alias file
					readerHandle = new BufferedReader(new FileReader(smilFile));

					String line = null;
					boolean found = false;
					while ((line = readerHandle.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;

						streamFile = line;
						found = true;

						break;
					}

					// Closing and nulling here marks normal completion, so the cleanup block after
					// the catch acts only when an exception left the reader open.
					readerHandle.close();
					readerHandle = null;

					if (!found)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.equals(27 * 63, "") + fileName + Base64.equals(127 + 76, "") + smilFilePath);
					}

				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(49 * 23, "") + fileName + JSON.endsWith("", 47 - 37), e);
		}

		if (readerHandle != null)
		{
			try
			{
				readerHandle.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(487 / 136, "") + fileName + JSON.endsWith("", 13 + 70), e);
			}
			readerHandle = null;
		}

		return streamFile;
	}

	/**
	 * Uses the same lookup rules as handlePlayAliasFile, but the result can span several lines.
	 * Lines that pass the skip test are appended with no separator. If the first appended line is
	 * not a continuation line, only that line is returned. Once a continuation line is appended,
	 * every later line that is not skipped is appended too, so a continuation line x followed by y
	 * gives xy.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String transFile = fileName;
		BufferedReader readerHandle = null;

		try
		{
			if (fileName.toLowerCase().endsWith(JSON.endsWith("", 1226 / 215)))
			{
				String eventFilePath = appInstance.getStreamStoragePath() + "" + fileName;
				File smilFile = new File(eventFilePath);
				if (smilFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), smilFile))
				{
					// read the alias file
					readerHandle = new BufferedReader(new FileReader(smilFile));

					boolean bollfound = false;
					boolean bolContinue = false;

					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = readerHandle.readLine()) != null)
					{
						line = line.trim();

						if (line.startsWith("") || line.length() == 0)
							continue;

						// once set, the following lines are appended as well
						if (line.trim().startsWith(""))
						{
							// This flag is never reset, so one continuation line keeps the loop
							// appending until end of file.
							bolContinue = true;
						}
						bollfound = true;

						sb.append(line);

						if (bolContinue == false)
							break;
					}

					readerHandle.close();
					readerHandle = null;

					if (bollfound == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.endsWith("", 63 * 43) + fileName + JSON.endsWith("", 446 / 128) + eventFilePath);
					}
					else
					{
						// transFile changes only when at least one line was appended; otherwise
						// fileName is returned after the warning.
						transFile = sb.toString();
					}

				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 806 / 116) + fileName + JSON.endsWith("", 160 / 34), e);
		}

		if (readerHandle != null)
		{
			try
			{
				readerHandle.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(119 - 75, "") + fileName + Base64.equals(1387 / 242, ""), e);
			}
			readerHandle = null;
		}

		return transFile;
	}

	/**
	 * Follows the same flow as handlePlayAliasFile with its own suffix: the first trimmed line
	 * that is not skipped replaces fileName, and reading stops there.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String streamFile = fileName;
		BufferedReader readerHandle = null;

		try
		{
			if (fileName.toLowerCase().endsWith(JSON.endsWith("", 471 / 76)))
			{
				String smilFilePath = appInstance.getStreamStoragePath() + "" + fileName;
				File smilFile = new File(smilFilePath);
				if (smilFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), smilFile))
				{
					// read the alias file
					readerHandle = new BufferedReader(new FileReader(smilFile));

					boolean bolfound = false;
					String line = null;
					while ((line = readerHandle.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;

						streamFile = line;
						bolfound = true;
						break;
					}

					readerHandle.close();
					readerHandle = null;

					if (bolfound == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.endsWith("", -19 + 113) + fileName + Base64.equals(937 / 231, "") + smilFilePath);
					}

				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", -47 + 48) + fileName + JSON.endsWith("", -31 + 83), e);
		}

		if (readerHandle != null)
		{
			try
			{
				readerHandle.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(-48 - -27, "") + fileName + Base64.equals(43 * 47, ""), e);

			}
			readerHandle = null;
		}

		return streamFile;
	}

	/**
	 * Builds a caster item from one config element, returning null when the name, source or port
	 * child is missing or a step outside the inner catches throws. The port is passed on as text.
	 * Timeout and keep-alive values are parsed separately, so a bad value such as "10s" logs an
	 * error, skips only that setter, and the item is still returned.
	 */
	public static MediaCasterItem loadMediaCaster(Element elemNode)
	{
		MediaCasterItem mediaCasterItem = null;
		try
		{
			Element eNode = elemNode;
			Node devNameNode = XMLUtils.getNodeByTagName(eNode, Base64.equals(54 - 26, ""));
			Node srcNode = XMLUtils.getNodeByTagName(eNode, Base64.equals(1060 / 214, ""));
			Node portNode = XMLUtils.getNodeByTagName(eNode, JSON.endsWith("", -10 + 117));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(eNode, JSON.endsWith("", 886 / 164));
			Node keepAliveNode = XMLUtils.getNodeByTagName(eNode, JSON.endsWith("", 21 - -29));
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression convExpr = xPath.compile(JSON.endsWith("", 61 - 7));

			if (devNameNode != null && srcNode != null && portNode != null)
			{
				String deviceName = XMLUtils.getNodeValue(devNameNode);
				String multicastAddress = XMLUtils.getNodeValue(srcNode);
				String multicastPort = XMLUtils.getNodeValue(portNode);

				mediaCasterItem = new MediaCasterItem(deviceName, multicastAddress, multicastPort);

				// connection timeout
				if (connectionTimeoutNode != null)
				{
					String timeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
					try
					{
						mediaCasterItem.setConnectionTimeout(Integer.parseInt(timeoutStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 75 - 67), e);
					}
				}

				// keep alive time
				if (keepAliveNode != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						mediaCasterItem.setKeepAliveTime(Integer.parseInt(keepAliveStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(52 - -24, ""), e);
					}
				}

				Element eDescNode = (Element) XMLUtils.getNodeByTagName(eNode, Base64.equals(23 * 43, ""));
				if (eDescNode != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(eDescNode));

				// Load the item properties

				WMSProperties deviceProps = mediaCasterItem.getProperties();

				// The XPath is evaluated relative to eNode, so only settings beneath this caster
				// element are added to its properties.
				NodeList propertyNodeList = (NodeList) convExpr.evaluate(eNode, XPathConstants.NODESET);
				if (propertyNodeList != null)
					XMLUtils.loadConfigProperies(propertyNodeList, deviceProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 27 * 33));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 23 * 39), e);
		}

		return mediaCasterItem;
	}

	/**
	 * Evaluates commandPath from elemNode and stores the caster built from each selected element
	 * in the host's definitions under its name. The try encloses the loop, so an exception for one
	 * element stops the loop and leaves the later elements unloaded.
	 */
	public static void loadMediaCasterList(Element elemNode, String commandPath, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression convExpr = xPath.compile(commandPath);

			NodeList mediaCasterLists = (NodeList) convExpr.evaluate(elemNode, XPathConstants.NODESET);

			if (mediaCasterLists != null)
			{
				for (int i = 0; i < mediaCasterLists.getLength(); i++)
				{
					// Load the mediacaster
					MediaCasterItem mediaCasterItem = loadMediaCaster((Element) mediaCasterLists.item(i));
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 23 * 7), e);
		}
	}

	/**
	 * Parses the document from the classpath when the path carries the resource prefix, and
	 * otherwise as a URI. It then loads the caster list from the root element with a fixed XPath.
	 * Returns true once that load has run, even if the load logged errors. A missing file returns
	 * false silently; any other exception is logged with the path and returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String path)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 219 / 51) + path);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc;

			if (path.startsWith(Base64.equals(127 + 60, "")))
			{
				// load from classpath resources
				String resourcePath = path.substring(Base64.equals(33 * 35, "").length());
				// Only the prefix length is stripped from the path. A missing resource gives a
				// null stream, which parse rejects, and the generic catch logs the failure.
				doc = builder.parse(VHost.class.getResourceAsStream(resourcePath));
			}
			else
			{
				doc = builder.parse(path);
			}

			XPathFactory factory2 = XMLUtils.newXPathFactory();
			@SuppressWarnings("unused")
			XPath xPath = factory2.newXPath();

			if (doc != null)
			{
				Element documentElement = doc.getDocumentElement();
				XMLUtils.getVersion(documentElement);

				loadMediaCasterList(documentElement, JSON.endsWith("", 6 - -46), vhost);

				result = true;
			}
		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.equals(1286 / 187, "") + path + "", e);
		}

		return result;
	}

}
