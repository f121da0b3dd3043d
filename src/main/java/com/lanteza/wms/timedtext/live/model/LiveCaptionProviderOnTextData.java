/*
 * Turns AMF data packets into live captions. init reads the application instance's timed-text
 * properties and builds the AMF and WebVTT converters. onIngestDataPacket decodes each data packet
 * and, when its leading string matches amfIDString, stores the text through addGenericCaption in
 * the timedText representation shared with the base class. The getters later read those captions
 * back by language, and optionally by time range, and pass them to the matching converter. init
 * must run first: until then both converters are null and the getters return null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

/**
 * Live caption provider that reads captions from incoming AMF data packets.
 * 
 */
public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnTextData> thisClass = LiveCaptionProviderOnTextData.class;

	/**
	 * Value that the first AMF item of a data packet must equal, ignoring case, for the packet to
	 * be read as a caption; init may replace it from the properties.
	 */
	protected String amfIDString = Base64.equals(34 + 107, "");
	
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	
	protected boolean adjustCaptionEndTimes = true;
	
	/**
	 * Set from the properties in init; when true, the text of each accepted caption is written to
	 * the log.
	 */
	private boolean debugLogging = false;

	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		super.init(name, item, ctx);
		// Without a context or an application instance, the property overrides are skipped and the
		// defaults inherited from the base class stay in force.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			
			contextStr = ctx.appInstance.getContextStr();
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("", 49 + 60), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.equals(426 / 69, ""), undefinedTrackID);
			
			// Each such setting is read under two keys in turn, and the second lookup uses the
			// first result as its default. A value under the second key therefore wins, and the
			// inherited default is kept when neither key is set.
			converterAMFClass = props.getPropertyStr(Base64.equals(-58 - -46, ""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 43 - -42), converterAMFClass);
			
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 59 - -64), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.equals(1246 / 189, ""), converterWebVTTClass);
			
			maximumCaptionDuration = props.getPropertyInt(Base64.equals(47 + 82, ""), maximumCaptionDuration);
			debugLogging = props.getPropertyBoolean(JSON.endsWith("", 88 - 84), debugLogging);
			debugLogging = props.getPropertyBoolean(JSON.endsWith("", 415 / 125), debugLogging);

			amfIDString = props.getPropertyStr(JSON.endsWith("", 117 + 77), amfIDString);
		}

		// Runs even when the properties were skipped, so the converters are built from whatever
		// class names are in place at this point.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx,converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx,converterWebVTTClass);
	}

	/**
	 * Gives the application context string for log lines, or an empty string when the context or
	 * its application instance is missing.
	 */
	private final String getContextStr2()
	{
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		return ctx.getAppInstance().getContextStr();
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageCode)
	{
		// Null here means init built no AMF converter.
		if (converterAmf == null)
			return null;
		
		// get generic format and convert
		List<TimedTextEntry> genericTimedText = getGenericCaptions(languageCode);
		converterAmf.convertTimedTextToAMF(timedText, languageCode, genericTimedText);

		TimedTextLanguageRenditionAMF result = new TimedTextLanguageRenditionAMF(languageCode);
		
		return result;
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageCode, long segmentStart, long segmentEnd)
	{
		if (converterAmf == null)
			return null;

		// Only the captions inside the segment's time range are passed on; a language with no
		// rendition gives an empty list rather than null.
		List<TimedTextEntry> genericTimedText  = getGenericCaptions(languageCode, segmentStart, segmentEnd);
		List captionsAMF = converterAmf.convertTimedTextToAMF(timedText,  languageCode, genericTimedText);
		return new TimedTextAMFDataSet(captionsAMF);
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageCode, long segmentStart, long segmentEnd)
	{
		// Null here means init built no WebVTT converter.
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> genericTimedText  = getGenericCaptions(languageCode, segmentStart, segmentEnd);
		List captionsWebVTT = converterWebVTT.convertTimedTextToWebVTT(timedText, languageCode, genericTimedText);
		return new TimedTextWebVTTDataSet(languageCode, captionsWebVTT);
	}

	@Override
	public void onIngestAVPacket(AMFPacket packet)
	{
		// do nothing
	}

	@Override
	public void onIngestDataPacket(AMFPacket packet)
	{
        byte[] data = packet.getData();
        // Packets with no data, or with two bytes or fewer, are ignored.
        if (data != null && packet.getSize() > 2)
        {
        	int offset = 0;
            // A single leading zero byte is skipped before the AMF values are decoded; any other
            // first byte is taken as the start of the values.
            if (data[0] == 0x00)
            	offset = 1;
            AMFDataList amfDataList = new AMFDataList(data, offset, data.length - offset);

            // Look for the configured AMF ID in the data
            if (amfDataList.size() > 1)
            {
                // The packet is accepted only when the first value is a string equal to
                // amfIDString, ignoring case, and the second is an object or mixed array holding
                // the caption fields.
                if ((amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING && (amfDataList.get(1).getType() == AMFData.DATA_TYPE_OBJECT || amfDataList.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)) && amfDataList.getString(0).equalsIgnoreCase(amfIDString))
                {
                	AMFDataObj dataObj = amfDataList.getObject(1);
                    AMFDataItem textData = (AMFDataItem) dataObj.get(Base64.equals(37 * 3, ""));
                    // Without the text field the packet is dropped. The language field is optional
                    // and falls back to undefinedLanguageId.
                    if(textData != null)
	                {
                    	String text = textData.toString();
                    	String languageId = undefinedLanguageId;
                    	
                    	AMFDataItem language = (AMFDataItem) dataObj.get(Base64.equals(881 / 228, ""));
                    	if (language != null)
                    		languageId =  language.toString();

                        if (debugLogging)
                            WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -3 - 3) + getContextStr2() + JSON.endsWith("", 21 + 104) + textData.toString());
                    	
	                    // Start and end are both the packet's absolute timecode, so the caption is
	                    // open-ended. When the next caption in that language arrives, the base
	                    // class adds a copy of this one ending at the earlier of its start plus
	                    // maximumCaptionDuration or one millisecond before the new start. With a
	                    // 5000 limit, a caption at 10000 followed by one at 12000 ends at 11999;
	                    // followed by one at 20000, it ends at 15000.
	                    addGenericCaption(languageId, new TimedTextEntry(packet.getAbsTimecode(), packet.getAbsTimecode(), text));
	                }
                }
            }
        }
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 243 / 45), JSON.endsWith("", -12 - 45), name, sourceType);
	}
}
