/*
 * Turns timed text caption entries into arrays of CEA-608 caption commands, one array per entry,
 * and adds a two-command clearing caption in every gap between entries and after the last one.
 * init can override color, line width and character set from the application's timed text
 * properties. Each entry's text is split on HTML breaks, stripped of HTML and wrapped to
 * charsPerLine. countCommandBytes then sizes the command array that buildCommands fills. Both
 * passes encode each character through encodeChar with the same arguments, so the counted bytes
 * match the slots that are filled.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	
	public static final int DEFAULT_COLOR = 0;
	
	/**
	 * Indexes every control-code table in ClosedCaptionCEA608Utils, so it must be a valid index
	 * there; setChannel does not check it.
	 */
	protected int channel = 0;
	/**
	 * Wrap width handed to breakTextIntoLines when an entry's text is split into lines.
	 */
	protected int charsPerLine = 31;
	/**
	 * Row index into COL0_LOWBYTE, combined with the channel's COL0_HIBYTE entry to form each row
	 * preamble.
	 */
	protected int color = DEFAULT_COLOR;
	protected String characterSet = JSON.endsWith("", 1002 / 213);
	
	protected ITimedTextContext timedTextReaderContext = null;
	
	
	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		// Stored before the try so the context is kept even if reading properties fails;
		// convertTextCaptionsToCEA608 uses it to find the conversion context.
		this.timedTextReaderContext = timedTextReaderContext;
		try
		{
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties timedTextProps = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				// Each lookup falls back to the field's current value, so a missing property keeps
				// the default or whatever a setter put there.
				color = timedTextProps.getPropertyInt(JSON.endsWith("", 9 * 49), color);
				charsPerLine = timedTextProps.getPropertyInt(JSON.endsWith("", 21 * 49), charsPerLine);
				characterSet = timedTextProps.getPropertyStr(JSON.endsWith("", 25 * 13), characterSet);
			}
		}
		catch(Exception e)
		{
			// The failure is only logged; values already read before the exception stay in effect.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(-19 - 45, ""), Base64.equals(41 - -19, ""), e.getMessage()),e);
		}
	}
	
	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}
	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String language, List<TimedTextEntry> timedTextList)
	{
		List<TimedTextCEA608> cea608TimedTextList = new ArrayList<TimedTextCEA608>();
		
		if (timedTextList == null || timedTextList.isEmpty())
			return cea608TimedTextList;

		// -1 means no entry has been seen yet, so no clearing caption is put before the first
		// entry.
		long lastEndTime = -1;
		
		for(TimedTextEntry timedText : timedTextList)
		{
			// A clearing caption goes in only when there is a real gap: if one entry ends at 5000
			// and the next starts at 6000, one is added at 5000. Touching or overlapping entries
			// get none.
			if (lastEndTime != -1 && lastEndTime < timedText.getStartTime())
				cea608TimedTextList.add(createEmptyCaption(lastEndTime));
			TimedTextCEA608 timedTextCEA608 = convertEntry(getCaptionConversionContext(timedTextReaderContext), timedText);
			cea608TimedTextList.add(timedTextCEA608);
			lastEndTime = timedText.getEndTime();
		}
		// Closes the list with a clear at the last entry's end time so the final caption does not
		// stay on screen.
		cea608TimedTextList.add(createEmptyCaption(lastEndTime));
		
		return cea608TimedTextList;
	}
	
	
	/**
	 * Walks context, then application instance, then vhost; a null at any step yields a null
	 * conversion context, which is passed on to the character encoder.
	 */
	private final CEACaptionConversionContext getCaptionConversionContext(ITimedTextContext context)
	{
		if (context == null)
			return null;
		
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		
		return vhost.getCEACaptionConversionContext();
	}
	
    private final TimedTextCEA608 convertEntry(CEACaptionConversionContext conversionContext, TimedTextEntry entry)
	{
		
		List<String> formattedText = splitIntoLines(entry.getText());
		
		// Every command here is stamped with time 0; the entry's timing is carried by the
		// TimedTextCEA608 start and end times.
		CEA608Command[] commands = buildCommands(conversionContext, formattedText, characterSet, channel, (short)0);
		
		if(ArrayUtils.isEmpty(commands)) 
			return null;
		
		return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(),commands);
       
	}
	
	private final List<String> splitIntoLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		
		for(String line: TimedTextConversionUtils.breakOnHtmlBreaks(text))
		{
			line = TimedTextConversionUtils.removeHtml(line);
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(line, this.charsPerLine));		
		}
		
		return lines;
	}
	
	/**
	 * Zero-length caption (start equals end) made of the channel's ENM code followed by its EDM
	 * code.
	 */
	private final TimedTextCEA608 createEmptyCaption(long time)
	{
		CEA608Command[] commands = new CEA608Command[2];
		
		commands[0] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		
		return new TimedTextCEA608(time, time, commands);
	}

	/**
	 * Layout is ENM, RCL and a row-0 preamble, then for each line a row preamble, a BAS code and
	 * the line's packed text, then EDM and EOC. If each character encodes to one byte, lines "HI"
	 * and "YOU" count 2 and 4 bytes (3 padded to 4), which gives 3 + 4 + 3 + 2 = 12 commands.
	 */
	private final CEA608Command[] buildCommands(CEACaptionConversionContext conversionContext, List<String> lines, String lang, int channel, short captionTime)
	{
		CEA608Command[] commands = null;
		
		// Every line is padded to an even byte count, so bytes/2 is exactly the number of text
		// commands.
		int bytes = countCommandBytes(conversionContext, lines, lang, channel);
		
		int i = 0;
		int j = 0;
		int commandHeaderCount = 1+1+1;
		int commandTrailerCount = 1+1;
		int commandBodyCount = lines.size() * 2;
		
		int commandCount = commandHeaderCount + commandBodyCount + (bytes/2) + commandTrailerCount;
		
		commands = new CEA608Command[commandCount];
		
		commands[i++] = new CEA608Command(captionTime, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[i++] = new CEA608Command(captionTime, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		
		commands[i++] = new CEA608Command(captionTime, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][j] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][j]));
		
		// lines are placed at the bottom of the 15 available rows
		int ln = 15 - lines.size();
		// Together with the loop limit of 15 this keeps ln+j within 0..14; two lines give ln = 13,
		// so they land on rows 13 and 14.
		if(ln < 0) ln = 0;
		
		for (j = 0; j < Math.min(lines.size(), 15); j++)
		{
				
			commands[i++] = new CEA608Command(captionTime, (short)(0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][ln+j] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][ln+j])));
			commands[i++] = new CEA608Command(captionTime, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel]);
			
			String txt = lines.get(j);
			
			int bytesOnLine = 0;
			
			// two bytes are packed into each command; a control byte always starts a new command
			for (int k = 0; k < txt.length(); k++)
			{
				byte[] out = encodeChar(conversionContext, txt, k, lang, channel);

				for (int l = 0; l < out.length; l++)
				{
					// A byte below 0x20 must start its own command, so when the current command
					// already holds one byte, its low half is padded with 0x80 and the next
					// command is begun.
					if ((out[l]& 0xff ) < 0x20 && bytesOnLine%2 > 0)
					{
						commands[i].command = (short) (commands[i].command | 0x80);
						bytesOnLine++;
						i++;
					}
					
					// Second half of a pair: the byte is ORed into the low half of the pending
					// command and the index moves on.
					if (bytesOnLine%2 > 0)
					{
						commands[i].command = (short) (commands[i].command | out[l]);
						bytesOnLine++;
						i++;
					}
					else
					{
						// First half of a pair: the byte is shifted into the high half, and i does
						// not advance until the second byte or padding fills the command.
						commands[i] = new CEA608Command((short)0, (short)out[l]);
						bytesOnLine++;
						commands[i].command = (short) ((int)commands[i].command << 8); 
					}
				}
			}
			
			
			// An odd line ends with a half-filled command, so it is padded with 0x80;
			// countCommandBytes rounds up the same way.
			if (bytesOnLine%2 > 0)
			{
				commands[i].command = (short) (commands[i].command | 0x80);
				i++;
			}

		}

		commands[i++] = new CEA608Command(captionTime, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[i++] = new CEA608Command(captionTime, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);

		
		return commands;

	}
	
	/**
	 * Can return several bytes for one character, which is why both passes loop over its output.
	 */
	private final byte[] encodeChar(CEACaptionConversionContext conversionContext, String utf8String, int pos, String charsetName, int channel)
	{
		byte[] out = ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, utf8String, pos, charsetName, channel);
		return out;
	}
	
	/**
	 * Mirrors the packing in buildCommands without building anything. For encoded bytes 0x41,
	 * 0x11, 0x42: 0x41 makes 1; 0x11 is a control byte at an odd count, so it pads to 2 and then
	 * makes 3; 0x42 makes 4, which is two commands.
	 */
	private final int countCommandBytes(CEACaptionConversionContext conversionContext, List<String> lines, String lang, int channel)
	{
		int len = 0;
		
		for (int i = 0; i < lines.size(); i++)
		{
			String txt = lines.get(i);
			
			int bytesOnLine = 0;

			for (int j = 0; j < txt.length(); j++)
			{			
				byte[] out = encodeChar(conversionContext, txt, j, lang, channel);
			
				for (int k = 0; k < out.length; k++)
				{
					if ((out[k]& 0xff ) < 0x20 && bytesOnLine%2 > 0)
					{
						bytesOnLine++;
					}
					
					bytesOnLine++;
				}
			}
			if (bytesOnLine%2 > 0)
			{
				bytesOnLine++;
			}
			
			len += bytesOnLine;
		}
		
		return len;
	}
	
}
