/*
 * Callback that receives newly decoded caption entries or XDS commands, together with the decoder
 * that produced them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> entryList);
	void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands);
}
