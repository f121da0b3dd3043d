/*
 * Turns one language's timed text entries from a representation into a list of CEA-608 caption
 * items; init supplies the context whose application instance applies.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String language, List<TimedTextEntry> timedTextList);
	void init(ITimedTextContext timedTextReaderContext);
}
