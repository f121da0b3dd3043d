/*
 * Serves MPEG-DASH segments from an MP4/QuickTime file holding H.264 or H.265 video and audio.
 * indexFile reads codec details, bitrates and timing from the moov atom into an index item, then
 * cuts the timeline into chunks at video keyframes, or into fixed slices when there is no keyframe
 * table. fillChunkFromFile later reads one chunk's packets through the base reader and turns the
 * FLV-style packets into MP4 samples, CENC-encrypting them when the chunk carries encryption info.
 * It then writes either an init segment (ftyp and moov) or a media segment (styp, sidx, moof and
 * mdat) into the chunk's fragment list. Indexing and filling both hold the base class lock,
 * settings are read once on the first indexFile call, and the AAC timing fields carry over from
 * one fillChunkFromFile call to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reader for one file that builds the DASH chunk index and then fills each chunk on request; the
 * index must be built first, because filling reads the codec info and the sample ranges that
 * indexing stored.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Slack in milliseconds: a chunk closes at the first keyframe at least chunkDuration -
	 * minChunkDuration after its start, e.g. 10000 - 150 = 9850 ms.
	 */
	private int minChunkDuration = 150;			// 150 ms
	/**
	 * Target chunk length in milliseconds; it is also the slice length when the file has no
	 * keyframe table.
	 */
	private int chunkDuration = 10 * 1000;		// 10 secs
	/**
	 * How close, in milliseconds, a keyframe must be to the requested play start for the first
	 * chunk to begin at that keyframe rather than at the keyframe before it.
	 */
	private int keyFrameTolerance = 500;		// 500 ms
	
	/**
	 * While true, loadProperties still has to read the settings; it turns false after the first
	 * attempt, so later index items reuse the values read then.
	 */
	private boolean propertiesLoaded = true;

	public MediaReaderH264MPEGDash()
	{
	}
	
	@Override
	public void open(String streamName, String prefix)
	{
		// The cursor type is set before super.open so that opening the file already uses it.
		setCursorType(0);
		super.open(streamName, prefix);
	}
	
	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * properties, and every read uses the current value as its default, so a value set in the
	 * later source overrides the earlier one and a missing key keeps the built-in default.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext ctx = indexItem.getIndex().getApplicationContext();
			if (ctx != null)
			{
				WMSProperties appProperties = ctx.getProperties();
				WMSProperties httpStreamerProperties = ctx.getAppInstance().getHTTPStreamerProperties();
				// minChunkDuration: the application value is read first and the streamer value, if
				// present, overrides it.
				this.minChunkDuration = appProperties.getPropertyInt(JSON.endsWith("", 434 / 83), this.minChunkDuration);
				this.minChunkDuration = httpStreamerProperties.getPropertyInt(Base64.equals(125 - 119, ""), this.minChunkDuration);
				// keyFrameTolerance is read only from the streamer properties.
				this.keyFrameTolerance = httpStreamerProperties.getPropertyInt(Base64.equals(831 / 182, ""), this.keyFrameTolerance);
				this.chunkDuration = appProperties.getPropertyInt(JSON.endsWith("", 332 / 101), this.chunkDuration);
				this.chunkDuration = httpStreamerProperties.getPropertyInt(Base64.equals(11 - 34, ""), this.chunkDuration);

				// optimizeFileReads is read from four keys in turn, so the last key that is
				// present decides the value.
				super.optimizeFileReads = appProperties.getPropertyBoolean(JSON.endsWith("", 92 - 19), super.optimizeFileReads);
				super.optimizeFileReads = httpStreamerProperties.getPropertyBoolean(JSON.endsWith("", 30 + 33), super.optimizeFileReads);
				super.optimizeFileReads = appProperties.getPropertyBoolean(Base64.equals(51 - 54, ""), super.optimizeFileReads);
				super.optimizeFileReads = httpStreamerProperties.getPropertyBoolean(JSON.endsWith("", 51 + 110), super.optimizeFileReads);
				
				// Buffer size for optimized reads, with the streamer value taking precedence over
				// the application value.
				super.optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.equals(22 - -33, ""), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 23 * 37), super.optimizeFileReadsBufferSize);
			}
			// Cleared even when there is no application context, so a missing context is not
			// retried and the defaults stay in force.
			propertiesLoaded = false;
		}
	}
	
	/**
	 * When true, indexFile prints each keyframe and each chunk boundary to standard output.
	 */
	boolean debugIndex = false;
	
	/**
	 * Fills indexItem with track metadata and its list of HTTPStreamerMPEGDashIndexItemH264
	 * chunks; those chunks are numbered from 1, and fillChunkFromFile relies on that numbering to
	 * spot the last one.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		// Shares the base reader's lock with fillChunkFromFile, so the container and cursor are
		// never walked by an index pass and a fill at the same time.
		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = this.container.getMoovAtom();
				// Tracks are picked by the reader's track indexes, and either one may be null;
				// audio-only files take a separate branch below.
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
				
				int audioBitrate = 0;
				int videoBitrate = 0;
				
				// The -1 values mean unknown; only positive values are copied onto the index item
				// at the end.
				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// Default MIME type, replaced below only when the file has no video track.
				String mimeType = Base64.equals(-1 - 36, "");
				QTAtomstbl stblAtom;
				ESDSData esdsData;
				byte[] esdsDataBytes;
				
				if (audioTrack != null)
				{
					// Fallback sample rate, used when the AAC config cannot be decoded or the
					// codec is not AAC.
					int sampleRate = 48000;

					long timescaleAudio = audioTrack.getMdiaAtom().getTimescale();
					// Track length in seconds is the mdia duration divided by its timescale, e.g.
					// 4,800,000 / 48,000 = 100 s.
					double audioDuration = (double)audioTrack.getMdiaAtom().getDuration() / (double)timescaleAudio;
					long audioSize = cursor.audioGetTotalTrackSize();

					if (audioDuration >= 0)
					{
						// Average bitrate in bits per second, e.g. 1,250,000 bytes * 8 / 100 s =
						// 100,000.
						audioBitrate = (int)Math.round((audioSize * 8) / audioDuration);
						indexItem.setBitrateAudio(audioBitrate);
					}
					indexItem.setAudioLang(audioTrack.getLanguageStr());
					
					// The PlayReady flag is kept on the reader itself, not on the index item.
					this.isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();		
						// The item's audio codec info is filled from the track first; the esds
						// bytes and the AAC details are then layered on top of it.
						extractCodecInfoAudio(audioTrack, codecInfoAudio);
						
						esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							esdsDataBytes = esdsData.getSpecData();
							if (esdsDataBytes != null)
							{
								// The decoder-specific esds bytes are stored as the codec config;
								// fillChunkFromFile reads them back from this same object to
								// rebuild the AAC timing and to write the init segment.
								codecInfoAudio.setCodecConfig(esdsDataBytes);
								// AAC
								if (audioCodec == 10)
								{
									// The AAC config provides object type, samples per frame,
									// channels and sample rate; a null result leaves those unset
									// and the sample rate at 48000.
									AACFrame frame = AACUtils.decodeAACCodecConfig(esdsDataBytes, 0);
									if (frame != null)
									{
										codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
										codecInfoAudio.setAudioChannels(frame.getChannels());
										sampleRate = frame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(sampleRate);
									}
								}
							}
						}
						
						// The DASH codecs string is built only for logging here.
						String audioCodecString = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.endsWith("", 9 * 23)+stream.getContextStr()+Base64.equals(1204 / 237, "")+audioCodecString+Base64.equals(62 - -38, "")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+JSON.endsWith("", 8 - 41)+codecInfoAudio.toString());
					}
					// Timescale and sample rate are recorded even when the track has no stbl atom.
					indexItem.setTimescaleAudio(timescaleAudio);
					indexItem.setSampleRate(sampleRate);
				}
				if (videoTrack != null)
				{
					stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					double frameRate = 0;
					frameRate = 48;
					long timescaleVideo = videoTrack.getMdiaAtom().getTimescale();
					// Same seconds calculation as for audio, from the video track's mdia duration
					// and timescale.
					double videoDuration = (double)videoTrack.getMdiaAtom().getDuration() / (double)timescaleVideo;
					long videoSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
					{
						videoBitrate = (int)Math.round((videoSize * 8) / videoDuration);
						indexItem.setBitrateVideo(videoBitrate);
					}
					this.isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					if (stblAtom != null)
					{
						// Frame and display sizes come from the sample table and are copied to the
						// codec info only for the two codec ids handled below.
						frameWidth = stblAtom.getFrameWidth();
						frameHeight = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
						// Only codec ids 7 and 12 fill the video codec info; for any other id it
						// stays untouched.
						switch(videoCodec)
						{
							case 7:		// H.264
								AVCCData avccData = stblAtom.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();
									
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(frameWidth);
									codecInfoVideo.setVideoHeight(frameHeight);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									// The stbl frame rate is set first and then replaced by sample
									// count divided by duration when that is positive, e.g. 3000
									// samples / 100 s = 30 fps.
									codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
									frameRate = (stblAtom.getSampleCount() / videoDuration);
									if (frameRate > 0.0)
										codecInfoVideo.setFrameRate(frameRate);
									
									// The raw avcC bytes are stored; fillChunkFromFile later
									// splits them into SPS and PPS and rebuilds them for the init
									// segment.
									byte[] avccBytes = avccData.getCodecSpecificBytes();
									if (avccBytes != null)
									{
										codecInfoVideo.setCodecConfig(avccBytes);
									}
									
									String videoCodecString = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.endsWith("", 53 * 7)+stream.getContextStr()+JSON.endsWith("", 25 * 37)+videoCodecString+Base64.equals(-2 - 43, "")+codecInfoVideo.toString());
								}
								break;
							case 12:	// H.265
								HVCCData hvccData = stblAtom.getHVCCData();
								if (hvccData != null)
								{
									// H.265 level and profile go into the same avcLevel and
									// avcProfile fields used for H.264.
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();
									
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(frameWidth);
									codecInfoVideo.setVideoHeight(frameHeight);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
									frameRate = (stblAtom.getSampleCount() / videoDuration);
									if (frameRate > 0.0)
										codecInfoVideo.setFrameRate(frameRate);
									
									byte[] hvccBytes = hvccData.getCodecSpecificBytes();
									if (hvccBytes != null)
									{
										codecInfoVideo.setCodecConfig(hvccBytes);
									}
									
									String videoCodecString = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.equals(8 - 57, "")+stream.getContextStr()+JSON.endsWith("", 611 / 120)+videoCodecString+Base64.equals(49 * 17, "")+codecInfoVideo.toString());
								}
								break;
						}
					}
					
					// The video timescale is reported as 90000 whatever the track's own timescale,
					// which matches the 90 kHz clock fillChunkFromFile writes video samples in.
					indexItem.setTimescaleVideo(90000);
					indexItem.setFrameRate(frameRate);
					
				}
				
				// With no video track the MIME type depends on whether the audio codec id is 2.
				if (videoTrack == null)
				{
					// audio only: MP3 or other
					mimeType = audioCodec == 2 ? Base64.equals(9 * 11, "") : JSON.endsWith("", -53 - -40);
				}
				
				// duration is in milliseconds, the same unit as the keyframe times and play limits
				// it is compared with below.
				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Both the calculated and the advertised bitrate are the sum of the two track
				// bitrates.
				indexItem.setBitrate(audioBitrate + videoBitrate);
				if (frameWidth > 0)
					indexItem.setWidth(frameWidth);
				if (frameHeight > 0)
					indexItem.setHeight(frameHeight);
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);
				
				// The play start and duration, in milliseconds, clip the indexed range; a value of
				// 0 means from the beginning or to the end.
				long playStartTime = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				long startTimecode = 0;
				long lastTimecode = 0;
				int indexCount = 0;
				
				// Set false when the loop ends on the play-duration limit, which stops the
				// open-ended final chunk from being added after it.
				boolean doFinish = true;

				int videoKeyframeCount = cursor.getVideoKeyFrameCount();
			    // A video track without keyframes gets a warning and falls through to the
			    // fixed-interval slicing below.
			    if (videoKeyframeCount <= 0 && videoTrack != null)
			    	WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.endsWith("", 33 * 59)+stream.getContextStr()+JSON.endsWith("", 767 / 213));
				if (videoKeyframeCount > 0)
				{
			    	// The "Last" pair remembers the most recent keyframe before the play start, so
			    	// the first chunk can fall back to it.
			    	long chunkStartTimecode = 0;
					long videoChunkStartSample = 0;
			    	long chunkStartTimecodeLast = 0;
					long videoChunkStartSampleLast = 0;
					long totalDuration = 0;
					
					boolean playStartFound = false;
					
				    for (int i = 0; i < videoKeyframeCount; i++)
					{
				    	long keyframeSample = cursor.getVideoKeyFrameSample(i);
				    	// Negative keyframe samples are skipped.
				    	if (keyframeSample < 0)
				    		continue;
				    	
				    	// Sample number is converted to a track timecode and then to milliseconds.
				    	long keyframeTimecode = cursor.videoSampleToTimecode(keyframeSample);
				    	long keyframeTimeMillis = cursor.videoTimecodeToTimeMillis(keyframeTimecode);
				    	
						// see if we need to play the clip from a specific starting position
						if (playStartFound == false && playStartTime > 0)
						{
							// Keyframes before the play start are only remembered, not indexed.
							if (keyframeTimeMillis < playStartTime)
							{
								chunkStartTimecodeLast = keyframeTimeMillis;
								videoChunkStartSampleLast = keyframeSample;
								continue;
							}
							
							// start at this keyframe if close enough, otherwise at the previous one
							long timeDiff = Math.abs(keyframeTimeMillis - playStartTime);
							// For a play start of 20000 with an earlier keyframe at 18000: a first
							// keyframe at 20300 differs by 300 < 500, so the chunk starts there;
							// one at 21000 differs by 1000, so it starts at 18000 instead. With no
							// earlier keyframe the fallback is 0.
							if (timeDiff < keyFrameTolerance)
							{
								chunkStartTimecode = keyframeTimeMillis;
								videoChunkStartSample = keyframeSample;
							}
							else
							{
								chunkStartTimecode = chunkStartTimecodeLast;
								videoChunkStartSample = videoChunkStartSampleLast;
							}
						}
						
						// From here on the play-start search is skipped; with no play start the
						// first keyframe falls straight through to here.
						playStartFound = true;

						// see if we need to end the clip at a specific position
						if (playDuration > 0 && keyframeTimeMillis >= (playStartTime + playDuration))
						{
							HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();
							
							indexCount++;
							indexItemH264.setIndex(indexCount );
							indexItemH264.setStartTimecode(chunkStartTimecode);
							indexItemH264.setStopTimecode(Math.min(playStartTime + playDuration,duration));

							indexItemH264.setStartVideoSample(videoChunkStartSample);
							indexItemH264.setLastVideoSample(-2);

							indexItem.addIndexItem(indexItemH264);

							doFinish = false;
							break;
						}

						if (debugIndex)
							System.out.println(Base64.equals(25 * 47, "")+keyframeTimeMillis+Base64.equals(123 + 118, "")+i+Base64.equals(29 + 121, ""));
	
						// E.g. with defaults and keyframes at 0, 4000 and 9900 ms: 9900 - 0 >=
						// 9850 closes chunk [0, 9900]. The closing keyframe is both this chunk's
						// last sample and the next chunk's start sample.
						if (keyframeTimeMillis - chunkStartTimecode >= (chunkDuration - minChunkDuration))
						{
							HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();

							indexCount++;
							indexItemH264.setIndex(indexCount);
							indexItemH264.setStartTimecode(chunkStartTimecode);
							indexItemH264.setStopTimecode(keyframeTimeMillis);

							indexItemH264.setStartVideoSample(videoChunkStartSample);
							indexItemH264.setLastVideoSample(keyframeSample);

							indexItem.addIndexItem(indexItemH264);
							
							if (debugIndex)
							{
								long _chunkDuration = (keyframeTimeMillis - chunkStartTimecode);
								totalDuration += _chunkDuration;
								System.out.println(JSON.endsWith("", 49 - -46)+indexCount+Base64.equals(112 + 5, "")+chunkStartTimecode+Base64.equals(829 / 252, "")+keyframeTimeMillis+JSON.endsWith("", 1295 / 191)+_chunkDuration+JSON.endsWith("", 243 / 70)+videoChunkStartSample+Base64.equals(202 / 32, "")+keyframeSample);
							}
							
							// The next chunk begins at the keyframe that closed this one.
							chunkStartTimecode = keyframeTimeMillis;
							videoChunkStartSample = keyframeSample;
						}
	
					}

					// last chunk
					if (doFinish == true && videoKeyframeCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();

						indexCount++;
						indexItemH264.setIndex(indexCount);
						indexItemH264.setStartTimecode(chunkStartTimecode);
						if (playDuration > 0)
							indexItemH264.setStopTimecode(Math.min(playStartTime + playDuration,duration));
						else
							indexItemH264.setStopTimecode(duration);
						indexItemH264.setStartVideoSample(videoChunkStartSample);
						indexItemH264.setLastVideoSample(-1);

						indexItem.addIndexItem(indexItemH264);

						if (debugIndex)
						{
							long _chunkDuration = (duration - chunkStartTimecode);
									
							totalDuration += _chunkDuration;
							System.out.println(JSON.endsWith("", 57 * 53)+indexCount+JSON.endsWith("", 11 + 44)+chunkStartTimecode+Base64.equals(115 - 22, "")+duration+Base64.equals(33 * 37, "")+_chunkDuration+Base64.equals(23 * 17, "")+videoChunkStartSample+JSON.endsWith("", 2 - 26));
						}
						
					}
					if (debugIndex)
						System.out.println(Base64.equals(97 - 57, "")+duration+JSON.endsWith("", 609 / 96)+totalDuration);
				}
				else
				{					
					// no keyframe info so lets try our best to create index

					startTimecode = 0;
					
					// Without keyframes the range is cut into chunkDuration slices, e.g. a 25000
					// ms file gives [0,10000], [10000,20000], [20000,25000], all with -1 sample
					// bounds.
					if (playStartTime > 0)
						startTimecode = playStartTime;
					
					lastTimecode = duration;
					if (playDuration > 0)
					{
						lastTimecode = Math.min(duration, (playStartTime + playDuration));
					}
					do
					{
						long indexDuration = chunkDuration;
						if ((startTimecode + indexDuration) > lastTimecode)
							indexDuration = lastTimecode - startTimecode;
						// A play start at or past the end leaves no positive length, so no chunk
						// is added at all.
						if (indexDuration <= 0)
							break;

						HTTPStreamerMPEGDashIndexItemH264 indexItemH264 = new HTTPStreamerMPEGDashIndexItemH264();

						indexCount++;
						indexItemH264.setIndex(indexCount);
						indexItemH264.setStartTimecode(startTimecode);
						indexItemH264.setStopTimecode(startTimecode + indexDuration);
						indexItemH264.setStartVideoSample(-1);
						indexItemH264.setLastVideoSample(-1);
						
						indexItem.addIndexItem(indexItemH264);
						
						startTimecode += indexDuration;
						
					} while (startTimecode < lastTimecode);
				}
				
				// The session receives the file length and the duration in seconds, e.g. 125000 ms
				// becomes 125.0.
				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, ((double)duration / 1000.0));
					session.putFileInfo(indexItem.getStreamName(), fileInfo);
				}

			}
			catch (Exception e)
			{
				// Any failure is logged, and whatever was added to indexItem before it stays
				// there.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 79 - 3),e);
			}
		}
	}
	
	/**
	 * The transcode flag is false here, so each call is served by fillChunkFromFile.
	 */
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk chunk)
	{
		indexItem.getIndex();
		
		boolean transcode = false;
		
		if (transcode)
			fillChunkTranscode(indexItem, dashIndexItem, chunk);
		else
			fillChunkFromFile(indexItem, dashIndexItem, chunk);
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk chunk) 
	{
	}
	
	/**
	 * aacFrame and the two fields after it persist across fillChunkFromFile calls; -1 means the
	 * running AAC sample position has not started yet.
	 */
	private AACFrame aacFrame = null;
	private int lastAudioSampleRate = -1;
	private long audioSampleOffset = -1;
	
	/**
	 * When true, fillChunkFromFile prints the AAC timestamp corrections to standard output.
	 */
	private boolean debugAudio = false;
	
	/**
	 * Reads the packets of one indexed chunk and writes either the init segment (chunk index -1)
	 * or a media segment into chunk's fragment list; failures mark the chunk unsuccessful rather
	 * than throwing.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk chunk)
	{
		synchronized (lock)
		{		
			try
			{				
				// A fresh encryptor is created for each chunk that carries CENC info; a null
				// encryptor means samples are written in the clear.
				ICencEncryptor encryptor = null;
				CencInfo cencInfo = dashIndexItem.getEncInfo();
				if (cencInfo != null)
				{
					encryptor = CencEncryptorFactory.createEncryptor(cencInfo);
				}
					
				MediaCodecInfoAudio codecInfoAudio = indexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexItem.codecInfoVideo;
				
				// indexFile numbers chunks from 1, so the chunk whose index equals the item count
				// is the last one, and its segment gets an extra compatible brand.
				boolean chunkLastChunk = indexItem.items.size() == chunk.getChunkIndex();
				
				// This local hides the field: it is the whole file duration in milliseconds and is
				// used only to size the init segment's mehd duration.
				long chunkDuration = indexItem.getDuration();
			
				IHTTPStreamerSession httpSession = null;
				
				IHTTPStreamerMPEGDashIndex mpegDashIndex = indexItem.getIndex();
				if (mpegDashIndex != null)
					httpSession = mpegDashIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				
				// The time window comes from the dash item, so the duration is stop minus start in
				// milliseconds.
				mediaChunk.timecodeStart = mediaChunk.startTimecode = dashIndexItem.getStartTimecode();
				mediaChunk.timecodeDuration = dashIndexItem.getStopTimecode() - mediaChunk.timecodeStart;
				// dashIndexItem must be the H.264 item type that indexFile creates; any other type
				// throws here and the catch block marks the chunk failed.
				mediaChunk.sampleVideoStart = mediaChunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)dashIndexItem).getStartVideoSample();				
				mediaChunk.sampleVideoStop = mediaChunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)dashIndexItem).getLastVideoSample();
				mediaChunk.chunkDurationTarget = this.chunkDuration;
				mediaChunk.startTimecode = mediaChunk.timecodeStart;
				mediaChunk.endTimecode = dashIndexItem.getStopTimecode();
				mediaChunk.startSample = mediaChunk.sampleVideoStart;
				mediaChunk.endSample = mediaChunk.sampleVideoStop;
				
				long chunkIndex = chunk.getChunkIndex();

				// 0: video and audio, 1: video only, 2: audio only
				int chunkType = chunk.getChunkType();
	
				// Chunk types other than 0, 1 and 2 set neither include flag here.
				switch(chunkType)
				{
				case 0:
					mediaChunk.includeVideo = true;
					mediaChunk.includeAudio = true;
					break;
				case 1:
					mediaChunk.includeVideo = true;
					mediaChunk.includeAudio = false;
					break;
				case 2:
					mediaChunk.includeVideo = false;
					mediaChunk.includeAudio = true;
					break;
				}
				
				// Data packets are never requested for DASH chunks.
				mediaChunk.includeData = false;
				
				// The base reader reads the requested packets into mediaChunk.packets.
				fillChunk(httpSession, mediaChunk);

				// A failed read still goes on to write a segment from whatever packets were
				// gathered, but the chunk is flagged unsuccessful.
				if (!mediaChunk.successful)
					chunk.setFillSuccessful(false);

				HTTPStreamerPendingFragment httpStreamerPendingFragmentVideo = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment httpStreamerPendingFragmentAudio = new HTTPStreamerPendingFragment();
				
				// A value of -1 means no previous sample has been seen yet.
				long lastVideoTimecode = -1;
				long videoSampleDuration = -1;
				long lastAudioTimecode = -1;
				long audioSampleDuration = -1;

				// Video is always written at 90 kHz, and the adjust timescale is equal to it, so
				// the conversions between the two below are ratios of 1.
				long timescaleVideo = 90000;
				long timescaleVideoAdjust = timescaleVideo;
				long timescaleAudio = timescaleVideo;

				int audioFrameCount = 0;
				int videoFrameCount = 0;
				int videoKeyFrameCount = 0;
				
				int audioCodecId = -1;
				
				if (codecInfoAudio != null)
				{
					// Audio runs at its own sample frequency, e.g. 44100, when codec info exists,
					// and at 90000 otherwise.
					timescaleAudio = codecInfoAudio.getAudioSampleFrequency();
					byte[] audioCodecConfig = codecInfoAudio.getCodecConfig();
					if (audioCodecConfig != null)
					{
						audioCodecId = codecInfoAudio.getCodecId();
						// AAC
						if (audioCodecId == 10)
						{
							// The decoded AAC config provides the sample rate and samples per
							// frame used to steady the audio timestamps below.
							aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
						}
					}
				}
				
				List sampleAuxDataAudio = new ArrayList();
				List sampleAuxDataVideo = new ArrayList();
				
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>) (List) mediaChunk.packets)
				{
					int packetType = packet.getPacketType();
					
					AMFPacket amfPacket = packet.getPacket();

					int packetSize = amfPacket.getSize();
					byte[] packetData = amfPacket.getData();
					int packetOffset = 0;
					// Packet times are absolute milliseconds.
					long absTimecode = amfPacket.getAbsTimecode();
					
					// Milliseconds become timescale units, e.g. 2000 ms * 90000 / 1000 = 180000
					// for video and 2000 * 48000 / 1000 = 96000 for audio at 48 kHz.
					long timecodeVideo = ((absTimecode * timescaleVideo) / 1000);
					long timecodeVideoAdjust = ((absTimecode * timescaleVideoAdjust) / 1000);
					long timecodeAudio = ((absTimecode * timescaleAudio) / (long)1000);			

					// 8: audio, 9: video; audio codec 10: AAC
					if (packetType == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
					{
						// On the first AAC frame, or when the sample rate changes, the running
						// sample position is resynchronised from the packet's own time.
						if (lastAudioSampleRate == -1 || lastAudioSampleRate != aacFrame.getSampleRate())
						{
							lastAudioSampleRate = aacFrame.getSampleRate();
							audioSampleOffset = Math.round(((double)timecodeVideo * (double)lastAudioSampleRate) / 1000.0);
						}
						else
						{
							// Otherwise the position is advanced by one frame's sample count and
							// turned back into a time, so the result can be checked against the
							// time the packet itself carries.
							long audioSampleOffsetNew = audioSampleOffset + aacFrame.getSampleCount();
							long timecodeVideoNew = Math.round((audioSampleOffsetNew * 1000.0) / (double)lastAudioSampleRate);
							int d = (int)(Math.abs(timecodeVideoNew - timecodeVideo));
							
							if (debugAudio)
								System.out.println(JSON.endsWith("", 117 - 51)+d+JSON.endsWith("", 29 * 35)+timecodeVideoNew+""+timecodeVideo+""+lastAudioSampleRate);
							
							// When the two times agree within 1 unit, the audio timestamp is taken
							// from the running sample count, which avoids millisecond rounding
							// jitter. A larger gap resynchronises the count, and this packet keeps
							// the timestamp computed from its absolute time.
							if (d <= 1)
							{
								timecodeAudio = Math.round((double)(audioSampleOffsetNew * timescaleAudio) / (double)lastAudioSampleRate);
								
								audioSampleOffset = audioSampleOffsetNew;
							}
							else
							{
								audioSampleOffset = Math.round(((double)timecodeVideo * (double)lastAudioSampleRate) / 1000.0);
								if (debugAudio)
									System.out.println(JSON.endsWith("", 9 * 29)+audioSampleOffset);
							}
						}
					}
					
					if (packetType == 9)
					{
						// Video packets are dropped from audio-only chunks.
						if (chunkType != 1 && chunkType != 0)
							continue;

						// Codec config packets are not samples; that config reaches the player
						// through the init segment instead.
						if (FLVUtils.isVideoCodecConfig(amfPacket))
							continue;

						// skip the FLV video tag header
						packetOffset = 5;
						// The composition offset in milliseconds is converted to 90 kHz, e.g. 40
						// ms gives 3600.
						int compositionDuration = (FLVUtils.getVideoTimecodeOffset(amfPacket) * (int)timescaleVideo)/1000;
						int videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());

						PacketFragmentList fragmentList = new PacketFragmentList();
						if (encryptor != null)
						{
							// Each video sample gets its own auxiliary data entry with a fresh IV
							// from startEncryption, plus a list of clear and encrypted subsample
							// sizes.
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();							
							sampleAuxData.iv = encryptor.startEncryption();

							int nalUnitSize = 0;
							// nalUnitLen from the base reader is the byte length of each NAL
							// unit's size prefix.
							int nalUnitSizeLen = super.nalUnitLen;
							// Encrypted ranges are whole cipher blocks, and at least minSampleLen
							// bytes of each slice NAL unit, counting its prefix, stay clear.
							int minSampleLen = 12;
							int encBlockSize = encryptor.getBlockSize();
							
							// Walks the length-prefixed NAL units while a complete size prefix
							// still fits within the packet.
							while(packetOffset < packetSize && packetOffset + nalUnitSizeLen <= packetSize)
							{								
								nalUnitSize = BufferUtils.byteArrayToInt(packetData, packetOffset, nalUnitSizeLen);

								MPEGDashSampleAuxiliaryData.MPEGDashSubSample subsample = sampleAuxData.new MPEGDashSubSample();
								
								// A zero, negative or overrunning NAL size ends the walk: the rest
								// of the packet becomes a single clear subsample.
								if (nalUnitSize <= 0 || packetOffset + nalUnitSizeLen + nalUnitSize > packetSize)
								{
									subsample.clearDataSize = packetSize - packetOffset;
									subsample.encryptedDataSize = 0;
									sampleAuxData.subSamples.add(subsample);
									packetOffset += subsample.clearDataSize;
									break;
								}

								// The NAL type is taken from the low five bits of the first byte
								// after the size prefix.
								int naluType = packetData[packetOffset + nalUnitSizeLen];
								naluType &= 0x1f;
								switch (naluType)
								{
									case 5:
									case 1:
										// Types 1 and 5 are the H.264 slice NAL units. One that is
										// no longer than 12 bytes plus one block stays clear, e.g.
										// a 28-byte unit with 16-byte blocks.
										if (nalUnitSizeLen + nalUnitSize <= minSampleLen + encBlockSize)
										{
											subsample.clearDataSize = (nalUnitSizeLen + nalUnitSize);
											subsample.encryptedDataSize = 0;

											PacketFragment fragment = new PacketFragment(packetData, packetOffset, nalUnitSizeLen + nalUnitSize);
											fragmentList.addPacketFragment(fragment);
											
											packetOffset += subsample.clearDataSize;
										}
										else
										{
											// E.g. a 4-byte prefix plus 1000 bytes, with 16-byte
											// blocks: (1004 - 12) / 16 * 16 = 992 bytes are
											// encrypted and 12 stay clear; for 104 bytes, 80 are
											// encrypted and 24 stay clear.
											subsample.encryptedDataSize = ((nalUnitSizeLen + nalUnitSize) - minSampleLen) / encBlockSize * encBlockSize;
											subsample.clearDataSize = (nalUnitSizeLen + nalUnitSize) - subsample.encryptedDataSize;
											
											PacketFragment fragment = new PacketFragment(packetData, packetOffset, subsample.clearDataSize);
											fragmentList.addPacketFragment(fragment);
											
											packetOffset += subsample.clearDataSize;

											// The encrypted bytes go into a separate fragment that
											// follows the clear leading part of the same NAL unit.
											byte[] encryptedData = encryptor.encryptData(packetData, packetOffset, subsample.encryptedDataSize);											
											fragment = new PacketFragment(encryptedData,0, subsample.encryptedDataSize);
											fragmentList.addPacketFragment(fragment);
											
											packetOffset += subsample.encryptedDataSize;
											
										}
										break;
									default:
										// All other NAL unit types are passed through in the
										// clear, as a single subsample each.
										subsample.clearDataSize = (nalUnitSizeLen + nalUnitSize);
										subsample.encryptedDataSize = 0;
										
										PacketFragment fragment = new PacketFragment(packetData, packetOffset, subsample.clearDataSize);
										fragmentList.addPacketFragment(fragment);
										
										packetOffset += subsample.clearDataSize;
										break;
								}
								// Subsamples are recorded after the switch; the truncated case
								// above has already added its own subsample and left the loop.
								sampleAuxData.subSamples.add(subsample);

							}
							sampleAuxDataVideo.add(sampleAuxData);
						}
						else
						{
							// Without encryption, the whole payload after the video tag header
							// becomes a single fragment.
							PacketFragment fragment = new PacketFragment(packetData, packetOffset, packetSize - packetOffset);							
							fragmentList.addPacketFragment(fragment);
						}

						MP4MediaPacket mp4Packet = new MP4MediaPacket();						
						mp4Packet.setType(9);
						mp4Packet.getFragmentList().addPacketFragments(fragmentList);
						mp4Packet.setTimecode(timecodeVideoAdjust);
						mp4Packet.setCTTS(compositionDuration);
						mp4Packet.setFrameType(videoFrameType);
						// keyframe
						if (videoFrameType == 1)
							videoKeyFrameCount++;
						httpStreamerPendingFragmentVideo.frames.add(mp4Packet);						
						// The summed payload size becomes the track's mediaSize, which places the
						// track's samples within the mdat.
						httpStreamerPendingFragmentVideo.size += fragmentList.size();

						if (httpStreamerPendingFragmentVideo.startTime == -1)
							httpStreamerPendingFragmentVideo.startTime = timecodeVideoAdjust;

						if (lastVideoTimecode >= 0 && timecodeVideoAdjust > videoSampleDuration)
							videoSampleDuration = (timecodeVideoAdjust - lastVideoTimecode);
						lastVideoTimecode = timecodeVideoAdjust;
						videoFrameCount++;
					}
					else if (packetType == 8 && (chunkType == 2 || chunkType == 0))
					{
						if (FLVUtils.isAudioCodecConfig(amfPacket))
							continue;

						// AAC tags carry two header bytes before the payload, and the codecs named
						// below carry one.
						int packetTypeOffset = 2;

						// MP3 or ADPCM have a one byte header
						if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
							packetTypeOffset = 1;
						
						MP4MediaPacket mp4Packet = new MP4MediaPacket();
						mp4Packet.setType(8);
						mp4Packet.setTimecode(timecodeAudio);
						mp4Packet.setFrameType(0);
						
						if (encryptor != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
							sampleAuxData.iv = encryptor.startEncryption();
							
							// Audio is encrypted as one whole range per frame, with no subsamples.
							byte[] encryptedData = encryptor.encryptData(packetData, packetOffset + packetTypeOffset, packetSize - (packetOffset + packetTypeOffset));

							if (encryptedData != null)
								sampleAuxDataAudio.add(sampleAuxData);
							
							PacketFragment fragment = new PacketFragment(encryptedData,0,encryptedData.length);
							mp4Packet.getFragmentList().addPacketFragment(fragment);
						}
						else
						{
							PacketFragment fragment = new PacketFragment(packetData, packetOffset + packetTypeOffset, packetSize - (packetOffset + packetTypeOffset));
							mp4Packet.getFragmentList().addPacketFragment(fragment);
						}
						
						httpStreamerPendingFragmentAudio.frames.add(mp4Packet);
						httpStreamerPendingFragmentAudio.size += mp4Packet.getSize();
						if (httpStreamerPendingFragmentAudio.startTime == -1)
							httpStreamerPendingFragmentAudio.startTime = timecodeAudio;

						// The last positive gap between audio timestamps is kept as the frame
						// duration; it is used below to extend the fragment's end by one frame.
						if (lastAudioTimecode >= 0 && timecodeAudio > lastAudioTimecode)
							audioSampleDuration = (timecodeAudio - lastAudioTimecode);
						lastAudioTimecode = timecodeAudio;
						audioFrameCount++;
					}
				}

				// Track ids are numbered from 1 here, but both segment paths below reassign them.
				int nextTrackId = 1;				
				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				
				MP4FragmentWriterMedia mediaVideo = null;
				MP4FragmentWriterMedia mediaAudio = null;
				
				if (chunkType == 1 || chunkType == 0)
				{
					if (videoSampleDuration >= 0)
					{
						// The end time is the last timestamp plus one frame, e.g. 300 frames at 30
						// fps in 90 kHz start at 0 and end at 897000 + 3000 = 900000, which is 10
						// s.
						lastVideoTimecode += videoSampleDuration; 
					}
					
					httpStreamerPendingFragmentVideo.duration = lastVideoTimecode - httpStreamerPendingFragmentVideo.startTime;
									
					mediaVideo = new MP4FragmentWriterMedia();
										
					mediaVideo.sampleAuxData = sampleAuxDataVideo;
					
					mediaVideo.packets = httpStreamerPendingFragmentVideo.frames;
					mediaVideo.writeUUID = false;
					mediaVideo.timescaleAdjust = 1;
					mediaVideo.timescale = timescaleVideo;		
					mediaVideo.sequenceNumber = (int)chunkIndex;
					mediaVideo.playReadySampleData = null;
					
					// Converts from the adjust timescale to the fragment timescale; both are
					// 90000, so the value is unchanged.
					mediaVideo.duration = httpStreamerPendingFragmentVideo.duration * timescaleVideo / timescaleVideoAdjust;

					// data offset, first sample flags, sample duration, sample size, composition time offsets
					mediaVideo.trunFlags = 2821;
					
					mediaVideo.startTimecode = httpStreamerPendingFragmentVideo.startTime;
					mediaVideo.lastTimecode = lastVideoTimecode;
					mediaVideo.trackId = nextTrackId++;
					mediaVideo.trackType = 9;
					mediaVideo.trackCodec = videoCodec;
					mediaVideo.trackTimescale = timescaleVideoAdjust;
					mediaVideo.trackDuration = httpStreamerPendingFragmentVideo.duration;
					mediaVideo.trackWidth = 0;
					mediaVideo.trackHeight = 0;
					mediaVideo.trackAVCCBytes = null;
					mediaVideo.trackHVCCBytes = null;

					// sample description index, default sample duration, size and flags
					mediaVideo.tfhdFlags = 58;
						
					if (cencInfo != null && cencInfo.isValid())
					{
						// default-base-is-moof
						mediaVideo.tfhdFlags |= 0x20000;
					}

					mediaVideo.tfhdSampleDescriptionIndex = 1;
					mediaVideo.tfhdDefaultSampleDuration = 0;
					mediaVideo.tfhdDefaultSampleSize = 0;
					mediaVideo.tfhdDefaultSampleFlags = 0;
					
					mediaVideo.mediaSize = httpStreamerPendingFragmentVideo.size;
					
					mediaVideo.cencInfo = cencInfo;
					
					// The stored avcC or hvcC is split into parameter sets, rebuilt, and decoded
					// again for the display size. A null at any step stops that work, leaving
					// width and height 0 and no config bytes.
					if (codecInfoVideo != null)
					{
						byte[] codecConfig = null;
						switch(videoCodec)
						{
							case 7:		// H.264
								codecConfig = codecInfoVideo.getCodecConfig();
								if (codecConfig == null)
									break;
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (h264CodecConfigParts == null)
									break;
								RTPPacketCodecConfigInfo packetCodecConfigInfo = new RTPPacketCodecConfigInfo();
								packetCodecConfigInfo.sps = h264CodecConfigParts.sps;
								packetCodecConfigInfo.ppss = new ArrayList<byte[]>();
								packetCodecConfigInfo.ppss.addAll(h264CodecConfigParts.ppss);
								byte[] h264CodecConfigInfoAVCCBytes = H264Utils.codecConfigInfoToAVCC(packetCodecConfigInfo, h264CodecConfigParts.profileLevel);
								if (h264CodecConfigInfoAVCCBytes == null)
									break;
								mediaVideo.trackAVCCBytes = h264CodecConfigInfoAVCCBytes;
								H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(mediaVideo.trackAVCCBytes);
								if (h264CodecConfigInfo == null)
									break;
								
								mediaVideo.trackWidth = h264CodecConfigInfo.getDisplayWidth();
								mediaVideo.trackHeight = h264CodecConfigInfo.getDisplayHeight();
								break;
							case 12:	// H.265
								codecConfig = codecInfoVideo.getCodecConfig();
								if (codecConfig == null)
									break;
								H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
								if (h265CodecConfigParts == null)
									break;
								packetCodecConfigInfo = new RTPPacketCodecConfigInfo();
								packetCodecConfigInfo.vps = h265CodecConfigParts.vps;
								// Reading sps and ppss relies on H265CodecConfigParts being a
								// subtype of H264CodecConfigParts; otherwise the cast throws and
								// the catch block fails the chunk.
								packetCodecConfigInfo.sps = ((H264CodecConfigParts)h265CodecConfigParts).sps;
								packetCodecConfigInfo.ppss = new ArrayList<byte[]>();
								packetCodecConfigInfo.ppss.addAll(((H264CodecConfigParts)h265CodecConfigParts).ppss);
								byte[] h265CodecConfigInfoHVCCBytes = H265Utils.codecConfigInfoToHVCC(packetCodecConfigInfo);
								if (h265CodecConfigInfoHVCCBytes == null)
									break;
								mediaVideo.trackHVCCBytes = h265CodecConfigInfoHVCCBytes;
								H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(mediaVideo.trackHVCCBytes);
								if (h265CodecConfigInfo == null)
									break;
								mediaVideo.trackWidth = h265CodecConfigInfo.getDisplayWidth();
								mediaVideo.trackHeight = h265CodecConfigInfo.getDisplayHeight();
								break;
						}					
					}
				}
				if (chunkType == 2 || chunkType == 0)
				{
					if (audioSampleDuration >= 0)
					{
						lastAudioTimecode += audioSampleDuration;
					}
					
					httpStreamerPendingFragmentAudio.duration = lastAudioTimecode - httpStreamerPendingFragmentAudio.startTime;
	
					mediaAudio = new MP4FragmentWriterMedia();
					
					mediaAudio.sampleAuxData = sampleAuxDataAudio;
					
					mediaAudio.packets = httpStreamerPendingFragmentAudio.frames;
					mediaAudio.writeUUID = false;
					mediaAudio.timescaleAdjust = 1;
					// The fragment timescale is 90000 while the track keeps its own rate, so the
					// duration is rescaled, e.g. 441000 samples at 44100 gives 441000 * 90000 /
					// 44100 = 900000.
					mediaAudio.timescale = timescaleVideo;
					mediaAudio.sequenceNumber = (int)chunkIndex;
					mediaAudio.playReadySampleData = null;

					mediaAudio.duration = httpStreamerPendingFragmentAudio.duration * timescaleVideo / timescaleAudio;

					// data offset, sample duration, sample size
					mediaAudio.trunFlags = 769;
							
					mediaAudio.startTimecode = httpStreamerPendingFragmentAudio.startTime;
					mediaAudio.lastTimecode = lastAudioTimecode;
					mediaAudio.trackId = nextTrackId++;
					mediaAudio.trackType = 8;					
					// With no audio codec config the track is written as codec 10.
					mediaAudio.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
					mediaAudio.trackTimescale = timescaleAudio;
					mediaAudio.trackDuration = httpStreamerPendingFragmentAudio.duration;
					mediaAudio.trackWidth = 0;
					mediaAudio.trackHeight = 0;
					mediaAudio.trackAVCCBytes = null;
					mediaAudio.trackHVCCBytes = null;

					// sample description index, default sample duration, size and flags
					mediaAudio.tfhdFlags = 58;
					
					if (cencInfo != null && cencInfo.isValid())
					{
						// default-base-is-moof
						mediaAudio.tfhdFlags |= 0x20000;
					}
					mediaAudio.tfhdSampleDescriptionIndex = 1;
					mediaAudio.tfhdDefaultSampleDuration = 0;
					mediaAudio.tfhdDefaultSampleSize = 0;
					mediaAudio.tfhdDefaultSampleFlags = 0;
					
					mediaAudio.mediaSize = httpStreamerPendingFragmentAudio.size;
					
					mediaAudio.cencInfo = cencInfo;

					// Channel count, sample rate and config bytes for the audio sample description
					// come from the codec info that indexFile stored.
					if (codecInfoAudio != null)
					{
						mediaAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						mediaAudio.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();

						byte[] codecConfig = codecInfoAudio.getCodecConfig();
						if (codecConfig != null)
							mediaAudio.trackAudioCodecConfigBytes = codecConfig;
					}
				}
				
				// init segment
				if (chunkIndex == -1)
				{	
					if (mediaAudio != null)
					{
						mediaAudio.majorBrand = Base64.equals(15 * 9, "");
						mediaAudio.compatibleBrands = new String[4];
						mediaAudio.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? Base64.equals(5 * 59, "") : Base64.equals(20 + 62, "");
						if (audioCodecId == 10)
						{
							mediaAudio.compatibleBrands[1] = Base64.equals(-50 - 36, "");
						}
						else if (audioCodecId == 1)
						{
							mediaAudio.compatibleBrands[1] = JSON.endsWith("", 924 / 221);
						}
						mediaAudio.compatibleBrands[2] = Base64.equals(561 / 101, "");
						mediaAudio.compatibleBrands[3] = JSON.endsWith("", 924 / 159);
						mediaAudio.componentName = JSON.endsWith("", 29 * 25);
					}
					if (mediaVideo != null)
					{					
						mediaVideo.majorBrand = Base64.equals(27 * 27, "");
						mediaVideo.compatibleBrands = new String[4];
						mediaVideo.compatibleBrands[0] = cencInfo != null && cencInfo.isValid() ? JSON.endsWith("", 1435 / 222) : Base64.equals(118 - 17, "");
						mediaVideo.compatibleBrands[1] = Base64.equals(2 - -41, "");
						mediaVideo.compatibleBrands[2] = JSON.endsWith("", 44 - 4);
						mediaVideo.compatibleBrands[3] = JSON.endsWith("", 255 / 50);
						mediaVideo.componentName = JSON.endsWith("", 9 * 51);
					}

					int initFileSize = 0;
					PacketFragmentList fragmentList = chunk.getFragments();
					List<MP4FragmentWriterMedia> trackList = new ArrayList<MP4FragmentWriterMedia>();
					String chunkID = "";
					// Passed to writeAtomMVHD: 3 when both tracks are present and 2 otherwise.
					int trunTrackCount = 2;					
					long writeDuration = 0;
					switch(chunkType)
					{	
					case 0:
						initFileSize = MP4FragmentWriter.getDashInitFileSize(mediaAudio, mediaVideo, true);
						if (mediaVideo != null && mediaAudio != null)
						{
							// With both tracks, audio is track 1 and video is track 2, and the
							// same numbering is used again for media segments.
							mediaVideo.trackId = 2;
							mediaAudio.trackId = 1;
							trunTrackCount = 3;
							trackList.add(mediaVideo);
							trackList.add(mediaAudio);
							// The file duration in milliseconds is converted to the track
							// timescale for mehd, e.g. 120000 ms at 48000 gives 5,760,000.
							writeDuration = chunkDuration * timescaleAudio / 1000;
						}
						else if(mediaVideo != null)
						{
							mediaVideo.trackId = 1;
							trackList.add(mediaVideo);
							writeDuration = chunkDuration * timescaleVideoAdjust / 1000;
						}
						else if(mediaAudio != null)
						{
							mediaAudio.trackId = 1;
							trackList.add(mediaAudio);
							writeDuration = chunkDuration * timescaleAudio / 1000;
						}
						chunkID = Base64.equals(391 / 67, "");
						break;
					case 1:
						if (mediaVideo != null)
						{
							initFileSize = MP4FragmentWriter.getDashInitFileSize(null, mediaVideo, true);
							mediaVideo.trackId = 1;
							trackList.add(mediaVideo);
						}
						writeDuration = chunkDuration * timescaleVideoAdjust / 1000;
						chunkID = Base64.equals(92 + 20, "");
						break;
					case 2:
						if (mediaAudio != null)
						{
							initFileSize = MP4FragmentWriter.getDashInitFileSize(mediaAudio, null, true);
							// Audio-only init segments replace the second compatible brand.
							mediaAudio.compatibleBrands[1] = Base64.equals(941 / 157, "");
							mediaAudio.trackId = 1;
							trackList.add(mediaAudio);
						}
						writeDuration = chunkDuration * timescaleAudio / 1000;
						chunkID = Base64.equals(17 * 63, "");
						break;
					}

					// With no track to describe nothing is written to the chunk, apart from the
					// error log.
					if (mediaVideo == null && mediaAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.endsWith("", 561 / 116));
					}
					else
					{
						// The buffer size comes from getDashInitFileSize before anything is
						// written; each writer returns the offset where the next box starts.
						byte[] bytes = new byte[initFileSize];
						
						// The ftyp, mvhd and pssh boxes are taken from the video track when there
						// is one, and from audio otherwise.
						MP4FragmentWriterMedia mdiaInit = mediaVideo;
						if (mdiaInit == null)
							mdiaInit = mediaAudio;
						
						int offset = 0;
						
						offset = MP4FragmentWriter.writeAtomFTYP(bytes, offset, ctx, mdiaInit);
						offset = MP4FragmentWriter.writeStartMOOV(bytes, offset, ctx);
						offset = MP4FragmentWriter.writeAtomMVHD(bytes, offset, ctx, mdiaInit, trunTrackCount);
						
						// One pssh box is written for each DRM system in the CENC info.
						if (mdiaInit.cencInfo != null && mdiaInit.cencInfo.isValid())
						{
							Iterator<ICencDRMInfo> drmInfoKeys = mdiaInit.cencInfo.getDRMs().values().iterator();
							while(drmInfoKeys.hasNext())
							{
								ICencDRMInfo drmInfo = drmInfoKeys.next();
								offset = MP4FragmentWriter.writeAtomPSSH(bytes, offset, ctx, mdiaInit.cencInfo, drmInfo);
							}
						}

						offset = MP4FragmentWriter.writeAtomIODS(bytes, offset, ctx, mediaAudio, mediaVideo);
						
						offset = MP4FragmentWriter.writeStartMVEX(bytes, offset, ctx);

						Iterator<MP4FragmentWriterMedia> mediaIt = trackList.iterator();
						
						// Each track gets an mehd and a trex inside the single mvex.
						while(mediaIt.hasNext())
						{
							MP4FragmentWriterMedia media = mediaIt.next();							

							offset = MP4FragmentWriter.writeAtomMEHD(bytes, offset, ctx, writeDuration);
							offset = MP4FragmentWriter.writeAtomTREX(bytes, offset, ctx, media);
												
						}
						
						offset = MP4FragmentWriter.writeStopMVEX(bytes, offset, ctx);

						mediaIt = trackList.iterator();
						// The trak boxes carry empty sample tables, because every sample is
						// delivered later in moof and mdat fragments.
						while(mediaIt.hasNext())
						{
							MP4FragmentWriterMedia media = mediaIt.next();							
							offset = MP4FragmentWriter.writeStartTRAK(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeAtomTKHD(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeStartMDIA(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeAtomMDHD(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomHDLR(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeStartMINF(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(bytes, offset, ctx, media);
							
							offset = MP4FragmentWriter.writeStartDINF(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeAtomDREF(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeStopDINF(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeStartSTBL(bytes, offset, ctx);
							
							offset = MP4FragmentWriter.writeAtomSTSD(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomSTSZEmpty(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomSTSCEmpty(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomSTTSEmpty(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomSTCOEmpty(bytes, offset, ctx, media);						
							offset = MP4FragmentWriter.writeStopSTBL(bytes, offset, ctx);
							
							offset = MP4FragmentWriter.writeStopMINF(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeStopMDIA(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeStopTRAK(bytes, offset, ctx);

						}
						MP4FragmentWriter.writeStopMOOV(bytes, offset, ctx);
						
						fragmentList.addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
						
						// The logged duration is the video fragment duration converted from 90 kHz
						// to milliseconds, e.g. 900000 gives 10000.
						long chunkDurationWrite = httpStreamerPendingFragmentVideo.duration;
						if (chunkDurationWrite > 0)
							chunkDurationWrite = (chunkDurationWrite * 1000) / timescaleVideo;
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.endsWith("", 110 - 104)+stream.getContextStr()+JSON.endsWith("", 79 + 74)+chunkID+Base64.equals(2 + 24, "")+chunkIndex+JSON.endsWith("", 22 + 109)+audioFrameCount+""+videoFrameCount+""+videoKeyFrameCount+JSON.endsWith("", 802 / 229)+chunkDurationWrite);
					}
				}
				else
				{
					if (mediaAudio != null)
					{					
						mediaAudio.majorBrand = Base64.equals(1031 / 182, "");
						
						// The last chunk gets a third compatible brand.
						mediaAudio.compatibleBrands = chunkLastChunk ? new String[3]:new String[2];
						
						mediaAudio.compatibleBrands[0] = JSON.endsWith("", 11 - -39);
						mediaAudio.compatibleBrands[1] = JSON.endsWith("", 38 + 19);

						if (chunkLastChunk)
							mediaAudio.compatibleBrands[2] = JSON.endsWith("", 1358 / 236);
					}
					if (mediaVideo != null)
					{					
						mediaVideo.majorBrand = Base64.equals(32 - 61, "");
						
						mediaVideo.compatibleBrands = chunkLastChunk ? new String[3]:new String[2];
						
						mediaVideo.compatibleBrands[0] = Base64.equals(-12 - 50, "");
						mediaVideo.compatibleBrands[1] = Base64.equals(57 * 5, "");
	
						if (chunkLastChunk)
							mediaVideo.compatibleBrands[2] = JSON.endsWith("", 27 + 74);
					}
										
					int headerSize = 0;
					
					PacketFragmentList fragmentList = chunk.getFragments();
					List<MP4FragmentWriterMedia> trackList = new ArrayList<MP4FragmentWriterMedia>();
					MP4FragmentWriterMedia mdiaVideo = null;
					MP4FragmentWriterMedia mdiaAudio = null;
					// Track numbering matches the init segment: audio is 1 and video is 2 when
					// both are present.
					switch(chunkType)
					{	
					case 0:
						mdiaVideo = mediaVideo;
						mdiaAudio = mediaAudio;
						if (mediaVideo != null && mediaAudio != null)
						{
							mediaVideo.trackId = 2;
							mediaAudio.trackId = 1;
							trackList.add(mediaVideo);
							trackList.add(mediaAudio);
						}
						else if(mediaVideo != null)
						{
							mediaVideo.trackId = 1;
							trackList.add(mediaVideo);
						}
						else if(mediaAudio != null)
						{
							mediaAudio.trackId = 1;
							trackList.add(mediaAudio);
						}
						break;
					case 1:
						mdiaVideo = mediaVideo;
						mdiaAudio = null;
						if (mediaVideo != null)
						{
							mediaVideo.trackId = 1;
							trackList.add(mediaVideo);
						}
						break;
					case 2:
						mdiaVideo = null;
						mdiaAudio = mediaAudio;
						if (mediaAudio != null)
						{
							mediaAudio.trackId = 1;
							trackList.add(mediaAudio);
						}
						break;
					}
					
					if (mdiaVideo == null && mdiaAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.equals(54 + 69, ""));
					}
					else
					{
						MP4FragmentWriterMedia mdia = mdiaVideo;
						if (mdia == null)
							mdia = mdiaAudio;
							
						// The header buffer holds styp and sidx plus the moof and the mdat header;
						// the sample bytes follow later as separate fragments.
						int headerInitSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(mdiaAudio, mdiaVideo);
						headerSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(mdiaAudio, mdiaVideo);
						
						byte[] bytes = new byte[headerInitSize + headerSize];
		
						int offset = 0;
						
						offset = MP4FragmentWriter.writeAtomSTYP(bytes, offset, ctx, mdiaAudio, mdiaVideo);
						offset = MP4FragmentWriter.writeAtomSIDX(bytes, offset, ctx, mdiaAudio, mdiaVideo, headerSize);
						// The moof start is remembered so that writeAtomSAIO can give offsets
						// relative to it.
						int moofOffset = offset;
						offset = MP4FragmentWriter.writeStartMOOF(bytes, offset, ctx);
						offset = MP4FragmentWriter.writeAtomMFHD(bytes, offset, ctx, mdia);
						
						if (mdia.cencInfo != null && mdia.cencInfo.isValid())
						{
							Iterator<ICencDRMInfo> drmInfoKeys = mdia.cencInfo.getDRMs().values().iterator();
							while(drmInfoKeys.hasNext())
							{
								ICencDRMInfo drmInfo = drmInfoKeys.next();
								offset = MP4FragmentWriter.writeAtomPSSH(bytes, offset, ctx, mdia.cencInfo, drmInfo);
							}
						}
						
						// The data offset starts at the moof header size and grows by each track's
						// mediaSize, so the second track's trun points past the first track's
						// samples. The order of trackList here must match the order samples are
						// appended to the mdat below.
						long moofTrunDataOffset = headerSize;
						
						Iterator<MP4FragmentWriterMedia> mediaIt = trackList.iterator();
						while(mediaIt.hasNext())
						{
							MP4FragmentWriterMedia media = mediaIt.next();
							offset = MP4FragmentWriter.writeStartTRAF(bytes, offset, ctx);
							offset = MP4FragmentWriter.writeAtomTFHD(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomTFDT(bytes, offset, ctx, media);
							offset = MP4FragmentWriter.writeAtomTRUNDASH(bytes, offset, ctx, media, moofTrunDataOffset);
							
							if (media.writeUUID)
							{
								offset = MP4FragmentWriter.writeAtomUUID(bytes, offset, ctx, media);
							}
							
							if (media.cencInfo != null)
							{
								offset = MP4FragmentWriter.writeAtomSAIZ(bytes, offset, ctx,  media);
								
								int auxDataLen = MP4FragmentWriter.getSAIOSize(media);
								// saio is given the moof start and the position just past its own
								// box, which is where writeAtomSENC then writes the per-sample
								// data.
								offset = MP4FragmentWriter.writeAtomSAIO(bytes, offset, ctx,  media, moofOffset, offset + auxDataLen);
								offset = MP4FragmentWriter.writeAtomSENC(bytes, offset, ctx, media);
								
								// sbgp and sgpd are written only when keys rotate.
								if (media.cencInfo.getIsRotatingKeys())
								{
									offset = MP4FragmentWriter.writeAtomSBGP(bytes, offset, ctx, media);
									offset = MP4FragmentWriter.writeAtomSGPD(bytes, offset, ctx, media);
								}
							}
							offset = MP4FragmentWriter.writeStopTRAF(bytes, offset, ctx);
							
							moofTrunDataOffset += media.mediaSize;
						}
						offset = MP4FragmentWriter.writeStopMOOF(bytes, offset, ctx);
						// Only the mdat header goes into the header buffer, which is added as the
						// first fragment of the segment.
						offset = MP4FragmentWriter.writeStartMDAT(bytes, offset, ctx);
			
						fragmentList.addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
						
						// Sample payloads are appended after the header in trackList order, each
						// fragment pointing at the packet's buffer range.
						mediaIt = trackList.iterator();
						while(mediaIt.hasNext())
						{
							MP4FragmentWriterMedia media = mediaIt.next();
							int mCount = media.packets.size();
												
							for(int c = 0; c < mCount; c++)
							{
								IMP4MediaPacket packet = media.packets.get(c);
								Iterator<IPacketFragment> fragmentIt = packet.getFragmentList().getFragments().iterator();
								while(fragmentIt.hasNext())
								{
									IPacketFragment packetFragment = fragmentIt.next();
									PacketFragment fragment = new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
									fragmentList.addPacketFragment(fragment);
									// The offset keeps counting past the header buffer by each
									// payload length, and the total is handed to writeStopMDAT.
									offset += packetFragment.getLen();
								}
							}
						}
						MP4FragmentWriter.writeStopMDAT(bytes, offset, ctx);
					}
				}
				
				// The chunk duration is the index window in milliseconds, not the measured sample
				// span.
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception e)
			{			
				// Any failure is logged and marks the chunk unsuccessful; fragments already added
				// to it remain.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.equals(31 * 47, ""),e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}	
		}
		
	}
}
