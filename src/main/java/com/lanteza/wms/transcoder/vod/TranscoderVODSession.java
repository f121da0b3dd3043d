/*
 * Holds one HTTP session's VOD transcoding state: the loaded transcoder, the source audio and
 * video codec info and bitrates set from outside, and the list of renditions, all guarded by one
 * lock. index() rebuilds the renditions from the transcoder's enabled destinations, optionally
 * narrowed to one name group, and then asks the HTTP session to index them. Each rendition's frame
 * size is worked out from the source video info current at that moment, so source info should be
 * set before index(). getVideoTranscoderAVCCBytes later borrows a pooled encoder from the VHost's
 * VOD context, builds a rendition's video codec config and caches it on the rendition.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The VOD transcoder of one HTTP streaming session: a transcoder template (loaded by a
 * LiveStreamTranscoder of type 2, which runs no encoders of its own), the source's codec info and
 * bitrates, and the renditions (TranscoderVODDestination) for the requested name group. index()
 * lays the renditions out and hands over to the session's indexTranscoderVOD; the video codec
 * config of a rendition comes from a VOD encoder of the VHost's TranscoderVODContext.
 */
public class TranscoderVODSession
{
	/**
	 * TranscoderVODUtils sets this on the LiveStreamTranscoder before calling init.
	 */
	public static final int TRANSCODER_TYPE_VOD = 2;

