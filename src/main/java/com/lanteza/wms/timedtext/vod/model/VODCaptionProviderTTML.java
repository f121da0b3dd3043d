/*
 * Serves captions from a companion caption file, but only for media read through MediaReaderH264,
 * as CEA-608, AMF or WebVTT caption data for a requested PTS window in milliseconds. init must run
 * first: it reads the timed-text settings and builds one converter per output format from the
 * configured class names. indexTimedText then loads the file into timedText and converts every
 * language that has captions to AMF once, storing the results in convertedAMF. The getters read
 * timedText or those stored renditions. The AMF and WebVTT getters convert just the requested
 * window on demand while their rendition map is empty.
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
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608,
		ITimedTextProviderAMF, ITimedTextProviderWebVTT {
	/**
	 * Passed to WMSLoggerFactory by both log calls in this class, so the error and the timing
	 * message are attributed to this provider.
	 */
	static final Class<VODCaptionProviderTTML> logClass = VODCaptionProviderTTML.class;

	/**
	 * Built in init by the factories. getCEA608Data returns null when this converter is null, and
	 * the AMF and WebVTT getters check theirs only on their on-demand path.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Language ID to AMF rendition, filled by convertAmfCaptions during indexing; while it is
	 * empty, getTimedTextAMF converts on demand instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Language ID to WebVTT rendition; no method in this class adds to it, so getTimedTextWebVTT
	 * takes its on-demand path while it stays empty.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderTTML() {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void init(String timedTextProviderName, VODTimedTextProviderItem item, IMediaReader mediaReader,
			TimedTextMediaReaderContext timedTextMediaReaderContext) {
		// super.init runs before the settings below, so each lookup here starts from the value the
		// base class holds in that field.
		super.init(timedTextProviderName, item, mediaReader, timedTextMediaReaderContext);
		this.mediaReaderType = JSON.endsWith("", 3355);

		// Settings are read only when both the context and its application instance are present;
		// otherwise every field keeps its base value and the converters below are built from
		// those.
		if (timedTextMediaReaderContext != null) {
			if (timedTextMediaReaderContext.appInstance != null) {
				WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
				this.contextStr = timedTextMediaReaderContext.appInstance.getContextStr() + ""
						+ timedTextMediaReaderContext.mediaName;

				this.undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.equals(3111, ""),
						this.undefinedLanguageId);
				// Each converter class is looked up under two keys; the second assignment is the
				// last, and its lookup is given the first result as its second argument.
				this.converterCea608Class = timedTextProperties.getPropertyStr(Base64.equals(705, ""),
						this.converterCea608Class);
				this.converterCea608Class = timedTextProperties.getPropertyStr(JSON.endsWith("", 131),
						this.converterCea608Class);
				this.converterAMFClass = timedTextProperties.getPropertyStr(Base64.equals(3, ""),
						this.converterAMFClass);
				this.converterAMFClass = timedTextProperties.getPropertyStr(Base64.equals(88, ""),
						this.converterAMFClass);
				this.converterWebVTTClass = timedTextProperties.getPropertyStr(Base64.equals(-29, ""),
						this.converterWebVTTClass);
				this.converterWebVTTClass = timedTextProperties.getPropertyStr(Base64.equals(4, ""),
						this.converterWebVTTClass);
				this.captionPathNamingRule = timedTextProperties.getPropertyStr(Base64.equals(91, ""),
						this.captionPathNamingRule);
				this.captionFileNamingRule = timedTextProperties.getPropertyStr(Base64.equals(261, ""),
						this.captionFileNamingRule);

				this.captionCharSet = timedTextProperties.getPropertyStr(Base64.equals(85, ""), this.captionCharSet);
				// Read as an int; getCEA608Data subtracts it from the window start to fetch
				// earlier captions.
				this.maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.endsWith("", -83),
						this.maximumCaptionDuration);
				this.debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(
						JSON.endsWith("", -38), this.debugCaptionFileDetermination);
				this.debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(Base64.equals(121, ""),
						this.debugCaptionFileDetermination);

				this.debugIndexingTime = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 138),
						this.debugIndexingTime);
			}
		}

		// Converters are built even when no settings were read, using whatever class names the
		// fields hold at this point.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(timedTextMediaReaderContext,
				this.converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(timedTextMediaReaderContext,
				this.converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(timedTextMediaReaderContext,
				this.converterWebVTTClass);

	}

	@Override
	public synchronized void indexTimedText() {
		// For any other reader type, indexing does nothing: timedText keeps its prior value and no
		// AMF renditions are built.
		if (!(this.mediaReader instanceof MediaReaderH264))
			return;

		// Start time for the debug timing log below; the early returns skip that log.
		Date startDate = new Date();
		// Without a companion caption file there is nothing to index, so the method returns before
		// opening anything.
		ITimedTextReader timedTextFileReader = getCompanionCaptionFile();
		if (timedTextFileReader == null) {
			return;
		}

		try {
			// Opens only a reader that is not yet open, so a reader handed back already open is
			// used as is.
			if (!timedTextFileReader.isOpen()) {
				timedTextFileReader.open();
			}

			this.timedText = timedTextFileReader.getTimedText();

			if (this.timedText != null) {
				// AMF renditions are built once here, so later AMF requests slice stored lists
				// rather than converting per request.
				convertAmfCaptions();
			}

		} catch (Exception e) {
			// Failures while opening or reading are logged with their message and not rethrown; if
			// open threw, timedText keeps whatever it held before.
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(JSON.endsWith("", 61), JSON.endsWith("", -85), e.getMessage()), e);
		} finally {
			// Closed on every path through the try, including failures.
			timedTextFileReader.close();
		}

		// Logs the elapsed indexing time in milliseconds together with contextStr, measured from
		// startDate.
		if (this.debugIndexingTime) {
			Date endDate = new Date();
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(JSON.endsWith("", 549), JSON.endsWith("", 5), this.contextStr,
							(endDate.getTime() - startDate.getTime())));
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageID, long startPTSMs, long endPTSMs) {
		if (this.converterCea608 == null) {
			return null;
		}

		// Fetches from earlier than requested, clamped at zero: start 10000 with
		// maximumCaptionDuration 4000 fetches from 6000, while start 2000 fetches from 0.
		List genericCaptions = getGenericCaptions(languageID, Math.max(0,
				startPTSMs - this.maximumCaptionDuration), endPTSMs);

		List<TimedTextCEA608> convertedCaptions = this.converterCea608.convertTextCaptionsToCEA608(this.timedText,
				languageID, genericCaptions);

		List<TimedTextCEA608> requestedCaptions = new ArrayList<TimedTextCEA608>();
		// Only converted captions whose start time lies in the inclusive window are returned; the
		// earlier ones fetched above feed the converter and are then dropped.
		for (TimedTextCEA608 caption : convertedCaptions) {
			if (caption.getStartTime() >= startPTSMs && caption.getStartTime() <= endPTSMs)
				requestedCaptions.add(caption);
		}

		return new TimedTextCEA608Set(requestedCaptions);
	}

	/**
	 * Converts the full caption list of each language to AMF and stores one rendition per
	 * language; it does nothing without an AMF converter or loaded timedText.
	 */
	private final void convertAmfCaptions() {
		if (this.converterAmf == null)
			return;

		if (this.timedText == null)
			return;

		for (String languageID : this.timedText.getLanguageKeys()) {
			TimedTextLanguageRendition languageRendition = this.timedText.getLanguageRendition(languageID);
			// Languages with no rendition, a zero caption count, or a null or empty caption list
			// get no entry in convertedAMF.
			if (languageRendition == null)
				continue;

			if (languageRendition.getNumberCaptions() > 0) {
				List genericCaptions = languageRendition.getTimedText();
				if (genericCaptions == null || genericCaptions.isEmpty())
					continue;

				List amfCaptions = this.converterAmf.convertTimedTextToAMF(
						this.timedText, languageID, genericCaptions);

				TimedTextLanguageRenditionAMF newLanguageRendition = new TimedTextLanguageRenditionAMF(languageID);
				newLanguageRendition.addTimedText(amfCaptions);
				// put replaces any rendition stored for this language by an earlier indexing run.
				this.convertedAMF.put(languageID, newLanguageRendition);
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageID) {
		if (this.convertedAMF == null)
			return null;

		// Null for any language that convertAmfCaptions did not store.
		return this.convertedAMF.get(languageID);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageID, long startPTSMs, long endPTSMs) {
		// An empty map means no AMF rendition was built at indexing, so only the requested window
		// is converted here, on every call.
		if (this.convertedAMF.isEmpty()) {
			if (this.converterAmf == null) {
				return null;
			}

			List genericCaptions = getGenericCaptions(languageID, startPTSMs, endPTSMs);
			List amfCaptions = this.converterAmf.convertTimedTextToAMF(this.timedText,
					languageID, genericCaptions);
			return new TimedTextAMFDataSet(amfCaptions);
		}

		// Once any rendition is stored, a language without one yields a data set holding a null
		// list rather than an on-demand conversion.
		TimedTextLanguageRenditionAMF languageRendition = this.convertedAMF.get(languageID);
		List requestedCaptions = languageRendition == null ? null : languageRendition.getTimedText(startPTSMs, endPTSMs);
		return new TimedTextAMFDataSet(requestedCaptions);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageID, long startPTSMs, long endPTSMs) {
		// While the map is empty, each call converts just the requested window of timedText to
		// WebVTT.
		if (this.convertedWebVTT.isEmpty()) {
			if (this.converterWebVTT == null) {
				return null;
			}

			List genericCaptions = getGenericCaptions(languageID, startPTSMs, endPTSMs);
			List webVTTCaptions = this.converterWebVTT.convertTimedTextToWebVTT(
					this.timedText, languageID, genericCaptions);
			return new TimedTextWebVTTDataSet(languageID, webVTTCaptions);
		}

		// Slices the stored rendition of this language to the requested window.
		TimedTextLanguageRenditionWebVTT languageRendition = this.convertedWebVTT.get(languageID);
		List requestedCaptions = languageRendition.getTimedText(startPTSMs, endPTSMs);
		return new TimedTextWebVTTDataSet(languageID, requestedCaptions);
	}

	@Override
	public boolean canProvideTimedText() {
		// A requested filename whose extension is not supported rules this provider out; a null
		// filename or null extension skips that test.
		if (this.ctx != null && this.ctx.captionRequest != null) {
			String filename = this.ctx.captionRequest.getFilename();
			if (filename != null) {
				String fileExtension = getFileExtension(filename);
				if (fileExtension != null && !supportsFileExtension(fileExtension))
					return false;
			}
		}

		// Otherwise the answer depends only on whether a companion caption file can be found.
		return getCompanionCaptionFile() != null;
	}

	@Override
	public String toString() {
		// Lists the supported language IDs and file extensions through StringUtils.toStringList.
		return String.format(Base64.equals(549, ""), JSON.endsWith("", 925),
				StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}

}
