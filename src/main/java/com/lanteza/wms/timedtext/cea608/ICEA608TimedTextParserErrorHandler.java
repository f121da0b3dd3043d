/*
 * Receives error and warning messages from a CEA-608 to timed text converter, together with that
 * converter.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	void handleParserError(CEA608ToTimedTextConverter converter, String message);
	void handleParserWarning(CEA608ToTimedTextConverter converter, String message);
}