	/**
	 * Guards the source info fields and vodDestinations; index and createSettings read
	 * codecInfoVideo under it.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public Object getLock()
	{
		return lock;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized (lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized (lock)
		{
			return videoBitrate;
		}
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate while index or shutdown rebuilds the list.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * Lays out the renditions of the name group vodTranscodeNGRP (all enabled destinations of the
	 * template when there is no such group) for the current source, then lets the HTTP session build
	 * its index of them.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
		// Without a loaded transcoding stream there is nothing to lay out, and the HTTP session
		// isn't asked to index.
		TranscoderStream transcoderStream = liveStreamTranscoder == null ? null : liveStreamTranscoder.getTranscodingStream();
		if (transcoderStream == null)
			return;

		synchronized (lock)
		{
			Set<String> memberNames = null;
			if (vodTranscodeNGRP != null)
			{
				for (TranscoderStreamNameGroup nameGroup : transcoderStream.getNameGroups().getNameGroups())
				{
					// The group is matched by its own name or by its stream name, and the first
					// match wins; if nothing matches, memberNames stays null and every enabled
					// destination is kept.
					if (vodTranscodeNGRP.equals(nameGroup.getName()) || vodTranscodeNGRP.equals(nameGroup.getStreamName()))
					{
						memberNames = new HashSet<String>();
						for (TranscoderStreamNameGroupMember member : nameGroup.getMembers())
							memberNames.add(member.getName());
						break;
					}
				}
			}

			// Cleared and rebuilt under the lock, so a second index call replaces the renditions
			// instead of adding to them.
			vodDestinations.clear();
			for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
			{
				if (!destination.isEnable())
					continue;
				if (memberNames != null && !memberNames.contains(destination.getName()))
					continue;

				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				// Audio-only when there is no video, the video is disabled, or the source has no
				// video info yet; for example, index before setSourceVideoInfo marks every
				// rendition audio-only.
				boolean audioOnly = destinationVideo == null || destinationVideo.isDisable() || codecInfoVideo == null;
				vodDestinations.add(new TranscoderVODDestination(destination, createFrameSizeHolder(destinationVideo), audioOnly));
			}
		}

		// Called after the lock is released, so other threads aren't held up while the HTTP
		// session builds its index.
		if (httpSession != null)
			httpSession.indexTranscoderVOD(appContext, vodTranscodeNGRP);
	}

	/** the rendition's frame size for the source video (the template's size until the source is known) */
	private TranscoderVideoFrameSizeHolder createFrameSizeHolder(TranscoderStreamDestinationVideo destinationVideo)
	{
		// Passthrough and disabled video get no frame size, since nothing is scaled.
		if (destinationVideo == null || destinationVideo.isPassThrough() || destinationVideo.isDisable())
			return null;

		TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(),
				destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc(), destinationVideo.getScaleMode(), TranscoderStreamUtils.codecIdToFrameSizeRound(destinationVideo.getCodec()));
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
		if (codecInfoVideo != null)
		{
			// The display size is used over the coded size when it is set; for example, a
			// 1440x1080 coded source with a 1920x1080 display size is sized from 1920x1080.
			int srcWidth = codecInfoVideo.getDisplayWidth() > 0 ? codecInfoVideo.getDisplayWidth() : codecInfoVideo.getVideoWidth();
			int srcHeight = codecInfoVideo.getDisplayHeight() > 0 ? codecInfoVideo.getDisplayHeight() : codecInfoVideo.getVideoHeight();
			// calculateActualSize is skipped when either dimension is zero or below.
			if (srcWidth > 0 && srcHeight > 0)
				holder.calculateActualSize(srcWidth, srcHeight);
		}
		return holder;
	}

	/**
	 * The H.264 codec config (AVCDecoderConfigurationRecord) the VOD encoder produces for this
	 * rendition; null when the rendition isn't transcoded video or no encoder could produce it.
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		if (vodDestination == null)
			return null;

		// A cached config skips the encoder entirely.
		byte[] codecConfig = vodDestination.getVideoCodecConfig();
		if (codecConfig != null)
			return codecConfig;

		TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
		TranscoderStreamDestinationVideo destinationVideo = streamDestination == null ? null : streamDestination.getVideo();
		// Only codec id 7 is built here; passthrough, disabled, other codecs and audio-only
		// renditions get null.
		if (destinationVideo == null || destinationVideo.isPassThrough() || destinationVideo.isDisable() || destinationVideo.getCodec() != 7 || vodDestination.isAudioOnly())
			return null;

		TranscoderNativeVODTranscoderSettings settings = createSettings(vodDestination, destinationVideo);
		// Null until setSourceVideoInfo has supplied video info.
		if (settings == null)
			return null;

		TranscoderVODContext vodContext = getVODContext();
		if (vodContext == null)
			return null;

		TranscoderVODEncoder encoder = vodContext.acquireEncoder();
		// acquireEncoder gives null once the VOD context has shut down.
		if (encoder == null)
			return null;

		try
		{
			TranscoderPacket codecConfigPacket = new TranscoderPacket();
			long result = encoder.getVideoCodecConfig(settings, codecConfigPacket);
			// A negative result, a missing buffer or an empty packet leaves codecConfig null and
			// caches nothing, so the next call tries again.
			if (result >= 0 && codecConfigPacket.buffer != null && codecConfigPacket.len > 0)
			{
				// Copies at most the buffer's length, so a len larger than the buffer can't
				// overrun it; for example, len 40 with a 64-byte buffer copies 40 bytes.
				int len = (int)Math.min(codecConfigPacket.len, codecConfigPacket.buffer.length);
				codecConfig = new byte[len];
				System.arraycopy(codecConfigPacket.buffer, 0, codecConfig, 0, len);
				vodDestination.setVideoCodecConfig(codecConfig);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("TranscoderVODSession.getVideoTranscoderAVCCBytes[" + vodDestination.getName() + "]: ", e);
		}
		finally
		{
			// The encoder goes back to the context's pool, or is shut down, whether or not the
			// config was produced.
			encoder.release();
		}

		return codecConfig;
	}

	private TranscoderNativeVODTranscoderSettings createSettings(TranscoderVODDestination vodDestination, TranscoderStreamDestinationVideo destinationVideo)
	{
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		synchronized (lock)
		{
			if (codecInfoVideo == null)
				return null;

			settings.srcVideoCodec = codecInfoVideo.getCodecId();
			settings.srcVideoCodecConfig = codecInfoVideo.getCodecConfig();
			settings.srcWidth = codecInfoVideo.getVideoWidth();
			settings.srcHeight = codecInfoVideo.getVideoHeight();
			settings.srcFrameRate = codecInfoVideo.getFrameRate();
		}
		// A source frame rate of zero or below falls back to the transcoder's source stream rate.
		if (settings.srcFrameRate <= 0 && liveStreamTranscoder != null)
			settings.srcFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();

		settings.dstVideoCodec = destinationVideo.getCodec();
		settings.dstImplementation = destinationVideo.getImplementation();
		settings.dstBitrate = destinationVideo.getBitrate();
		settings.dstFitMode = destinationVideo.getFrameSizeFitMode();
		settings.dstProfile = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		settings.dstKeyFrameFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		settings.dstKeyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
		settings.dstFourcc = destinationVideo.getFourcc();
		settings.dstScaleMode = destinationVideo.getScaleMode();
		settings.dstGPUID = destinationVideo.getGPUID();
		settings.dstCrop = toLongs(destinationVideo.getCrop());
		settings.dstSrcRect = toLongs(destinationVideo.getSrcRect());

		// Skipping frames divides the rate by the skip count plus one; for example, 30 fps with a
		// skip count of 2 gives 30 / 3 = 10 fps.
		double frameRate = settings.srcFrameRate;
		if (destinationVideo.getSkipFrameCount() > 0)
			frameRate = frameRate / (destinationVideo.getSkipFrameCount() + 1);
		settings.dstFrameRate = frameRate;

		TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
		// Without a frame size holder, dstWidth and dstHeight keep whatever value the settings
		// object starts with.
		if (frameSizeHolder != null)
		{
			settings.dstWidth = frameSizeHolder.getActualWidth();
			settings.dstHeight = frameSizeHolder.getActualHeight();
		}
		return settings;
	}

	private static long[] toLongs(int[] values)
	{
		// Widens each int to a long for the native settings; null stays null.
		if (values == null)
			return null;
		long[] ret = new long[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = values[i];
		return ret;
	}

	private TranscoderVODContext getVODContext()
	{
		IVHost vhost = appInstance == null ? null : appInstance.getVHost();
		return vhost == null ? null : vhost.getTranscoderVODContext();
	}

	/**
	 * Clears the renditions first, then shuts the transcoder down for the given stream; a failure
	 * there is logged, not thrown.
	 */
	public void shutdown(IMediaStream stream)
	{
		synchronized (lock)
		{
			vodDestinations.clear();
		}

		if (liveStreamTranscoder != null)
		{
			try
			{
				liveStreamTranscoder.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("TranscoderVODSession.shutdown: ", e);
			}
		}
	}
}
