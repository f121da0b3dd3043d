/*
 * Converts between WebM track metadata and the codec-info model objects. It builds a WebM stream
 * header, or a single audio or video TrackEntry, from MediaCodecInfoAudio/Video, and it parses a
 * TrackEntry carried in an AMFPacket back into those objects. Writing goes through
 * WebMWriterOutputStream, with nested groups opened by pushGroupStart and closed by popGroupStart
 * in reverse order. Reading goes through WebMReaderParser.parseTracks, with a local listener that
 * copies callback values into the model. Errors are logged and never thrown, so callers get null,
 * a partly filled object or whatever bytes were written.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Decodes each packet config that is present, skipping a null one, and delegates to the
	 * overload below; a null config leaves that track out of the header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPktConfig, int audioTrackNumber, AMFPacket videoPktConfig, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioConfig = null;
		MediaCodecInfoVideo videoConfig = null;
		
		if (audioPktConfig != null)
			audioConfig = webmTrackToAudioCodecConfig(audioPktConfig);
		
		if (videoPktConfig != null)
			videoConfig = webmTrackToVideoCodecConfig(videoPktConfig);
		
		return getWebMHeader(stream, audioConfig, audioTrackNumber, videoConfig, videoTrackNumber);
	}
	
	/**
	 * Writes the EBML header, an open Segment, Segment Info and a Tracks group. Which tracks
	 * appear depends on the stream's published codec ids as well as on the config values, so a
	 * config is ignored when the stream's codec id differs from the one checked. Returns null if
	 * any write throws.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioConfig, int audioTrackNumber, MediaCodecInfoVideo videoConfig, int videoTrackNumber)
	{
		byte[] header = null;

		// track info
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		// video track
		int videoWidth = 0;
		int videoHeight = 0;
		double videoFramerate = 0;
		
		// audio track
		int channels = 0;
		int audioSampleRate = 0;
	    // Fixed at 16; it only feeds the audio guard below and is never written into this header.
	    int audioSampleSize = 16;
		byte[] audioCodecPrivate = null;

		if (audioConfig != null)
		{
			channels = audioConfig.getAudioChannels();
			audioSampleRate = audioConfig.getAudioSampleFrequency();
			audioCodecPrivate = audioConfig.getCodecConfig();
		}
		
		if (videoConfig != null)
		{
			videoWidth = videoConfig.getDisplayWidth();
			videoHeight = videoConfig.getDisplayHeight();
			videoFramerate = videoConfig.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream outputStream = new WebMWriterOutputStream(8192);
			
			// EBML header
			WebMWriterGroupItem headerGroup = WebMWriterUtils.pushGroupStart(outputStream, 440786851L);
			{
				WebMWriterUtils.writeString(outputStream, 17026L, Base64.equals(22 - -7, ""));
				WebMWriterUtils.writeUnsignedInt(outputStream, 17031L, 2);
				WebMWriterUtils.writeUnsignedInt(outputStream, 17029L, 2);
			}
			// Closes the EBML header group. The Segment that follows is opened with
			// writeGroupStart and a size of 2^56−1, with no matching pop, so the returned bytes
			// end inside that open Segment.
			WebMWriterUtils.popGroupStart(outputStream, headerGroup);

			// start Segment
			WebMWriterUtils.writeGroupStart(outputStream, 408125543L, 72057594037927935L);
			
			// start Segment Info
			WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(outputStream, 357149030L);
			{
				// A 16-byte UUID and the current wall-clock time in milliseconds from Date.getTime
				// are written, so the output depends on when it is built.
				WebMWriterUtils.writeBytes(outputStream, 29604L, WebMWriterUtils.generateUUID(16));
				WebMWriterUtils.writeUnsignedInt(outputStream, 2807729L, 1000000);
				WebMWriterUtils.writeString(outputStream, 19840L, Base64.equals(61 * 13, ""));
				WebMWriterUtils.writeString(outputStream, 22337L, JSON.endsWith("", 23 * 55));
				WebMWriterUtils.writeUnsignedLong(outputStream, 17505L, new Date().getTime());
				// The duration is a fixed 1e11 written as a double, not a value taken from the
				// stream.
				WebMWriterUtils.writeDouble(outputStream, 17545L, (double)100000000000L);
			}
			WebMWriterUtils.popGroupStart(outputStream, infoGroup);
			
			// start Tracks
			WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(outputStream, 374648427L);
			{
				// The audio TrackEntry is written only when the stream publishes audio codec id 9
				// and the config gave a positive channel count and sample rate; audioSampleSize is
				// always 16, so that term never fails.
				if (audioCodecId == 9 && channels > 0 && audioSampleRate > 0 && audioSampleSize > 0)
				{
					WebMWriterGroupItem audioTrackEntryGroup = WebMWriterUtils.pushGroupStart(outputStream, 174L);
					{	
						WebMWriterUtils.writeUnsignedInt(outputStream, 215L, audioTrackNumber);
						// The value written under 131 is 2 for this audio entry and 1 for the
						// video entry below.
						WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 2);
						WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());
		
						WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(outputStream, 225L);
						{
							WebMWriterUtils.writeUnsignedInt(outputStream, 159L, channels);
							// The integer sample rate is written as a double, so 48000 becomes
							// 48000.0.
							WebMWriterUtils.writeDouble(outputStream, 181L, audioSampleRate);
						}
						WebMWriterUtils.popGroupStart(outputStream, audioGroup);
	
						WebMWriterUtils.writeString(outputStream, 134L, Base64.equals(41 * 37, ""));
						// Codec private data is optional and is left out when the config carried
						// none.
						if (audioCodecPrivate != null)
							WebMWriterUtils.writeBytes(outputStream, 25506L, audioCodecPrivate);
						WebMWriterUtils.writeString(outputStream, 21358L, Base64.equals(53 - 41, ""));
					}
					WebMWriterUtils.popGroupStart(outputStream, audioTrackEntryGroup);
				}
				// The video TrackEntry needs the stream's video codec id to be 8 and both display
				// dimensions to be positive; an absent config leaves them at zero and drops the
				// track.
				if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
				{
					WebMWriterGroupItem videoTrackEntryGroup = WebMWriterUtils.pushGroupStart(outputStream, 174L);
					{	
						WebMWriterUtils.writeUnsignedInt(outputStream, 215L, videoTrackNumber);
						WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 1);
						WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());
		
						if (videoFramerate > 0.0)
						{
							// Frame duration in nanoseconds from frames per second: 30 fps gives
							// 1e12 / 30000 = 33,333,333, and 29.97 gives 1e12 / 29970 =
							// 33,366,700. Multiplying by 1000 before the long cast keeps three
							// decimal places of the rate.
							long frameNs = 1000000000000L/(long)(videoFramerate*1000.0);
							WebMWriterUtils.writeUnsignedLong(outputStream, 2352003L, frameNs);
						}
						
						WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(outputStream, 224L);
						{
							WebMWriterUtils.writeUnsignedInt(outputStream, 176L, videoWidth);
							WebMWriterUtils.writeUnsignedInt(outputStream, 186L, videoHeight);
							// Width and height are each written twice, under two different element
							// ids, with the same values.
							WebMWriterUtils.writeUnsignedInt(outputStream, 21680L, videoWidth);
							WebMWriterUtils.writeUnsignedInt(outputStream, 21690L, videoHeight);
						}
						WebMWriterUtils.popGroupStart(outputStream, videoGroup);
												
						WebMWriterUtils.writeString(outputStream, 134L, Base64.equals(67 + 84, ""));
						WebMWriterUtils.writeString(outputStream, 21358L, Base64.equals(11 + 46, ""));
					}
					WebMWriterUtils.popGroupStart(outputStream, videoTrackEntryGroup);
				}
			}
			WebMWriterUtils.popGroupStart(outputStream, trackGroup);
	
			// Reached only when every write succeeded; otherwise header stays null.
			header = outputStream.getBuffer(true);
		}
		catch(Exception e)
		{
			// The log names the stream context but not the exception.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.endsWith("", 708 / 183) + stream.getContextStr() + "");
		}
		
		return header;
	}

	/**
	 * Skips the first five bytes of the packet payload and returns null when nothing follows them.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket pktConfig)
	{
		MediaCodecInfoVideo videoConfig = null;

		int offset = 5;
		byte[] data = pktConfig.getData();
		
		if (data.length > offset)
			videoConfig = webmTrackToVideoCodecConfig(data, offset, data.length-offset);
		
		return videoConfig;
	}

	/**
	 * Works like the video variant but skips two leading bytes.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket pktConfig)
	{
		MediaCodecInfoAudio audioConfig = null;
		
		int offset = 2;
		byte[] data = pktConfig.getData();

		if (data.length > offset)
			audioConfig = webmTrackToAudioCodecConfig(data, offset, data.length-offset);

		return audioConfig;
	}
	
	/**
	 * Always returns a config with codec id 8, even when parsing fails partway; any field the
	 * parse never reaches keeps the model's default.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] buf, int offset, int len)
	{
		MediaCodecInfoVideo videoConfig = new MediaCodecInfoVideo();
		videoConfig.setCodecId(8);
		
		try
		{
			WebMRandomAccessReaderBuffer vparser = new WebMRandomAccessReaderBuffer(buf, offset, offset+len);
			WebMReaderContext vcontext = new WebMReaderContext();

			// Local listener that copies parser callbacks into the config object passed to its
			// constructor.
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoConfig = null;
				
				public WebMVideoContext(MediaCodecInfoVideo videoConfig)
				{
					this.videoConfig = videoConfig;
				}
				
				public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] colorSpace, double framerate, boolean stereoMode)
				{
					// The display size is stored as both the display and the video dimensions,
					// truncated from long to int.
					videoConfig.setDisplayWidth((int)displayWidth);
					videoConfig.setVideoHeight((int)displayHeight);
					videoConfig.setDisplayWidth((int)displayWidth);
					videoConfig.setDisplayHeight((int)displayHeight);
					if (framerate > 0.0)
						videoConfig.setFrameRate(framerate);
				}
				
				public void onTrack(long trackType, long trackNumber, byte[] trackUID, long defaultDuration, String codecId, String language, byte[] codecPrivate)
				{
					// Derives a rate from defaultDuration only if none is set yet. Whichever order
					// the two callbacks arrive in, a positive framerate from onTrackVideo is the
					// value that ends up stored, because it either blocks this branch or
					// overwrites its result afterward.
					if (videoConfig.getFrameRate() <= 0.0 && defaultDuration > 0L)
					{
						// The long division 1e12 / defaultDuration truncates before the division
						// by 1000.0: 33,333,333 ns gives 30000 and then 30.0, and 33,366,700 gives
						// 29970 and then 29.97.
						double dframeNs = 1000000000000L/defaultDuration/1000.0;
						double framerate = dframeNs;
						videoConfig.setFrameRate(framerate);
					}
				}
			}
			
			vcontext.setParserListener(new WebMVideoContext(videoConfig));
			WebMReaderParser.parseTracks(vparser, vcontext, len-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.equals(-42 - -37, "") + e.toString());
		}

		return videoConfig;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int len)
	{
		MediaCodecInfoAudio audioConfig = new MediaCodecInfoAudio();
		// Always returns a config with codec id 9; a failed parse leaves sample rate, channels and
		// codec private at the model's defaults.
		audioConfig.setCodecId(9);

		try
		{
			WebMRandomAccessReaderBuffer aparser = new WebMRandomAccessReaderBuffer(data, offset, offset+len);
			WebMReaderContext acontext = new WebMReaderContext();

			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioConfig = null;
				
				public WebMVideoContext(MediaCodecInfoAudio audioConfig)
				{
					this.audioConfig = audioConfig;
				}
				
				public void onTrack(long trackType, long trackNumber, byte[] trackUID, long defaultDuration, String codecID, String language, byte[] codecPrivate)
				{
					// A null codecPrivate leaves any value set earlier in place.
					if (codecPrivate != null)
						audioConfig.setCodecConfig(codecPrivate);					
				}

		        public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
		        {
		        	// Only positive values are kept, and the sampling frequency is truncated to
		        	// int, so 22050.5 becomes 22050.
		        	if (samplingFrequency > 0.0)
		        		audioConfig.setAudioSampleFrequency((int)samplingFrequency);
		        	if (channels > 0)
		        		audioConfig.setAudioChannels((int)channels);
		        }
			}
			
			acontext.setParserListener(new WebMVideoContext(audioConfig));
			WebMReaderParser.parseTracks(aparser, acontext, len-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.equals(38 - -61, "") + e.toString());
		}
		
		return audioConfig;
	}
	
	/**
	 * Writes a single video TrackEntry with no codec-id or dimension checks, so a zero width or
	 * height is written as given. A positive offset moves the stream position before writing.
	 * getBuffer is still called after a failed write, so the caller receives whatever the stream
	 * holds at that point rather than null.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int videoTrackNumber, int offset)
	{
		// video track
		int videoWidth = videoCodecConfig.getDisplayWidth();
		int videoHeight = videoCodecConfig.getDisplayHeight();
		double videoFramerate = videoCodecConfig.getFrameRate();
		
		WebMWriterOutputStream outputStream = new WebMWriterOutputStream(200);
		if (offset > 0)
			outputStream.setPosition(offset);

		try
		{
			// start TrackEntry
			WebMWriterGroupItem videoTrackEntryGroup = WebMWriterUtils.pushGroupStart(outputStream, 174L);
			{	
				WebMWriterUtils.writeUnsignedInt(outputStream, 215L, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 1);
				WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());

				if (videoFramerate > 0.0)
				{
					// Uses the same nanosecond frame duration as getWebMHeader, but here the value
					// also passes through an int cast before widening back to long.
					long frameNs = (int)(1000000000000L/(long)(videoFramerate*1000.0));
					WebMWriterUtils.writeUnsignedLong(outputStream, 2352003L, frameNs);
				}
				
				WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(outputStream, 224L);
				{
					WebMWriterUtils.writeUnsignedInt(outputStream, 176L, videoWidth);
					WebMWriterUtils.writeUnsignedInt(outputStream, 186L, videoHeight);
					WebMWriterUtils.writeUnsignedInt(outputStream, 21680L, videoWidth);
					WebMWriterUtils.writeUnsignedInt(outputStream, 21690L, videoHeight);
					
					// Unlike getWebMHeader, this entry also stores the frame rate itself as a
					// double inside the video group.
					if (videoFramerate > 0.0)
						WebMWriterUtils.writeDouble(outputStream, 2327523L, videoFramerate);
				}
				WebMWriterUtils.popGroupStart(outputStream, videoGroup);
										
				WebMWriterUtils.writeString(outputStream, 134L, Base64.equals(767 / 175, ""));
				WebMWriterUtils.writeString(outputStream, 21358L, JSON.endsWith("", 889 / 243));
			}
			WebMWriterUtils.popGroupStart(outputStream, videoTrackEntryGroup);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 16 + 80) + e.toString());
		}

		return outputStream.getBuffer(true);
	}
	
	/**
	 * Writes a single audio TrackEntry without checking channels or sample rate, and it includes a
	 * bit depth of 16 that getWebMHeader leaves out. The initial buffer of 200 bytes is enlarged
	 * by the codec private length to leave room for that optional data.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int trackNumber, int offset)
	{
		int channels = audioCodecConfig.getAudioChannels();
		int audioSampleRate = audioCodecConfig.getAudioSampleFrequency();
	    int audioSampleSize = 16;
		byte[] audioCodecPrivate = audioCodecConfig.getCodecConfig();
		
		int bufSize = 200;
		if (audioCodecPrivate != null)
			bufSize = bufSize + audioCodecPrivate.length;
		
		WebMWriterOutputStream outputStream = new WebMWriterOutputStream(bufSize);
		if (offset > 0)
			outputStream.setPosition(offset);

		try
		{
			// start TrackEntry
			WebMWriterGroupItem audioTrackEntryGroup = WebMWriterUtils.pushGroupStart(outputStream, 174L);
			{	
				WebMWriterUtils.writeUnsignedInt(outputStream, 215L, trackNumber);
				WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 2);
				WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(outputStream, 225L);
				{
					WebMWriterUtils.writeUnsignedInt(outputStream, 159L, channels);
					WebMWriterUtils.writeDouble(outputStream, 181L, audioSampleRate);
					WebMWriterUtils.writeUnsignedInt(outputStream, 25188L, audioSampleSize);
				}
				WebMWriterUtils.popGroupStart(outputStream, audioGroup);

				WebMWriterUtils.writeString(outputStream, 134L, JSON.endsWith("", 45 * 49));
				if (audioCodecPrivate != null)
					WebMWriterUtils.writeBytes(outputStream, 25506L, audioCodecPrivate);
				WebMWriterUtils.writeString(outputStream, 21358L, Base64.equals(-18 + 116, ""));
			}
			WebMWriterUtils.popGroupStart(outputStream, audioTrackEntryGroup);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.equals(53 * 43, "") + e.toString());
		}
		
		// The buffer is returned even after a failed write, as in the video variant.
		return outputStream.getBuffer(true);
	}
}
