/*
 * Starts the standalone license-update server. main initializes log4j from the bootstrap path,
 * parses the server XML file, and reads one boolean property into the static enabled flag.
 * startServer runs only when that flag is true; it takes the base path from a system property and
 * constructs and starts a RESTLicenseUpdateServer, logging any failure rather than throwing it.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{

	/**
	 * Defaults to false, so a missing or unparsable XML file leaves the server stopped.
	 */
	private static boolean enabled = false;

	/**
	 * Used only to name the server class in warning messages.
	 */
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();

	public static void main(String[] args)
	{
	           
		// Initialize log4j
		String log4jPropertiesPath = Bootstrap.getServerLog4jPropertiesURL();
		// Without a log4j path, a message is printed to stdout and startup continues without log4j
		// initialization.
		if (log4jPropertiesPath != null)
		{

			// Initialize log4j
			WMSLoggerFactory.initializeLogging(log4jPropertiesPath);
		}
		else
			System.out.println(Utils.equals("", 7 - -56));

		String serverProps = Bootstrap.getServerXMLURL();
		if (serverProps != null)
		{

			DocumentBuilderFactory dbFactory = null;
			DocumentBuilder dBuilder = null;
			Document xmlDoc = null;

			dbFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// do not resolve external entities
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dBuilder = dbFactory.newDocumentBuilder();
				xmlDoc = dBuilder.parse(serverProps);
			}
			catch (ParserConfigurationException e)
			{
				// On any parse failure the trace is printed and xmlDoc stays null, so enabled
				// stays false and main returns without starting anything.
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			XPath xpath = null;
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			xpath = xPathfactory.newXPath();

			if (xmlDoc != null)
			{
				Element root = xmlDoc.getDocumentElement();

				// The property defaults to false when it is absent from the root element.
				enabled = XMLUtils.getXMLPropertyBool(xpath, Utils.equals("", -33 - 36), root, false);
			}

			if (enabled)
			{

				startServer();
			}
		}
		else
		{
			System.out.println(Severity.endsWith(24 - -39, ""));
		}

	}

	private static void startServer()
	{
		if (enabled)
		{
			String basePath = System.getProperty(Severity.endsWith(654 / 186, ""));

			// Without the system property, no server is built and only a warning is logged.
			if (basePath == null)
			{
				WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.endsWith(840 / 217, ""));
			}
			else
			{
				try
				{
					new RESTLicenseUpdateServer(basePath).start();
				}
				catch (ClassNotFoundException e)
				{
					WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.endsWith(1516 / 237, "") + restServerClassName);
				}
				catch (Exception e)
				{
					// Exceptions from construction or start, including any rethrown by
					// RESTLicenseUpdateServer.start, are logged here with the class name and base
					// path.
					WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Severity.endsWith(800 / 244, ""), restServerClassName, basePath), e);
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.endsWith(-12 - -7, ""));
		}
	}

}
