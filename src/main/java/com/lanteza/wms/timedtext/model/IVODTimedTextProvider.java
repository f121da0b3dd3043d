/*
 * Contract for one named VOD caption source of a media reader. It reports whether it can provide
 * captions and in which languages, indexes its timed text, and returns CEA-608 data for a language
 * and time range.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	boolean canProvideTimedText();
	TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime);
	String getName();
	List<String> getSupportedLanguageIDs();
	void indexTimedText();
	void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	boolean supportsInterface(Class<?> cls);
	boolean supportsLanguage(String lang);
}
