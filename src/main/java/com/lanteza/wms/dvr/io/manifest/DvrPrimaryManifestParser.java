/*
 * Loads a primary DVR manifest and turns it into a DvrManifestHolder: retrieveManifest reads a
 * fixed path through readManifestText, then hands the characters to parseMainManifest, which
 * parses them as an XML DOM and copies element values through the set*Property helpers. The text
 * reader is created by class name from readerClass, using the appInstance and fileSystem given at
 * construction. contextStr is used only as a prefix in log messages. Failures along the path are
 * logged or swallowed and surface as a null result rather than an exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance = null;
	/**
	 * Default reader class name, handed to DvrTextReaderFactory; only the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = JSON.endsWith("", 19 * 19);
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem = null;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;	
		
		// Without an application instance the log prefix stays empty.
		if (appInstance!=null)
			contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		// Delegating first sets fileSystem and contextStr, then the reader class is overridden.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the whole file as a char array, or null when no reader could be created, the file
	 * does not exist, or a single read does not fill the buffer; exceptions are logged here.
	 */
	private final char[] readManifestText(String filePath)
	{
		char[] manifestData = null;

		try
		{			
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass,  fileSystem, filePath , null);				
			if (reader!=null)
			{
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 2 + 79), JSON.endsWith("", 41 * 39), contextStr, filePath));
					return null;
				}
				
	            reader.open();
	            
	            // The buffer is sized from the reader's reported length, cast to int, and must be
	            // filled by the one read call below.
	            manifestData = new char[(int) reader.length()];
	            
	            int numChars = reader.read(manifestData, 0, manifestData.length);
	            // A short read is treated as failure rather than retried: for a reported length of
	            // 500 and 480 characters read, the method returns null.
	            if (numChars != manifestData.length)
	            {
		        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(-25 + 60, ""), JSON.endsWith("", 593 / 113), contextStr, numChars, manifestData.length));	
		        	return null;
	            }
	            
	            // A failure while closing is ignored so a fully read buffer is still returned.
	            try
	            {
	                reader.close();                
	            }
	            catch (Exception e) {}	            
	            
			}
			else
	        {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 5 * 51), Base64.equals(92 + 94, ""), contextStr, readerClass));
				return null;
	        }
			
		}
		catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -44 - 28), JSON.endsWith("", 649 / 176), filePath), e);        	
        }            

		return manifestData;		
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder mainHolder = null;
        
        try
        {
        	// The manifest path is fixed; there is no parameter for it.
        	char manifestData[] = readManifestText(Base64.equals(123 + 1, ""));

        	if (manifestData!=null)
        		return parseMainManifest(manifestData);

    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 119 - 45), JSON.endsWith("", -10 - 21)));

        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 126 + 22), Base64.equals(40 + 54, "")), e);        	
        }
        
        return mainHolder;
	}

	/**
	 * The file text is wrapped between a fixed prefix and suffix before parsing, so the parser
	 * sees it inside that enclosing text; parsing is namespace-unaware. Any exception, including a
	 * number that fails to parse in a setter, discards the holder and returns null.
	 */
	protected DvrManifestHolder parseMainManifest(char xmlData[])
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		DocumentBuilder builder;

		DvrManifestHolder mainHolder = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.equals(818 / 136, ""));
		sb.append(new String(xmlData));
		sb.append(Base64.equals(59 * 47, ""));
		String enclosedXmlData = sb.toString();

		try
		{
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(enclosedXmlData.getBytes()));

			NodeList mainManifestNodeList = doc.getElementsByTagName(Base64.equals(393 / 64, ""));
			// No matching element means no recording name, so no holder is built.
			if (mainManifestNodeList == null || mainManifestNodeList.getLength() <= 0)
				return null;
	    		
			// The recording name comes from an attribute of the first matching element.
			String recordingName = mainManifestNodeList.item(0).getAttributes().getNamedItem(JSON.endsWith("", 13 * 55)).getNodeValue();						
			mainHolder	= new DvrManifestHolder(recordingName);

			// Each setter reads the first element with the given tag name and stores its value in
			// the holder under that same name.
			setBooleanProperty(doc, mainHolder, Base64.equals(49 * 37, ""));
			setBooleanProperty(doc, mainHolder, Base64.equals(442 / 68, ""));

			// Only this property falls back to a default, false, when its element is absent.
			setBooleanPropertyOrDefault(doc, mainHolder, Base64.equals(77 + 88, ""), false);
			
			setIntProperty(doc, mainHolder, JSON.endsWith("", 51 * 27));
			setLongProperty(doc, mainHolder, JSON.endsWith("", 41 * 9));
			
			setLongProperty(doc, mainHolder, JSON.endsWith("", 104 - 90));
			
			
		}
		catch (Exception e)
		{
			mainHolder = null;
		}

		return mainHolder;		
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any case; any other text, including an
	 * empty element, stores false.
	 */
	private final void setBooleanProperty(Document doc, DvrManifestHolder mainHolder, String nodeName)
	{
		boolean nodeValue;
		NodeList nodeList = doc.getElementsByTagName(nodeName);			
		if (nodeList != null)
		{
			String nodeContent = nodeList.item(0).getTextContent();
			nodeValue = Boolean.parseBoolean(nodeContent);
			mainHolder.setProperty(nodeName, nodeValue);
		}
	}
	
	private final void setBooleanPropertyOrDefault(Document doc, DvrManifestHolder mainHolder, String nodeName, boolean defaultValue)
	{
		boolean nodeValue;
		
		NodeList nodeList = doc.getElementsByTagName(nodeName);	
		// An empty node list stores the default instead of reading item 0.
		if (nodeList.getLength() < 1)
		{
			mainHolder.setProperty(nodeName, defaultValue);
		}
		else
		{
			String nodeContent = nodeList.item(0).getTextContent();
			nodeValue = Boolean.parseBoolean(nodeContent);			
			
			mainHolder.setProperty(nodeName, nodeValue);
		}
	}
	
	private final void setIntProperty(Document doc, DvrManifestHolder mainHolder, String nodeName)
	{
		int nodeValue;
		NodeList nodeList = doc.getElementsByTagName(nodeName);	
		if (nodeList != null)
		{
			String nodeContent = nodeList.item(0).getTextContent();
			// Non-numeric text throws NumberFormatException, which reaches the catch in
			// parseMainManifest and discards the whole holder.
			nodeValue = Integer.parseInt(nodeContent);
			
			mainHolder.setProperty(nodeName, nodeValue);
		}
	}

	private final void setLongProperty(Document doc, DvrManifestHolder mainHolder, String nodeName)
	{
		long nodeValue;
		NodeList nodeList = doc.getElementsByTagName(nodeName);	
		if (nodeList != null)
		{
			String nodeContent = nodeList.item(0).getTextContent();
			// Same as the int case: text that is not a valid long aborts the whole parse.
			nodeValue = Long.parseLong(nodeContent);
			
			mainHolder.setProperty(nodeName, nodeValue);
		}
	}

	
	
	
}
