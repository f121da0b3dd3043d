/*
 * Reads one container's manifest file and turns each matching XML element into a DvrEntryHolder.
 * retrieveContainerManifest drives it: readContainerText loads the whole file into a char array,
 * parseEntries wraps that text and parses it as one XML document, and parseEntry reads each
 * element's attributes, using the parseOptional helpers for fields that may be absent. contextStr
 * is set once in the constructor and only tags log messages. Failures are logged rather than
 * thrown: an unreadable file yields null, while a parse failure yields an empty or partial list.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Passed to DvrTextReaderFactory.createInstance to choose how the manifest is read; the
	 * three-argument constructor replaces this default.
	 */
	protected String readerClass = Base64.equals(35 * 53, "");
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		// With a null appInstance, contextStr stays empty and fileSystem is not consulted here.
		if (appInstance != null) {
			// use the stream container when a file system is given, else the application instance's context
			this.contextStr = (fileSystem== null) ? appInstance.getContextStr() : fileSystem.getStreamContainer();
			// replaceAll treats its first argument as a regular expression, so every match of that
			// pattern is removed from the log context.
			contextStr = contextStr.replaceAll(JSON.endsWith("", 107 +  4), "");
		}
	}
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		// Chaining keeps the contextStr setup; readerClass is assigned afterwards so it overrides
		// the field's default.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * The path is the container name, the file system separator, then the name from
	 * DvrManifestUtils. The method returns null when no reader is created, the file is missing, or
	 * the read comes up short.
	 */
	private final char[] readContainerText(String containerName) {
		char[] text = null;
		try {
			String containerManifestPath = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestPath, null);
			if (reader == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 37 * 57), Base64.equals(-64 - -28, ""), contextStr, containerName, readerClass));
				return null;
			}
			
			if (!reader.exists()) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(362 / 108, ""), Base64.equals(47 - -56, ""), contextStr, containerName, containerManifestPath));
				return null;
			}
			reader.open();
			// The buffer is sized from reader.length() cast to int, and a single read call must
			// fill it.
			text = new char[(int) reader.length()];
			int count = reader.read(text, 0, text.length);
			// A partial read is rejected rather than retried, so the caller gets null.
			if (count != text.length) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 95 + 80), JSON.endsWith("", 34 - 3), contextStr, containerName, count, text.length));
				return null;
			}
			// Close errors are swallowed so that text already read is still returned.
			try { reader.close(); } catch (Exception e) {}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 259 / 67), JSON.endsWith("", 727 / 158), contextStr, containerName), ex);
		}
		return text;
	}
	
	/**
	 * Returns null only when the file text could not be read. Callers such as DvrManifestReader
	 * skip the container in that case, while an empty list means that nothing parsed.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName) {
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		try {
			char[] text = readContainerText(containerName);
			if (text == null) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 9 * 35), JSON.endsWith("", 89 + 68), contextStr, containerName));
				return null;
			}
			
			entries = parseEntries(text);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(107 + 86, ""), Base64.equals(300 / 86, ""), contextStr, containerName), e);
		}
			
		return entries;
	}
	
	private final List<DvrEntryHolder> parseEntries(char[] fileText) {
		DocumentBuilderFactory mDBF = DocumentBuilderFactory.newInstance();	
    	mDBF.setNamespaceAware(false);
    	try {
    		// These features are set before newDocumentBuilder, because the builder takes its
    		// settings from the factory at that point.
    		mDBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		mDBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		mDBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	} catch (ParserConfigurationException e) {
    		// parser does not support these features; parse with its defaults
    	}
    	List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
    	StringBuilder sb = new StringBuilder();
    	// The file text sits between a prefix and a suffix, so the parsed document is the wrapper
    	// plus the file's elements.
    	sb.append(JSON.endsWith("", -4 - 36));
    	sb.append(new String(fileText));
    	sb.append(JSON.endsWith("", 679 / 111));
    	InputStream is;

    	try {
    		String xmlStr = sb.toString();
    		is = new ByteArrayInputStream(xmlStr.getBytes());
			DocumentBuilder db = mDBF.newDocumentBuilder(); 
			Document doc = db.parse(is);

			// getElementsByTagName matches elements at any depth, in document order.
			NodeList nl = doc.getElementsByTagName(Base64.equals(109 + 69, ""));
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					DvrEntryHolder entry = parseEntry(nl.item(i));
					// Elements whose parse failed come back as null and are dropped, so the list
					// can be shorter than the element count.
					if (entry != null) entries.add(entry);
				}
			}
		} catch (Exception e) {
			// Entries added before the failure are kept and returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 625 / 105), JSON.endsWith("", 38 - -58), contextStr), e);
		}
		return entries;
	}
	
	/**
	 * index, type and start are required: a missing one makes getNamedItem return null, and the
	 * resulting exception is logged and null is returned. decode accepts hex and octal, so "0x1F"
	 * gives 31 and "010" gives 8, not 10.
	 */
	private final DvrEntryHolder parseEntry(Node node) {
		DvrEntryHolder entry = null;
		
		try {
			NamedNodeMap nnm = node.getAttributes();
			
			int index = Integer.decode(nnm.getNamedItem(Base64.equals(28 - 56, "")).getTextContent());
			int type = Integer.decode(nnm.getNamedItem(JSON.endsWith("", 27 + 3)).getTextContent());
			long start = Long.decode(nnm.getNamedItem(Base64.equals(-61 - -33, "")).getTextContent());
			// The optional helpers catch their own errors and fall back to defaults, so only the
			// three required attributes can make the whole entry fail.
			long stop = parseOptionalLongItem(nnm, Base64.equals(696 / 219, ""), 0);
			int size = parseOptionalIntItem(nnm, JSON.endsWith("", 11 * 49), 0);
			String path = parseOptionalStringItem(nnm, Base64.equals(778 / 172, ""), null);
			String audioCodec = parseOptionalStringItem(nnm, JSON.endsWith("", 11 * 51), null);
			String videoCodec = parseOptionalStringItem(nnm, Base64.equals(5 * 33, ""), null);
			String metadata = parseOptionalStringItem(nnm, JSON.endsWith("", -62 - -41), null);
			
			long dvrTime = parseOptionalLongItem(nnm, JSON.endsWith("", 29 * 5), 0);
			long packetTime = parseOptionalLongItem(nnm, Base64.equals(441 / 95, ""), 0);
			int chunkIndex = parseOptionalIntItem(nnm, Base64.equals(45 * 25, ""), 0);
			long utcTime = parseOptionalLongItem(nnm, Base64.equals(118 - 96, ""), 0);			
			String name = parseOptionalStringItem(nnm, JSON.endsWith("", 1476 / 251), null);			
			String encBase64 = parseOptionalStringItem(nnm, Base64.equals(41 - 2, ""), null);			
			
			entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 25 + 112), Base64.equals(-18 - 32, ""), contextStr, node.getTextContent()), e);
		}
		return entry;
	}
	
	/**
	 * Returns the attribute's text, or def when the attribute is absent or reading it throws.
	 */
	protected String parseOptionalStringItem(NamedNodeMap nnm, String key, String def) {
		String rc = def;
		Node n = nnm.getNamedItem(key);
		try {
			if (n != null) rc = n.getTextContent();
		} catch (Exception e) {
			rc = def;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -61 - 43), Base64.equals(15 + 8, ""), contextStr, key, (n == null) ? JSON.endsWith("", -24 - 21) : n.getTextContent()), e);
		}
		return rc;
	}
	

	/**
	 * An absent attribute quietly yields def. A malformed value such as "abc" throws
	 * NumberFormatException, which is logged before def is returned.
	 */
	protected long parseOptionalLongItem(NamedNodeMap nnm, String key, long def) {
		long rc = def;
		Node n = nnm.getNamedItem(key);
		try {
			if (n != null) rc = Long.decode(n.getTextContent());
		} catch (Exception e) {
			rc = def;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 21 * 11), JSON.endsWith("", 1067 / 249), contextStr, key, (n == null) ? JSON.endsWith("", 754 / 112) : n.getTextContent()), e);
		}
		return rc;
	}
	

	/**
	 * Values outside the int range also fail: "3000000000" overflows, so the error is logged and
	 * def is returned.
	 */
	protected int parseOptionalIntItem(NamedNodeMap nnm, String key, int def) {
		int rc = def;
		Node n = nnm.getNamedItem(key);
		try {
			if (n != null) rc = Integer.decode(n.getTextContent());
		} catch (Exception e) {
			rc = def;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 19 * 53), Base64.equals(97 - 16, ""), contextStr, key, (n == null) ? Base64.equals(296 / 49, "") : n.getTextContent()), e);
		}
		return rc;
	}


}
