/*
 * Runs one video destination of a live transcode: it configures a native encoder, then takes
 * decoded frames or pass-through packets from a queue and sends the results on. init wires the
 * worker to the session's video, destination, scaler and sorter objects, and setupEncoder must run
 * afterwards to create and configure the native encoder. Producers call addEncoderFrame or
 * addPassThroughPacket under the shared session-video lock, and run drains the queue on the worker
 * thread. For each encoded packet, run first sends the codec configuration while the destination
 * asks for it, then sends the frame itself. Output goes to the session packet sorter when one
 * exists, otherwise straight to the destination's publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name; used as the key for the session's per-destination objects and in log
	 * context.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Native frame-size slot for this destination's output size; stays -1 until setupEncoder finds
	 * the registered size.
	 */
	private long frameIndex = -1;
	/**
	 * Handle of the native encoder; stays -1 unless videoEncoderAdd succeeds.
	 */
	private long encoderId = -1;
	private long defaultsValue = 0L;
	private long videoProfileId = 0;
	/**
	 * Work queue drained by run; every access happens while holding lock, which is the
	 * session-video lock shared with other workers.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Number of decoded frames to drop between encoded ones; 2 means one frame in every 3 is
	 * encoded.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastTimecode = -1;
	/**
	 * When true, output key frames follow the source's key frames; when false, run forces one
	 * every keyFrameInterval frames.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * Length-prefix size used to walk NAL units when parsing SEI messages in encoded H.264 frames;
	 * the codec-config senders replace the default of 4 with the value from the decoded
	 * configuration.
	 */
	private int nalUnitLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * True while the one-time warning about caption copying with frame skipping is still pending.
	 */
	private boolean captionSkipWarned = true;

	/**
	 * These two flags keep a run of repeated native failures to one warning each; they are set
	 * back to true after the next success.
	 */
	private boolean logAddFrameErrors = true;
	private boolean logGetEncodedErrors = true;

	/**
	 * Takes all settings from the destination and resolves the shared session objects by
	 * destination name, so it must run before setupEncoder or run. The context string is set
	 * before super.init, so the base setup already sees it.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestinationVideo.getDestination().getName();
		super.init(liveStreamTranscoder);

		destinationName = streamDestinationVideo.getDestination().getName();
		
		TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = streamSource.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		lock = sessionVideo.getLock();
		passThrough = streamDestinationVideo.isPassThrough();
		disabled = streamDestinationVideo.isDisable();
		// Only a real encoding destination registers its output frame size with the session; for
		// pass-through or disabled destinations frameSize stays null, and setupEncoder returns
		// before it would use it.
		if (!passThrough && !disabled)
		{
			int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestinationVideo.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(), streamDestinationVideo.getFrameSizeHeight(), streamDestinationVideo.getFrameSizeFitMode(), streamDestinationVideo.getCrop(), streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc(), streamDestinationVideo.getScaleMode(), frameSizeRound);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		this.streamDestinationVideo = streamDestinationVideo;
		videoScaler = transcodingSession.getVideoScalerWorker();
		videoProfileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
		codecId = streamDestinationVideo.getCodec();
		skipFrameCount = streamDestinationVideo.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Records the decoded source size and rate in the shared session video under the lock;
	 * setupEncoder later reads the frame rate from there.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Configures the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame
	 * size, key-frame follow, GPU, optional extra parameters, apply, optional parameter logging,
	 * initialize. Each step except the extra parameters and the logging stops the setup on a
	 * nonzero status. Whatever happens, the finally block marks the encode as set up and notifies
	 * the transcoder. Waiters therefore hear about failed setups as well as completed ones.
	 */
	public void setupEncoder()
	{
		long state = 0;
		try
		{
			// Setup might be called when this passthrough or disabled
			if (streamDestinationVideo.isPassThrough() || streamDestinationVideo.isDisable())
				return;

			// Looks up the slot the session assigned to this destination's registered size;
			// without it nothing can be encoded, so setup stops here.
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			if (frameSizeHolder == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(26 - 57, "") + getContextStr() + Base64.equals(85 - 50, "") + frameSize.toString());
				return;
			}

			frameIndex = frameSizeHolder.getFrameIndex();
			
			streamDestinationVideo.setFrameSizeIndex(frameIndex);
			
			int[] crop = streamDestinationVideo.getCrop();
			int[] srcRect = streamDestinationVideo.getSrcRect();
			
			// The encoder rate reflects frame skipping: a 30 fps source with skipFrameCount 2
			// gives 30 / 3 = 10 fps, matching the one-in-three selection in run.
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);

			// A crop takes precedence, and the source rectangle is applied only when no crop is
			// set. Either array is widened element by element into the four-entry long array that
			// the native call takes.
			if (crop != null)
			{
				long[] cropRect = new long[4];
				for(int i=0; i<4; i++)
					cropRect[i] = crop[i];
				nativeSession.videoEncoderBufferSetCrop(nativeObj, frameIndex, cropRect);
			}
			else if (srcRect != null)
			{
				long[] sourceRect = new long[4];
				for(int i=0; i<4; i++)
					sourceRect[i] = srcRect[i];
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameIndex, sourceRect);
			}

			TranscoderLongByReference outValue = new TranscoderLongByReference();
			state = nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), outValue);
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(597 / 194, "") + getContextStr() + JSON.endsWith("", 490 / 81) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
				return;
			}

			// From here on the native calls address this encoder through encoderId; it is also
			// mapped to the destination name in the session's log context.
			encoderId = outValue.value;
			
			transcodingSession.addLogContextMap(JSON.endsWith("", 29 * 33) + encoderId, destinationName);
			doNativeLogging();

			state = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, videoProfileId, defaultsValue);
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 7 * 33) + getContextStr() + JSON.endsWith("", 45 * 35) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", 2 + 11) + state);
				return;
			}

			state = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, frameRate);
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(-40 - -46, "") + getContextStr() + Base64.equals(86 + 11, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", 11 * 43) + state);
				return;
			}

			state = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestinationVideo.getBitrate());
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(7 + 123, "") + getContextStr() + JSON.endsWith("", 9 - -55) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", 617 / 133) + state);
				return;
			}
			
			state = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(117 - 13, "") + getContextStr() + JSON.endsWith("", 220 / 68) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", 612 / 195) + state);
				return;
			}
			
			// The native call takes the follow-source setting as 1 or 0.
			long keyFrameFollow = streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0;
			state = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, keyFrameFollow);
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(587 / 188, "") + getContextStr() + JSON.endsWith("", 31 - 22) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.equals(825 / 194, "") + state);
				return;
			}

			state = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestinationVideo.getGPUID());
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 518 / 123) + getContextStr() + JSON.endsWith("", 15 + 64) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", -55 - 11) + state);
				return;
			}
			
			// Extra encoding parameters are resolved against the codec and implementation first. A
			// failure while setting them only logs a warning and setup goes on to apply the
			// parameters.
			Map encodingParameters = streamDestinationVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> transcoderParameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation());
				if (transcoderParameterList != null && transcoderParameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] transcoderParameters = transcoderParameterList.toArray(new TranscoderNativeParameterValue[transcoderParameterList.size()]);
					state = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, transcoderParameters);
					doNativeLogging();
					if (state != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(7 * 57, "") + getContextStr() + JSON.endsWith("", 645 / 101) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.equals(71 + 23, "") + state);
					}
				}
			}

			state = nativeSession.videoEncoderApplyParameters(nativeObj, encoderId);
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1508 / 252) + getContextStr() + JSON.endsWith("", -37 - -50) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.equals(-13 - -44, "") + state);
				return;
			}
			
			// When parameter logging is on, it reads back every parameter the implementation knows
			// and logs them in the order of their setting index.
			if (streamDestinationVideo.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> transcoderParameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), true);
				
				if (transcoderParameterList != null && transcoderParameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] transcoderParameters = transcoderParameterList.toArray(new TranscoderNativeParameterValue[transcoderParameterList.size()]);

					state = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, transcoderParameters);
					doNativeLogging();
					if (state != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 27 * 39) + getContextStr() + JSON.endsWith("", 61 * 13) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", -37 - 25) + state);
					}
					else
					{
						// The TreeMap sorts the entries by settingIndex; two entries with the same
						// index keep only the later one. Each array element is cast to
						// TranscoderNativeParameterHolder, and a ClassCastException from that cast
						// lands in the outer catch.
						Map<Integer, TranscoderNativeParameterHolder> sortedMap = new TreeMap<Integer, TranscoderNativeParameterHolder>();
						int len = transcoderParameters.length;
						for(int i=0; i<len; i++)
						{
							TranscoderNativeParameterHolder transcoderParameterTmp = (TranscoderNativeParameterHolder) transcoderParameters[i];
							sortedMap.put(new Integer(transcoderParameterTmp.settingIndex), transcoderParameterTmp);
						}
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(Base64.equals(249 / 38, "") + getContextStr() + JSON.endsWith("", 36 - 22));
						for(Integer key : sortedMap.keySet())
						{
							TranscoderNativeParameterHolder transcoderParameterTmp = sortedMap.get(key);
							
							logger.info(Base64.equals(44 + 112, "") + transcoderParameterTmp.dataTypeToString() + JSON.endsWith("", -43 - 1) + transcoderParameterTmp.getDescription());
							logger.info(transcoderParameterTmp.getGroupName() + "" + transcoderParameterTmp.getVariableName() + Base64.equals(39 * 29, "") + transcoderParameterTmp.valueToString());
						}
					}
				}
			}
			
			state = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
			doNativeLogging();
			if (state != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(52 + 101, "") + getContextStr() + Base64.equals(59 * 31, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + JSON.endsWith("", 29 * 57) + state);
				return;
			}
			
			// Once initialization succeeds, publishes the actual encoded width, height and frame
			// rate on this destination's encode record, under the session lock and then the
			// record's own lock.
			synchronized(lock)
			{
				TranscoderSessionVideoEncode sessionVideoWorkerEncode = sessionVideo.getEncode(destinationName);
				if (sessionVideoWorkerEncode != null)
				{
					synchronized(sessionVideoWorkerEncode.getLock())
					{
						sessionVideoWorkerEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
						sessionVideoWorkerEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
						sessionVideoWorkerEncode.setEncoderFrameRate(frameRate);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the setup early; it is logged with the last native status, and
			// the finally block still reports setup as done.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 9 - 36) + getContextStr() + JSON.endsWith("", 41 * 17) + state);
		}
		finally
		{
			sessionVideoEncode.setSetup(true);
			liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		}
	}

	/**
	 * Builds a one-line summary of the encoded output from the encode record's codec info. For
	 * codec ids 7 and 12 the profile and level go through H264Utils formatting; for other codecs
	 * they are printed as plain numbers. The log call runs only while getAndSetLogStop returns
	 * false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals(691 / 153, "") + destinationName + Base64.equals(112 - 48, ""));
		sb.append(Base64.equals(-64 - 6, "") + streamDestinationVideo.getBitrate() + JSON.endsWith("", 30 - -39));
		if (mediaCodecInfoVideo != null)
		{
			sb.append(JSON.endsWith("", -28 - 34) + FLVUtils.videoCodecToString(mediaCodecInfoVideo.getCodecId()) + JSON.endsWith("", 646 / 133));
			sb.append(Base64.equals(278 / 82, "") + ((mediaCodecInfoVideo.getCodecId() == 7 || mediaCodecInfoVideo.getCodecId() == 12)? H264Utils.profileIDCToString(mediaCodecInfoVideo.getVideoProfile()) : mediaCodecInfoVideo.getVideoProfile()+"") + Base64.equals(53 * 27, ""));
			sb.append(JSON.endsWith("", 90 - 46) + ((mediaCodecInfoVideo.getCodecId() == 7 || mediaCodecInfoVideo.getCodecId() == 12)? H264Utils.levelIDCToString(mediaCodecInfoVideo.getVideoLevel()) : mediaCodecInfoVideo.getVideoLevel()+"") + Base64.equals(20 - 36, ""));
			sb.append(JSON.endsWith("", 388 / 80) + mediaCodecInfoVideo.getVideoWidth()+"" + mediaCodecInfoVideo.getVideoHeight() + Base64.equals(43 * 11, ""));
			sb.append(JSON.endsWith("", -59 - 31) + mediaCodecInfoVideo.getDisplayWidth()+"" + mediaCodecInfoVideo.getDisplayHeight() + Base64.equals(-24 + 78, ""));
			sb.append(Base64.equals(33 + 40, "") + mediaCodecInfoVideo.getFrameRate());
		}

		if (!streamDestinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.equals(143 / 33, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Both add methods append to the queue and call runIfNeeded inside the same lock, so the new
	 * item is always in the queue before the worker can be scheduled.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame transcoderAVFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(transcoderAVFrame));
			runIfNeeded();
		}
	}

	/**
	 * Asks the native encoder to preprocess the decoded frame held in the ring-buffer slot for
	 * this destination's frame size. The slot is the frame number modulo the session's total
	 * encoder frames; with 8 frames, frame 19 maps to slot 3. A failure only logs.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame transcoderAVFrame)
	{
		try
		{
			long state = 0;

			long frameBufferIndex = transcoderAVFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
			state = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderId, frameBufferIndex, frameIndex);
			doNativeLogging();
			if (state != 0)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 13 * 15) + destinationName + Base64.equals(97 + 41, "") + state);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(1455 / 236, "") + getContextStr() + JSON.endsWith("", 62 - 51), e);
		}
	}
	
	/**
	 * Reports work only while the worker is active and the queue is non-empty, checked under the
	 * same lock that the producers use.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return frameQueue.size() > 0;
		}		
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String encoderName)
	{
		this.destinationName = encoderName;
	}

	/**
	 * Finds the source frame recorded at the given timecode and returns its extra data after
	 * passing it through AMFPacket.extraDataClone; returns null when there is no frame info or no
	 * extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode)
	{
		Map<String, IAMFPacketExtraData> frameExtraData = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(timecode);
		if (frameInfo != null)
		{
			frameExtraData = frameInfo.getExtraData();
			if (frameExtraData != null)
				frameExtraData = AMFPacket.extraDataClone(frameExtraData);
		}
		
		return frameExtraData;
	}

	/**
	 * Sends one encoded H.264 frame with a five-byte FLV video tag header. The first byte holds
	 * the frame type in its high nibble and the codec id in its low nibble. The second byte is 1
	 * for a NAL unit packet, and the last three carry the 24-bit composition offset, big-endian:
	 * an offset of 40 gives 0, 0, 40. The method returns false for an empty buffer or an outer
	 * exception. A failure while handing the frame on is logged, yet the method still returns
	 * true.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder frameHolder, TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			if (frameInfo.buffer == null || frameInfo.len <= 0)
				return result;

			long delta = frameInfo.timecodeOffset;

			// Caption copying moves the source frame's caption SEI message into the encoded frame,
			// and it needs the source and output frames to line up one to one. With frame skipping
			// it is turned off, and the method warns only once.
			if (streamDestinationVideo.isCopyCEA608CaptionsFromSourceStream())
			{
				if (skipFrameCount > 0)
				{
					if (captionSkipWarned)
					{
						captionSkipWarned = false;
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 16 - -52) + getContextStr() + JSON.endsWith("", 64 + 115));
					}
				}
				else
				{
					// The source frame is looked up at its presentation time, that is, the
					// timecode plus the composition offset.
					TranscoderVideoFrameInfo avFrameInfo = sourceVideo.getFrameInfo(frameInfo.timecode + frameInfo.timecodeOffset);
					if (avFrameInfo != null)
					{
						List<IPacketFragment> seiFragments = avFrameInfo.getSEINALUnits();
						if (seiFragments != null)
						{
							H264SEIMessage captionMessage = null;

							// The scan stops at the first source SEI unit that yields no messages,
							// and at the first message of payload type 4, which the code treats as
							// the caption. nalOffset stays 0 for every unit.
							int nalOffset = 0;
							for (IPacketFragment fragment : seiFragments)
							{
								H264SEIMessages seiMessages = new H264SEIMessages();
								H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, nalOffset, fragment.getBuffer(), fragment.getOffset(), fragment.getLen());

								if (seiMessages.isEmpty())
									break;
								else
								{
									int msgLen = seiMessages.getMessageCount();
									for (int msgNum = 0; msgNum < msgLen; msgNum++)
									{
										H264SEIMessage seiMessage = seiMessages.getMessage(msgNum);
										if (seiMessage.getPayloadType() == 4)
										{
											captionMessage = seiMessage;
											break;
										}
									}

									if (captionMessage != null)
										break;
								}
							}

							// In the encoded frame, the first type-4 message, if one exists, is
							// removed and replaced by the source caption. The frame is then
							// rebuilt with the modified SEI set, using the NAL length prefix from
							// the last codec config. The buffer and length are replaced, so the
							// header and the send below use the new bytes.
							if (captionMessage != null)	// add message
							{
								byte[] avcFrameData = frameInfo.buffer;
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(avcFrameData, 0, (int) frameInfo.len, nalUnitLength);
								if (seiMessages != null)
								{
									int len = seiMessages.getMessageCount();
									for (int i = 0; i < len; i++)
									{
										H264SEIMessage seiMessage = seiMessages.getMessage(i);
										if (seiMessage.getPayloadType() == 4)
										{
											seiMessages.removeMessage(i);
											break;
										}
									}
								}
								else
									seiMessages = new H264SEIMessages();

								// The caption message gets unit id -1 before it is added to the
								// encoded frame's message set.
								captionMessage.setSEIUnitID(-1);
								seiMessages.addMessage(captionMessage);
								seiMessages.setModified(true);

								avcFrameData = seiMessages.injectSEIMessages(frameInfo.buffer, 0, (int) frameInfo.len, nalUnitLength).toByteArray(true);
								frameInfo.buffer = avcFrameData;
								frameInfo.len = avcFrameData.length;
							}
						}
					}
				}
			}

			byte[] headerData = new byte[5];
			headerData[0] = (byte) (codecId + (frameInfo.frameType << 4));
			headerData[1] = 1;	// NALU
			headerData[2] = (byte) ((delta >> 16) & 0xFF);
			headerData[3] = (byte) ((delta >> 8) & 0xFF);
			headerData[4] = (byte) ((delta >> 0) & 0xFF);
			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				
				// The frame goes to the packet sorter as two fragments under the destination name
				// when a sorter exists. Otherwise it is written straight to the publisher in the
				// same two pieces, under the destination lock. A null publisher drops the frame
				// silently.
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(headerData, 0, headerData.length);
					packetSorterHolder.addFragment(frameInfo.buffer, 0, (int) frameInfo.len);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int) (frameInfo.len + headerData.length), frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(headerData, 0, headerData.length);
							publisher.addVideoDataInc(frameInfo.buffer, 0, (int) frameInfo.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 45 * 23) + getContextStr() + Base64.equals(31 - -12, ""), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 17 + 71) + getContextStr() + Base64.equals(354 / 63, ""), e);
		}

		return result;
	}

	/**
	 * Same framing and sending path as the H.264 sender, without caption handling; the frame
	 * holder argument is not read.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder frameHolder, TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			if (frameInfo.buffer == null || frameInfo.len <= 0)
				return result;

			long delta = frameInfo.timecodeOffset;

			byte[] headerData = new byte[5];
			headerData[0] = (byte) (codecId + (frameInfo.frameType << 4));
			headerData[1] = 1;	// NALU
			headerData[2] = (byte) ((delta >> 16) & 0xFF);
			headerData[3] = (byte) ((delta >> 8) & 0xFF);
			headerData[4] = (byte) ((delta >> 0) & 0xFF);
			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(headerData, 0, headerData.length);
					packetSorterHolder.addFragment(frameInfo.buffer, 0, (int) frameInfo.len);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int) (frameInfo.len + headerData.length), frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(headerData, 0, headerData.length);
							publisher.addVideoDataInc(frameInfo.buffer, 0, (int) frameInfo.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(-6 - -40, "") + getContextStr() + Base64.equals(306 / 97, ""), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 312 / 59) + getContextStr() + Base64.equals(108 - 94, ""), e);
		}

		return result;
	}

	/**
	 * Sends a VP8 frame with the same five-byte header layout, but the offset bytes are always
	 * zero instead of the packet's composition offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			if (frameInfo.buffer == null || frameInfo.len <= 0)
				return result;

			long delta = 0;

			byte[] headerData = new byte[5];
			headerData[0] = (byte) (codecId + (frameInfo.frameType << 4));
			headerData[1] = 1;
			headerData[2] = (byte) ((delta >> 16) & 0xFF);
			headerData[3] = (byte) ((delta >> 8) & 0xFF);
			headerData[4] = (byte) ((delta >> 0) & 0xFF);
			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(headerData, 0, headerData.length);
					packetSorterHolder.addFragment(frameInfo.buffer, 0, (int) frameInfo.len);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int) (frameInfo.len + headerData.length), frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(headerData, 0, headerData.length);
							publisher.addVideoDataInc(frameInfo.buffer, 0, (int) frameInfo.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(53 + 16, "") + getContextStr() + JSON.endsWith("", 21 + 87), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 18 + 36) + getContextStr() + JSON.endsWith("", 126 - 64), e);
		}

		return result;
	}

	/**
	 * H.263 frames get a one-byte header that holds only the frame type and codec id, without the
	 * packet-type and offset bytes.
	 */
	public boolean sendH263Frame(TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			if (frameInfo.buffer == null || frameInfo.len <= 0)
				return result;

			byte[] headerData = new byte[1];
			headerData[0] = (byte) (codecId + (frameInfo.frameType << 4));
			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(headerData, 0, headerData.length);
					packetSorterHolder.addFragment(frameInfo.buffer, 0, (int) frameInfo.len);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int) (frameInfo.len + headerData.length), frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(headerData, 0, headerData.length);
							publisher.addVideoDataInc(frameInfo.buffer, 0, (int) frameInfo.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(46 + 35, "") + getContextStr() + Base64.equals(53 * 27, ""), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 72 - 63) + getContextStr() + Base64.equals(57 - 25, ""), e);
		}

		return result;
	}

	/**
	 * Forwards a pass-through packet's data unchanged, with no header added, at the packet's
	 * absolute timecode; the extra data is looked up at that timecode plus the packet's video
	 * offset.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean result = false;
		try
		{
			Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket));
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, amfPacket.getAbsTimecode(), frameExtraData);
				packetSorterHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(629 / 164, "") + getContextStr() + JSON.endsWith("", 1004 / 222), e);
		}
		return result;
	}

	/**
	 * H.263 has no configuration to send; returning true lets run clear the destination's
	 * pending-config flag and send the frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket frameInfo)
	{
		return true;
	}

	/**
	 * Builds VP8 codec info from the session's encoder size and the skip-adjusted decoder frame
	 * rate, then records it on the encode record and the destination and notifies the transcoder.
	 * The frame rate is left unset when it is not positive. It then sends a WebM track header as
	 * configuration data. This method does not check for a null frame buffer.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();

			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int) frameSizeHolder.getActualHeight());

			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);

			if (frameRate > 0)
				codecInfo.setFrameRate(frameRate);

			sessionVideoEncode.setCodecInfo(codecInfo);

			sessionDestination.updateEncodeCodecInfoVideo(frameInfo.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

			logEncoderInfo();

			byte[] codecData = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);

			// The track bytes are built with 5 passed in, and the first five bytes are then
			// overwritten with a header. 0x18 is (1 << 4) + 8, followed by zero for the packet
			// type and the offset bytes.
			codecData[0] = 0x18;
			codecData[1] = 0;
			codecData[2] = 0;
			codecData[3] = 0;
			codecData[4] = 0;

			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(codecData, 0, codecData.length);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(codecData.length, frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(codecData, 0, codecData.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(477 / 102, "") + getContextStr() + JSON.endsWith("", 350 / 76), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 656 / 134) + getContextStr() + Base64.equals(-58 - -44, ""), e);
		}

		return result;
	}

	/**
	 * Extracts the parameter sets from the encoded frame, converts them to an AVCC record and
	 * decodes that record to fill the codec info. A null result at any step returns false, which
	 * leaves the config pending for the next frame. The NAL length found here is what
	 * sendH264Frame later uses to parse SEI.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			if (frameInfo.buffer == null || frameInfo.len <= 0)
				return result;

			RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(frameInfo.buffer, 0, (int) frameInfo.len);
			if (codecConfig == null)
				return result;

			byte[] codecConfigBuf = H264Utils.codecConfigInfoToAVCC(codecConfig);
			if (codecConfigBuf == null)
				return result;

			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfigBuf, 0);
			if (h264Info == null)
				return result;

			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			codecInfo.setCodecId(7);
			codecInfo.setVideoLevel(h264Info.levelIDC);
			codecInfo.setVideoProfile(h264Info.profileIDC);
			codecInfo.setVideoWidth(h264Info.width);
			codecInfo.setVideoHeight(h264Info.height);
			codecInfo.setDisplayWidth(h264Info.displayWidth);
			codecInfo.setDisplayHeight(h264Info.displayHeight);
			codecInfo.setFrameRate(h264Info.frameRate);
			codecInfo.setCodecConfig(codecConfigBuf);

			nalUnitLength = h264Info.getNALUnitLen();

			sessionVideoEncode.setCodecInfo(codecInfo);

			sessionDestination.updateEncodeCodecInfoVideo(frameInfo.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

			logEncoderInfo();

			// Configuration packets use frame type 1 and packet type 0, with a zero composition
			// offset.
			int deltaTC = 0;

			byte[] headerData = new byte[5];
			headerData[0] = (byte) (codecId + (1 << 4));
			headerData[1] = 0;
			headerData[2] = (byte) ((deltaTC >> 16) & 0xFF);
			headerData[3] = (byte) ((deltaTC >> 8) & 0xFF);
			headerData[4] = (byte) ((deltaTC >> 0) & 0xFF);

			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(headerData, 0, headerData.length);
					packetSorterHolder.addFragment(codecConfigBuf, 0, codecConfigBuf.length);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();

						if (publisher != null)
						{
							publisher.startVideoData(headerData.length + codecConfigBuf.length, frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(headerData, 0, headerData.length);
							publisher.addVideoDataInc(codecConfigBuf, 0, codecConfigBuf.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 31 * 3) + getContextStr() + Base64.equals(23 + 91, ""), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(12 + 45, "") + getContextStr() + Base64.equals(309 / 72, ""), e);
		}

		return result;
	}

	/**
	 * The H.265 counterpart of the H.264 config sender, using an HVCC record instead of AVCC and
	 * codec id 12.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket frameInfo)
	{
		boolean result = false;

		try
		{
			if (frameInfo.buffer == null || frameInfo.len <= 0)
				return result;

			RTPPacketCodecConfigInfo codecConfig = H265Utils.extractCodecConfigFromFrame(frameInfo.buffer, 0, (int) frameInfo.len);
			if (codecConfig == null)
				return result;

			byte[] codecConfigBuf = H265Utils.codecConfigInfoToHVCC(codecConfig);
			if (codecConfigBuf == null)
				return result;

			H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(codecConfigBuf, 0);
			if (h265Info == null)
				return result;

			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			codecInfo.setCodecId(12);
			codecInfo.setVideoLevel(h265Info.getLevel());
			codecInfo.setVideoProfile(h265Info.getProfile());
			codecInfo.setVideoWidth(h265Info.getFrameWidth());
			codecInfo.setVideoHeight(h265Info.getFrameHeight());
			codecInfo.setDisplayWidth(h265Info.getDisplayWidth());
			codecInfo.setDisplayHeight(h265Info.getDisplayHeight());
			codecInfo.setFrameRate(h265Info.getFrameRate());
			codecInfo.setCodecConfig(codecConfigBuf);

			nalUnitLength = h265Info.getNALUnitLen();

			sessionVideoEncode.setCodecInfo(codecInfo);

			sessionDestination.updateEncodeCodecInfoVideo(frameInfo.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

			logEncoderInfo();

			int deltaTC = 0;

			byte[] headerData = new byte[5];
			headerData[0] = (byte) (codecId + (1 << 4));
			headerData[1] = 0;
			headerData[2] = (byte) ((deltaTC >> 16) & 0xFF);
			headerData[3] = (byte) ((deltaTC >> 8) & 0xFF);
			headerData[4] = (byte) ((deltaTC >> 0) & 0xFF);

			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(frameInfo.timecode + frameInfo.timecodeOffset);
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, frameInfo.timecode, frameExtraData);
					packetSorterHolder.addFragment(headerData, 0, headerData.length);
					packetSorterHolder.addFragment(codecConfigBuf, 0, codecConfigBuf.length);
					packetSorterSession.addVideoPacket(destinationName, packetSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(headerData.length + codecConfigBuf.length, frameInfo.timecode, frameExtraData);
							publisher.addVideoDataInc(headerData, 0, headerData.length);
							publisher.addVideoDataInc(codecConfigBuf, 0, codecConfigBuf.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -11 - -62) + getContextStr() + Base64.equals(-29 - -24, ""), e);
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(44 - 9, "") + getContextStr() + Base64.equals(120 + 4, ""), e);
		}

		return result;
	}

	/**
	 * Sets the video codec id on the publisher's stream, under the destination lock; it does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Worker loop. It handles at most maxCycleCount + 1 queue items per call, since frameRun runs
	 * from 0 and the check is <=. It returns when the worker goes inactive, the count runs out, or
	 * the queue is empty. Exceptions from a single item are logged, and the loop moves on to the
	 * next one.
	 */
	@Override
	public void run()
	{
		int frameRun = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;

				synchronized (lock)
				{
					boolean shutdown = !(active && frameRun <= maxCycleCount);
					if (!shutdown)
					{
						if (frameQueue.size() > 0)
						{
							encodeFrame = frameQueue.remove(0);
							frameRun++;
						}
						else
							shutdown = true;
					}

					// isRunning is cleared before runIfNeeded is called, inside the lock, so that
					// call sees the worker as stopped.
					if (shutdown)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (encodeFrame.encoderNextFrame != null)
				{
					boolean encodeFrame2 = true;
					synchronized (lock)
					{
						// Decides under the lock whether to encode this frame. In key-frames-only
						// mode, only frame type 1 is encoded and the skip counter resets.
						// Otherwise, with a total skip of 2 and the counter at 0, two frames are
						// skipped as the counter goes to 1 and then 2, and the third is encoded
						// and resets it. A source key frame resets the counter and is encoded when
						// key frames follow the source. A disabled destination encodes nothing,
						// but the counter is still stored.
						int totalDestinationSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();

						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();

						int frameCount = sessionVideoEncode.getFramesSkipped();
						if (keyFramesOnly)
						{
							encodeFrame2 = encodeFrame.encoderNextFrame.frameType == 1;
							frameCount = 0;
						}
						else if (totalDestinationSkipFrameCount > 0)
						{
							if ((keyFrameFollowSource && encodeFrame.encoderNextFrame.frameType == 1) || frameCount >= totalDestinationSkipFrameCount)
								frameCount = 0;
							else
							{
								encodeFrame2 = false;
								frameCount++;
							}
						}
						else
							frameCount = 0;

						if (disabled)
							encodeFrame2 = false;

						sessionVideoEncode.setFramesSkipped(frameCount);
					}

					if (encodeFrame2)
					{
						try
						{
							List<TranscoderPacket> videoEncodedFrames = new ArrayList<TranscoderPacket>();

							long frameCnt = incFrameCount();

							long frameFlags = 0;
							// Frame flag 0 leaves key-frame placement to the encoder when
							// following the source. Otherwise flag 1 is sent when the frame count
							// is a multiple of keyFrameInterval, and 2 for every other frame: with
							// an interval of 60, counts 60 and 120 give 1 and count 61 gives 2.
							if (!keyFrameFollowSource)
							{
								// force a key frame every keyFrameInterval frames
								boolean makeKeyFrame = (frameCnt % keyFrameInterval) == 0;
								frameFlags = makeKeyFrame ? 1 : 2;
							}

							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestinationVideo, frameCnt);

							long frameBufferIndex = encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();

							// The frame is added and then any finished packets are fetched; a
							// single add can produce zero or several encoded packets.
							long state = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, frameBufferIndex, frameIndex, frameFlags);
							doNativeLogging();
							if (state != 0)
							{
								if (logAddFrameErrors)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 13 * 41) + destinationName + Base64.equals(122 + 97, "") + state);
								}

								logAddFrameErrors = false;

							}
							else
								logAddFrameErrors = true;

							state = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, videoEncodedFrames);
							doNativeLogging();
							if (state != 0)
							{
								if (logGetEncodedErrors)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.equals(47 * 41, "") + destinationName + JSON.endsWith("", 1037 / 204) + state);
								}

								logGetEncodedErrors = false;
							}
							else
								logGetEncodedErrors = true;

							// Pending frame grabs are served from the same ring-buffer slot. Each
							// grab that returns bytes is handed to the virtual host's handler
							// thread pool, so the image work runs off this thread.
							if (streamDestinationVideo.isFrameGrabAvailable())
							{
								for(TranscoderFrameGrabHolder frameGrabHolder : streamDestinationVideo.getAndClearPendingFrameGrabs())
								{
									TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
									nativeVideoFrame.setWidth(frameGrabHolder.width);
									nativeVideoFrame.setHeight(frameGrabHolder.height);

									frameBufferIndex = encodeFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();

									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frameBufferIndex, frameIndex, nativeVideoFrame);

									if (nativeVideoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeVideoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestinationVideo, frameCnt);

							// Each packet checks the destination's config flag first. While the
							// flag is set, the publish codec is set and the codec's config sender
							// runs; success clears the flag, and an unknown codec id clears it
							// without sending. The frame itself is sent only once the flag is
							// clear, so a failed config also holds back that frame.
							for (TranscoderPacket frameInfo : videoEncodedFrames)
							{
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendPublisherCodecConfig)
								{
									setPublishCodec(codecId);
									switch(codecId)
									{
										case 9:
										{
											if (sendH263CodecConfig(frameInfo)) 
												sendPublisherCodecConfig = false;
											break;
										}
										case 7:
											if (sendH264CodecConfig(frameInfo)) 
												sendPublisherCodecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(frameInfo)) 
												sendPublisherCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(frameInfo)) 
												sendPublisherCodecConfig = false;
											break;
										default:
											sendPublisherCodecConfig = false;
											break;
									}

									sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfig);
								}

								if (!sendPublisherCodecConfig)
								{
									switch(codecId)
									{
										case 9:
											sendH263Frame(frameInfo);
											break;
										case 7:
											sendH264Frame(encodeFrame, frameInfo);
											break;
										case 12:
											sendH265Frame(encodeFrame, frameInfo);
											break;
										case 8:
											sendVP8Frame(frameInfo);
											break;
									}
								}
							}

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", -46 - 9) + destinationName + Base64.equals(33 - -26, ""), e);
						}
					}
					// Runs whether or not the frame was encoded, so the scaler hears about every
					// frame it queued here.
					videoScaler.markEncoderFrameDone(encodeFrame.encoderNextFrame.encoderNextFrame);
				}

				// A queue item may carry a pass-through packet instead of a decoded frame; that
				// packet is forwarded as it is.
				if (encodeFrame.packet != null)
					sendPassThroughPacket(encodeFrame.packet);

				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", -59 - 9), e);
			}
		}
	}
}
