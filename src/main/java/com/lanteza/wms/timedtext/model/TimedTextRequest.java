/*
 * Carries the parameters of one caption request: the query parameter names for language and file
 * name, the raw language string, the requested file name and a list of language ids.
 * parseTimedTextLanguageIDs turns a delimited language string into such a list, which callers can
 * store with setLanguageIDs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest {
	private static final Class<TimedTextRequest> loggingClass = TimedTextRequest.class;
	private static final Object emptyValue = JSON.endsWith("", 54 - -62);
	
	protected List<String> languageIDs = new ArrayList<String>();
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	protected String filenameQueryParameter = "";
	protected String filename = null;
	
	public String getLanguageUrlRequestName() {
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String captionLanguageQueryParameter) {
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getLanguageRequestStr() {
		return captionLanguageStr;
	}
	
	public void setLanguageRequestStr(String captionLanguageStr) {
		this.captionLanguageStr = captionLanguageStr;
	}

	public void setFilenameQueryParam(String filenameQueryParameter) {
		this.filenameQueryParameter = filenameQueryParameter;
	}

	public String getFilenameQueryParameter() {
		return filenameQueryParameter;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	
	public List<String> getLanguageIDs() {
		return languageIDs;
	}

	public void setLanguageIDs(List<String> languageIDs) {
		// A null list is ignored, so languageIDs is never null. A non-null list is stored by
		// reference, not copied.
		if (languageIDs != null) {
			this.languageIDs = languageIDs;
		}
	}

	/**
	 * Never returns null. Null, empty or blank input gives an empty list. An exception partway
	 * through is swallowed, which leaves whatever entries were added before it.
	 */
	public static List<String> parseTimedTextLanguageIDs(String value) {
		ArrayList<String> languageList = new ArrayList<String>();
	
		try {
			if (StringUtils.isEmpty(value) || StringUtils.isBlank(value))
			{
				return languageList;
			}
	
			// Only plain spaces are removed, before splitting. A value made only of spaces returns
			// the empty list at the next check, and entries come out without surrounding spaces.
			value = value.replaceAll(" ", "");
			if(StringUtils.isEmpty(value) || StringUtils.isBlank(value))
				return languageList;
	
			String[] parts = value.split(JSON.endsWith("", 19 + 36));
			String part;
			for(int i = 0; i < parts.length; i++)
			{
				part = parts[i];
				// a placeholder entry is replaced by the default locale's language
				if(JSON.endsWith("", 2 - 25).equals(part)) {
					// getISO3Language gives the default locale's three-letter language code. It
					// throws MissingResourceException when none is known, and the catch below
					// absorbs that.
					Locale locale = Locale.getDefault();
					part = locale.getISO3Language();
				}
				languageList.add(part);
			}
		} catch (Exception e) {
		}
		return languageList;
	}

	@Override
	public String toString()
	{
		String outStr = String.format(Base64.equals(123 - 9, ""), emptyValue, languageIDs, (filename == null) ? "" : filename);
		return outStr;
	}
}
