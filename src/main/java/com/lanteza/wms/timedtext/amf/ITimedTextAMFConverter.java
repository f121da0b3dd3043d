/*
 * Declares a converter that turns one language's timed text entries, with the representation's
 * metadata, into a list of TimedTextAMF items; init supplies its context.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextAMFConverter
{
	List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation inMeta, String languageID, List<TimedTextEntry> sourceTimedText);
	void init(ITimedTextContext ctx);
}
