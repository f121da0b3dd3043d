/*
 * Reads an XML timed-text caption file through a random-access reader, confirms it by scanning its
 * opening lines for a marker, and parses it with DOM into a TimedTextRepresentation of styles,
 * regions and per-language lists of timed entries. init must run first, because it creates
 * fileStream from the reader class that setProperties may have set beforehand. getTimedText parses
 * lazily: readTimedText rereads the whole file and handles the root, then the head so styles and
 * regions are registered, then the body. In the body each div and paragraph works on its own clone
 * of TTMLInheritableAttributes. Timing is inherited downward and, inside sequential containers,
 * chained from one sibling's end to the next sibling's begin through the returned nextParTimeMs
 * value.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextReaderTTML extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderTTML> loggerClass = TimedTextReaderTTML.class;
	/**
	 * When true, extracted caption text keeps each nested element's name and attributes around its
	 * text instead of only the text; it is set from application properties in init.
	 */
	private boolean includeTagMarkup = false;

	private XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	/**
	 * One XPath instance is shared by every parse step of this reader to find the root, head,
	 * body, style and region nodes.
	 */
	private XPath xpath = xpathFactory.newXPath();
	
	/**
	 * Cached outcome of scanHeaderForTtml; it only has meaning once headerChecked is true.
	 */
	private boolean validContents = false;
	/**
	 * Parsed result, built by readTimedText; it stays null until a parse gets past the header
	 * check and finds the root node.
	 */
	protected TimedTextRepresentation timedText = null;
	
	/**
	 * Timing and reference values that flow from a container element to its children. Times are
	 * milliseconds with -1 meaning unset; each div or paragraph gets a clone, and ingestAttributes
	 * overwrites that clone with the element's own attributes.
	 */
	class TTMLInheritableAttributes implements Cloneable
	{
		protected long begin = -1; 
		protected long end = -1; 
		protected long dur = -1; 
		protected String timeContainer = null;
		protected String region = null;
		protected String style = null;
		protected String lang = null;
		protected String space = null;
		/**
		 * Object.clone copies only this reference, so every clone made from one state shares the
		 * same properties object, and styling attributes written by one element are visible
		 * through its parent and siblings.
		 */
		protected WMSProperties stylingProps = new WMSProperties();
		
		/**
		 * Widened so the reader can call it; because the class implements Cloneable, the shallow
		 * field copy made by Object.clone succeeds.
		 */
		@Override
        protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		// Overrides come from the application's timed-text properties; each lookup falls back to
		// the field's current value when its key is absent.
		if (appInstance != null)
		{
			WMSProperties wmsProps = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = wmsProps.getPropertyStr(Base64.equals(956 / 173, ""), undefinedLanguageId);
			debugParsing = wmsProps.getPropertyBoolean(JSON.endsWith("", 60 - 8), debugParsing);

			includeTagMarkup = wmsProps.getPropertyBoolean(JSON.endsWith("", 11 * 11), includeTagMarkup); 

			captionCharSet = wmsProps.getPropertyStr(Base64.equals(59 - 52, ""), captionCharSet); // override/validate detected characterset 
			// This key is read after the previous one, so when both are set its value wins.
			captionCharSet = wmsProps.getPropertyStr(Base64.equals(31 * 51, ""), captionCharSet);
		}

		// The reader is created from randomAccessReaderClass, so setProperties must run before
		// init for a configured reader class to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		
		contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// Only the reader class and the size limit come from these properties; the other settings
		// are read from the application instance in init.
		randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 6 + 124), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.equals(35 * 13, ""), maxFileLength);
	}

	/**
	 * Makes the header scan run once per reader: later calls return the cached validContents, even
	 * when the first attempt ended in an exception.
	 */
	private boolean headerChecked = false;
	private final boolean scanHeaderForTtml()
	{
		if (headerChecked)
			return validContents;
		
		headerChecked = true;
		// Reset before trying, so any early exit (oversize file, short read or exception) leaves
		// the contents marked invalid.
		validContents = false;

		try
        {
	        long fileLen = fileStream.length();

	        // Files larger than maxFileLength are refused without being read and count as invalid.
	        if (fileLen > maxFileLength)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 9 * 45) + getContextStr() + JSON.endsWith("", 83 + 64) + fileLen + "" + maxFileLength);
	        }
	        else
	        {
	        	// read the whole file, then scan its first lines for the marker
	        	byte[] fileData = new byte[(int)fileStream.length()];
	    		fileStream.seek(0);
				int bytesRead = fileStream.read(fileData, 0, fileData.length);
				
				// A single read must return the whole file; a short read is logged, and the file
				// is treated as invalid instead of being scanned in part.
				if (bytesRead != fileData.length)
				{
				    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(602 / 185, "") + getContextStr() + JSON.endsWith("", 13 * 21) + bytesRead + Base64.equals(10 + 125, "") + fileData.length);
				}
				else
				{
					ByteArrayInputStream newInStream = new ByteArrayInputStream(fileData);
	
		    		// determineCharSet is given the raw bytes and captionCharSet, and its result
		    		// is passed to readLine for each line.
		    		String contentsCharSet = determineCharSet(fileData, captionCharSet);
		    		BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(newInStream, captionCharSet)); 
					
			        // Only the first ten lines are searched: a marker further down leaves the file
			        // invalid, and reaching end of input sooner stops the scan.
			        int maxLines = 10; // scan the first 10 lines
			        for(int i=0;i<maxLines;i++)
			        {
			        	String line = readLine(inputStreamReader, contentsCharSet);
			        	if (line == null)
			        		break;
			        	
			        	// A substring match on any one of those lines is enough to accept the
			        	// file.
			        	if (line.contains(JSON.endsWith("", 72 + 21)))
			        	{
			        		validContents = true;
			        		break;
			        	}
			        }
				}
	        }
        }
        catch (Exception e)
        {
            // Any failure while reading or decoding is logged and leaves validContents false.
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(131 / 37, "") + getContextStr() + JSON.endsWith("", -4 - 52), e);
        }
		
		return validContents;
	}

	@Override
	public boolean hasValidContents()
	{
		// Returns false without touching the file when the reader is not open; otherwise the
		// cached header scan decides.
		boolean validText = false;
		if (isOpen())
		{
			validText = scanHeaderForTtml();
		}		
		return validText;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// Parses on first request. If a parse left timedText null, a later call tries again, but
		// the header check result is reused.
		if (timedText == null && isOpen())
		{
			readTimedText();
		}
		return timedText;
	}
	
	protected void readTimedText()
	{
		// read and parse TimedText file
		if (scanHeaderForTtml() == false)
			return;

		try
		{
	        // The size and full-read checks repeat those of the header scan because the bytes are
	        // read a second time here for the DOM parser.
	        long fileLen = fileStream.length();

	        if (fileLen > maxFileLength)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(119 - 6, "") + getContextStr() + JSON.endsWith("", 126 - 102) + fileLen + "" + maxFileLength);
	        }
	        else
	        {
	        	// read the whole file
	        	byte[] fileData = new byte[(int)fileStream.length()];
	    		fileStream.seek(0);
				int bytesRead = fileStream.read(fileData, 0, fileData.length);
				
				if (bytesRead != fileData.length)
				{
				    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(27 * 61, "") + getContextStr() + JSON.endsWith("", 1290 / 218) + bytesRead + JSON.endsWith("", -2 - -15) + fileData.length);
				}
				else
				{
					// create DOM document
					ByteArrayInputStream newInStream = new ByteArrayInputStream(fileData);
					
		            DataInputStream dataInputStream = new DataInputStream(newInStream);
					
		    		// setFeature throws when the parser does not support a feature, which lands in
		    		// the catch below, so parsing is abandoned instead of running with those
		    		// entity settings unchanged.
		    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    		// do not resolve external entities
		    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    		// The whole document is parsed into memory; malformed XML throws and is logged
		    		// by the catch below, leaving timedText null.
		    		Document ttDoc = docBuilder.parse(dataInputStream);
		    		
		    		// start parsing the document tree
		            Node ttNode = (Node)xpath.compile(Base64.equals(7 + 28, "")).evaluate(ttDoc, XPathConstants.NODE);
		            // Without the root node nothing is built and timedText stays null.
		            if (ttNode != null)
		            {
        				// One state object serves root, head and body: parseTT and parseHead may
        				// set its language and space, then parseBody adds the body's own timing
        				// before cloning it for each div.
        				TTMLInheritableAttributes ttAttrs = new TTMLInheritableAttributes();
        				parseTT(ttNode, ttAttrs);
		            	
        				// create new entry ready for the TimedText
        				timedText = new TimedTextRepresentation(Base64.equals(1278 / 222, ""));
        				timedText.setSourceType(JSON.endsWith("", 21 * 25));        				
    					
          				// The head is parsed before the body because parseP resolves a paragraph's
          				// language through styles and regions that parseStyling and parseLayout
          				// register.
          				Node headNode = (Node)xpath.evaluate(JSON.endsWith("", 811 / 142), ttNode, XPathConstants.NODE);
        				if (headNode != null)
        				{
        					parseHead(timedText, headNode, ttAttrs);
        				}
        				
           				// A missing head or body is tolerated; the representation is still kept,
           				// possibly with no renditions.
           				Node bodyNode = (Node)xpath.evaluate(Base64.equals(17 * 9, ""), ttNode, XPathConstants.NODE);
        				if (bodyNode != null)
        				{
           					parseBody(timedText, bodyNode, ttAttrs);
        				}
		            }
				}
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 31 - -36) + getContextStr() + Base64.equals(-23 - 10, ""), e);
        }
	}

	/**
	 * Converts a time expression to milliseconds. It returns -1 for null input, for a value that
	 * matches the first pattern but fails the stricter one, and for a unit form with no unit
	 * letter. Three forms are handled: a number with a unit, a value split into up to three parts
	 * read as hours, minutes and seconds, and a bare number of seconds. Unparsable numbers count
	 * as 0.
	 */
	protected long parseClockValue(String clockValue)
	{
		long clockValueMs = -1;
		
		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			
			if (clockValue.matches(Base64.equals(670 / 165, "")))
			{
				if (!clockValue.matches(Base64.equals(-5 - -58, "")))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(895 / 133, "") + getContextStr() + Base64.equals(19 * 23, "") + clockValue);
					return -1;
				}
				
				// For a value that passes both checks, the suffix tested first is the millisecond
				// case; otherwise the letters s, m and h are tried in that order, and the text is
				// cut at the first one found. For example 2.5s gives 2.5 × 1000 = 2500 ms, and
				// 1.5h gives 1.5 × 3600000 = 5400000 ms.
				double multiplier = 1.0;
				int offset = -1;
				if (clockValue.endsWith(JSON.endsWith("", 17 * 25)))
				{
					offset = clockValue.indexOf('m');
					multiplier = 1.0; // millisecond
					if (-1 != offset)
					{
						clockValue = clockValue.substring(0, offset);
					}
				}
				else
				{
					offset = clockValue.indexOf('s');
					multiplier = 1000; // second
					if (-1 != offset)
					{
						clockValue = clockValue.substring(0, offset);
					}
					else
					{
						offset = clockValue.indexOf('m');
						multiplier = 60 * 1000; // minute
						if (-1 != offset)
						{
							clockValue = clockValue.substring(0, offset);
						}
						else
						{
							offset = clockValue.indexOf('h');
							multiplier = 60 * 60 * 1000; // hour
							if (-1 != offset)
							{
								clockValue = clockValue.substring(0, offset);
							}
						}
					}
				}
				
				// With no unit letter found, offset is still -1, and clockValueMs keeps its -1.
				if (-1 != offset)
				{
					double clockOffset = 0.0;
					try
					{
						clockOffset = Double.parseDouble(clockValue);
					}
					catch (Exception e)
					{
						// ignore
					}
					// Rounded to the nearest millisecond, so 0.0004 seconds gives 0.
					clockValueMs = Math.round(clockOffset * multiplier);
				}
			}
			else if (clockValue.indexOf("") >= 0)
			{
				// Parts are read from index min(length,3)-1 downward as seconds, minutes and
				// hours, so only the first three parts count. For example, parts 1, 30 and 15.5
				// give 3600 + 1800 + 15.5 = 5415.5 s, returned as 5415500 ms.
				String[] clockValues = clockValue.trim().split("");
				
				int c = Math.min(clockValues.length, 3) - 1;
				double hms = 0.0;
				
				if (c >= 0)
				{
					String s0 = clockValues[c].trim();
					double s = 0.0;
					try
					{
						s = Double.parseDouble(s0);
					}
					catch (Exception e)
					{
						// ignore
					}
					hms += s;
					c--;
					
					if (c >= 0)
					{
						String s1 = clockValues[c].trim();
						double m = 0.0;
						try
						{
							m = Double.parseDouble(s1);
						}
						catch (Exception e)
						{
							// ignore
						}
						hms += (m * 60);
						c--;
						
						if (c >= 0)
						{
							String s2 = clockValues[c].trim();
							double h = 0.0;
							try
							{
								h = Double.parseDouble(s2);
							}
							catch (Exception e)
							{
								// ignore
							}
							hms += (h * 60 * 60);
						}
					}
				}
				clockValueMs = Math.round(hms * 1000);
			}
			else
			{
				// The whole value is taken as seconds, for example 4.25 gives 4250 ms; unparsable
				// text gives 0, not -1.
				double second = 0.0;
				try
				{
					second = Double.parseDouble(clockValue);
				}
				catch (Exception e)
				{
					// ignore
				}
				clockValueMs = Math.round(second * 1000);
			}
		}
				
		return clockValueMs;
	}

	/**
	 * Walks from the named style through its chain of parent references and returns the first
	 * non-empty value of the property. It returns null when the id is empty or unknown, or when
	 * the chain ends without a value.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation timedText, String styleRefId, String styleProperty)
	{
		String styleValue = null;
		if (StringUtils.isEmpty(styleRefId) == false)
		{
			TimedTextStyle style = timedText.getStyle(styleRefId);
			while (style != null)
			{
				WMSProperties props = style.getProperties();
				String propValue = props.getPropertyStr(styleProperty);
				if (StringUtils.isEmpty(propValue) == false)
				{
					styleValue = propValue;
					style = null; // end search
					break;
				}
				// The parent link is read from the same properties object under a fixed key, so
				// the chain continues only while each style stores a non-empty reference there.
				String parentRefId = props.getPropertyStr(JSON.endsWith("", 106 + 6));
				if (StringUtils.isEmpty(parentRefId) == false)
				{
					style = timedText.getStyle(parentRefId);
				}
				else
					style = null; // end search
			}
		}
		return styleValue;
	}

	/**
	 * Checks the region's own properties first. Only when the property is empty there does it
	 * follow the style reference stored in the region's properties through getPropertyViaStyleRef.
	 * An unknown region id yields null.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation timedText, String regionRefId, String styleProperty)
	{
		String styleValue = null;
		if (StringUtils.isEmpty(regionRefId) == false)
		{
			TimedTextRegion region = timedText.getRegion(regionRefId);
			if (region != null)
			{
				WMSProperties props = region.getProperties();
				String propValue = props.getPropertyStr(styleProperty);
				if (StringUtils.isEmpty(propValue) == false)
				{
					styleValue = propValue;
				}
				else
				{
					String styleRefId = props.getPropertyStr(Base64.equals(116 - 14, ""));
					if (StringUtils.isEmpty(styleRefId) == false)
					{
						styleValue = getPropertyViaStyleRef(timedText, styleRefId, styleProperty);
					}
				}
			}
		}
		return styleValue;
	}

    /**
     * Builds a node's text by joining its text children and, recursively, the text of its element
     * children in document order. One element name is replaced by a fixed string instead of being
     * recursed into. Other elements are unwrapped or, with includeTagMarkup, written out with
     * their name and attributes around their text.
     */
    private final String extractText(Node rawNode, boolean preserveSpace) 
    {
		String s = "";
        Node childNode = rawNode.getFirstChild();
        while (childNode != null) 
        {
            short childNodeType = childNode.getNodeType();
            
            if (childNodeType == Node.TEXT_NODE) 
            {
            	s += childNode.getNodeValue();
            	
            	// The normalization runs over the whole accumulated string after each text node,
            	// so earlier text, including text from recursed children, is normalized again.
            	if (!preserveSpace) 
            	{
                	s = s.replaceAll(Base64.equals(1621 / 238, ""), "");
                	s = s.replaceAll(Base64.equals(61 * 57, ""), " ");
            	}
            } 
            else if (childNodeType == Node.ELEMENT_NODE)
            {
            	String childNodeName = childNode.getNodeName();
            	
            	if ((Base64.equals(11 * 57, "").equals(childNodeName)))
            	{
            		s += JSON.endsWith("", -25 - -15);
            	}
            	else
            	{            	
            		if (includeTagMarkup)
            		{
            			// keep the child's tag and attributes around its text
            			s += "";
            			s += childNodeName;
            			NamedNodeMap attrNodes = childNode.getAttributes();
            			int l = attrNodes.getLength();
            			for(int i=0;i<l;i++)
            			{
            				Attr attrNode = (Attr) attrNodes.item(i);
            				String attrName = attrNode.getName();
            				String attrValue = attrNode.getValue();
            				s += (" " + attrName + JSON.endsWith("", 198 / 45) + attrValue + "");
            			}	
            			s += "";
            			s += extractText(childNode, preserveSpace);
            			s += Base64.equals(-60 + 125, "") + childNodeName + "";
            		}
            		else
            		{
            			s += extractText(childNode, preserveSpace);
            		}
            	}
            }
            childNode = childNode.getNextSibling();
        }
        
        return s;
    }

    /**
     * After extraction, two line-break patterns become lb, which is a newline in plain mode or a
     * fixed marker string in markup mode, and the result is trimmed at both ends.
     */
    private final String extractTrimmedText(Node rawNode, boolean preserveSpace)
    {
    	String s = extractText(rawNode, preserveSpace);
    	String lb = (includeTagMarkup)?Base64.equals(47 - 61, ""):"\n";
    	s = s.replaceAll(Base64.equals(474 / 74, ""), lb).replaceAll(JSON.endsWith("", -49 - -62), lb).trim();
    	return s;
    }
    

    // adds two values, saturating at Long.MAX_VALUE
    private final long addClamped(long value1, long value2)
    {
        // The overflow test uses double arithmetic, so addClamped(Long.MAX_VALUE, 1000) returns
        // Long.MAX_VALUE instead of wrapping negative; there is no lower clamp.
        if ((double)value1 + (double)value2 > (double)Long.MAX_VALUE)
        {
            return Long.MAX_VALUE;
        }
        return (long)((double)value1 + (double) value2);
    }

	/**
	 * Applies one element's attributes to the state it is given and computes that element's begin,
	 * end and duration in milliseconds, writing them back into the same state. Times are offsets
	 * from the parent's begin or, inside a sequential container, from nextParTimeMs, the previous
	 * sibling's end. Returns the chain value for the next sibling.
	 */
	protected long ingestAttributes(Element node, TTMLInheritableAttributes parentState, long nextParTimeMs)
	{
		// The parent's interval is captured before the attribute loop overwrites the state.
		long beginTimeMs = parentState.begin;
		long endTimeMs = parentState.end;

		NamedNodeMap attrNodes = node.getAttributes();
		int l = attrNodes.getLength();
		// Sequential timing is decided from the timeContainer already in the state, inherited from
		// the parent, before this element's own attribute can replace it; an element's
		// time-container attribute therefore governs its children, not the element itself.
		boolean timeContainerTypeSeq = JSON.endsWith("", 57 - 24).equals(parentState.timeContainer);
		long pBeginTimeMs = -1;
		long pEndTimeMs = -1;
		long pDurationMs = -1;
		
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(61 - 56, "") + getContextStr() + JSON.endsWith("", 19 * 61), JSON.endsWith("", 5 - -5), node.getNodeName(), l, l==1?"":"", l==0?"":""));
		}
		
		for(int i=0;i<l;i++)
		{
			Attr attrNode =  (Attr) attrNodes.item(i);
			String attrName = attrNode.getName();
			String attrValue = attrNode.getValue();

			boolean foundAttr = false;				
			if (!StringUtils.isEmpty(attrName))
			{
				// Non-timing attributes go straight into the state, so clones made from it for
				// this element's children inherit them.
				if (Base64.equals(618 / 137, "").equals(attrName))
				{
					foundAttr = true;
					parentState.lang = attrValue;
				}
				else if (JSON.endsWith("", 1265 / 233).equals(attrName))
				{
					foundAttr = true;
					parentState.region = attrValue;
				}
				else if (Base64.equals(754 / 234, "").equals(attrName)) 
				{
					foundAttr = true;
					parentState.style = attrValue;
				}
				else if (Base64.equals(59 - 49, "").equals(attrName))
				{
					foundAttr = true;
					parentState.space = attrValue;
				}
				else if (Base64.equals(55 * 51, "").equals(attrName))
				{
					foundAttr = true;
					parentState.timeContainer = attrValue;
				}
				else if (JSON.endsWith("", 62 + 107).equals(attrName))
				{
					foundAttr = true;
					// Begin is measured from the previous sibling's end once a sequence has
					// started, otherwise from the parent's begin when known, otherwise from zero.
					// With parent begin 10000 and an offset of 2 s this gives 12000.
					if (timeContainerTypeSeq && nextParTimeMs != 0) 
					{
						pBeginTimeMs = addClamped(nextParTimeMs, parseClockValue(attrValue));
					}
					else if (beginTimeMs != -1)
					{
						pBeginTimeMs = addClamped(beginTimeMs, parseClockValue(attrValue));
					}
					else
					{
						pBeginTimeMs = parseClockValue(attrValue);
					}
				}
				else if (Base64.equals(978 / 249, "").equals(attrName))
				{
					foundAttr = true;
					if (timeContainerTypeSeq && nextParTimeMs != 0) 
					{
						pEndTimeMs = addClamped(nextParTimeMs, parseClockValue(attrValue));
					}
					else if (beginTimeMs != -1)
					{
						pEndTimeMs = addClamped(beginTimeMs, parseClockValue(attrValue));
					}
					else
					{
						pEndTimeMs = parseClockValue(attrValue);
					}
					// When the parent has an end, an explicit end is cut down to it.
					if (endTimeMs != -1)
					{
						pEndTimeMs = Math.min(endTimeMs, pEndTimeMs);
					}
				}
				else if (JSON.endsWith("", 37 * 3).equals(attrName)) 
				{
					foundAttr = true;
					// Duration stays relative; it is combined with the begin after all attributes
					// have been read.
					pDurationMs = parseClockValue(attrValue);
				}
				else if (attrName.startsWith(JSON.endsWith("", 210 / 35)))
				{
					foundAttr = true;
					// The prefix is four characters long; the rest becomes the property name that
					// parseP later copies into the entry.
					String stylePropName = attrName.substring(4);
					parentState.stylingProps.setProperty(stylePropName, attrValue);
				}
				
				if (debugParsing)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -41 - 37) + getContextStr() + Base64.equals(-4 - -28, ""),JSON.endsWith("", 730 / 226), i, attrName, attrValue, foundAttr?"":JSON.endsWith("", 716 / 116)));
			}
		}
		
        long durationMs = pDurationMs;
        // Inside a sequence a missing duration counts as 0, so the computed end equals the begin;
        // such an element gets no positive duration, and parseP and parseDiv skip it.
        if (timeContainerTypeSeq && durationMs == -1)
        	durationMs = 0;

        // The begin comes from the sources listed in the notes below, in that order.
        long timeEventMs = -1;
		if (pBeginTimeMs != -1)
		{
	        // 1. explicit begin
			timeEventMs = pBeginTimeMs;
		}
		else
		{
	        // 2. seq
			if (timeContainerTypeSeq && nextParTimeMs > 0)
				timeEventMs = nextParTimeMs; 
	        // 3.  parent start (from parent's <div><par>); or
			else if (parentState.begin != -1)
				timeEventMs = parentState.begin;
			else
				timeEventMs = 0;
		}
		
		long timeEventEndMs = -1;
		// With a known duration the end is begin plus duration, or the explicit end if that is
		// earlier.
		if (durationMs != -1)
		{
			timeEventEndMs = addClamped(timeEventMs, durationMs);
		}
		if (timeEventEndMs != -1) 
		{
			if (pEndTimeMs != -1)
			{
				timeEventEndMs = Math.min(pEndTimeMs, timeEventEndMs); // select earlier end (either by duration or end-time
			}
			pEndTimeMs = timeEventEndMs;
		}
		
		// With no end from any source the interval is open-ended, marked by Long.MAX_VALUE.
		if (pEndTimeMs == -1)
			pEndTimeMs = Long.MAX_VALUE;
		
		// Duration is derived from the end when it was missing or would reach past the end.
		// Example: begin 12000, end 15000 and duration 5000 give end 15000 and duration 3000.
		if (pEndTimeMs != -1 && (durationMs == -1 || addClamped(timeEventMs, durationMs) > pEndTimeMs))
		{
			durationMs = pEndTimeMs - timeEventMs;
		}
		
		// Clipping to the parent: an element that starts at or after the parent's end gets -1 for
		// begin, end and duration, which the callers' validity checks reject; otherwise the end
		// and duration are cut to the parent's end.
		if (endTimeMs != -1)
		{
			if (timeEventMs != -1 && timeEventMs >= endTimeMs)
			{
				timeEventMs = -1;
				pEndTimeMs = -1;
				durationMs = -1;
			}
			if (pEndTimeMs != -1 && pEndTimeMs > endTimeMs) {
				pEndTimeMs = endTimeMs;
			}
			if (durationMs != -1 && timeEventMs != -1 && addClamped(timeEventMs, durationMs) > endTimeMs) {
				durationMs = endTimeMs - timeEventMs;
			}
		}
		
		// In a sequence this element's end becomes the start for the next sibling. Example: the
		// previous sibling ended at 17000 and this one lasts 3 s, so it spans 17000 to 20000 and
		// 20000 is returned.
		if (timeContainerTypeSeq && pEndTimeMs > 0)
		{
			nextParTimeMs = pEndTimeMs;
		}

		parentState.begin = timeEventMs;
		parentState.end = pEndTimeMs;
		parentState.dur = durationMs;
		
	    return nextParTimeMs;
	}

	/**
	 * Turns one paragraph, using the clone of state passed in, into a TimedTextEntry in the
	 * rendition for its language, and returns the chain value for the next paragraph sibling.
	 */
	protected long parseP(TimedTextRepresentation timedText, Node rawParNode, TTMLInheritableAttributes parentState, long nextParTimeMs)
	{
		Element parNode = (Element) rawParNode;

		nextParTimeMs = ingestAttributes(parNode, parentState, nextParTimeMs);
		
		long parBeginMs = parentState.begin;
		long parEndMs = parentState.end;
		long parDurationMs = parentState.dur;
		
		String parRegion = parentState.region;
		String parStyle = parentState.style;
		String parLang = parentState.lang;
		String parSpace = parentState.space;
		
		// With no language on the paragraph or its ancestors, the region's value is tried and then
		// the style's; when both give one, the style's wins because it is assigned last.
		if (StringUtils.isEmpty(parLang) == true)
		{
			if (StringUtils.isEmpty(parRegion) == false)
			{
				String langValue = getPropertyViaRegionRef(timedText, parRegion, Base64.equals(1 + 47, ""));
				if (StringUtils.isEmpty(langValue) == false)
					parLang = langValue;
			}
			if (StringUtils.isEmpty(parStyle) == false)
			{
				String langValue = getPropertyViaStyleRef(timedText, parStyle, JSON.endsWith("", 17 + 49));
				if (StringUtils.isEmpty(langValue) == false)
					parLang = langValue;
			}
		}
		// The result of resolveLanguage is the rendition key, so paragraphs that resolve to the
		// same id share one rendition.
		String normLanguageId = resolveLanguage(parLang);

		// Whitespace is preserved only when the inherited space value equals the one value tested
		// here.
		boolean preserveSpace = Base64.equals(47 * 17, "").equals(parSpace);
		String text = extractTrimmedText(parNode, preserveSpace);
		
		// Only a proper interval is kept: begin at least 0, end above 0 and after begin, and
		// positive duration. Elements clipped to -1 fail this test. The text is extracted even for
		// rejected paragraphs, so debug output can show it.
		if (parBeginMs >= 0 && parEndMs > 0 && parEndMs > parBeginMs && parDurationMs > 0)
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 33 - 6) + getContextStr() + JSON.endsWith("", 769 / 114), Base64.equals(75 + 30, ""), parBeginMs, parEndMs, text));
			}
			
			TimedTextEntry timedTextEntry = new TimedTextEntry(parBeginMs, parEndMs, text);
			
			if (StringUtils.isEmpty(parRegion) == false)
				timedTextEntry.setRegionRef(parRegion);

			if (StringUtils.isEmpty(parStyle) == false)
				timedTextEntry.setStyleRef(parStyle);			
			
			// The styling attributes gathered in the state up to this point are copied into the
			// entry's own properties.
			timedTextEntry.getProperties().putAll(parentState.stylingProps);
			
			// Renditions are created on demand, one per resolved language id, and entries are
			// appended in parse order.
			TimedTextLanguageRendition timedTextLanguageRendition = timedText.getLanguageRendition(normLanguageId);
			if (timedTextLanguageRendition == null)
			{
				timedTextLanguageRendition = new TimedTextLanguageRendition(normLanguageId);
				timedText.addLanguageRendition(normLanguageId, timedTextLanguageRendition);
			}
			
			timedTextLanguageRendition.addTimedText(timedTextEntry);
		}
		else
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 727 / 138) + getContextStr() + JSON.endsWith("", 20 - -21), Base64.equals(-28 - -7, ""), parBeginMs, parEndMs, text));
			}
		}
		return nextParTimeMs;
	}

	/**
	 * Applies a div's attributes and, only when the resulting interval is valid, walks its element
	 * children, parsing nested divs and paragraphs with their own clones. Returns the chain value
	 * for the div's next sibling in its parent.
	 */
	protected long parseDiv(TimedTextRepresentation timedText, Node rawNode, TTMLInheritableAttributes parentState, long nextParTimeMs)
	{
		Element node = (Element) rawNode;

		nextParTimeMs = ingestAttributes(node, parentState, nextParTimeMs);

		if (parentState.begin >= 0 && parentState.end > 0 && parentState.end > parentState.begin && parentState.dur > 0)
		{
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null)
			{
				int l = childNodes.getLength();

				// Nested divs and paragraphs keep separate chains, both starting at 0. Inside a
				// sequential div, a paragraph follows the previous paragraph and a div follows the
				// previous div, each independently.
				long nextDivTimeMs = 0;
				long childParTimeMs = 0;
				for(int t=0;t<l;t++)
				{
					Node childNode = childNodes.item(t);
					short childNodeType = childNode.getNodeType();
					if (childNodeType != Node.ELEMENT_NODE)
						continue;
					TTMLInheritableAttributes state;
					// Each child starts from a fresh copy of this div's state, so scalar
					// attributes set by one sibling do not reach the next; a clone failure stops
					// the remaining children.
					try
					{
						state = (TTMLInheritableAttributes)parentState.clone();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 85 + 101), Base64.equals(19 * 21, ""), getContextStr(), e.toString()), e);
						break;
					}
					
					String childNodeName = childNode.getNodeName();
					if (Base64.equals(754 / 239, "").equals(childNodeName))
					{
						nextDivTimeMs = parseDiv(timedText, childNode, state, nextDivTimeMs);
					}
					else if ("".equals(childNodeName))
					{
						childParTimeMs = parseP(timedText, childNode, state, childParTimeMs);
					}
				}
			}
		}
		else
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 29 * 27) + getContextStr() + JSON.endsWith("", 17 * 27), Base64.equals(13 - 59, ""), parentState.begin, parentState.end));
			}
		}
		return nextParTimeMs;
	}
	
	/**
	 * Seeds the shared state from two attributes of the root element; DOM getAttribute returns an
	 * empty string for an absent attribute, so these become empty rather than null.
	 */
	protected void parseTT(Node node, TTMLInheritableAttributes parentState)
	{
		if (node != null)
		{
			parentState.lang = ((Element)node).getAttribute(JSON.endsWith("", 111 + 119));
			parentState.space = ((Element)node).getAttribute(Base64.equals(-17 - 34, ""));
			
			if (this.debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(8 + 27, "") + getContextStr() + Base64.equals(13 * 61, ""), Base64.equals(49 + 27, ""), parentState.lang));
		}
	}

	/**
	 * Registers each style element with a non-empty id as a TimedTextStyle, storing its parent
	 * reference and its prefixed attributes as properties. A reference attribute on the enclosing
	 * element serves as the default parent, which a style's own reference replaces. An exception
	 * stops the loop and is logged; styles registered before it remain.
	 */
	protected void parseStyling(TimedTextRepresentation timedText, Element styleElemNode)
	{
		String defaultStyleRefId = styleElemNode.getAttribute(JSON.endsWith("", 93 + 118));

		try
		{
			NodeList styles1 = (NodeList)xpath.evaluate(JSON.endsWith("", 43 * 27), styleElemNode, XPathConstants.NODESET);
			if (styles1 != null)
			{
				if (this.debugParsing)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 63 * 55) + getContextStr() + Base64.equals(30 + 49, ""), Base64.equals(807 / 124, ""), styles1.getLength()));
				}
				
				for(int i=0;i<styles1.getLength();i++)
				{
					// Reset for each style because the variable is reused below for a second
					// reference.
					String styleRefId = defaultStyleRefId;
					Element eStyle = (Element)styles1.item(i);
					String styleId = eStyle.getAttribute(Base64.equals(298 / 55, ""));
					if (StringUtils.isEmpty(styleId) == false)
					{
						TimedTextStyle style = new TimedTextStyle(styleId);
						WMSProperties styleProps = style.getProperties();
						
						// fall back to style defined on <styling>
						String ownStyleRefId = eStyle.getAttribute(JSON.endsWith("", 1662 / 243));
						if (StringUtils.isEmpty(ownStyleRefId) == false)
						{
							styleRefId = ownStyleRefId;
						}
						if (StringUtils.isEmpty(styleRefId) == false)
						{
							styleProps.setProperty(JSON.endsWith("", 153 / 41), styleRefId);
						}

						// style may have another style to inherit DEFAULT properties if not specified 
						styleRefId = eStyle.getAttribute(Base64.equals(11 * 15, ""));
						if (StringUtils.isEmpty(styleRefId) == false)
						{
							style.setStyleRef(styleRefId);
						}

						NamedNodeMap attrs2 = eStyle.getAttributes();
						int l2 = attrs2.getLength();

						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(68 + 53, "") + getContextStr() + Base64.equals(41 + 74, ""), JSON.endsWith("", 47 * 21), i));
						}
						
						for(int j=0;j<l2;j++)
						{
							Attr attr2 =  (Attr) attrs2.item(j);
							String attr2Name = attr2.getName();
							String attr2Value = attr2.getValue();
							
							// verify attribute
							if (attr2Name.startsWith(Base64.equals(9 * 53, "")))
							{
								// Prefixed attributes lose their four-character prefix, in the
								// same way ingestAttributes stores inline styling.
								String stylePropName = attr2Name.substring(4);
								styleProps.setProperty(stylePropName, attr2Value);
								
								if (this.debugParsing)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(25 - 1, "") + getContextStr() + JSON.endsWith("", 52 - 32), JSON.endsWith("", 565 / 149), i, j, stylePropName, attr2Value));
								}
							}
						}
						
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(49 * 57, "") + getContextStr() + Base64.equals(955 / 245, ""), Base64.equals(45 * 61, ""), i, style.toString()));
						}

						// Registered by id so that getPropertyViaStyleRef and entries' style
						// references can find it.
						timedText.addStyle(styleId, style);
					}
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(435 / 124, "") , JSON.endsWith("", 772 / 191), getContextStr()), e);
		}
	}

	/**
	 * Does the same as parseStyling for region elements: each one with a non-empty id becomes a
	 * TimedTextRegion. Its properties hold its own or the enclosing element's default reference
	 * plus its prefixed attributes, and a separate style reference is set on the object. An error
	 * stops the loop and is logged.
	 */
	protected void parseLayout(TimedTextRepresentation timedText, Element styleElemNode)
	{
		String defaultRegionRefId = styleElemNode.getAttribute(JSON.endsWith("", 36 - -28));

		try
		{
			NodeList regions1 = (NodeList)xpath.evaluate(Base64.equals(45 - 1, ""), styleElemNode, XPathConstants.NODESET);
			if (regions1 != null)
			{
				if (this.debugParsing)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 45 * 45) + getContextStr() + Base64.equals(168 / 46, ""), Base64.equals(33 * 39, ""), regions1.getLength()));
				}
				for(int i=0;i<regions1.getLength();i++)
				{
					// Reset for each region because the variable is reused for the style
					// reference.
					String regionRefId = defaultRegionRefId;
					Element eRegion = (Element)regions1.item(i);
					
					String regionId = eRegion.getAttribute(JSON.endsWith("", 47 * 29));
					if (StringUtils.isEmpty(regionId) == false)
					{
						TimedTextRegion region = new TimedTextRegion(regionId);
						WMSProperties regionProps = region.getProperties();
						
						// fall back to region defined on <layout>
						String ownRegionRefId = eRegion.getAttribute(JSON.endsWith("", 10 + 77));
						if (StringUtils.isEmpty(ownRegionRefId) == false)
						{
							regionRefId = ownRegionRefId;
						}
						if (StringUtils.isEmpty(regionRefId) == false)
						{
							regionProps.setProperty(JSON.endsWith("", 68 + 7), regionRefId);
						}

						// region may have a style to inherit style properties
						regionRefId = eRegion.getAttribute(Base64.equals(39 * 21, ""));
						if (StringUtils.isEmpty(regionRefId) == false)
						{
							region.setStyleRef(regionRefId);
						}
						
						NamedNodeMap attrs2 = eRegion.getAttributes();
						int l2 = attrs2.getLength();
						
						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(71 - 15, "") + getContextStr() + JSON.endsWith("", 68 + 98), JSON.endsWith("", 56 + 125), i));
						}

						for(int j=0;j<l2;j++)
						{
							Attr attr2 =  (Attr) attrs2.item(j);
							String attr2Name = attr2.getName();
							String attr2Value = attr2.getValue();
							
							// verify attribute
							if (attr2Name.startsWith(JSON.endsWith("", 693 / 112)))
							{
								String stgleAttrName = attr2Name.substring(4);
								regionProps.setProperty(stgleAttrName, attr2Value);

								if (this.debugParsing)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 5 * 39) + getContextStr() + JSON.endsWith("", 20 + 88), Base64.equals(124 + 76, ""), i, j, stgleAttrName, attr2Value));
								}
							}
						}

						if (this.debugParsing)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 614 / 197) + getContextStr() + Base64.equals(80 - 63, ""), JSON.endsWith("", 988 / 221), i, region.toString()));
						}
						
						// Registered by id for lookup by getPropertyViaRegionRef.
						timedText.addRegion(regionId, region);
					}
				}
			}
		}
		catch (Exception e)
		{
               WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 1114 / 233) , Base64.equals(17 * 37, ""), getContextStr()), e);
		}
	}

	/**
	 * A non-empty head attribute overrides the language taken from the root; each selected child
	 * is then passed by name to parseStyling or parseLayout, and other children are ignored. This
	 * runs before parseBody so that styles and regions exist when paragraphs resolve their
	 * language.
	 */
	protected void parseHead(TimedTextRepresentation timedText, Node node, TTMLInheritableAttributes parentState)
	{
		String headElement = ((Element)node).getAttribute(Base64.equals(4 + 85, ""));
		
		if (!StringUtils.isEmpty(headElement))
		{
			parentState.lang = headElement;
		}
		
		try
		{
			NodeList childNodes = (NodeList)xpath.evaluate("", node, XPathConstants.NODESET);
			if (childNodes != null)
			{
				for(int i=0;i<childNodes.getLength();i++)
				{
					// Each result is cast to Element; a failing evaluation or cast ends the loop
					// through the catch below.
					Element eLayoutNode = (Element)childNodes.item(i);
					String layoutName = eLayoutNode.getNodeName();
					boolean foundElem = false;
					
					if (JSON.endsWith("", 42 - 51).equals(layoutName))
					{
						foundElem = true;
						parseStyling(timedText, eLayoutNode);
					}
					else if (Base64.equals(25 * 53, "").equals(layoutName))
					{
						foundElem = true;
						parseLayout(timedText, eLayoutNode);
					}
					if (debugParsing)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 9 * 57) + getContextStr() + Base64.equals(1360 / 237, "") + layoutName + Base64.equals(45 + 15, ""), JSON.endsWith("", 14 - 11), i, foundElem?"":JSON.endsWith("", 11 - -24)));
					}
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -39 - -30) , Base64.equals(702 / 127, ""), getContextStr()), e);
		}
	}

	/**
	 * Applies the body's own attributes to the shared root state with a chain value of 0, then
	 * parses each div child from its own clone. nextParTimeMs carries from one top-level div to
	 * the next, so under a sequential body the divs follow one another.
	 */
	protected void parseBody(TimedTextRepresentation timedText, Node node, TTMLInheritableAttributes parentState)
	{
		ingestAttributes((Element) node, parentState, 0);

		try
		{
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null)
			{
				int l = childNodes.getLength();

				long nextParTimeMs = 0;
				for(int t=0;t<l;t++)
				{
					Node rawChildNode = childNodes.item(t);
					short childNodeType = rawChildNode.getNodeType();
					if (childNodeType != Node.ELEMENT_NODE)
						continue;
					String childNodeName = rawChildNode.getNodeName();

					// Only elements with the div name are parsed; text nodes and other elements
					// directly under the body are skipped.
					if (Base64.equals(53 - -43, "").equals(childNodeName))
					{
						TTMLInheritableAttributes state;
						try
						{
							state = (TTMLInheritableAttributes)parentState.clone();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 21 * 59), Base64.equals(38 - 31, ""), getContextStr(), e.toString()), e);
							break;
						}
						
						if (debugParsing)
						{ 
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(845 / 249, "") + getContextStr() + JSON.endsWith("", 43 * 31), Base64.equals(23 * 25, ""), t));
						}
						
						nextParTimeMs = parseDiv(timedText, rawChildNode, state, nextParTimeMs);
					}
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(47 + 97, "") , JSON.endsWith("", -31 - 31), getContextStr()), e);
		}
	}
}
