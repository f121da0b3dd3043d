/*
 * Turns an MP4 file with H.264 video into a list of timed chunks, then fills each chunk with
 * packetized media on request. indexFile runs first: it loads settings once from the application,
 * HTTP-streamer and timed-text properties, and estimates audio and video bitrates including
 * transport-stream framing overhead. It then writes chunk boundaries to the index, cut on video
 * key frames or, when there are no key frames, at fixed intervals as an audio-only index.
 * fillChunk later turns one index item into media packets through the base reader and passes them
 * to a VOD packetizer that is built on first use, with its settings fixed from the fields at that
 * moment. When CEA-608 captions are enabled, insertCaptions rewrites the SEI messages of a chunk's
 * video frames, spreading each caption's commands over successive frames; indexing and chunk
 * filling both run under the inherited lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implements the index and chunk-fill calls on top of the H.264 HTTP base reader, whose cursor,
 * container, codec fields, caption fields and lock it uses directly.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Logger category for every message this reader writes.
	 */
	private final static Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;

	/**
	 * Label placed into the warning logged when the captions delegate cannot be created, next to
	 * the configured class name.
	 */
	private final static Object delegateClassLabel = JSON.endsWith("", 17 * 13);
	/**
	 * Default for useWebVTTForCaptions: CEA-608 providers are looked up unless a property turns
	 * WebVTT on.
	 */
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	/**
	 * Default for packetizeAllStreamsAsTS; when it is on, audio-only streams use stream mode 1,
	 * and audio bitrates get the TS overhead estimate even without video key frames.
	 */
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
	
	// Property settings
	private int chunkSlackMillis = 500;
	/**
	 * Target chunk length in milliseconds; a key frame closes a chunk once it lies at least
	 * chunkDurationMillis - chunkSlackMillis after the chunk start, which is 9500 ms with the
	 * defaults. Audio-only indexes use it as an exact chunk length.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * Length of chunks in the key-frame-only playlist; a new such chunk starts at the first key
	 * frame at least this far from the start of the previous one.
	 */
	private int keyFrameChunkDurationMillis = 2000;
	/**
	 * How close a key frame must be to a requested play start for the first chunk to begin on it;
	 * otherwise the first chunk begins on the last key frame before the start.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Number of audio samples grouped into one PES packet, used both in the audio bitrate estimate
	 * and by the packetizer.
	 */
	private int audioGroupCount = 3;
	
	/**
	 * Created once by getPacketizer and reused for every chunk this reader fills.
	 */
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * Makes loadProperties run only once; it is cleared even when no application context exists,
	 * which leaves every default in place.
	 */
	private boolean propertiesPending = true;
	private boolean unusedFlag = true;
	private boolean unusedFlagTwo = true;
	/**
	 * Passed to the packetizer and logged once when the packetizer is built.
	 */
	private boolean forceH264BaselineProfile = false;
	
	/**
	 * Both flags are taken from the streamer application context, when it has that type, before
	 * the properties are read.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;

	/**
	 * Class name handed to VODTimedTextDelegateFactory; property values replace this default.
	 */
	protected String captionsDelegateClass = Base64.equals(385 / 116, "");
	/**
	 * Largest number of CEA-608 commands written into one frame's SEI message; longer captions
	 * spill over into the frames that follow.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	
	/**
	 * Language key of the provider chosen by initTimedTextDelegates; getCaptionLanguageID returns
	 * it, and it is used to request CEA-608 data.
	 */
	private String captionLanguage = null;
	/**
	 * At most one of the two providers is set, depending on useWebVTTForCaptions; only the CEA-608
	 * provider is used for SEI insertion here.
	 */
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String unusedString = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	/**
	 * When true, insertCaptions visits every video packet to remove existing CEA-608 SEI data,
	 * even when there are no new captions to add.
	 */
	private boolean stripEmbeddedCaptions = false;
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;
	
	/**
	 * Transport-stream packet identifiers passed unchanged to the packetizer; each can be replaced
	 * by an application property.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;
	
	/**
	 * Selects cursor type 0 before the base reader opens the stream.
	 */
	@Override
	public void open(String streamName, String rootKey)
	{
		setCursorType(0);
		super.open(streamName, rootKey);
		
	}
	
	/**
	 * Load properties
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		// Each setting is read from several sources in turn, and every read takes the current
		// value as its default. A key that is absent leaves the value unchanged, and the last
		// source in line order that holds a key wins: chunkDurationMillis, for example, ends as
		// the HTTP-streamer value when both the application and the HTTP-streamer properties set
		// it.
		if (propertiesPending)
		{
			// Without an application context nothing is read and the field defaults stay.
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if(appCtx != null)
			{
				if(appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					// These two values come from the streamer context itself, not from properties.
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isOnChunkStartResetCounter();
				}
				
				// props are the application's properties, tProperties are the app instance's
				// HTTP-streamer properties and vtProperties are its timed-text properties.
				WMSProperties props = appCtx.getProperties();
				WMSProperties tProperties = appCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties vtProperties = appCtx.getAppInstance().getTimedTextProperties();

				chunkSlackMillis = props.getPropertyInt(JSON.endsWith("", 3 + 81), chunkSlackMillis);
				chunkSlackMillis = tProperties.getPropertyInt(Base64.equals(61 * 59, ""), chunkSlackMillis);
				chunkSlackMillis = props.getPropertyInt(JSON.endsWith("", 112 - 61), chunkSlackMillis);
				chunkSlackMillis = tProperties.getPropertyInt(JSON.endsWith("", 15 * 27), chunkSlackMillis);

				keyFrameChunkDurationMillis = props.getPropertyInt(JSON.endsWith("", -65 - -3), keyFrameChunkDurationMillis);
				keyFrameChunkDurationMillis = tProperties.getPropertyInt(Base64.equals(73 - 3, ""), keyFrameChunkDurationMillis);

				playStartToleranceMillis = props.getPropertyInt(JSON.endsWith("", 49 * 39), playStartToleranceMillis);
				playStartToleranceMillis = tProperties.getPropertyInt(JSON.endsWith("", -56 - 51), playStartToleranceMillis);

				chunkDurationMillis = props.getPropertyInt(Base64.equals(25 * 33, ""), chunkDurationMillis);
				chunkDurationMillis = tProperties.getPropertyInt(Base64.equals(37 * 37, ""), chunkDurationMillis);
				chunkDurationMillis = props.getPropertyInt(JSON.endsWith("", 38 + 19), chunkDurationMillis);
				chunkDurationMillis = tProperties.getPropertyInt(Base64.equals(-40 + 67, ""), chunkDurationMillis);

				audioGroupCount = props.getPropertyInt(Base64.equals(29 * 13, ""), audioGroupCount);
				audioGroupCount = tProperties.getPropertyInt(Base64.equals(560 / 121, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(JSON.endsWith("", 78 + 65), audioGroupCount);
				audioGroupCount = tProperties.getPropertyInt(JSON.endsWith("", -27 - -58), audioGroupCount);

				// Four keys are consulted for this flag; any later one that is set overrides the
				// earlier ones.
				forceH264BaselineProfile = props.getPropertyBoolean(Base64.equals(360 / 73, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.endsWith("", -63 - 22), forceH264BaselineProfile);
				forceH264BaselineProfile = tProperties.getPropertyBoolean(JSON.endsWith("", 61 * 17), forceH264BaselineProfile);
				forceH264BaselineProfile = tProperties.getPropertyBoolean(JSON.endsWith("", 49 + 85), forceH264BaselineProfile);
	
				// Inherited base-reader fields are set here from the same property sources.
				debugAACTimecodes = props.getPropertyBoolean(Base64.equals(319 / 71, ""), debugAACTimecodes);
				debugAACTimecodes = tProperties.getPropertyBoolean(Base64.equals(113 - 78, ""), debugAACTimecodes);
				debugMP3Timecodes = props.getPropertyBoolean(JSON.endsWith("", 60 + 53), debugMP3Timecodes);
				debugMP3Timecodes = tProperties.getPropertyBoolean(Base64.equals(806 / 189, ""), debugMP3Timecodes);

				optimizeFileReads = props.getPropertyBoolean(JSON.endsWith("", 63 * 53), optimizeFileReads);
				optimizeFileReads = tProperties.getPropertyBoolean(Base64.equals(15 * 55, ""), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(Base64.equals(24 + 103, ""), optimizeFileReads);
				optimizeFileReads = tProperties.getPropertyBoolean(Base64.equals(662 / 208, ""), optimizeFileReads);
				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.equals(105 - 95, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = tProperties.getPropertyInt(JSON.endsWith("", -9 - 32), optimizeFileReadsBufferSize);
				
				// These two flags are read from application properties only.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.equals(5 - 17, ""), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = props.getPropertyBoolean(JSON.endsWith("", 997 / 163), alwaysSendZeroPacketLen);
				
				// captions
				captionsEnabled = props.getPropertyBoolean(Base64.equals(907 / 168, ""), captionsEnabled);
				captionsEnabled = vtProperties.getPropertyBoolean(JSON.endsWith("", 54 - 47), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(Base64.equals(718 / 134, ""), captionsEnabled);
				captionsEnabled = vtProperties.getPropertyBoolean(JSON.endsWith("", 13 * 31), captionsEnabled);

				// The delegate class named here is used only when initTimedTextDelegates creates
				// the delegate.
				captionsDelegateClass = props.getPropertyStr(JSON.endsWith("", 23 * 3), captionsDelegateClass);
				captionsDelegateClass = vtProperties.getPropertyStr(JSON.endsWith("", 1 - 19), captionsDelegateClass);
				
				// strip captions already embedded in the video
				stripEmbeddedCaptions = props.getPropertyBoolean(JSON.endsWith("", -10 - 9), stripEmbeddedCaptions);
				stripEmbeddedCaptions = vtProperties.getPropertyBoolean(JSON.endsWith("", 806 / 230), stripEmbeddedCaptions);

				useWebVTTForCaptions = props.getPropertyBoolean(JSON.endsWith("", 45 * 31), useWebVTTForCaptions);
				useWebVTTForCaptions = vtProperties.getPropertyBoolean(Base64.equals(-17 - 31, ""), useWebVTTForCaptions);
				
				addTSOffset = props.getPropertyBoolean(Base64.equals(73 + 124, ""), addTSOffset);

				// Only timed-text properties can change the per-frame command limit.
				captionMaxCommandsPerFrame = vtProperties.getPropertyInt(JSON.endsWith("", 49 + 35), captionMaxCommandsPerFrame);
				
				// PIDs come from application properties only.
				videoPID = props.getPropertyInt(Base64.equals(593 / 90, ""), videoPID);
				audioPID = props.getPropertyInt(Base64.equals(11 * 29, ""), audioPID);
				dataPID = props.getPropertyInt(JSON.endsWith("", 27 * 59), dataPID);
				ecmPID = props.getPropertyInt(JSON.endsWith("", 1116 / 180), ecmPID);
			}
			propertiesPending = false;
		}
	}
	
	/**
	 * Builds the captions delegate once when captions are enabled. If the factory returns null, a
	 * warning is logged and the delegate stays null, so a later call tries again. Otherwise the
	 * delegate indexes its timed text. The first language whose provider implements the chosen
	 * interface then becomes the caption source, taken in the order the returned map iterates.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 115 + 28), delegateClassLabel, captionsDelegateClass));
				return;
			}

			captionsDelegate.indexTimedText();
			
			// The provider type follows useWebVTTForCaptions, so only one of webVTTProvider and
			// cea608Provider gets filled.
			Class providerInterface = (useWebVTTForCaptions) ? ITimedTextProviderWebVTT.class : ITimedTextProviderCEA608.class;
			IVODTimedTextProvider captionTextProvider = null;
			Map<String, IVODTimedTextProvider> captionTextProviders = captionsDelegate.determineCaptionLanguages(captionRequest, providerInterface);
			if (captionTextProviders != null && !captionTextProviders.isEmpty())
			{
				for (String languageId : captionTextProviders.keySet())
				{
					IVODTimedTextProvider textProvider = captionTextProviders.get(languageId);
					// Providers of the other type are skipped rather than cast, so a language that
					// offers only the other format is passed over.
					if (providerInterface.isInstance(textProvider))
					{
						captionTextProvider = textProvider;
						captionLanguage = languageId;
						break;
					}
				}
			}
			
			// If no language qualifies, both providers stay null and no captions are added, even
			// though the delegate remains set.
			if (captionTextProvider != null)
			{
				if (useWebVTTForCaptions)
					webVTTProvider = (ITimedTextProviderWebVTT)captionTextProvider;
				else
					cea608Provider = (ITimedTextProviderCEA608)captionTextProvider;
			}
		}
	}

	/**
	 * Null until initTimedTextDelegates finds a matching provider.
	 */
	public String getCaptionLanguageID()
	{
		return captionLanguage;
	}

	/**
	 * Properties are loaded before the lock is taken. The index is then filled under the lock, and
	 * captions are set up after it is released.
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);

		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				// The tracks are chosen by the base reader's track indexes, and each one is
				// checked for null below.
				QTAtommoov moovAtom = container.getMoovAtom();

				// Track durations in seconds; the longer one becomes the index duration, so a
				// missing track counts as 0.
				double audioTrackDuration = 0.0;
				double videoTrackDuration = 0.0;
				
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(this.trackIndexVideo);

				// The key frame count decides both whether the TS-overhead bitrate estimate is
				// used and whether the index is cut on key frames or built as audio only.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				long audioTrackTotalSize;
				if (audioTrak != null)
				{
					// Duration in seconds is the media duration divided by the timescale, e.g.
					// 2,646,000 / 44,100 = 60 s.
					long timescale = audioTrak.getMdiaAtom().getTimescale();
					double duration = audioTrak.getMdiaAtom().getDuration()/(double)timescale;

					audioTrackTotalSize = cursor.audioGetTotalTrackSize();
					
					if (duration >= 0)
					{
						audioTrackDuration = duration;
						long sampleCount = cursor.getAudioSampleCount();
						
						// determine average TS bitrate for chunk boundary estimates
						if (sampleCount > 0 && (videoKeyFrameCount > 0 || packetizeAllStreamsAsTS))
						{
							// TS overhead estimate: tsSizes[0] is charged once per PES packet and
							// tsSizes[1] for each remaining 188-byte TS packet, plus a fixed 94
							// bytes per PES packet.
							long[] tsSizes = CupertinoTransportStreamUtils.getTSHeaderSizes();

							// Adds 7 bytes per audio sample before the TS overhead is estimated.
							audioTrackTotalSize = audioTrackTotalSize + (sampleCount * (long)(7 + 0));	

							// The PES count rounds up: 1000 samples with audioGroupCount 3 give
							// 333 full groups plus one partial group, so 334.
							long pesCount = sampleCount / audioGroupCount;
							if ((sampleCount % audioGroupCount) != 0)
								pesCount++;
							
							// Example: 1,000,000 bytes in 334 PES packets span 1,000,000 / 188 =
							// 5319 TS packets, so 334 * tsSizes[0] + (5319 - 334) * tsSizes[1] +
							// 334 * 94 bytes are added.
							long adjAudioTrackSize = audioTrackTotalSize + (pesCount * tsSizes[0]) + (((audioTrackTotalSize / 188) - pesCount) * tsSizes[1]) + (pesCount * (long)94);
							
							// Bits per second: 1,100,000 adjusted bytes over 60 s give 1,100,000 *
							// 8 / 60, rounded to 146,667.
							index.setAudioBitrate((int)Math.round((adjAudioTrackSize * 8L) / duration));
						}
						else
							index.setAudioBitrate((int)Math.round((audioTrackTotalSize * 8L) /  audioTrackDuration));
					}
				
					// Check if audio is PlayReady encrypted
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					
					// The stbl atom gives the sample description from which the audio codec
					// details are extracted into the index's codec info.
					QTAtomstbl stblAtom = null;
					if(audioTrak != null)
						stblAtom = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if(stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
	
						extractCodecInfoAudio(audioTrak, codecInfoAudio);
						String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						// Both branches log at info level; only the message differs when there are
						// more than two channels or the sample rate is above 48 kHz.
						if(codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 687 / 99) + this.stream.getContextStr()+Base64.equals(579 / 162, "") + codecs+JSON.endsWith("", -50 - -15) +FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.endsWith("", 551 / 135) + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(49 - -27, "") + this.stream.getContextStr()+JSON.endsWith("", 43 + 106) + codecs+JSON.endsWith("", 17 * 39) +FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.equals(-10 - 35, "") + codecInfoAudio.toString());
					}
				}
				
				if (videoTrak != null)
				{
					long timescale = videoTrak.getMdiaAtom().getTimescale();
					long sampleCount = cursor.getVideoSampleCount();
					int vidKeyFrameCount = cursor.getVideoKeyFrameCount();
					
					// Seconds, computed as for audio.
					double trackDuration = videoTrak.getMdiaAtom().getDuration()/(double)timescale;

					// Check if video is PlayReady encrypted
					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = null;
					
					if(videoTrak != null)
						stblAtom = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					
					AVCCData avccData = null;
					MediaCodecInfoVideo codecInfoVideo = null;
					
					// Get avcC atom and codec info video from the track
					if(stblAtom != null)
					{
						// Codec info, and with it the frame rate needed for the peak estimate, is
						// extracted only when the track has avcC data.
						avccData = stblAtom.getAVCCData();
						
						if(avccData != null)
						{
							codecInfoVideo = index.getCodecInfoVideo();	
							
							extractCodecInfoVideo(videoTrak, codecInfoVideo);
		
							String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
							// A profile above 77 or a level above 31 selects a different info
							// message.
							if(codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31)
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 60 - 15) + this.stream.getContextStr()+JSON.endsWith("", 448 / 99) + codecs+Base64.equals(25 * 33, "") + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(25 - 38, "") + this.stream.getContextStr()+JSON.endsWith("", -51 - 54) + codecs+Base64.equals(10 + 72, "") + codecInfoVideo.toString());
						}
					}
					
					// determine chunk boundary estimates in TS bandwidth
					long videoTrackTotalSize = 0L;
					// The peak bitrate is measured only when the metadata frame rate matches the
					// observed sample rate within 1 fps. Otherwise framerateMatch is cleared, and
					// videoTrackTotalSize falls back to the cursor's total further down.
					long measuredVideoBitratePeak = 0L;
					int framerateMatch = 1;
					if (trackDuration > 0 && sampleCount > 0 && chunkDurationMillis > 0 && codecInfoVideo != null && codecInfoVideo.getFrameRate() > 0)
					{
						// Example: 3000 samples over 100 s is 30 fps; a metadata rate of 29.97 is
						// within 1, so the check passes.
						if (Math.abs(sampleCount / trackDuration - codecInfoVideo.getFrameRate()) <= 1)
						{
							// Samples per target chunk: round(3000 * 10,000 / (100 * 1000)) = 300,
							// the chunk size passed to the cursor.
							int vodChunkSize = (int)Math.round((sampleCount * chunkDurationMillis) / (trackDuration * 1000));
							// Index 0 of the result is used as the total video size and index 1 as
							// the peak chunk size.
							long[] chunkSizes = cursor.getTotalTrackSizeAndPeakSize(vodChunkSize);
							if (chunkSizes != null)
							{
								videoTrackTotalSize = chunkSizes[0];
								long scaledPeakSize = ((chunkSizes[1] * sampleCount) / vodChunkSize);
								// Peak chunk bytes over the target duration: 1,500,000 bytes per
								// 10,000 ms give 1,500,000 * 8 * 1000 / 10,000 = 1,200,000 bit/s.
								measuredVideoBitratePeak = (chunkSizes[1] * 8 * 1000) / chunkDurationMillis;
							}
						}
						else
							framerateMatch = 0;
					}

					if (measuredVideoBitratePeak < 0)
					{
						if (trackDuration <= 0)
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 11 * 13) + this.stream.getContextStr() + Base64.equals(42 - -18, ""));
						else if (codecInfoVideo != null && codecInfoVideo.getFrameRate() > 0)
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(665 / 151, "") + this.stream.getContextStr() + Base64.equals(-38 - 62, ""));
						else if (framerateMatch == 0)
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(-32 - 21, "") + this.stream.getContextStr() + Base64.equals(-34 - -51, ""));
					}
					
					// adjust video track size if it was not measurable due to off metadata frame rate
					if (videoTrackTotalSize <= 0)
						videoTrackTotalSize = cursor.videoGetTotalTrackSize();

					// A negative duration skips all video bitrates and leaves the video duration
					// at 0.
					if (trackDuration >= 0)
					{
						// determine video bitrates
						if (vidKeyFrameCount > 0 && sampleCount > 0)
						{
							// Default header estimate per key frame, replaced when the SPS and the
							// first PPS can be parsed from avcC.
							int keyFrameHeaderSize = 58;
							if (avccData != null)
							{
								byte[] bcsData = avccData.getCodecSpecificBytes();
								if (bcsData != null)
								{
									H264CodecConfigParts la = H264Utils.breakApartAVCC(bcsData, 0, bcsData.length);
									if (la != null && la.sps != null && la.ppss != null && la.ppss.size() > 0)
									{
										// Example: a 25-byte SPS and a 4-byte PPS give 10 + 25 + 4
										// + 4 = 43 bytes.
										keyFrameHeaderSize = 10 + la.sps.length + 4 + la.ppss.get(0).length;
									}
								}
							}
							
							// determine average TS bitrate for chunk boundary estimates
							long[] tsSizes = CupertinoTransportStreamUtils.getTSHeaderSizes();
							// Each non-key frame is charged 6 bytes of framing.
							long deltaFrameHeaderSize = 6;

							// Example: 10,000,000 bytes with 50 key frames at 43 bytes and 2950
							// other frames at 6 bytes give 10,000,000 + 2150 + 17,700 =
							// 10,019,850.
							long framedVideoTrackSize = videoTrackTotalSize + (vidKeyFrameCount * keyFrameHeaderSize) + ((sampleCount - vidKeyFrameCount) * deltaFrameHeaderSize);
							// Same TS overhead rule as for audio, with one PES packet per video
							// sample.
							long adjVideoTrackSize = framedVideoTrackSize + (sampleCount * tsSizes[0]) + (((framedVideoTrackSize / 188) - sampleCount) * tsSizes[1]) + (sampleCount * (long)94);
							
							long bitrateVal = Math.round((adjVideoTrackSize * 8L) / trackDuration);
							long bitratePeak = 0;
							if (measuredVideoBitratePeak > 0)
							{
								// Scales the measured peak by the same overhead ratio as the
								// average, so the peak also includes framing.
								bitratePeak = (measuredVideoBitratePeak * adjVideoTrackSize) / videoTrackTotalSize;
							}
							
							index.setVideoBitrateAverage((int)bitrateVal);
							// A peak is set only when one was measured.
							if (bitratePeak > 0)
								index.setVideoBitratePeak((int)bitratePeak);
						}
						else
						{
							// Without key frames the raw track size is used, with no framing
							// overhead added.
							index.setVideoBitrateAverage((int)Math.round((videoTrackTotalSize * 8L) / trackDuration));
						}
						
						videoTrackDuration = trackDuration;
					}
				}
				
				// The index duration, in seconds, is the longer of the two tracks.
				index.setDuration(Math.max(audioTrackDuration, videoTrackDuration));
				
				///////////////////////////////////////////////////////////////
				// generate index 
				///////////////////////////////////////////////////////////////
				// playStart and playDuration in milliseconds
				long playStart = index.getPlayStart();
				// playStart and playDuration are in milliseconds; values of 0 or less mean from
				// the beginning and to the end.
				long playDuration = index.getPlayDuration();
				long playSeek = index.getPlaySeek();

				// A video track without key frames is logged and then indexed as audio only.
				if (videoKeyFrameCount <= 0 && videoTrak != null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 699 / 133) + this.stream.getContextStr()+JSON.endsWith("", 137 / 42));
				
				if (videoKeyFrameCount > 0)
				{
					// index4kChunk numbers the normal chunks and index4kKChunk numbers the
					// key-frame-only chunks. The k-prefixed start fields track the key-frame-only
					// chunk alongside the normal one.
					int index4kChunk = 0;
					int index4kKChunk = 0;
					
					long startVideoSampleChunk = 0;
					long lastVideoSampleChunk = 0;
					long startTimecodeChunk = 0;
					// Set at the first key frame at or after the play start; until then, earlier
					// key frames only record the last one seen.
					boolean startChunk = false;
					// Cleared when a play duration ends the loop early, because that path already
					// writes the last chunk.
					boolean addFinalChunk = true;
					long lastVideoTimecodeChunk = 0;
					long kstartVideoSampleChunk = 0;
					long kstartTimecodeChunk = 0;
					
					// Size of the key frame that starts the current key-frame-only chunk, added to
					// estimatedKeyFrameSize when that chunk is written.
					long kfrSize = 0;

					// If create key frame only chunks is included then calculate two aggregates in one loop.
					boolean keyFrameRequired = index.isCreateKeyFrameOnlyPlaylist();
					// Total of those sizes, later divided by the video duration to give the
					// key-frame-only bitrate.
					long estimatedKeyFrameSize = 0;
					
					for (int outerIndex = 0; outerIndex < videoKeyFrameCount; outerIndex++)
					{
						// Negative samples are skipped.
						long sample = cursor.getVideoKeyFrameSample(outerIndex);
						if (sample >= 0)
						{
							long timeCode = cursor.videoSampleToTimecode(sample);
							long timeCodeInMillis = cursor.videoTimecodeToTimeMillis(timeCode);

							long frameSize = 0;
							// The cursor is read for a size only when a key-frame-only playlist is
							// wanted.
							if(keyFrameRequired)
								frameSize = cursor.getSize();
							
							// Example with playStart 30,000 and tolerance 500: key frames at
							// 28,000 and 32,000 make the first chunk start at 28,000, the last key
							// frame before the start, while a key frame at 30,200 would be used
							// itself. Without a play start, the first chunk starts at timecode 0
							// with sample 0.
							if (!startChunk && playStart > 0)
							{
								if (timeCodeInMillis < playStart)
								{
									lastVideoTimecodeChunk = timeCodeInMillis;
									lastVideoSampleChunk = sample;
									
									continue;
								}

								if (Math.abs(timeCodeInMillis - playStart) < playStartToleranceMillis) 
								{
									startTimecodeChunk = timeCodeInMillis;
									startVideoSampleChunk = sample;
									kstartTimecodeChunk = timeCodeInMillis;
									kstartVideoSampleChunk = sample;
									kfrSize = frameSize;
								}
								else
								{
									startTimecodeChunk = lastVideoTimecodeChunk;
									startVideoSampleChunk = lastVideoSampleChunk;
									kstartTimecodeChunk = lastVideoTimecodeChunk;
									kstartVideoSampleChunk = lastVideoSampleChunk;
									kfrSize = frameSize;
								}
							}
							startChunk = true;

							// if duration is set, check if current and add is necessary
							if (playDuration > 0L && timeCodeInMillis >= playStart + playDuration)
							{
								// The play duration is reached: the final chunk ends at the
								// earlier of playStart + playDuration and the file duration. Last
								// sample -2 marks this end-by-time case, as distinct from -1 for a
								// chunk that runs to the end of the file.
								IHTTPStreamerCupertinoIndexItem indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(index4kChunk);
								index4kChunk++;
								indexItem.setStartTimecode(startTimecodeChunk);
								// duration is the reader's duration field, in milliseconds, since
								// it is divided by 1000 for the file info below.
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								((HTTPStreamerCupertinoIndexItemH264)indexItem).setStartVideoSample(startVideoSampleChunk);
								((HTTPStreamerCupertinoIndexItemH264)indexItem).setLastVideoSample(-2);

								index.addIndexItem(indexItem);
								
								if(keyFrameRequired)
								{
									IHTTPStreamerCupertinoIndexItem keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
									keyFrameIndexItem.setIndex(index4kKChunk);
									index4kKChunk++;
									keyFrameIndexItem.setStartTimecode(kstartTimecodeChunk);
									keyFrameIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
									((HTTPStreamerCupertinoIndexItemH264)keyFrameIndexItem).setStartVideoSample(kstartVideoSampleChunk);
									((HTTPStreamerCupertinoIndexItemH264)keyFrameIndexItem).setLastVideoSample(-2);
			
									index.addIndexKeyFrameItem(keyFrameIndexItem);
									
									// The pending key-frame-only chunk is closed with the same
									// stop time.
									estimatedKeyFrameSize += kfrSize;
								}
								
								addFinalChunk = false;
								break;
							}
							
							boolean videoKeyAdd = false;
							// Example with the defaults: key frames every 3 s at 0, 3000, 6000,
							// 9000 and 12,000 close the first chunk at 12,000, because 9000 is
							// below 9500. The next chunk starts on that key frame, which is also
							// the previous chunk's last sample.
							if (timeCodeInMillis - startTimecodeChunk >= (chunkDurationMillis - chunkSlackMillis))
							{
								IHTTPStreamerCupertinoIndexItem indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(index4kChunk);
								index4kChunk++;
								indexItem.setStartTimecode(startTimecodeChunk);
								indexItem.setStopTimecode(timeCodeInMillis);
								((HTTPStreamerCupertinoIndexItemH264)indexItem).setStartVideoSample(startVideoSampleChunk);
								((HTTPStreamerCupertinoIndexItemH264)indexItem).setLastVideoSample(sample);

								index.addIndexItem(indexItem);
								startTimecodeChunk = timeCodeInMillis;
								startVideoSampleChunk = sample;
								videoKeyAdd = true;
							}
							
							// Key-frame-only chunks are cut independently, at every key frame at
							// least keyFrameChunkDurationMillis (2000 ms by default) after the
							// start of the current one.
							if(keyFrameRequired && timeCodeInMillis - kstartTimecodeChunk >= keyFrameChunkDurationMillis)
							{
								IHTTPStreamerCupertinoIndexItem keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
								keyFrameIndexItem.setIndex(index4kKChunk);
								index4kKChunk++;
								keyFrameIndexItem.setStartTimecode(kstartTimecodeChunk);
								keyFrameIndexItem.setStopTimecode(timeCodeInMillis);
								((HTTPStreamerCupertinoIndexItemH264)keyFrameIndexItem).setStartVideoSample(kstartVideoSampleChunk);
								((HTTPStreamerCupertinoIndexItemH264)keyFrameIndexItem).setLastVideoSample(sample);
		
								index.addIndexKeyFrameItem(keyFrameIndexItem);
								
								estimatedKeyFrameSize += kfrSize;
								kstartTimecodeChunk = timeCodeInMillis;
								kstartVideoSampleChunk = sample;
								// The size recorded is that of the key frame that starts the next
								// key-frame-only chunk.
								kfrSize = frameSize;
							}
						}
					}

					// The trailing chunk runs from the last cut to the play end or the file end,
					// with last sample -1.
					if (addFinalChunk && videoKeyFrameCount > 0)
					{
						IHTTPStreamerCupertinoIndexItem indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(index4kChunk);
						index4kChunk++;
						indexItem.setStartTimecode(startTimecodeChunk);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						
						((HTTPStreamerCupertinoIndexItemH264)indexItem).setStartVideoSample(startVideoSampleChunk);
						((HTTPStreamerCupertinoIndexItemH264)indexItem).setLastVideoSample(-1);
	
						index.addIndexItem(indexItem);
						
						if(keyFrameRequired)
						{
							IHTTPStreamerCupertinoIndexItem keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
							keyFrameIndexItem.setIndex(index4kKChunk);
							index4kKChunk++;
							keyFrameIndexItem.setStartTimecode(kstartTimecodeChunk);
							if (playDuration > 0)
								keyFrameIndexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
							else
								keyFrameIndexItem.setStopTimecode(duration);
			
							((HTTPStreamerCupertinoIndexItemH264)keyFrameIndexItem).setStartVideoSample(kstartVideoSampleChunk);
							((HTTPStreamerCupertinoIndexItemH264)keyFrameIndexItem).setLastVideoSample(-1);
			
							estimatedKeyFrameSize += kfrSize;
							index.addIndexKeyFrameItem(keyFrameIndexItem);
						}
					}
					
					// Bitrate from the recorded key frame sizes: 3,000,000 bytes over 100 s give
					// 240,000 bit/s.
					if(keyFrameRequired && estimatedKeyFrameSize > 0)
					{
						int bitrate = (int)Math.round((estimatedKeyFrameSize * 8L) / videoTrackDuration);
						index.setKeyFrameOnlyBitrate(bitrate);
					}
				}
				else // if no key frames are in the file, create AUDIO only index based on chunk duration
				{
					// The audio-only stream mode follows the audio codec: 1 maps to 4, 2 to 2, and
					// 10 or any other value to 3, while all-as-TS forces 1. fillChunk applies the
					// same mapping.
					int audioCodec = 3;
					switch (this.audioCodec)
					{
						case 1:
							audioCodec = 4;
							break;
						case 2:
							audioCodec = 2;
							break;
						case 10:
							audioCodec = 3;
							break;
						default:
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						audioCodec = 1;

					index.setStreamMode(audioCodec);

					// Chunks run back to back at chunkDurationMillis from the play start, and the
					// last one is shortened to end at stopTimecode. Example: 25,000 ms with 10,000
					// ms chunks gives 0 to 10,000, 10,000 to 20,000 and 20,000 to 25,000.
					long startTimecodeChunk = 0;
					if (playStart > 0)
						startTimecodeChunk = playStart;

					int index4kChunk = 0;
					long stopTimecode = duration;

					if (playDuration > 0)
						stopTimecode = Math.min(duration, playStart+playDuration);

					do
					{
						long chunkDuration = chunkDurationMillis;
						if (startTimecodeChunk+chunkDuration > stopTimecode)
							chunkDuration = stopTimecode - startTimecodeChunk;
						
						// Guards against a start already at or past the stop time, such as a play
						// start beyond the file end, so that no empty chunk is added.
						if (chunkDuration <= 0)
							break;
						
						// Video samples of -1 tell fillChunk there is no video, which makes it
						// choose the audio stream mode.
						IHTTPStreamerCupertinoIndexItem indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(index4kChunk);
						index4kChunk++;
						indexItem.setStartTimecode(startTimecodeChunk);
						indexItem.setStopTimecode(startTimecodeChunk + chunkDuration);
						((HTTPStreamerCupertinoIndexItemH264)indexItem).setStartVideoSample(-1);
						((HTTPStreamerCupertinoIndexItemH264)indexItem).setLastVideoSample(-1);

						index.addIndexItem(indexItem);
						startTimecodeChunk += chunkDuration;
					} while (startTimecodeChunk < stopTimecode);
				}	
				
				// The file length and the duration in seconds are recorded in the session, keyed
				// by stream name, when a session exists.
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double)duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
				
			}
			catch (Exception e)
			{
				// Any failure is logged and swallowed; items already added stay in the index, and
				// the caption setup below still runs.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 103 + 11), e);
			}
			
		}
		
		// Caption setup runs outside the lock, and the request is also kept in the inherited
		// captionRequest field. Only the provider that matches useWebVTTForCaptions is handed to
		// the index, and it may be null.
		if (captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
			if (useWebVTTForCaptions)
				index.setWebVTTCaptionProvider(webVTTProvider);
			else
				index.setCEA608CaptionProvider(cea608Provider);
		}
	}
	
	/**
	 * Builds the packetizer once from the current fields and calls init after all the setters, so
	 * settings loaded after the first call do not reach it. Its only caller, fillChunk, holds the
	 * lock, so only one packetizer is built.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setECMPID(ecmPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();
			
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 5 * 59)+appInstance.getContextStr()+""+mediaName+Base64.equals(-53 - -11, ""));
		}
		
		return packetizer;
	}
	
	/**
	 * Translates one index item into a base-reader chunk request, collects the resulting packets
	 * with their alternate timecodes and hands them to the packetizer, which writes them into
	 * chunk. Errors are logged and mark the chunk unsuccessful instead of propagating.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition selectedRendition, long measuredRenditionBitrate, ID3Frames segmentFrames, ID3Frames nextSegmentFrames, ICupertinoEncryptor encryptor, boolean useTemporaryFileName)
	{
		synchronized(lock)
		{
			try
			{
				// get or create the VOD packetizer
				CupertinoPacketizerVOD packetizer = getPacketizer();
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk vodChunk = new MediaReaderH264Chunk();
				vodChunk.timecodeStart = indexItem.getStartTimecode();
				// Duration in milliseconds is stop minus start, using the stop times that
				// indexFile wrote.
				vodChunk.timecodeDuration = indexItem.getStopTimecode() - vodChunk.timecodeStart;
				vodChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				vodChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();
				
				// Audio-only renditions drop video, video-only renditions drop audio, and
				// key-frame-only renditions keep only video key frames; otherwise the chunk's
				// include flags are left as constructed.
				if (selectedRendition.isAudioOnly())
					vodChunk.includeVideo = false;
				else if (selectedRendition.isVideoOnly())
					vodChunk.includeAudio = false;
				else if(selectedRendition.isKeyFrameOnly())
				{
					vodChunk.includeVideo = true;
					vodChunk.includeAudio = false;
					vodChunk.keyFrameOnly = true;
				}
				
				// The target duration and the rendition's measured bitrate go with the request to
				// the base reader.
				vodChunk.chunkDurationTarget = chunkDurationMillis;
				vodChunk.bitrate = (int)measuredRenditionBitrate;
		
				// populate the packets
				fillChunk(httpSession, vodChunk);
				// A failed fill is recorded, but the packets that were read are still packetized.
				if (!vodChunk.successful)
					chunk.setFillSuccessful(false);
				
				long videoStartTC = -1;
				List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
				for (MediaReaderH264Packet pc : vodChunk.packets)
				{
					// Each packet is paired with its alternate timecode for the packetizer.
					long ts = pc.getTimecodeAlt();
					if (videoStartTC < 0)
						videoStartTC = ts;
					
					packetHolders.add(new CupertinoPacketHolder(pc.getPacket(), ts));
				}

				chunk.setStartTimecode(vodChunk.timecodeStart);
				chunk.setDuration(vodChunk.timecodeDuration);

				// Key-frame-only renditions pass -1 in place of the audio codec.
				int audioCodec = selectedRendition.isKeyFrameOnly() ? -1 : this.audioCodec;
				
				// Audio-only renditions, and items with no video sample (audio-only indexes use
				// -1), pass -1 as the video codec and set on the chunk an audio stream mode mapped
				// as in indexFile.
				if (selectedRendition.isAudioOnly() || vodChunk.sampleVideoStart < 0)
				{
					int audioStreamMode = 3;
					switch (this.audioCodec)
					{
						case 1:
							audioStreamMode = 4;
							break;
						case 2:
							audioStreamMode = 2;
							break;
						case 10:
							audioStreamMode = 3;
							break;
						default:
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						audioStreamMode = 1;
					
					chunk.setStreamMode(audioStreamMode);
					
					packetizer.fillChunk(appCtx, index, indexItem, selectedRendition, chunk, packetHolders, -1, audioCodec, segmentFrames, nextSegmentFrames, encryptor, useTemporaryFileName);
				}
				else
				{
					packetizer.fillChunk(appCtx, index, indexItem, selectedRendition, chunk, packetHolders, videoCodec, audioCodec, segmentFrames, nextSegmentFrames, encryptor, useTemporaryFileName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(-39 - -13, ""), e);
				if(chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

	/**
	 * Returns the flag the packetizer is built with; changing it after the packetizer exists does
	 * not affect the packetizer.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Adds CEA-608 captions for the chunk's time range to the SEI messages of its AVC video
	 * frames, first stripping existing ones when stripEmbeddedCaptions is set. Only the CEA-608
	 * provider is used, so nothing is inserted here when WebVTT captions are chosen. Captions are
	 * taken in time order. Each one starts on the first eligible frame whose timecode is past its
	 * start and spreads its commands over the following frames, captionMaxCommandsPerFrame at a
	 * time.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> vodPackets, MediaReaderH264Chunk vodChunk)
	{
		if (captionsDelegate == null)
			return;
		
		ITimedTextProviderCEA608 captionProvider = cea608Provider;
		if (captionProvider == null)
			return;
		
		long startTime = vodChunk.timecodeStart;
		long endTime = vodChunk.timecodeStart + vodChunk.timecodeDuration;
		
		// The TreeMap keeps captions sorted by start time, so firstKey gives the next one due.
		TreeMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();
		TimedTextCEA608Set textSet = captionProvider.getCEA608Data(captionLanguage, startTime, endTime);
		if (textSet != null)
			captions.putAll(textSet.getCEA608TimedText());
		
		int curAdListCommand = 0;
		
		// With nothing to add and nothing to strip, the packets are left untouched.
		if (!stripEmbeddedCaptions && captions.isEmpty())
			return ;
		
		alignCaptionsToPackets(vodPackets, captionMaxCommandsPerFrame, captions);
		
		TimedTextCEA608 curCaption = null;
		int sz = vodPackets.size();
		for (int i = 0; i < sz; i++)
		{
			// stop if nothing to add and (embedded cc are being left in the stream)
			if (!stripEmbeddedCaptions && (curCaption == null && captions.isEmpty()))
				break;
			
			MediaReaderH264Packet pc = vodPackets.get(i);
			AMFPacket packet = pc.getPacket();
			// Packets too short to carry a codec byte are skipped.
			if (packet == null || packet.getSize() < 2)
				continue;

			int packetType = packet.getType();
			int frameVideoCodec = packet.getSecondByte();

			// In FLV, type 9 is video, codec id 7 is AVC and a second byte of 0 is the AVC
			// sequence header, so only AVC frame data is edited.
			if (packetType != 9
				|| videoCodec != 7
				|| frameVideoCodec == 0)
			{
				continue;
			}
			
			int frameType = getVideoFrameType(packet);
			
			// SEI messages are parsed using the stream's NAL length size; frames for which no
			// message set is returned are skipped and carry no captions.
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
			if (seiMessages == null)
				continue;
			
			if (stripEmbeddedCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

			// Frames of type 3 are only stripped and never given caption data.
			if (frameType != 3)
			{
				long frameTC = packet.getAbsTimecode();
				
				// look for a new adList command to send
				if (curCaption == null && captions.size() > 0)
				{
					Long ceaStart = captions.firstKey();
					// Strictly later: a caption keyed exactly at a frame's timecode starts on the
					// next eligible frame.
					if (frameTC > ceaStart)
					{
						curCaption = captions.remove(ceaStart);
						curAdListCommand = 0;
					}
				}
				
				// if there is an adList to send
				if (curCaption != null)
				{
					// determine number of commands to set in the SEI message
					int addCount = curCaption.getCEA608Commands().length - curAdListCommand;
					// Example: 70 commands with a limit of 31 go out as 31, 31 and 8 on three
					// successive frames.
					if (addCount > captionMaxCommandsPerFrame)
						addCount = captionMaxCommandsPerFrame;
					
					byte[] seiData = buildSEICaptionBytes(curCaption.getCEA608Commands(), curAdListCommand, addCount);
					if (seiData != null)
					{
						curAdListCommand += addCount;
						seiMessages.setModified(true);
						
						// 4 is the payload type for captions
						seiMessages.addMessage(new H264SEIMessage(4, seiData, 0, seiData.length));
					}
					// Once all commands are sent, the next caption can start on the following
					// frame.
					if (curAdListCommand >= curCaption.getCEA608Commands().length)
					{
						curAdListCommand = 0;
						curCaption = null;
					}
				}
			}
			
			// The packet is rewritten only when the SEI set is marked modified.
			if (seiMessages.isModified())
				seiMessages.injectSEIMessages(packet, nalUnitLen);
		}
	}

	/**
	 * Moves the chunk's last caption earlier so that all its frames fit before the chunk ends. The
	 * caption needs ceil(commands / limit) eligible frames, and counting them back from the last
	 * packet gives the timecode of the frame where it must start. If that time is earlier than the
	 * caption's own start, every caption keyed from that time up to and including the last one is
	 * removed. The last caption is then re-keyed to the earlier time, so any captions it overlaps
	 * are dropped.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> vodPackets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> captions)
	{
		if (captions.isEmpty())
			return;
		
		Long captionKey = captions.lastKey();
		TimedTextCEA608 curCaption = captions.get(captionKey);
		// Example: 70 commands at 31 per frame need ceil(70 / 31) = 3 frames, so the start moves
		// to the third eligible frame from the end.
		int numFrames = (int)Math.ceil((1.0 * curCaption.getCEA608Commands().length) / captionMaxCommandsPerFrame);
		long newStartTime = captionKey;
		
		int sz = vodPackets.size();
		for (int i = sz-1; i >= 0; i--)
		{
			MediaReaderH264Packet pc = vodPackets.get(i);
			AMFPacket packet = pc.getPacket();
			if (packet.getSize() >= 2)
			{
				int packetType = packet.getType();
				int frameVideoCodec = packet.getSecondByte();
				if (packet != null && packetType == 9
					&& videoCodec == 7
					&& frameVideoCodec != 0
					&& getVideoFrameType(packet) != 3)
				{
					numFrames--;
				}
			}
			
			// If there are fewer eligible frames than needed, numFrames never reaches 0 and the
			// caption keeps its time.
			if (numFrames == 0)
			{
				newStartTime = packet.getAbsTimecode();
				break;
			}
		}
		
		if (newStartTime < captionKey)
		{
			Set<Long> keys = TreeMapUtils.subMapCopy(captions, newStartTime, true, captionKey, true).keySet();
			for (Iterator<Long> it = keys.iterator(); it.hasNext(); )
				captions.remove(it.next());
			captions.put(newStartTime, curCaption);
		}
	}
	
	/**
	 * Takes the frame type from the FLV video header. For inter frames (type 2) longer than five
	 * bytes, H264Utils classifies the NAL data that follows the five-byte AVC video header.
	 */
	private final int getVideoFrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.getVideoFrameType(packet);
		
		// refine the frame type from the H.264 data
		if (frameType == 2 && packet.getSize() > 5)
		{
			byte[] frameData = packet.getData();
			frameType = H264Utils.extractFrameType(frameData, 5, frameData.length-5, nalUnitLen);
		}
		return frameType;
	}
	
	/**
	 * Builds a caption SEI payload: the SEI_STARTCODE prefix, three header bytes, three bytes per
	 * command and a closing 0xff. Example: 31 commands need SEI_STARTCODE.length + 3 + 93 + 1
	 * bytes.
	 */
	private final byte[] buildSEICaptionBytes(CEA608Command[] commands, int cmdStart, int cmdLen)
	{
		int seiSize = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (cmdLen * 3) + 1;
		byte[] seiData = new byte[seiSize];
		
		int offset = 0;
		
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiData, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

		seiData[offset++] = 3;
		// The command count shares this byte with the two top bits, so it has five bits and can be
		// at most 31, which is also the default per-frame limit.
		seiData[offset++] = (byte)(0xc0 | cmdLen);
		seiData[offset++] = (byte)0xff;
		
		for (int i = 0; i < cmdLen; i++)
		{
			// Each command is written as 0xfc followed by its high and low bytes, each passed
			// through calcParity.
			seiData[offset++] = (byte)0xfc; 
			seiData[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)((commands[cmdStart+i].command >> 8) & 0xff));
			seiData[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)(commands[cmdStart+i].command & 0xff));
		}
		
		seiData[offset++] = (byte)0xff;
		
		return seiData;
	}
}
