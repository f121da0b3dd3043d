/*
 * Contract for a caption source that returns WebVTT data for a language between start and end
 * times.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	TimedTextRepresentation getTimedTextRepresentation();
	TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
}
