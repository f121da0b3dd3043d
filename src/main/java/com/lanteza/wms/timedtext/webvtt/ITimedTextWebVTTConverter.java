/*
 * Converts one language's timed text entries of a representation into WebVTT items; init supplies
 * the context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextWebVTTConverter
{
	List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation representation, String languageID, List<TimedTextEntry> timedTextList);
	void init(ITimedTextContext ctx);
}
