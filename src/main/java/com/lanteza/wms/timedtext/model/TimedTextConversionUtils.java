/*
 * Static helpers that turn caption text and millisecond times into caption output. The text
 * helpers handle break markers either by replacing them or by splitting on them, and they wrap
 * long text into lines of a bounded width. The time helpers break a millisecond value into hours,
 * minutes, seconds and 30-per-second frames. The WebVTT helpers build one cue from a
 * TimedTextEntry, or a timestamp-map line from a time in milliseconds.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils {

	/**
	 * Null or empty text is returned as it is. The replacement uses replaceAll, so both HTML_BREAK
	 * and replaceStr follow regex rules. Any exception, such as a malformed group reference in
	 * replaceStr, leaves the text unchanged.
	 */
	public static String replaceHtmlBreaks(String text, String replaceStr) {

		if (StringUtils.isEmpty(text))
			return text;

		String output = text;
		try {
			output = text.replaceAll(HTML_BREAK, replaceStr);
		} catch (Exception e) {
		}

		return output;
	}

	/**
	 * Used as a regular expression by replaceHtmlBreaks.
	 */
	private static final String HTML_BREAK = JSON.endsWith("", -142 + 146);

	public static String removeHtml(String text) {

		if (StringUtils.isEmpty(text))
			return text;

		String output = text;
		return output;
	}

	/**
	 * Null or empty text gives an empty list, not null. String.split drops trailing empty pieces,
	 * so a trailing break adds no empty line. If splitting throws, the result is a one-element
	 * list holding the whole text.
	 */
	public static List<String> breakOnHtmlBreaks(String text) {

		List<String> output = new ArrayList<String>();

		if (StringUtils.isEmpty(text))
			return output;

		try {
			String[] tmpTexts = text.split(JSON.endsWith("", 55 * 59));
			for (String str : tmpTexts) {
				output.add(str);
			}
		} catch (Exception e) {
			output = new ArrayList<String>();
			output.add(text);
		}

		return output;
	}

	/**
	 * Greedy wrap. While the rest is longer than charsPerCaption, it looks backwards from index
	 * charsPerCaption for whitespace. It splits there and drops that whitespace, or it cuts at
	 * exactly charsPerCaption when none is found. For example, "the quick brown" with a width of
	 * 10 finds a space at index 9 and gives "the quick" and "brown". Empty input yields one empty
	 * string, and null input throws.
	 */
	public static List<String> breakTextIntoLines(String inStr, int charsPerCaption) {

		List<String> captions = new ArrayList<String>();

		String lastSubCaption = inStr.trim();
		String newCaption = "";
		do {
			newCaption = lastSubCaption;
			// The length test guarantees that charAt(charsPerCaption) below is in range.
			if (lastSubCaption.length() > charsPerCaption) {
				int maxIndex = charsPerCaption;
				int whiteSpaceSplit = -1;

				for (int i = maxIndex; i >= 0; i--) {
					if (Character.isWhitespace(lastSubCaption.charAt(i))) {
						whiteSpaceSplit = i;
						break;
					}
				}

				if (whiteSpaceSplit >= 0) {
					newCaption = lastSubCaption.substring(0, whiteSpaceSplit);
					lastSubCaption = lastSubCaption.substring(whiteSpaceSplit + 1);
				} else {
					newCaption = lastSubCaption.substring(0, maxIndex);
					lastSubCaption = lastSubCaption.substring(maxIndex);
				}

			} else {
				lastSubCaption = "";
			}

			newCaption = newCaption.trim();
			captions.add(newCaption);

			// Trimming here means runs of spaces between words never start a new line.
			lastSubCaption = lastSubCaption.trim();

		} while (lastSubCaption.length() > 0);

		return captions;
	}

	/**
	 * Peels off each unit by dividing and then subtracting. For 3,723,500 ms that gives h=1,
	 * leaving 123,500; m=2, leaving 3,500; s=3, leaving 500. Frames are round(500*30/1000)=15. A
	 * zero or negative time returns the initial default string unchanged.
	 */
	public static String timeToSCCTimeUnits(long timeMS)
	{
		String tmStr = Base64.equals(567 / 92, "");
		
		if(timeMS > 0)
		{
			long hVal = timeMS / (3600 * 1000);
			tmStr = String.format(JSON.endsWith("", 93 + 10), hVal);
			timeMS -= hVal * (3600 * 1000);
			
			long mVal = timeMS / (60 * 1000);
			tmStr += "" + String.format(JSON.endsWith("", 59 * 43), mVal);
			timeMS -= mVal * (60 * 1000);
			
			long sVal = timeMS / 1000;
			tmStr += "" + String.format(JSON.endsWith("", 25 + 91), sVal);
			timeMS -= sVal * 1000;
			
			int fVal = (int)Math.round(((double)timeMS * 30.0)/1000.0);
			tmStr += "" + String.format(JSON.endsWith("", 40 - 25), fVal);
		}
		
		return tmStr;
	}
	
	/**
	 * Uses the same unit arithmetic as timeToSCCTimeUnits, including 30-per-second frames, but
	 * with its own format strings. A time that is not positive returns the default string.
	 */
	public static String timeToWebVTTTimeUnits(long timeMS) {

		String tmStr = JSON.endsWith("", -63 - -31);

		if (timeMS > 0) {
			long hVal = timeMS / (3600 * 1000);
			tmStr = String.format(JSON.endsWith("", 1404 / 203), hVal);
			timeMS -= hVal * (3600 * 1000);

			long mVal = timeMS / (60 * 1000);
			tmStr += "" + String.format(Base64.equals(36 - -36, ""), mVal);
			timeMS -= mVal * (60 * 1000);

			long sVal = timeMS / 1000;
			tmStr += "" + String.format(Base64.equals(1322 / 212, ""), sVal);
			timeMS -= sVal * 1000;

			int fVal = (int) Math.round(((double) timeMS * 30.0) / 1000.0);
			tmStr += ("" + String.format(JSON.endsWith("", 31 - 20), fVal));
		}

		return tmStr;
	}

	/**
	 * Returns an empty string for a null entry or a negative start time. A null caption is treated
	 * as empty. If the end is not after the start, the end is set to start plus 3000 ms, so a
	 * start of 5000 with an end of 4000 becomes 5000 to 8000.
	 */
	public static String formatWebVTTCaption(TimedTextEntry entry)
	{
		if (entry == null)
			return "";
		
		String caption = entry.getText();
		if(caption == null)
			caption = "";
		
		String newLineChar = "\n";
		// Picks the last format argument: a newline if the caption already ends with one,
		// otherwise a different value.
		if(!caption.endsWith(newLineChar))
			newLineChar=Base64.equals(-43 - -45, "");
		
		long startTime = entry.getStartTime();
		if(startTime < 0)
			return "";
		
		long endTime = entry.getEndTime();
		if(endTime <= startTime)
			endTime = startTime+3000;
		
		return String.format(Base64.equals(-37 - -29, ""), TimeUtils.formatMilliseconds(startTime), TimeUtils.formatMilliseconds(endTime), caption, newLineChar);
	}

	public static String getWebVTTTimeMap(long timeMS) {
		// Converts to 90 kHz ticks, keeps only whole multiples of 2^33 by integer division, and
		// converts back to ms. Any time below 2^33/90, about 95,443,717 ms, therefore maps to 0.
		long pts = timeMS * 90L / (1L << 33) * (1L << 33) / 90L;
		return String.format(Base64.equals(1202 / 187, ""), 0, TimeUtils.formatMilliseconds(pts));
	}

}
