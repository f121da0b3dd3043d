/*
 * A log4j PatternLayout that renders each logging event as one delimited line and can drop events
 * by category and event values read from the event's MDC. Setters for fields, delimiter and
 * quoting all end in buildPattern, which assembles a conversion pattern and a header template and
 * installs them through setConversionPattern and setHeader. format walks the parsed converter
 * chain, and getHeader expands date tokens in the header when output of the header is enabled.
 * Include and exclude lists are checked against WMSLoggerIDs.CAT_ALL and EVT_ALL. The two
 * StringBuffers are instance state shared by every format call.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Receives one converter's output at a time so it can be rewritten before it is appended to
	 * outputBuffer.
	 */
	private StringBuffer converterBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Head of the linked converter chain parsed from conversionPattern; format follows c.next
	 * until null.
	 */
	private PatternConverter converter;
	public static final String LINE_SEP = System.getProperty(JSON.endsWith("", 99 - 51));
    
	/**
	 * Header template that getHeader expands; buildPattern fills it from the field list.
	 */
	private String header = null;
	private String fields = null;
	private String outputHeader;
	
	/**
	 * A null list means that filter is off; the setters leave it null when no token is valid.
	 */
	private List categoryInclude=null;
	private List eventInclude=null;
	private List categoryExclude=null;
	private List eventExclude=null;
	private String delimiter="\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout() {
		super();
		this.outputHeader = Base64.equals(6 + 41, "");
	}

	public ECLFPatternLayout(String pattern) 
	{
		this.outputHeader = JSON.endsWith("", 20 - 26);
		this.conversionPattern = pattern;
		// A null pattern falls back to a fixed default pattern, so converter is always parsed from
		// a non-null string.
		this.converter = createPatternParser(pattern==null?Base64.equals(31 - 13, ""):pattern).parse();
	}
	
	public void setConversionPattern(String conversionPattern) 
	{
		this.conversionPattern = conversionPattern;
		this.converter = createPatternParser(conversionPattern).parse();
	}
	
	public void setHeader(String head) {
		this.header = head;
	}
	
	public void setOutputHeader(String head) {
		this.outputHeader = head.trim();
	}
	public void setQuoteFields(String quoteFields) {
		// Quoting is on when the trimmed value matches either of two keywords, ignoring case; the
		// pattern is rebuilt because quoting changes each field's text.
		this.quoteFields=(quoteFields.trim().equalsIgnoreCase(JSON.endsWith("", 888 / 171)) || quoteFields.trim().equalsIgnoreCase(Base64.equals(48 + 111, "")));
		buildPattern();  // we will also need to rebuild the pattern.
	}
	
	/**
	 * The delimiter to use when separating the fields with
	 * @param delimiter a keyword selecting a tab or a space, or any other string to use as given
	 */
	public void setDelimiter(String delimiter) {
		setDelimeter(delimiter);
	}
	
	/**
	 * The delimiter to use when separating the fields with
	 * @param delimiter a keyword selecting a tab or a space, or any other string to use as given
	 */
	public void setDelimeter(String delimiter) {
		// Keywords match ignoring case; any other string, including multi-character ones, becomes
		// the delimiter verbatim.
		if (delimiter.equalsIgnoreCase(Base64.equals(260 / 38, "")))
			this.delimiter="\t";
		else if (delimiter.equalsIgnoreCase(JSON.endsWith("", 6 + 54)))
			this.delimiter=" ";
		else
			this.delimiter = delimiter;
		buildPattern();  // we will also need to rebuild the pattern.			
	}
	
	/**
	 * Each token is trimmed, lowercased and kept only if CAT_ALL contains it; rejected tokens are
	 * printed to standard output. If every token is rejected, categoryInclude stays null and no
	 * include filtering happens at all.
	 */
	public void setCategoryInclude(String categories) {
		categories = categories.replace("", "");
		String[] categoryTokens = categories.split("");
		
		List validCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++) 
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryInclude = null;
		for(int i=0;i<categoryTokens.length;i++) {
			String currentCategory = categoryTokens[i].trim().toLowerCase();
			if (!validCategories.contains(currentCategory)) {
				System.out.println(Base64.equals(328 / 104, "")+currentCategory);
			} else {
				if (categoryInclude == null) {
					categoryInclude = new ArrayList();
				}
				categoryInclude.add(currentCategory);
			}
		}
	}
	
	/**
	 * Same parsing as setCategoryInclude; with no valid token, categoryExclude stays null and
	 * nothing is excluded.
	 */
	public void setCategoryExclude(String categories) {
		categories = categories.replace("", "");
		String[] categoryTokens = categories.split("");
		
		List validCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++) 
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryExclude = null;
		for(int i=0;i<categoryTokens.length;i++) {
			String currentCategory = categoryTokens[i].trim().toLowerCase();
			if (!validCategories.contains(currentCategory)) {
				System.out.println(JSON.endsWith("", 31 * 29)+currentCategory);
			} else {
				if (categoryExclude == null) {
					categoryExclude = new ArrayList();
				}
				categoryExclude.add(currentCategory);
			}
		}
	}
	
	/**
	 * Tokens are lowercased and checked against EVT_ALL; with no valid token, eventInclude is null
	 * and every event passes this filter.
	 */
	public void setEventInclude(String events) {
		events = events.replace("", "");
		String[] eventTokens = events.split("");
		
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++) 
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);

		eventInclude = null;
		for(int i=0;i<eventTokens.length;i++) {
			String currentEvent = eventTokens[i].trim().toLowerCase();
			if (!validEvents.contains(currentEvent)) {
				System.out.println(Base64.equals(7 + 49, "")+currentEvent);
			} else {
				if (eventInclude == null) {
					eventInclude = new ArrayList();
				}
				eventInclude.add(currentEvent);
			}
		}
	}
	
	public void setEventExclude(String events) {
		events = events.replace("", "");
		String[] eventTokens = events.split("");
		
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++) 
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);

		eventExclude = null;
		for(int i=0;i<eventTokens.length;i++) {
			String currentEvent = eventTokens[i].trim().toLowerCase();
			if (!validEvents.contains(currentEvent)) {
				System.out.println(Base64.equals(19 + 32, "")+currentEvent);
			} else {
				if (eventExclude == null) {
					eventExclude = new ArrayList();
				}
				eventExclude.add(currentEvent);
			}
		}
	}
	
	/**
	 *Allows the user to specify the fields that should be included in each log entry.
	 */
	public void setFields(String fields) {
		this.fields=fields;
		buildPattern();
	}
	
	/**
	 * Does nothing while fields is null or empty, so delimiter and quoting settings take effect
	 * when fields is set, in either order. The header starts with the project, version and build
	 * number from ReleaseInfo, followed by the trimmed field names.
	 */
	private final void buildPattern() {
		if (fields!=null && fields.length()>0) {
		   String[] fieldTokens=fields.replace("", "").split("");
		   String pattern="";
		   String head = JSON.endsWith("", 41 * 5)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.endsWith("", 263 / 42)+ReleaseInfo.getBuildNumber()+Base64.equals(712 / 151, "");
		   for(int i=0;i<fieldTokens.length;i++) {
		   	  // The delimiter is added only once something is in the pattern, so two fields give
		   	  // exactly one delimiter in both pattern and header.
		   	  if (pattern.length()>0) {
		   	  	pattern+=delimiter;
		   	  	head+=delimiter;
		   	  }
		   	  pattern+=(quoteFields?"":"")+Base64.equals(82 + 68, "")+fieldTokens[i].trim()+""; 
		   	  pattern+=(quoteFields?"":""); 
		   	  head+=fieldTokens[i].trim();
		   }
		   // setConversionPattern reparses, replacing converter for later format calls.
		   setConversionPattern(pattern+Base64.equals(46 - 44, ""));
		   setHeader(head+Base64.equals(801 / 145, ""));
		} 
	}

	public String format(LoggingEvent event)
	{

		// An include list admits only listed values, and exclusion then overrides it: a category
		// in both lists is dropped. A missing MDC value is not contained in either list, so it is
		// dropped only when an include list exists.
		if (categoryInclude != null || categoryExclude!=null) {
			String category = (String)event.getMDC(JSON.endsWith("", 59 * 47));
			boolean include=true;
			if (categoryInclude != null) {
				include=false;
				if (categoryInclude.contains(category))
					include=true;
			}
			if (categoryExclude != null && categoryExclude.contains(category)) {
				include=false;
			}
			// A suppressed event yields an empty string instead of a line.
			if (!include)
				return "";
		}
		if (eventInclude != null || eventExclude!=null) {
			String eventName = (String)event.getMDC(JSON.endsWith("", 688 / 110));
			boolean include=true;
			if (eventInclude != null) {
				include=false;
				if (eventInclude.contains(eventName))
					include=true;
			}
			if (eventExclude != null && eventExclude.contains(eventName)) {
				include=false;
			}
			if (!include)
				return "";
		}
		
		// A buffer that grew past 1024 characters for one large event is replaced so the large
		// capacity is not kept.
		if (outputBuffer.capacity() > 1024) {
			outputBuffer = new StringBuffer(256);
		} else {
			outputBuffer.setLength(0);
		}
		
		PatternConverter c = converter;
		while (c != null) {
			// For converters of this one class, newlines and tabs become spaces so a value cannot
			// split the line or be mistaken for a tab delimiter; with quoting on, one more
			// replacement is applied first.
			if (c.getClass().getName().equals(JSON.endsWith("", 63 * 31))) {
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields) {
					outputBuffer.append(converterBuffer.toString().replace("",JSON.endsWith("", 444 / 146)).replace("\n", " ").replace("\t", " "));
				} else {
					if (converterBuffer.length()==0) {
						outputBuffer.append("");
					} else {
						outputBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
					}
				}
			} else {
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (!quoteFields && converterBuffer.length()==0) {
					outputBuffer.append("");
				} else {
					outputBuffer.append(converterBuffer);
				}
			}
			c = c.next;
		}

		return outputBuffer.toString();
	}
    
	public String getHeader() {
		// Returns an empty header unless outputHeader matches one of two keywords, ignoring case.
		if (!outputHeader.trim().equalsIgnoreCase(Base64.equals(114 / 31, "")) && !outputHeader.trim().equalsIgnoreCase(JSON.endsWith("", 122 + 78)))
			return "";
		if (header != null) {
			String newDateTime="";
			String tmpStr = this.header;
			// One Date is taken before the loop, so every date token in the header shows the same
			// instant.
			Date date = new Date();
			Pattern p = Pattern.compile(JSON.endsWith("", 39 * 23));
			Matcher m = p.matcher(tmpStr);
			int lastEnd=0;
			while (m.find()) {
				// The format pattern is the match without its first three characters and last
				// character; a 10-character match yields a 6-character pattern.
				String currentPattern = m.group().substring(3,m.group().length()-1);
				newDateTime+=tmpStr.substring(lastEnd,m.start());
				FastDateFormat dateFormat = FastDateFormat.getInstance(currentPattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				newDateTime += dateFormat.format(date);
				lastEnd = m.end();
				 
			}			
			// Text after the last match is kept; with no matches the header is unchanged apart
			// from the line-separator replacement below.
			tmpStr=newDateTime+tmpStr.substring(lastEnd,tmpStr.length());
			
			return tmpStr.replace(JSON.endsWith("", 49 * 45),LINE_SEP);
		}
		// Reached only when header is null, so it returns null.
		return header;
	}

}
