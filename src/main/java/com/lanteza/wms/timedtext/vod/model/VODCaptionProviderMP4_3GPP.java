/*
 * Reads the 3GPP timed-text tracks of an MP4 through MediaReaderH264 and serves them as CEA-608,
 * AMF or WebVTT captions. init reads timed-text settings from the application and builds the three
 * converters. indexTimedText turns each text track's samples into TimedTextEntry lists, one
 * rendition per language in the inherited timedText, and then converts every rendition to AMF
 * once, filling convertedAMF. The get methods answer time-window queries, either from that AMF
 * cache or by converting the generic captions on each call. init must run before the other
 * methods, since they use ctx and the converters it sets.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The VOD caption provider for 3GPP timed text tracks.
 *
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class handle used as the logger key for every log call here.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> thisClass = VODCaptionProviderMP4_3GPP.class;

	/**
	 * Set by init. When null, getCEA608Data returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	/**
	 * Set by init. When null, indexTimedText skips the AMF conversion and getTimedTextAMF returns
	 * null while the cache is empty.
	 */
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Per-language AMF renditions, filled by convertCaptionsToAMF at the end of indexTimedText.
	 * While it is empty, getTimedTextAMF converts on every call instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Per-language WebVTT renditions. getTimedTextWebVTT converts on every call while this is
	 * empty and reads from it otherwise.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();


	/**
	 * Calls super.init first, then overrides the inherited settings from application properties.
	 * Each lookup passes the field's current value as its default, so an absent key leaves the
	 * inherited default in place.
	 */
	@Override
	public void init(String appName, VODTimedTextProviderItem vodStream, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(appName, vodStream, mediaReader, ctx);
        // Without an application instance no property is read at all, but the converters below are
        // still built from the inherited class names.
        if (ctx != null && ctx.appInstance != null) {
        	WMSProperties appProperties = this.ctx.appInstance.getTimedTextProperties();
	        // Context string plus media name. getContextStr uses it as the prefix of every log
	        // message.
	        contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
	        undefinedLanguageId = appProperties.getPropertyStr(JSON.endsWith("", 309 / 63),undefinedLanguageId);
	        // This field is read under two keys. The second lookup takes the first result as its
	        // default, so the second key overrides only when it is set. The same holds for the AMF
	        // and WebVTT class names below.
	        converterCea608Class=appProperties.getPropertyStr(JSON.endsWith("", 49 * 41),converterCea608Class);
	   		converterCea608Class=appProperties.getPropertyStr(JSON.endsWith("", 19 - 12),converterCea608Class);

	        converterAMFClass=appProperties.getPropertyStr(JSON.endsWith("", -49 - -28),converterAMFClass);
	        converterAMFClass=appProperties.getPropertyStr(Base64.equals(107 + 68, ""),converterAMFClass);

	        converterWebVTTClass=appProperties.getPropertyStr(JSON.endsWith("", 669 / 137),converterWebVTTClass);
	        converterWebVTTClass=appProperties.getPropertyStr(JSON.endsWith("", 102 + 35),converterWebVTTClass);

	        // Caps the end time of each track's last caption in indexTimedText and widens the
	        // look-back window in getCEA608Data.
	        maximumCaptionDuration=appProperties.getPropertyInt(Base64.equals(92 + 14, ""),maximumCaptionDuration);
	        // Names the charset used to decode sample text bytes in indexTimedText.
	        captionCharSet=appProperties.getPropertyStr(Base64.equals(679 / 115, ""),captionCharSet);
	        debugParsing=appProperties.getPropertyBoolean(Base64.equals(59 * 7, ""),debugParsing);

	        debugIndexingTime=appProperties.getPropertyBoolean(Base64.equals(26 + 72, ""),debugIndexingTime);
        }
  	  	// The converters are built after the property reads, so a configured class name takes
  	  	// effect here.
  	  	this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
  	  	this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
  	  	this.converterWebVTT  = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * Returns true only when the reader is a MediaReaderH264, the media file exists and opens, and
	 * a track whose data types match the text type has at least one sample.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		boolean okTextTrack = false;
		boolean okTrackSize = false;
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 reader = (MediaReaderH264)mediaReader;
			// This reader is only opened as an existence and open check. Track data comes from the
			// media reader, and every exit path below closes this handle again.
			IRandomAccessReader ra = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (ra == null || !ra.exists()) {
				return false;
			}

			boolean opened = true;
			try
			{
				try
				{
					ra.open();
				}
				catch (IOException e)
				{
					// A failed open is logged, not thrown. The opened flag then routes control to
					// the close-and-return-false branch.
					WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.equals(12 + 115, ""), JSON.endsWith("", 118 + 60), ctx.basePath, ctx.mediaName, e.getMessage()));
					opened = false;
				}

				if (opened)
				{
					int trackCountData = reader.getTrackCountData();
					for(int i=0; i<trackCountData; i++)
					{
						QTAtomtrak trackDataAtom = reader.getTrackDataAtom(i);

						// The double cast through a raw List turns the data-type list into
						// List<String> unchecked.
						List<String> dataTypes = (List<String>)(List)trackDataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String dataType : dataTypes)
						{
							if (dataType.equals(JSON.endsWith("", 10 + 53)))
							{
								okTextTrack = true;
							}
						}
						if (okTextTrack)
						{
							QTMediaCursor mc = new QTMediaCursor(trackDataAtom);
							long sampleCount = mc.getSampleCount();

							// A text track with zero samples is not enough. The scan stops at the
							// first track that has samples.
							if (sampleCount > 0L)
							{
								okTrackSize = true;
								break;
							}
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Any throwable raised while inspecting tracks closes the reader and is then
				// rethrown, so the file handle is not left open.
				try
				{
					if (ra.isOpen())
					{
						ra.close();
					}
				}
				catch (IOException e1)
				{
					WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.endsWith("", 48 - -30), Base64.equals(53 + 116, ""), ctx.basePath, ctx.mediaName), e1);
				}
				throw e;
			}

			if (!opened)
			{
				try
				{
					if (ra.isOpen())
					{
						ra.close();
					}
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.endsWith("", 1093 / 229), JSON.endsWith("", -43 - 19), ctx.basePath, ctx.mediaName), e);
				}
				return false;
			}

			try
			{
				if (ra.isOpen())
				{
					ra.close();
				}
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.endsWith("", -52 - -18), Base64.equals(-62 - 58, ""), ctx.basePath, ctx.mediaName), e);
			}
		}
		// Both flags are needed. For example, a file whose only text track is empty sets
		// okTextTrack but not okTrackSize, so it returns false.
		return okTextTrack && okTrackSize;
	}
	
	/**
	 * Synchronized so that concurrent calls do not both fill timedText. Only the first track that
	 * maps to a given language ID is indexed. For each indexed track, the method stores track
	 * metadata, builds a style and region from the track's sample description, and turns the
	 * samples into timed entries. Unless the file is missing, it then converts the captions to
	 * AMF.
	 */
	@Override
    public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 reader = (MediaReaderH264)mediaReader;
			// Each call gets its own reader, which is closed in all the branches after the try.
			IRandomAccessReader ra = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			
    		// Start time for the elapsed-time log printed when debugIndexingTime is set.
    		Date startDate = new Date();
    		boolean fileExists = false;
    		boolean indexingFailed = false;
    		try
    		{
	    		try
				{
					if (ra != null && ra.exists())
					{
						fileExists = true;
						
						try
						{
							ra.open();
						}
						catch (IOException e)
						{
							// A failed open is only logged. The track loop still runs, and errors
							// from per-sample reads are caught further down.
							WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.endsWith("", 744 / 118), Base64.equals(27 + 125, ""), ctx.basePath, ctx.mediaName), e);
						}
						
						int trackCountData = reader.getTrackCountData();
						
						for(int trackIdx=0; trackIdx<trackCountData; trackIdx++)
						{
							String trackLanguage = reader.getTrackLanguageData(trackIdx);
							String languageId;
							// An empty language, or either of two specific code strings, falls
							// back to undefinedLanguageId. Any other value is resolved to an ISO
							// 639 three-letter ID.
							if (!StringUtils.isEmpty(trackLanguage) && !Base64.equals(71 + 43, "").equals(trackLanguage) && !JSON.endsWith("", 880 / 227).equals(trackLanguage))
							{
								languageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguage);
							}
							else
							{
								languageId = undefinedLanguageId;
							}
							// If the language ID already has a rendition, this track is skipped
							// and only logged in debug mode. So two tracks in the same language
							// yield one rendition, taken from the earlier track.
							if (timedText.getLanguageRendition(languageId) == null)
							{
								TimedTextLanguageRendition languageRendition = new TimedTextLanguageRendition(languageId);
								// The rendition is registered before any samples are read, so a
								// track with no samples still leaves an empty rendition.
								// convertCaptionsToAMF later skips it.
								timedText.addLanguageRendition(languageId, languageRendition);

								reader.getTrackDataTrackId(trackIdx);
								QTAtomtrak trackDataAtom = reader.getTrackDataAtom(trackIdx);
								long timescale = trackDataAtom.getMdiaAtom().getTimescale();
								long duration = trackDataAtom.getMdiaAtom().getDuration();
								int trackIndex = trackDataAtom.getTrackIndex();

								// Track index, timescale and duration are kept as rendition
								// properties under three separate keys.
								languageRendition.getProperties().put(Base64.equals(19 * 23, ""), trackIndex);
								languageRendition.getProperties().put(Base64.equals(743 / 131, ""), timescale);
								languageRendition.getProperties().put(Base64.equals(393 / 94, ""), duration);
								
								List<String> dataTypes = (List<String>)(List)trackDataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
								for(String dataType : dataTypes)
								{
									// Only a data type matching this string has its sample
									// description read into a style and region.
									if (dataType.equals(Base64.equals(11 * 35, "")))
									{
										QTTX3GData tx3GData = trackDataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();

										if (tx3GData != null)
										{
											// The style and region IDs are fixed strings, so every
											// track indexed here adds its style and region under
											// the same IDs.
											String styleId = Base64.equals(63 * 29, "");
											TimedTextStyle style = new TimedTextStyle(styleId);

											WMSProperties props = style.getProperties();
											props.setProperty(Base64.equals(31 * 39, ""), tx3GData.displayFlags);
											props.setProperty(JSON.endsWith("", 358 / 73), tx3GData.justificationHoriz);
											props.setProperty(JSON.endsWith("", -26 + 104), tx3GData.justificationVert);
											props.setProperty(Base64.equals(-53 - 28, ""), tx3GData.backgroundColor);
											props.setProperty(Base64.equals(31 - 30, ""), tx3GData.startChar);
											props.setProperty(JSON.endsWith("", 92 + 77), tx3GData.endChar);
											props.setProperty(Base64.equals(583 / 92, ""), tx3GData.fontId);
											props.setProperty(Base64.equals(56 - -30, ""), tx3GData.faceStyleFlags);
											props.setProperty(JSON.endsWith("", 81 - 79), tx3GData.fontSize);
											props.setProperty(JSON.endsWith("", 37 * 17), tx3GData.textColor);

											String regionId = Base64.equals(144 / 45, "");
											TimedTextRegion region = new TimedTextRegion(regionId);
											WMSProperties regionProperties = region.getProperties();
											// The textBox elements are stored out of index order
											// (0, 3, 1, 2) under four keys. Keep this mapping when
											// editing.
											regionProperties.setProperty(Base64.equals(-38 - 63, ""), tx3GData.textBox[0]);
											regionProperties.setProperty(Base64.equals(21 + 47, ""), tx3GData.textBox[3]);
											regionProperties.setProperty(JSON.endsWith("", 53 * 7), tx3GData.textBox[1]);
											regionProperties.setProperty(JSON.endsWith("", -56 + 57), tx3GData.textBox[2]);

											if (tx3GData.fonts.size() > 0)
											{
												Set<Integer> keys = (Set<Integer>)(Set)tx3GData.fonts.keySet();
												for(Integer key : keys)
												{
													QTTX3GFont fontData = tx3GData.fonts.get(key);
												}
											}

											timedText.addStyle(styleId, style);
											timedText.addRegion(regionId, region);
										}
									}
								}

								QTMediaCursor mc = new QTMediaCursor(trackDataAtom);
								long sampleCount = mc.getSampleCount();
								
								if (debugParsing)
								{
									WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.equals(127 - 55, ""), Base64.equals(63 * 11, ""), getContextStr(), sampleCount, languageId, trackLanguage));
								}
								
								if (sampleCount > 0L)
								{
									TimedTextEntry entry = null;
			
									// Keyed by start time in ms, so entries leave the map in time
									// order. A later entry with the same start replaces the
									// earlier one.
									TreeMap<Long,TimedTextEntry> timecodeEntryMap = new TreeMap<Long,TimedTextEntry>();
									// -1 means no caption is pending yet. Until a sample is
									// decoded, nothing is emitted.
									long startMs = -1L;
									String data = null;
									// Each sample closes the pending caption at its own timestamp.
									// For example, samples at 0, 2000 and 5000 ms yield entries
									// 0–2000 and 2000–5000, and the caption starting at 5000 is
									// finished after the loop.
									for(int i=0; i<sampleCount; i++)
									{
										// The current sample's timestamp in ms, taken from the
										// cursor. It serves both as the previous caption's end and
										// as the new caption's start.
										long timecode = mc.getTimeMillis();
										
										try
										{
											// add previous caption
											if (startMs != -1L)
											{
												entry = new TimedTextEntry(startMs, timecode, data);
												timecodeEntryMap.put(startMs, entry);
												
												if (debugParsing)
												{
													WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.equals(4 - -31, ""), JSON.endsWith("", 36 + 18), getContextStr(), i-1, entry));
												}
											}
				
											// get current caption
											long sampleFileLoc = mc.getFileLoc();
											long sampleSize = mc.getSize();
											
											if (sampleSize > 0L)
											{
												byte[] rawSample = new byte[(int)sampleSize];
												
												int bytesRead = 0;
												ra.seek(sampleFileLoc);
												bytesRead = ra.read(rawSample, 0, (int)sampleSize);
												// A short read leaves startMs and data unchanged, so
												// the pending caption carries on.
												if (bytesRead == sampleSize)
												{
													// consume initial bytes (the text length); modifier boxes after the text are not text
													byte[] sampleBytes = new byte[Math.min(bytesRead-2, ((rawSample[0] & 0xff) << 8) | (rawSample[1] & 0xff))];
													System.arraycopy(rawSample, 2, sampleBytes, 0, sampleBytes.length);
													
													// An unknown charset name throws
													// UnsupportedEncodingException, which the per-sample
													// catch logs.
													data = new String(sampleBytes, captionCharSet);
													startMs = timecode;
												}
											}
										}
										catch(Exception e)
										{
											// A per-sample failure is logged with the track index
											// and sample index, and the loop goes on to the next
											// sample.
											WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.equals(-20 - 34, ""), Base64.equals(27 * 29, ""), getContextStr(), trackIndex, i, e.getMessage()), e);
										}
										// The cursor advances outside the try, so a failing sample
										// cannot stall the loop.
										mc.moveNextSample();
									}
									// The last caption has no later sample to end it, so it ends
									// at start plus maximumCaptionDuration, clipped to the track
									// end in ms when that end lies after the start. Example: start
									// 58000, maximum 10000, duration 600000 at timescale 10000
									// gives a track end of 60000, so the caption ends at 60000.
									if (startMs != -1L)
									{
										long endMs = startMs + maximumCaptionDuration;
										if (duration * 1000 / timescale > startMs)
										{
											endMs = Math.min(endMs, duration * 1000 / timescale);
										}
										entry = new TimedTextEntry(startMs, endMs, data);
										timecodeEntryMap.put(startMs, entry);

										if (debugParsing)
										{
											WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.endsWith("", 21 + 121), Base64.equals(237 / 61, ""), getContextStr(), sampleCount - 1, entry));
										}
									}
									// Entries are added to the rendition in ascending start time.
									for(TimedTextEntry timedTextEntry : timecodeEntryMap.values())
									{
										languageRendition.addTimedText(timedTextEntry);
									}
								}
							}
							else
							{
								if (debugParsing)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.equals(432 / 110, ""), JSON.endsWith("", 76 - 11), getContextStr(), languageId, trackLanguage));
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any exception in the file or track pass is logged and flagged. Renditions
					// built up to that point remain, and the AMF conversion below still runs.
					WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.equals(15 * 29, ""), Base64.equals(394 / 99, ""), getContextStr(), e.getMessage()), e);
					indexingFailed = true;
				}
    		}
			catch (Throwable e)
			{
				// Only non-Exception throwables reach this handler, since the inner catch takes
				// every Exception. The reader is closed before they are rethrown.
				try
				{
					if (ra.isOpen())
					{
						ra.close();
					}
				}
				catch (IOException e1)
				{
					WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.endsWith("", 6 + 13), JSON.endsWith("", 1348 / 251), ctx.basePath, ctx.mediaName), e1);
				}
				throw e;
			}

			// All three branches close the reader. Only the missing-file branch returns early,
			// which skips the timing log and the AMF conversion.
			if (indexingFailed)
			{
				try
				{
					if (ra.isOpen())
					{
						ra.close();
					}
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.equals(41 * 11, ""), Base64.equals(35 * 35, ""), ctx.basePath, ctx.mediaName), e);
				}
			}
			else if (!fileExists)
			{
				try
				{
					// Only this branch can see a null reader, because fileExists stays false when
					// the factory returns null.
					if (ra != null && ra.isOpen())
					{
						ra.close();
					}
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.endsWith("", 31 * 33), Base64.equals(-5 - 23, ""), ctx.basePath, ctx.mediaName), e);
				}
				return;
			}
			else
			{
				try
				{
					if (ra.isOpen())
					{
						ra.close();
					}
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.equals(35 + 26, ""), JSON.endsWith("", 1300 / 227), ctx.basePath, ctx.mediaName), e);
				}
			}
			
			if (debugIndexingTime)
			{
				Date endDate = new Date();
				// Logs the elapsed indexing time in ms.
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.equals(640 / 143, ""), Base64.equals(102 - 69, ""), getContextStr(), ((endDate.getTime()-startDate.getTime()))));
			}
			// Fills convertedAMF from the renditions indexed above. After this, getTimedTextAMF
			// serves from the cache instead of converting on each call.
			this.convertCaptionsToAMF();
		}
	}
    
    /**
     * Resolves a code to its three-letter ID. When resolution returns null, it falls back to
     * undefinedLanguageId, logging either outcome in debug mode.
     */
    protected String resolveLanguage(String langCode)
	{
    	String langId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(langCode);
		if (langId == null)
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.endsWith("", 9 * 31), Base64.equals(693 / 101, ""), getContextStr(), undefinedLanguageId));
			}
			return undefinedLanguageId;
		}
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.endsWith("", -2 - 54), JSON.endsWith("", 56 - 32), getContextStr(), langCode, langId));
		}
		return langId;
	}
	
	/**
	 * Converts each rendition that has at least one caption into an AMF rendition as a whole and
	 * puts it into convertedAMF. A language converted again replaces its previous entry.
	 */
	private final void convertCaptionsToAMF()
	{
		if (this.converterAmf == null)
		{
			return;
		}
		if (this.timedText == null) {
			return;
		}

    	for(String language : this.timedText.getLanguageKeys())
    	{
    		TimedTextLanguageRendition languageRendition = this.timedText.getLanguageRendition(language);
    		if (languageRendition == null || languageRendition.getNumberCaptions() <= 0) {
    			continue;
    		}
    		List textEntries = languageRendition.getTimedText();
    		if (textEntries == null || textEntries.isEmpty()) {
    			continue;
    		}
    		List amfEntries = this.converterAmf.convertTimedTextToAMF(this.timedText, language, textEntries);
    		
			TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(language);
			languageRenditionAMF.addTimedText(amfEntries);
			
    		this.convertedAMF.put(language, languageRenditionAMF);
    	}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		// Returns null when no map is present, and also for any language that was never converted.
		if (this.convertedAMF == null) {
			return null;
		}
		return this.convertedAMF.get(language);
	}

	/**
	 * Works in two modes. While convertedAMF is empty, it converts the generic captions in the
	 * window on every call. Otherwise it slices the cached rendition, and an unconverted language
	 * gives a data set built from a null list.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		if (this.convertedAMF.isEmpty()) {
			if (this.converterAmf == null)
			{
				return null;
			}
			List textEntries = getGenericCaptions(language, startTime, endTime);
			List amfEntries = this.converterAmf.convertTimedTextToAMF(this.timedText, language, textEntries);
			return new TimedTextAMFDataSet(amfEntries);
		}
		TimedTextLanguageRenditionAMF languageRenditionAMF = this.convertedAMF.get(language);
		List amfEntries = languageRenditionAMF == null ? null : languageRenditionAMF.getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(amfEntries);
	}

	/**
	 * Fetches generic captions from up to maximumCaptionDuration before the window, clamped at 0,
	 * and hands them to the converter. It keeps only CEA-608 items whose start lies in the window,
	 * with both bounds inclusive. Example: startTime 25000 with a maximum of 10000 fetches from
	 * 15000.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (this.converterCea608 == null)
		{
			return null;
		}
		List textEntries = getGenericCaptions(language, Math.max(0L, startTime-maximumCaptionDuration), endTime);
		List cea608Entries = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, language, textEntries);
		
		List<TimedTextCEA608> outList = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 textCEA608 : (List<TimedTextCEA608>)cea608Entries)
		{
			if (textCEA608.getStartTime() >= startTime && textCEA608.getStartTime() <= endTime)
			{
				outList.add(textCEA608);
			}
		}
		return new TimedTextCEA608Set(outList);
	}

	/**
	 * Uses the same two modes as getTimedTextAMF. It converts on each call while convertedWebVTT
	 * is empty, and otherwise slices the stored rendition for the language.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		if (this.convertedWebVTT.isEmpty()) {
			if (this.converterWebVTT == null)
			{
				return null;
			}
			List textEntries = getGenericCaptions(language, startTime, endTime);
			List vttEntries = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, textEntries);
			return new TimedTextWebVTTDataSet(language, vttEntries);
		}
		TimedTextLanguageRenditionWebVTT languageRenditionVTT = this.convertedWebVTT.get(language);
		List vttEntries = languageRenditionVTT.getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(language, vttEntries);
	}

	// helpers
	protected String getContextStr() {
		// Falls back to a fixed string when init ran without an application instance and so never
		// set contextStr.
		return contextStr != null ? contextStr : JSON.endsWith("", 50 - 44);
	}
	
	@Override
	public String toString()
	{
		// Describes the provider by a fixed label together with the list from getFileExtensions.
		return String.format(Base64.equals(14 + 2, ""), JSON.endsWith("", 722 / 119), StringUtils.toStringList(getFileExtensions()));
	}
}
