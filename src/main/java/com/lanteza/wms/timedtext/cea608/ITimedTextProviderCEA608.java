package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

// a timed text provider that delivers its captions as CEA-608 commands
public interface ITimedTextProviderCEA608
{
	TimedTextRepresentation getTimedTextRepresentation();
	TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime);
}
