/*
 * Ingests live captions that arrive as AMF data packets on a stream and stores them as generic
 * caption entries, which can be served back as AMF or WebVTT. onIngestDataPacket parses each data
 * packet and sends one configured event name to handleCaptionInfo and another to
 * handleCaptionText. handleCaptionInfo either records a language for each track index or forwards
 * encoded caption bytes to a CEA-608 decoder that is created on first use. handleCaptionText
 * stores plain text for each track. Decoded captions and plain text both pass through
 * addGenericCaption and sendOnTextDataMessage, and onIngestAVPacket flushes the decoder once media
 * timecodes run past the last caption by the idle interval.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Live caption provider that ingests captions carried in AMF data packets.
 */

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> loggerClass = LiveCaptionProviderOnCaption.class;
	
	/**
	 * Event names compared with the first value of each data packet; init can replace either one
	 * from the timed-text properties.
	 */
	protected String onCaptionString=Base64.equals(523 / 102, "");
	protected String onCaptionInfoString=JSON.endsWith("", 695/155);
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected boolean debugIngestCaption = false;
	
	/**
	 * Language for each caption track index, filled by handleCaptionInfo and read by
	 * handleCaptionText; a repeated index overwrites its earlier language, and an index never
	 * announced falls back to undefinedLanguageId.
	 */
	private Map<Integer, String> languageByTrack = new HashMap<Integer, String>();
	
	/**
	 * Stays null until ingestCaption receives its first encoded caption and creates it, so
	 * flushDecoder does nothing before then.
	 */
	private CEA608LiveAMFDecoder decoder;
	
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	/**
	 * Defaults to the three-letter ISO code of the JVM's default locale; init may replace it from
	 * the properties.
	 */
	private String language = Locale.getDefault().getISO3Language();
	private int maxInfoMessages = 99;
	/**
	 * Stream time without caption data, in timecode units, after which onIngestAVPacket flushes
	 * the decoder; the value is also passed to the decoder itself.
	 */
	private int idleTimeToFlush = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Timecode of the latest encoded caption fed to the decoder, or -1 when no flush is pending.
	 */
	private long lastCaptionTimecode = -1;
	
	public LiveCaptionProviderOnCaption()
	{
		super();
	}

	@Override
	public void init(String name, LiveTimedTextProviderItem timedTextItem, TimedTextLiveContext ctx)
	{
		// The base class runs first, so the reads below use its values, such as
		// undefinedLanguageId and converterAMFClass, as fallbacks.
		super.init(name, timedTextItem, ctx);
		
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			
			// Caches the log context as the application context plus the stream name;
			// getLogContext then returns this cached value.
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += "" + ctx.streamName;
	    	
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("", 7*43), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(JSON.endsWith("", 742/126), undefinedTrackID);
			
			// Each setting is read with its current value as the default, so a missing key leaves
			// it unchanged; where two keys feed one field, the second read wins when both are set.
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 1061/152), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 45+2), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 119-45), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 447/105), converterWebVTTClass);
	    	
			maximumCaptionDuration = props.getPropertyInt(Base64.equals(39 - -54, ""), maximumCaptionDuration);
			
			onCaptionInfoString = props.getPropertyStr(Base64.equals(915 / 154, ""), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(JSON.endsWith("", 23 * 59), onCaptionString);

			language = props.getPropertyStr(JSON.endsWith("", 49*47), language);
						
			maxInfoMessages = props.getPropertyInt(Base64.equals(543 / 80, ""), maxInfoMessages);
			maximumWarnMessages = props.getPropertyInt(Base64.equals(25 * 9, ""), maximumWarnMessages);
			enableField1 = props.getPropertyBoolean(JSON.endsWith("", 31 - -38), enableField1);
			enableField2 = props.getPropertyBoolean(JSON.endsWith("", -38 - 46), enableField2);
			idleTimeToFlush = props.getPropertyInt(JSON.endsWith("", -62-36), idleTimeToFlush);
			debugIngestCaption = props.getPropertyBoolean(JSON.endsWith("", 39 * 39), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean(JSON.endsWith("", 120 - 25), debugIngestCaption);
			
			verboseLogging = props.getPropertyBoolean(Base64.equals(-2 - -33, ""), verboseLogging);
			log608AsSCC = props.getPropertyBoolean(JSON.endsWith("", 635/101), log608AsSCC);
			log608AsRaw = props.getPropertyBoolean(Base64.equals(41 * 33, ""), log608AsRaw);

			String logContext = String.format(JSON.endsWith("", 772 / 191), JSON.endsWith("", 59 * 33), ctx.appInstance.getContextStr());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 23 + 11), logContext, JSON.endsWith("", 60 + 83), language));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -63 - 7), logContext, Base64.equals(64 + 16, ""), maxInfoMessages));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-40 - 2, ""), logContext, JSON.endsWith("", 43 * 53), maximumWarnMessages));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 620 / 111), logContext, Base64.equals(37 - 16, ""), enableField1));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(6 - 0, ""), logContext, Base64.equals(54 + 77, ""), enableField2));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-51 - 22, ""), logContext, Base64.equals(46 + 58, ""), idleTimeToFlush));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(61 * 61, ""), logContext, Base64.equals(13 * 49, ""), verboseLogging));

		}

		// Runs whether or not any properties were read, so without an application instance the
		// converters use the base class's class names; a null converter makes the matching getter
		// return null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
			
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (converterAmf == null)
			return null;
	
		// Converts every stored caption for the language using the shared timedText object, then
		// returns a rendition that carries only the language id.
		List<TimedTextEntry> captions = getGenericCaptions(languageId);
		converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
		
		return new TimedTextLanguageRenditionAMF(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		if (converterAmf == null)
			return null;
		
		// Only captions between the start and end times are converted, together with the
		// provider's timedText.
		List<TimedTextEntry> captions = getGenericCaptions(languageId, startTime, endTime);
		List<com.lanteza.wms.timedtext.amf.TimedTextAMF> amfPackets = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
		
		return new TimedTextAMFDataSet(amfPackets);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> captions = getGenericCaptions(languageId, startTime, endTime);
		List<com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT> webVTTAtoms = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);
		
		return new TimedTextWebVTTDataSet(languageId, webVTTAtoms);
	}

	@Override
	public void onIngestDataPacket(AMFPacket amfPacket)
	{
		try
		{
			byte[] data = amfPacket.getData();
			int sz=amfPacket.getSize();
			// Packets that are null or two bytes or shorter are dropped before any parsing.
			if (data == null || sz <= 2)
				return;
			
			int ofs = 0;
			// A leading zero byte is skipped, so data starting 0x00 0x02 is parsed from offset 1
			// over the rest of the array.
			if (data[0] == 0)
				ofs++;
			
			AMFDataList dataList = new AMFDataList(data, ofs, data.length - ofs);
	    	// Needs at least two values, because the event name and its payload are read from
	    	// positions 0 and 1.
	    	if (dataList.size() > 1)
	    	{
	    		// accepted when the first value is a string (type 2) or the second value is an object (type 3)
	    		int type0=dataList.get(0).getType();
				int type1=dataList.get(1).getType();
			    if (type0 == 2 || type1 == 3)
			    {
			    	String onEvent = dataList.getString(0);			    	
					long timecode = amfPacket.getAbsTimecode();

					// The info name is checked first, so if both names were configured alike only
					// handleCaptionInfo would run; any other event name is ignored.
					if (onEvent.equals(onCaptionInfoString))
					{
						handleCaptionInfo(timecode, dataList);
					}
					else if (onEvent.equals(onCaptionString))
					{
						handleCaptionText(timecode, dataList);
					}
			    	
			    }
	    	}
	    	
		}
		catch (Exception e)
		{
			// Any parse failure is logged as a warning and only this packet is lost; later packets
			// are still processed.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 64 + 36), Base64.equals(47 * 59, ""), getLogContext()), e);
		}
	}

	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
		try {
			// No flush is pending until ingestCaption has fed the decoder, so audio and video
			// packets are ignored until then.
			if (lastCaptionTimecode == -1) {
				return;
			}
			
			long timecode = amfPacket.getAbsTimecode();
			// Example: with the default idleTimeToFlush of 250 and a last caption at 10000, the
			// first packet at 10250 or later flushes; resetting to -1 makes this happen once per
			// burst of captions.
			if (timecode >= lastCaptionTimecode + idleTimeToFlush) {
				if (verboseLogging) {
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.equals(25 * 47, ""), Base64.equals(19 - 3, ""), getLogContext(), timecode));
				}
				flushDecoder(timecode);
				
				lastCaptionTimecode = -1;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 61 * 11), JSON.endsWith("", -20 - -11), getLogContext()), e);
		}
	}
	
	protected CEA608LiveAMFDecoder createDecoder() {
		
		// Looks the stream up by name through ctx, so this needs a context with an application
		// instance; ingestCaption is its only caller.
		IMediaStream mediaStream = ctx.appInstance.getStreams().getStream(ctx.streamName);
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(mediaStream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlush);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			/**
			 * Not used.
			 */
			@Override
			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommand)
			{

			}
		
			
			
			/**
			 * Adds each decoded caption and sends its text to the stream.
			 */
			@Override
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
			{
			    if (captions != null && !captions.isEmpty())
					for (TimedTextEntry caption : captions) {
						// Decoded captions always use the undefined language and track id, because
						// decoder output is not matched to the track table built by
						// handleCaptionInfo.
						String captionLanguage = undefinedLanguageId;
						int captionTrackID = undefinedTrackID;
						
						if (verboseLogging) {
							WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 11 - 44), Base64.equals(54 - 45, ""), getLogContext(), caption.getStartTime(), captionTrackID, captionLanguage, caption.getText()));
						}
						addGenericCaption(captionLanguage, caption);
						// The stream is looked up again for each caption and is not reused from
						// createDecoder.
						IMediaStream mediaStream = ctx.appInstance.getStreams().getStream(ctx.streamName);
						sendOnTextDataMessage(mediaStream, captionLanguage, captionTrackID, caption.getText());
					}
			}
			
		});

		return decoder;
	}
	

	private final void ingestCaption(long timecode, AMFDataObj amfData)
	{
		try
		{
			// Both the priority item and the encoded data item must be present; if either is
			// missing the caption is dropped without a log entry, and a non-item value fails the
			// cast and is logged by the catch below.
			AMFDataItem priority = (AMFDataItem)amfData.get(Base64.equals(111 - 26, ""));
			AMFDataItem base64CaptionData = (AMFDataItem)amfData.get(JSON.endsWith("", 47*53));
			if (priority == null || base64CaptionData == null) {
				// Caption invalid
				return;
			}
			
			if (verboseLogging) {
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 5 * 53), Base64.equals(7 - 10, ""), getLogContext(), timecode, priority, base64CaptionData));
			}
			
			// The data item's string form is Base64-decoded into the raw bytes the CEA-608 decoder
			// parses.
			byte[] b = Base64.decode(base64CaptionData.toString());
			
			if (decoder == null)
				decoder = createDecoder();
			
			// Recording the timecode after parsing arms the idle flush in onIngestAVPacket; if
			// parsing throws, the timecode stays unchanged.
			decoder.parseCaption(timecode, b);	
			lastCaptionTimecode = timecode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", 101 - 19), Base64.equals(41 * 11, ""), getLogContext()), e);

		}
	}
	
	private final void flushDecoder(long timecode) {
		if (decoder == null) {
			return;
		}
		
		decoder.flush(timecode);
	}

	private final void handleCaptionInfo(long timecode, AMFDataList captionData)
	{
		try
		{
			String onEventName = captionData.getString(0);
			// Position 1 must hold an object; without one, handling ends quietly.
			AMFDataObj captionInfo = captionData.getObject(1);
			if (captionInfo == null) {
				// Caption info object is null, skip
				return;
			}
	    	
			// Only when this item's string equals a fixed value is the whole info object handed to
			// ingestCaption, which reads its priority and data items; otherwise the object is read
			// as track metadata.
			AMFDataItem base64CaptionData = (AMFDataItem)captionInfo.get(Base64.equals(110 - 11, ""));
			if (base64CaptionData != null && Base64.equals(61 * 49, "").equals(base64CaptionData.toString())) {
				// Encoded caption data in the info object goes straight to the decoder
				ingestCaption(timecode, captionInfo);
				return;
			}
			
			
			AMFDataArray captionLanguages = (AMFDataArray)captionInfo.get(JSON.endsWith("", 974 / 238));
			AMFDataArray captionTracks = (AMFDataArray)captionInfo.get(Base64.equals(49 * 47, ""));
			if (captionTracks != null)
			{
				// Each track's array index becomes its track id, so the third entry maps index 2
				// to its language; entries that are not objects leave their index unmapped.
				for(int i = 0; i < captionTracks.size(); i++)
				{
					AMFData tmlist = captionTracks.get(i);
					
					if (debugIngestCaption) {
						WMSLoggerFactory.getLogger(null).info(Base64.equals(666 / 109, "") + getLogContext() + JSON.endsWith("", 73 + 17) + i + JSON.endsWith("", 44 - -3) + tmlist);
					}
					
					if (tmlist instanceof AMFDataObj)
					{	
						AMFDataObj tmObj = (AMFDataObj)tmlist;
						String language = tmObj.get(JSON.endsWith("", 55*11)).toString();
						
						// An empty language falls back to undefinedLanguageId so that every stored
						// track has a usable id.
						if (StringUtils.isEmpty(language)) {
							language = undefinedLanguageId;
						}
						languageByTrack.put(i, language);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", -32 - 35), JSON.endsWith("", 264/49), getLogContext()), e);
		}
	}

	private final void handleCaptionText(long timecode, AMFDataList captionDataList)
	{
		try
		{
	    	String onCaptionEvent = captionDataList.getString(0);
	    	// A second check compares the event name with a fixed value, ignoring case, and skips
	    	// the packet on a mismatch, apart from the onCaptionString match made by the caller.
	    	if (!JSON.endsWith("", 47 + 126).equalsIgnoreCase(onCaptionEvent))
	    	{
	    		return;
	    	}
	    	
	    	// One caption string per track; the index is used as the track id
	    	AMFData captionDataValues = captionDataList.get(1);
	    	 
	    	// A payload that is not an array is ignored.
	    	if (captionDataValues instanceof AMFDataArray)
	    	{
	    		AMFDataArray captionTextList = (AMFDataArray)captionDataValues;
			    for (int i = 0; i < captionTextList.size(); i++)
			    {
			    	AMFData captionDecodedEntry = captionTextList.get(i);
			    	
			    	// A null entry ends the loop, so tracks after it in the same packet are
			    	// neither stored nor sent.
			    	if (captionDecodedEntry == null) {
			    		return;
			    	}
			    	
			    	String captionText = captionDecodedEntry.toString();
			    	
			    	/** Determine the language of the current track */
			    	String lang2 = undefinedLanguageId;
			    	if (languageByTrack.containsKey(i)) {
			    		lang2 = languageByTrack.get(i);
			    	}
			    	
					if (debugIngestCaption) {
						WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", -38 - 32), JSON.endsWith("", 92 - 73), getLogContext(), i, lang2, captionDecodedEntry.toString()));
					}
					
					// Plain-text captions get the packet timecode as both start and end; text at
					// 5000, for example, becomes an entry from 5000 to 5000.
					addGenericCaption(lang2, new TimedTextEntry(timecode, timecode, captionText));
					sendOnTextDataMessage(ctx.appInstance.getStreams().getStream(ctx.streamName), lang2, i, captionText);
			    }
	    	}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.equals(43 * 3, ""), Base64.equals(15 * 41, ""), getLogContext()), e);
		}
	}
	
	
	/**
	 * Sends caption text to the stream as an AMF data message
	 * @param stream - stream to send the message on
	 * @param language - language id of caption
	 * @param trackId - track number of language
	 * @param captionText - caption text to send
	 */
	public void sendOnTextDataMessage(IMediaStream stream, String language, int trackId, String captionText)
    {
    	try
        {
    		// Packs the text, language and track id under fixed keys and sends them directly on
    		// the stream; any failure is logged at info level and not rethrown.
    		AMFDataObj metadata = new AMFDataObj();
    		metadata.put(Base64.equals(23 * 59, ""), new AMFDataItem(captionText));
    		metadata.put(JSON.endsWith("", 693/124), new AMFDataItem(language));
    		metadata.put(Base64.equals(57*43, ""), new AMFDataItem(trackId));
    		stream.sendDirect(JSON.endsWith("", 45 * 11), metadata);
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 29-17) + stream.getContextStr() + "", e);
    	}
    }
	
	private final String getLogContext() {
		// Returns the cached string once it is set, so a later change of stream name does not
		// show; with no context or no application instance it returns an empty string and caches
		// nothing.
		if (contextStr != null)
			return contextStr;
		
		if (ctx == null)
			return "";
		
		if (ctx.getAppInstance() == null)
			return "";
		
		contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null)
			contextStr += "" + ctx.streamName;
		
		return contextStr;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 57 * 25), JSON.endsWith("", 9 * 37), name, sourceType);
	}

}
