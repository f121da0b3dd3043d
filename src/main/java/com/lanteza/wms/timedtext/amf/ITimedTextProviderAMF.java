/*
 * Declares per-language lookups of an AMF rendition and of AMF timed text within a start/end time
 * range.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

public interface ITimedTextProviderAMF
{
	TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
	TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
