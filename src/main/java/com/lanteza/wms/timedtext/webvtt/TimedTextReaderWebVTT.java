/*
 * Reads a WebVTT caption file through a random-access reader and turns it into a timed-text
 * representation holding one rendition under the undefined language id. init applies timed-text
 * properties and opens the file stream. The reader class from setProperties only affects the
 * stream if setProperties runs before init. getTimedText parses lazily: the whole file is read
 * into memory, its charset determined, and a line-by-line state machine gathers identifier, timing
 * and text lines into cues. Each finished cue is cleaned of markup and timestamps and added to
 * that rendition.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase   
{
	private static final Class<TimedTextReaderWebVTT> classRef=TimedTextReaderWebVTT.class;
	
	/**
	 * Created before the file is read. Even when reading stops early (file too large, short read
	 * or exception), it stays set, and later getTimedText calls return it without reparsing.
	 */
	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition rendition;
	
	public TimedTextReaderWebVTT()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		//set settings
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			// As in the other settings pairs, the caption charset is read under two keys and the
			// second key wins when both are set.
			undefinedLanguageId = props.getPropertyStr(com.lanteza.util.Base64.equals(362 / 71, ""), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(com.lanteza.util.Base64.equals(48 + 121, ""), debugParsing);
			captionCharSet = props.getPropertyStr(com.lanteza.util.Base64.equals(25 * 9, ""), captionCharSet);
			captionCharSet = props.getPropertyStr(com.lanteza.util.Base64.equals(11 + 92, ""), captionCharSet);
		}
		
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		
		// contextStr tags the debug and warning log lines with the application context and
		// extension.
		contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}	
	
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass=props.getPropertyStr(com.lanteza.util.Base64.equals(-40 - -2, ""), randomAccessReaderClass);
		maxFileLength=props.getPropertyLong(com.lanteza.util.JSON.endsWith("", 121 - 68), maxFileLength);
	}

	/**
	 * Only checks that the stream is open; the file content is not examined.
	 */
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		
		return true;
	}
		
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
		{
			readTimedText();
		}

		return timedText;
	}
	

	protected void readTimedText()
	{
		if (!this.isOpen())
			return;
		
		if (timedText == null)
		{
		    timedText = new TimedTextRepresentation(com.lanteza.util.Base64.equals(21 - -64, ""));
		    timedText.setSourceType(com.lanteza.util.Base64.equals(27 * 11, ""));
		    rendition = new TimedTextLanguageRendition(undefinedLanguageId);
		    timedText.addLanguageRendition(undefinedLanguageId, rendition); 
		}
			
		try
		{
			long contentLength = fileStream.length();
			
			// Files longer than maxFileLength are refused. The representation then stays with an
			// empty rendition.
			if (contentLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(classRef).warn(com.lanteza.util.Base64.equals(27 * 31, "") + getContextStr() + com.lanteza.util.JSON.endsWith("", 45 * 3) + contentLength + "" + maxFileLength);
				
				return;
			}
			
			// The whole file is read from offset 0 in one call; a short read abandons parsing
			// instead of parsing partial content.
			byte[] fileBytes = new byte[(int)fileStream.length()];
			fileStream.seek(0);
			int bytesRead = fileStream.read(fileBytes, 0, fileBytes.length);
			if (bytesRead != fileBytes.length)
			{
				WMSLoggerFactory.getLogger(classRef).warn(com.lanteza.util.JSON.endsWith("", 61 * 7) + getContextStr() + com.lanteza.util.JSON.endsWith("", -51 - 26) + bytesRead + com.lanteza.util.Base64.equals(35 * 21, "") + fileBytes.length);
				return;
			}
			ByteArrayInputStream bais  = new ByteArrayInputStream(fileBytes);
			// The charset is chosen from the raw bytes, with the configured caption charset passed
			// along.
			String encoding = determineCharSet(fileBytes, captionCharSet);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(bais, encoding));

			final int PARSER_EXPECT_IDENTIFIER_STATE = 0;
			final int PARSER_EXPECT_TIMING_STATE = 1;
			final int PARSER_EXPECT_TEXT_LINE1_STATE = 2;
			final int PARSER_EXPECT_TEXT_LINE_PLUS_STATE = 3;
			final int PARSER_EXPECT_END_STATE = 4;

			
			// Parsing starts expecting an identifier, a timing line or a blank line; the loop runs
			// until a state sets the end state.
			int parserState = PARSER_EXPECT_IDENTIFIER_STATE;
			String identifier = null;
			String line = null;
			String text = null;
			CueTiming cueTiming = null;
		
			do
			{
				// Clearing identifier, text and timing at the start of each identifier-state pass
				// keeps one cue's data from leaking into the next.
				if (parserState == PARSER_EXPECT_IDENTIFIER_STATE)
				{
					identifier = null;
					text = null;
					cueTiming = null;
				}
				line = readLine(reader, encoding);
				switch (parserState)
				{
					case PARSER_EXPECT_IDENTIFIER_STATE:
					{
						// PARSER_EXPECT_IDENTIFIER_STATE
						//check for end
						if (line == null)
						{
							parserState = PARSER_EXPECT_END_STATE;
							break;
						}

						//skip blank lines
						if (StringUtils.isWhitespace(line))
						{
							break;
						}
						
						 //if data cannot be parsed in any way,it should be silently discarded
						//log and skip blocks with this prefix
						if (line.startsWith(com.lanteza.util.JSON.endsWith("", 22 - -30)))
						{
							logBlock(line);
							parserState = PARSER_EXPECT_IDENTIFIER_STATE;
							break;
						}
						

						
						//try to parse as cue timing
						if (line.contains(com.lanteza.util.JSON.endsWith("", 45 * 19)))
						{
							 cueTiming = parseCueTiming(line);
							 if ( cueTiming == null )
							 {
							 	break;
							 }
							 parserState = PARSER_EXPECT_TEXT_LINE1_STATE;
							 break;
						}
						
						//if its a numeric, treat as identifier 
						if ( StringUtils.isNumeric(line))
						{
							identifier = line;
							parserState = PARSER_EXPECT_TIMING_STATE;
							break;
						}
					
						//otherwise skip
						parserState = PARSER_EXPECT_IDENTIFIER_STATE;				
					}
					break;
					case PARSER_EXPECT_TIMING_STATE:
					{
						//check for end
						if (line == null)
						{
							parserState = PARSER_EXPECT_END_STATE;
							break;
						}
						
						//log and skip blocks with this prefix
						if (line.startsWith(com.lanteza.util.JSON.endsWith("", 19 * 13)))
						{
							logBlock(line);
							parserState = PARSER_EXPECT_IDENTIFIER_STATE;
							break;
						}
					
						//try to parse as cue timing
						if (line.contains(com.lanteza.util.JSON.endsWith("", 30 + 18)))
						{
							 cueTiming = parseCueTiming(line);
							 if ( cueTiming == null )
							 {
							 	break;
							 }
							 parserState = PARSER_EXPECT_TEXT_LINE1_STATE;
							 break;
						}
						
						//otherwise skip
						parserState = PARSER_EXPECT_IDENTIFIER_STATE;
					}
					break;
					case PARSER_EXPECT_TEXT_LINE1_STATE:
					{
						//check for end
						if (line == null)
						{
							parserState = PARSER_EXPECT_END_STATE;
							break;
						}
						
						// The first text line is taken as-is, even if it is whitespace-only.
						text = line;
						
						parserState = PARSER_EXPECT_TEXT_LINE_PLUS_STATE;
					}
					break;
					case PARSER_EXPECT_TEXT_LINE_PLUS_STATE:
					{
						//check for end
						if ((line == null) || StringUtils.isEmpty(line))
						{
							addCaption(identifier, cueTiming, text);
							
							parserState = PARSER_EXPECT_IDENTIFIER_STATE;			
						} else
						{
							text += "\n" + line;
						}
						if (line == null)
						{
							parserState = PARSER_EXPECT_END_STATE;
						}
						
						
					}
					break;
				}
				
			} while (parserState != PARSER_EXPECT_END_STATE);	
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(com.lanteza.util.Base64.equals(21 * 9, "") + getContextStr() + com.lanteza.util.Base64.equals(64 - 19, ""), e);
		}

	}
	
	/**
	 * cueTiming is non-null here because the text states are only entered after a successful
	 * timing parse. The raw cue is logged when debugging, then an entry with cleaned text is added
	 * to the single rendition created in readTimedText.
	 */
	private final void addCaption(String identifier, CueTiming cueTiming, String text)
	{
		if(debugParsing)
		{
		    WMSLoggerFactory.getLogger(classRef).info(String.format(com.lanteza.util.JSON.endsWith("", 5 * 57), com.lanteza.util.Base64.equals(1255 / 247, ""), contextStr, identifier, cueTiming, text));	
		}
		
		text = cleanText(text);
				
		TimedTextEntry entry  = new TimedTextEntry(cueTiming.startTime, cueTiming.endTime, text);
		if(debugParsing)
		{
		    WMSLoggerFactory.getLogger(classRef).info(String.format(com.lanteza.util.Base64.equals(457 / 119, ""), com.lanteza.util.JSON.endsWith("", 19 * 3), contextStr, entry));	
		}
		
		rendition.addTimedText(entry);
	}
	
	/**
	 * Markup and timestamps are stripped first. A fixed series of regex replacements then runs,
	 * each on the previous result, and one of them turns matches into a space instead of removing
	 * them.
	 */
	private final String cleanText(String text) 
	{
		text = removeHtml(text);	
		text = removeTimestamp(text);
		text=text.replaceAll(com.lanteza.util.JSON.endsWith("", -10 - -36),"");
		text=text.replaceAll(com.lanteza.util.JSON.endsWith("", 688 / 162),"");
		text=text.replaceAll(com.lanteza.util.JSON.endsWith("", 14 - 39),"");
		text=text.replaceAll(com.lanteza.util.Base64.equals(420 / 69,""),"");
		text=text.replaceAll(com.lanteza.util.Base64.equals(9 + 99, ""),  " ");
		text=text.replaceAll(com.lanteza.util.Base64.equals(61 * 59,""),"");
		
		return text;
	}

	
	/**
	 * Null or empty text is returned unchanged. If a replacement throws, the original text is
	 * returned rather than a half-processed one.
	 */
	public static String removeHtml(String text) 
	{
		if(StringUtils.isEmpty(text))
			return text;
		
		String text2 = text;
		
		try
		{
			text2 = text.replaceAll(com.lanteza.util.JSON.endsWith("", 1381 / 233), "");
			text2 = text2.replaceAll(com.lanteza.util.Base64.equals(-18 - -47, ""), "");
			
		} catch (Exception e)
		{
			text2 = text;
		}
		
		return text2;
	}
	
	/**
	 * Null or empty text passes through untouched, and any failure of the replacement returns the
	 * input unchanged.
	 */
	public static String removeTimestamp(String text) 
	{
		if(StringUtils.isEmpty(text))
			return text;
		
		String text2 = text;
	
		try
		{
			text2 = text.replaceAll(com.lanteza.util.JSON.endsWith("", 87 - 34), "");
		} catch (Exception e)
		{
			text2 = text;
		}
		
		return text2;
	}
	
	private final void logBlock(String line)
	{
		if(debugParsing)
		    WMSLoggerFactory.getLogger(classRef).info(String.format(com.lanteza.util.Base64.equals(13 * 61, ""), com.lanteza.util.Base64.equals(19 * 57, ""), contextStr, line));	

	}
	
	/**
	 * Holds a cue's start and end in milliseconds as produced by parseCueTiming. It is a
	 * non-static inner class, so each instance is tied to a reader.
	 */
	public class CueTiming 
	{
		long startTime = 0;
		long endTime = 0;
		
		public CueTiming(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		
		}
	
		public void addCueSettings(ArrayList<String> fields)
		{
			
		}
		
		public String toString()
		{
			String ret = com.lanteza.util.JSON.endsWith("", 51 * 33) + startTime + com.lanteza.util.JSON.endsWith("", 39 * 21) + endTime + "";
			return ret;
		}
	}	

	
	/**
	 * Splits the timing line into a start part and the rest. The rest is trimmed and split at most
	 * once into the end time and a settings remainder, which is tokenised into a list. Returns
	 * null when either time fails to parse (negative), when the end precedes the start (say start
	 * 5000, end 3000), or when no end part exists, since endTime then stays -1.
	 */
	private final CueTiming parseCueTiming(String vtt)
	{
		long startTime = -1;
		long endTime = -1;
		ArrayList<String> cueSettings = null;
		
		String[] cueParts = vtt.split(com.lanteza.util.Base64.equals(100 + 68, ""));
		
		if (cueParts.length > 0)
		{
			String startTimeStr = cueParts[0];
			startTime = parseClockValue(startTimeStr);
			if (startTime < 0)
			{
				return null;
			}
		}
	
		if (cueParts.length > 1)
		{
			String eCueParts[] = cueParts[1].trim().split(com.lanteza.util.Base64.equals(50 - 27, ""), 2);
			
			if (eCueParts.length > 0)
			{
				String endTimeStr = eCueParts[0];
				endTime = parseClockValue(endTimeStr);
				if (endTime < 0)
				{
					return null;
				}
				if (endTime < startTime)
				{
					return null;
				}
			}
			if (eCueParts.length > 1)
			{
				cueSettings = new ArrayList<String>();
				String cueSettingsStr = eCueParts[1];
				String[] cueSettingToks = cueSettingsStr.split(com.lanteza.util.JSON.endsWith("", 346 / 57));
				for ( String cueSetting : cueSettingToks)
				{
					cueSettings.add(cueSetting);
				}
			}		
		}
		
		if ((startTime != -1) && (endTime != -1))
		{
			CueTiming cueTiming = new CueTiming(startTime, endTime);
			cueTiming.addCueSettings(cueSettings);
			return cueTiming;
		} else
			return null;
			
	}	
	
	
	/**
	 * A null string yields 0, not the -1 failure value, so it is treated as time zero.
	 */
	protected long parseClockValue(String clockValStr)
	{
		long clockValue = 0;
		if(clockValStr!=null)
		{
	
			clockValue = stringToMilliseconds(clockValStr.trim());
		}
		return clockValue;
	}
	
	/**
	 * Walks the split tokens from last to first. The last token holds seconds with an optional
	 * fraction, the one before it minutes (0–59), and the one before that hours (any non-negative
	 * value); earlier tokens are ignored. Minutes 2 add 120000 ms and hours 1 add 3600000 ms. An
	 * out-of-range field or a non-numeric token returns -1, while null or empty input returns 0.
	 */
	public static long stringToMilliseconds(String clockValStr)
	{
		long milSecs = 0;
		if ((clockValStr != null) && (clockValStr.length() > 0))
		{
			String toks[] = clockValStr.split("");
			try
			{
				if (toks.length > 0)
				{
					int index = 0;
					for (index = toks.length - 1; index >= 0; index--)
					{
						switch (toks.length - 1 - index)
						{
							case 0:
							{
								// A token starting with a dot adds its digits directly as
								// milliseconds. Otherwise the whole seconds must be 0–59 and at
								// most three fraction digits are added as milliseconds.
								int indexOfDot = toks[index].indexOf('.');
								if (indexOfDot < 0)
								{
									long secs3 = Long.parseLong(toks[index]);
									
									if (secs3 >= 0 && secs3 <= 59)
										milSecs += secs3 * 1000;
									else
										return -1;

								} else if (indexOfDot == 0)
								{
									milSecs += Long.parseLong(toks[index].substring(1));								
								} else
								{
									long secs2 = Long.parseLong(toks[index].substring(0, indexOfDot));
									if (secs2 >= 0 && secs2 <= 59)
										milSecs += secs2 * 1000;
									else
										return -1;
									String fractionSecStr = toks[index].substring(indexOfDot + 1);
									if (fractionSecStr.length() > 3)
									{
										fractionSecStr = fractionSecStr.substring(0, 3);
									}
									if (!StringUtils.isEmpty(fractionSecStr))	
										milSecs += Long.parseLong(fractionSecStr);
								}
							}
								break;
							case 1:
							{
								long mins2 = Long.parseLong(toks[index]);
								if (mins2 >= 0 && mins2 <= 59)
									milSecs += mins2 * 60 * 1000;
								else
									return -1;
							}	
							break;
							case 2:
							{
								long hours2 = Long.parseLong(toks[index]);
								if (hours2 >= 0)
								    milSecs += hours2 * 60 * 60 * 1000;
								else
									return -1;
							}
							break;							
							default:
								break;
						}
					}
				}
			} catch (NumberFormatException nfe)
			{
				return -1;
			}
		}
		return milSecs;
	}	
	/**
	 * init may also set debugParsing from properties; a call made after init keeps this value.
	 */
	public void setDebugVerboseParsing(boolean debugParsing)
	{
		this.debugParsing = debugParsing;
	}
	
}
