/*
 * Contract for a named live caption source. init binds it to its configuration item and stream
 * context, it takes ingested AV and data packets, and it keeps captions per language rendition,
 * purging those before a cutoff time.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.util.List;

public interface ILiveTimedTextProvider
{
	void addGenericCaption(String languageCode, TimedTextEntry entry);
	List<String> getExpectedLanguages();
	TimedTextLanguageRendition getLanguageRendition(String languageCode);
	String getName();
	String getSourceType();

	void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	void onIngestAVPacket(AMFPacket amfPacket);
	void onIngestDataPacket(AMFPacket amfPacket);
	void purgeCaptions(long cutoffTime);
	void setExpectedLanguages(List<String> expectedLanguages);
	boolean supportsInterface(Class<?> interfaceClass);
}
