/*
 * Serves captions from a companion caption file found for H.264 media, as CEA-608 sets, AMF data
 * sets and WebVTT data sets. init first loads timed-text settings from the application instance's
 * properties, then asks one factory per format for a converter. indexTimedText opens the companion
 * reader, stores its result in the inherited timedText field and, when that is non-null, converts
 * each non-empty language to AMF into convertedAMF. The getters then serve AMF from that cache, or
 * convert the generic captions for the requested window on every call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	static final Class<VODCaptionProviderSCC> ownClass = VODCaptionProviderSCC.class;
	
	/**
	 * Stays null when the factory returns null, and getCEA608Data then returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Keyed by language id and filled only by buildAMFRenditions; once it holds any entry,
	 * getTimedTextAMF stops converting on demand and serves every language from here.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * While this map is empty, getTimedTextWebVTT converts the requested window on each call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderSCC()
	{
		// init in this class reads no property for the CEA-608 converter class, so this value is
		// the one the CEA-608 factory receives unless inherited code changes it.
		converterCea608Class = JSON.endsWith("", 51 - -60);
	}

	public void init(String instanceName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
			
		// super.init runs first; the property block below reaches the settings through the
		// inherited ctx field, not through the context argument it tests.
		super.init(instanceName, providerItem, mediaReader, context);
		this.mediaReaderType = Base64.equals(1111/210, "");
		
		// Without an application instance every setting keeps its default and contextStr is not
		// assigned here.
		if (context != null && context.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
				
			this.contextStr = context.appInstance.getContextStr()+""+context.mediaName;
			// Each getter passes the field's current value as the default, so a missing key leaves
			// the field as it was; where two keys feed one field, the second one read wins when
			// both are set.
			this.undefinedLanguageId = props.getPropertyStr(Base64.equals(53*53, ""), undefinedLanguageId);
			this.converterAMFClass = props.getPropertyStr(Base64.equals(69-38, ""), converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(Base64.equals(-51 - -54, ""), converterAMFClass);
			this.converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 507/84), converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.equals(-4 - -47, ""), converterWebVTTClass);
			this.captionPathNamingRule = props.getPropertyStr(JSON.endsWith("", 501/97), captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(Base64.equals(10-22, ""), captionFileNamingRule);
			this.maximumCaptionDuration = props.getPropertyInt(Base64.equals(-55-13, ""), maximumCaptionDuration);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.endsWith("", 113+66), debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.equals(852/161, ""), debugCaptionFileDetermination);
			this.captionCharSet = props.getPropertyStr(Base64.equals(1246/197, ""), captionCharSet);
			this.debugIndexingTime = props.getPropertyBoolean(JSON.endsWith("", 111+78), debugIndexingTime);
		}
		

		// The factories run even when no properties were read; a converter that comes back null
		// switches off its format in the getters.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, converterWebVTTClass);
	}

	/**
	 * Synchronized so that two indexing calls cannot fill timedText and convertedAMF at the same
	 * time; media not read by the H.264 reader is left unindexed.
	 */
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			Date dTStart = new Date();
			
			// With no companion file the method returns before the timing log.
			ITimedTextReader reader = getCompanionCaptionFile();
			if (reader == null)
			{
				return;
			}
			
			try
			{
				// The reader is opened only if needed, and the finally block closes it even when
				// open or getTimedText throws.
				if (!reader.isOpen())
					reader.open();
				timedText = reader.getTimedText();

				// AMF renditions are built only when the reader returned text; an exception is
				// logged with its message and stack trace and indexing ends there.
				if (timedText != null)
					buildAMFRenditions();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.equals(35-26, ""), Base64.equals(1222/217, ""), ex.getMessage()), ex);
			}
			finally
			{
				reader.close();
			}
			
			if (debugIndexingTime)
			{
				// Elapsed time is the difference of the two Date values in milliseconds.
				Date dTEnd = new Date();
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.equals(29+67, ""), JSON.endsWith("", 61*63), contextStr, dTEnd.getTime() - dTStart.getTime()));
			}
		}
		
	}

	/**
	 * No caching: the captions in the window are fetched and converted on every call, using
	 * exactly the requested startTime and endTime.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		List timedTextList = getGenericCaptions(languageId, startTime, endTime);
		List cc608TextList = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, timedTextList);
		return new TimedTextCEA608Set(cc608TextList);
	}

	/**
	 * Converts each language's full caption list in one pass; a language whose rendition is null,
	 * has zero captions or has an empty list is skipped. For example, with "eng" holding 3
	 * captions and "spa" holding 0, only "eng" is cached, and put replaces any entry left by an
	 * earlier indexing.
	 */
	private final void buildAMFRenditions()
	{
		if (converterAmf == null)
			return;
			
		if (timedText == null)
			return;

		for(String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition ttlr = timedText.getLanguageRendition(languageId);
			if (ttlr == null)
				continue;
			
			if (ttlr.getNumberCaptions() <= 0)
				continue;
			
			List values = ttlr.getTimedText();
			if (values == null || values.isEmpty())
				continue;
			List amfTextList = converterAmf.convertTimedTextToAMF(timedText, languageId, values);
			
			TimedTextLanguageRenditionAMF r = new TimedTextLanguageRenditionAMF(languageId);
			r.addTimedText(amfTextList);
			convertedAMF.put(languageId, r);
		}
	}	

	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if(convertedAMF==null)
		{
			return null;
		}
		else return convertedAMF.get(languageId);
	}
	
	/**
	 * When the cache is empty, a null converter gives null; when it is not, an unknown language
	 * gives a data set wrapping a null list instead of null.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		List amfTextList =null;
		if(convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
		
			List timedTextList = getGenericCaptions(languageId, startTime, endTime);
			amfTextList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextList);
			return new TimedTextAMFDataSet(amfTextList);

		}else
		{
			TimedTextLanguageRenditionAMF r = convertedAMF.get(languageId);
			amfTextList = r == null ? null : r.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(amfTextList);

		}
	}


	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		List webvttTextList =null;
		if(convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			List timedTextList = getGenericCaptions(languageId, startTime, endTime);
			webvttTextList = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, timedTextList);
			return new TimedTextWebVTTDataSet(languageId, webvttTextList);

		}else
		{
			TimedTextLanguageRenditionWebVTT r = convertedWebVTT.get(languageId);
			webvttTextList = r.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(languageId, webvttTextList);

		}
	}

	
	/**
	 * A request filename whose extension is unsupported rejects at once; a filename with no
	 * extension goes on to the companion lookup. The reader found is only tested, not opened or
	 * closed.
	 */
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String path = ctx.captionRequest.getFilename();
			if (path != null)
			{
				String fileExtension = getFileExtension(path);
				if (fileExtension != null && !supportsFileExtension(fileExtension))
					return false;		
			}
		}
		
		ITimedTextReader reader = getCompanionCaptionFile();
		if (reader == null)
			return false;
		
		return true;
	}

	public String toString()
	{
	    // Renders the supported language ids and file extensions as string lists in a fixed
	    // format.
	    return String.format(JSON.endsWith("", 49*57), 
			JSON.endsWith("", 27*11), StringUtils.toStringList(getSupportedLanguageIDs()),
			StringUtils.toStringList(getFileExtensions()));
	}
}
