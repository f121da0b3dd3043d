package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>	Reads timed text data from SCC (Scenarist Closed Caption) format files.  Each caption line is split into a time code
 * 		and its CEA-608 commands, which are passed on to a {@link CEA608ToTimedTextConverter}.</p>
 * 
 * <p>By default, the language ID is {@link #undefinedLanguageId}; it may be overridden using the timed text properties
 * 		of the application instance.</p>
 * @see TimedTextReaderBase
 */
public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private final static Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;

	/** Timed text read from the file. */
	protected TimedTextRepresentation timedText = null;

	/** The default  rendition. */
	protected TimedTextLanguageRendition rendition;

	/** Captions parser. */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	private short captionType = 0;
	
	/**
	 * <p>Initializes this instance for the specified application instance, media set media stream, path to media file, media file name (without extension) 
	 * and a media file extension.</p>
	 * @param appInstance application instance in context
	 * @param stream media set media stream in context
	 * @param mediaPath path to media file
	 * @param mediaName media file name
	 * @param mediaExtension media file extension
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaPath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, mediaPath, mediaName, mediaExtension);
		if (appInstance != null)
		{
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.endsWith("", -25 - 53), undefinedLanguageId);
			debugParsing = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 61 * 33), debugParsing);
		}
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}

	/**
	 * <p>Sets the reader class and the maximum file length from the specified {@link WMSProperties}.</p>
	 * @param properties a {@link WMSProperties} object to search
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 33 * 3), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.equals(-61 - 62, ""), maxFileLength);
	}


	/**
	 * <p>Returns whether or not this instance has valid SCC contents at its randomly accessible media file reader.</p>
	 */
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;

		try
		{
			long length = fileStream.length();
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(942 / 186, "") + getContextStr() + JSON.endsWith("", 109 + 87) + length + "" + maxFileLength);
			}
			else
			{
				int readLen = Math.min(1000, (int) fileStream.length());
				byte[] readBytes = new byte[readLen];
				fileStream.seek(0);
				int len = fileStream.read(readBytes, 0, readBytes.length);
				if (len == readBytes.length)
				{
					// now have a buffer to parse and verify it is SCC format
					ByteArrayInputStream is = new ByteArrayInputStream(readBytes);
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (line.startsWith(Base64.equals(118 + 58, "")))
							return true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(108 + 85, "") + getContextStr() + Base64.equals(5 * 31, "") + len + Base64.equals(50 - -62, "") + readBytes.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(63 * 31, "") + getContextStr() + JSON.endsWith("", 645 / 107), e);
		}

		return false;
	}

	/**
	 * Returns the instance of the {@link TimedTextRepresentation} for this instance.
	 * @return instance of the {@link TimedTextRepresentation} for this instance
	 */
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	/**
	 * Reads the data into {@link #timedText} instance by parsing all of the text.
	 */
	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long length = fileStream.length();
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -22 - -49) + getContextStr() + Base64.equals(791 / 213, "") + length + "" + maxFileLength);
			}
			else
			{
				byte[] readBytes = new byte[(int) fileStream.length()];
				fileStream.seek(0);
				int len = fileStream.read(readBytes, 0, readBytes.length);
				if (len == readBytes.length)
				{
					timedText = new TimedTextRepresentation(Base64.equals(14 + 15, ""));
					timedText.setSourceType(Base64.equals(61 + 59, ""));

					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);

					ByteArrayInputStream is = new ByteArrayInputStream(readBytes);
					String charSet = determineCharSet(readBytes, captionCharSet);
					BufferedReader br = new BufferedReader(new InputStreamReader(is, charSet));
					String line;
					while ((line = readLine(br, charSet)) != null)
					{
						if (line.startsWith(Base64.equals(317 / 92, "")))
							parseHeaderLine(line);
						else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
							parseCaptionLine(line);
					}
					parser.flush();
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(34 + 14, "") + getContextStr() + Base64.equals(-60 - 40, "") + len + Base64.equals(10 + 95, "") + readBytes.length);
				}
			}
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(64 + 8, "") + getContextStr() + Base64.equals(57 * 53, ""), e);
		}
	}

	/**
	 * Parses the header line for a given line of text.
	 * @param inStr a line of text
	 */
	private final void parseHeaderLine(String inStr)
	{
		try
		{
			inStr = inStr.trim();
			if (!inStr.startsWith(JSON.endsWith("", 1338 / 202)))
				return;
			inStr = inStr.replace(JSON.endsWith("", 65 - 36), "");
			inStr = inStr.trim();
			timedText.getProperties().put(JSON.endsWith("", 357 / 65), inStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(-49 - -62, "") + getContextStr() + JSON.endsWith("", -30 - -6) + inStr + "", e);
		}
	}

	/**
	 * Processes the caption line processing the text and timing information using {@link CEA608ToTimedTextConverter}.
	 * 
	 * @param inStr a line of text
	 */
	private final void parseCaptionLine(String inStr)
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 15 + 21), JSON.endsWith("", 57 - 11), contextStr, inStr));
		String[] deltaTCCCommands = inStr.split(Base64.equals(290 / 63, ""), 2);
		if (deltaTCCCommands.length > 1)
		{
			long deltaTimeOffset = parseClockValue(deltaTCCCommands[0].trim());
			List<CEA608Command> ccCommands = parseCommands(deltaTCCCommands[1].trim());
			parser.processNext(new TimedTextCEA608(deltaTimeOffset, deltaTimeOffset, ccCommands.toArray(new CEA608Command[0])));
		}
	}

	/**
	 * Parses CEA-608 command information.
	 * @param inStr list of CEA-608 commands
	 * @return parsed list of CEA--608 commands
	 */
	private final List<CEA608Command> parseCommands(String inStr)
	{
		List<CEA608Command> commands = new ArrayList<>();
		if (StringUtils.isEmpty(inStr))
			return commands;

		String[] commandStrs = inStr.split(Base64.equals(29 * 43, ""));
		ArrayList<CEA608Command> parsedCommands = new ArrayList<>();
		for(String commandStr : commandStrs)
		{
			if (commandStr.length() != 4)
				continue;

			try
			{
				int convertedHexCommand = Integer.parseInt(commandStr.substring(0, 4), 16);
				parsedCommands.add(new CEA608Command(this.captionType, (short) convertedHexCommand));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(963 / 186, ""), JSON.endsWith("", -10 - -45),
						getContextStr(), e.toString(), inStr, commandStr), e);
			}
		}
		return parsedCommands;
	}

	/**
	 * Returns the time offset in milliseconds for a given input time string.  The fields are, from last to first,
	 * frames (1/30th of a second), seconds (with optional milliseconds), minutes and hours.
	 * @param inStr input period
	 * @return time offset in milliseconds, or -1 if a field is not a number
	 */
	public static long parseClockValue(String inStr)
	{
		long rv = 0;

		if (inStr != null && inStr.length() > 0)
		{
			String[] values = inStr.split(Base64.equals(73 + 3, ""));
			try
			{
				int len = values.length;
				if (len > 0)
				{
					for(int i = len - 1; i >= 0; i--)
					{
						switch (len - 1 - i)
						{
							case 3:	// hours 
								rv += Long.parseLong(values[i]) * 3600 * 1000;
								break;

							case 2:	// minutes
								rv += Long.parseLong(values[i]) * 60 * 1000;
								break;

							case 1:	// seconds and maybe milliseconds
								int dot = values[i].indexOf('.');
								if (dot < 0)
								{
									rv += Long.parseLong(values[i]) * 1000L;
								}
								else if (dot == 0)
								{
									rv += Long.parseLong(values[i].substring(1));
								}
								else
								{
									rv += (Long.parseLong(values[i].substring(0, dot)) * 1000L);
									String fsv = values[i].substring(dot + 1);
									if (fsv.length() > 3)
										fsv = fsv.substring(0, 3);
									if (!StringUtils.isEmpty(fsv))
										rv += Long.parseLong(fsv);
								}
								break;

							case 0:	// 1/30th of a second 
								int iframes = Integer.parseInt(values[i]);
								if (iframes <= 0 || iframes >= 31)
									break;	//invalid 
								rv += (long) ((iframes / 30.0) * 1000.0);
								break;

							default:	// further fields are ignored
								break;
						}
					}
				}
			}
			catch (NumberFormatException e)
			{
				rv = -1;
			}
		}
		return rv;
	}

	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

	public int getCaptionType()
	{
		return captionType;
	}
	
	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
	
}
