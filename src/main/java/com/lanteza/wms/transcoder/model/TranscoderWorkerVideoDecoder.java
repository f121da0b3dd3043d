/*
 * Decodes one transcoding session's incoming video packets on a worker thread and passes the
 * decoded frames to the video scaler. handlePacket queues each packet in the shared session video
 * state under the session lock and wakes the worker. run pops packets, applies the decode filter
 * and the key-frame wait, and then calls decodePacket outside the lock. decodePacket reads
 * codec-config packets and sets up, once, the native decoder, its buffers, the encoder buffers and
 * the encoders. It then feeds config and frame data to the native decoder and polls it until a
 * frame comes out, matching each output to a timecode-keyed placeholder before handing it to the
 * scaler.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Stays true until the first config packet arrives while encoders exist, then the native
	 * decoder and its buffers are created. If there are no encoders it never clears, so no frame
	 * is ever fed.
	 */
	private boolean encoderCreatePending = true;
	/**
	 * Cleared once every encoder worker has received the source width, height and frame rate and
	 * has been set up.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Placeholders for frames fed to the native decoder, keyed by presentation timecode (absolute
	 * timecode plus composition offset). Entries are removed when the decoder reports that index,
	 * and earlier entries are dropped at the same time.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> decodedFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Replaced in init by the session's limit. When a key frame arrives and this many placeholders
	 * are still waiting, the decoder is reset. Zero or a negative value turns the check off.
	 */
	private int pendingFrameMax = 150;
	
	/**
	 * Full copy, FLV header included, of the last config the native decoder accepted. It is
	 * replayed after a decoder reset.
	 */
	private byte[] savedCodecConfig = null;
	/**
	 * NAL length-prefix size taken from the parsed config. It is used when scanning frames for
	 * in-band config and SEI units and stays at 4 until a config is parsed.
	 */
	private int h264NalUnitLength = 4;
	private int h265NalUnitLength = 4;
	/**
	 * Counts native decode and get-frame calls. getContextStr appends it to every log prefix.
	 */
	private long decodeCount = 0;
	
	/**
	 * True means the warning has not been logged yet. Each flag is cleared after its first
	 * warning, so each warning appears at most once.
	 */
	private boolean warnedNoFrameRate = true;
	private boolean warnedMaxFrameRate = true;
	
	/**
	 * Frames are held back while this is true. It clears only after the native decoder accepts a
	 * config, whether that config came from a config packet or was extracted from a frame.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Set after a rejected config so the decoder is re-created before the next config attempt.
	 */
	private boolean codecConfigFailed = false;
	private boolean logCodecInfo = true;
	private boolean logFirstFrame = true;
	
	/**
	 * In double-rate mode the encoder frame rate is doubled, and each decoded frame queues an
	 * extra get-frame request.
	 */
	private boolean deinterlaceDoubleRate = false;
	private double encoderFrameRate = 0.0;
	/**
	 * The most recently fed packet. Double-rate get-frame requests are built from it.
	 */
	private TranscoderAMFPacketHolder lastPacketHolder = null;
	
	/**
	 * Must run before the worker starts. Session-derived fields are read only after super.init has
	 * run. The session video's lock becomes this worker's lock, so queueing, run's decisions and
	 * the hand-off to the scaler all synchronize with the session video state.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		
		super.init(liveStreamTranscoder);
		
		pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();

		// get session video info
		sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();

		deinterlaceDoubleRate = sourceVideo.isDeinterlaceDoubleRate();
		if (deinterlaceDoubleRate)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.info(Base64.equals(22 - -5, "") + getContextStr() + Base64.equals(61 * 57, ""));
		}
	}

	/**
	 * Adds the running decode-call count to the base context so log lines can be placed in the
	 * decode sequence.
	 */
	@Override
	public String getContextStr()
	{
		return this.contextStr + Base64.equals(-2 + 17, "") + decodeCount;
	}	

	/**
	 * First creates encoder buffer sets sized to the encoder total frame count; a nonzero result
	 * abandons the whole allocation. Then, for each configured output size, it works out the
	 * actual size from the source dimensions and adds a native buffer. Sizes whose add fails keep
	 * no frame index, and the loop goes on with the rest.
	 */
	public void allocateEncoderBuffers(long sourceWidth, long sourceHeight)
	{
		long ret = 0;

		try
		{
			long maxFrames = sessionVideo.getEncoderTotalFrames();
			ret = nativeSession.videoEncoderBufferSetsCreate(nativeObj, maxFrames);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(120 - 116, "") + getContextStr() + JSON.endsWith("", 19 * 21), e);
		}

		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(-33 - -37, "") + getContextStr() + JSON.endsWith("", 63 * 63) + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		
		try
		{
			for (TranscoderVideoFrameSizeHolder frameSizeHolder : sessionVideo.getEncoderFrameSizes())
			{
				frameSizeHolder.calculateActualSize(sourceWidth, sourceHeight);

				TranscoderLongByReference outFrameIndex = new TranscoderLongByReference();

				// Preset to -1 so that an add which never writes an index counts as a failure in
				// the check below.
				outFrameIndex.value = -1;
				TranscoderVideoFrameSize vfi = frameSizeHolder.getVideoFrameSize();
				
				try
				{
					ret = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), vfi.getFitMode(), vfi.getFourcc(), vfi.getScaleMode(), outFrameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 35 * 19) + getContextStr() + Base64.equals(22 - 48, "") + frameSizeHolder.toString() + Base64.equals(914 / 141, ""), e);
				}

				if (ret != 0 || outFrameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(-2 - -46, "") + getContextStr() + Base64.equals(60 - 56, "") + frameSizeHolder.toString() + Base64.equals(49 * 31, ""));
					continue;
				}
				frameSizeHolder.setFrameIndex(outFrameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 499 / 99) + getContextStr() + Base64.equals(7 + 96, ""), e);
		}
	}

	/**
	 * Builds and starts the native decoder in a fixed order: frame-size limits, create with the
	 * per-codec implementation, GPU id, optional parameters, apply, an optional readback of
	 * parameters, then initialize. A nonzero result at any step is logged, but the later steps
	 * still run. isSetup is true only for the first creation; it turns on the parameter dump and
	 * the codec summary log. Re-creation after a config failure or a reset passes false.
	 */
	private final void createDecoder(int videoCodec, boolean isSetup)
	{
		try
		{
			long ret = 0;
			
			TranscoderStreamSource streamSource = this.liveStreamTranscoder.getTranscodingStream().getSource();
			// Frame-size limits are sent only when the transcoding stream has a source; otherwise
			// the native defaults apply.
			if(streamSource != null)
			{
				this.nativeSession.videoDecoderSetFrameSizeLimits( nativeObj, 
						streamSource.getDecoderFrameSizeWidthMax(),
						streamSource.getDecoderFrameSizeHeightMax(),
						streamSource.getDecoderFrameSizeWidthMin(),
						streamSource.getDecoderFrameSizeHeightMin() );
				this.doNativeLogging();
			}
			
			int videoDecoderImpl = this.liveStreamTranscoder.getDecoderVideoImplementation(videoCodec);
			ret = this.nativeSession.videoDecoderCreate(this.nativeObj, videoCodec, videoDecoderImpl, sourceVideo.getFourcc());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(93 - 74, "") + getContextStr() + Base64.equals(33 * 23, "") + ret);

			ret = nativeSession.videoDecoderSetGPUID(nativeObj, sourceVideo.getGPUID());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 284 / 85) + getContextStr() + Base64.equals(973 / 233, "") + ret);
			
			Map<String, String> params = sourceVideo.getEncodingParameters();
			// A null or empty parameter map skips resolution and sending, but the apply step below
			// still runs.
			if(params != null && params.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeParamValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(params, 0);
				if(nativeParamValues != null && nativeParamValues.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamsArr = nativeParamValues.toArray(new TranscoderNativeParameterValue[nativeParamValues.size()]);
					
					ret = this.nativeSession.videoDecoderSetParameterValues(nativeObj, nativeParamsArr);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(12 - -21, "") + getContextStr() + JSON.endsWith("", 87 + 27) + ret);
				}
			}	
			
			ret = this.nativeSession.videoDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(53 * 55, "") + getContextStr() + Base64.equals(666 / 107, "") + ret);	
			
			if(isSetup && sourceVideo.isLogDecodingParameters())
			{
				// Reads back the current native values for the listed decode parameters so they
				// can be logged.
				List<TranscoderNativeParameterValue> params2 = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if(params2 != null && params2.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeValueParams = params2.toArray(new TranscoderNativeParameterValue[params2.size()]);
					ret = this.nativeSession.videoDecoderGetParameterValues(nativeObj, nativeValueParams);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(1041 / 184, "") + getContextStr() + JSON.endsWith("", 1553 / 222) + ret);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.equals(26 + 124, "") + getContextStr() + Base64.equals(29 + 3, ""));
						
						for(int i=0; i<nativeValueParams.length; i++)
						{
							// The cast relies on the readback list holding
							// TranscoderNativeParameterHolder entries.
							TranscoderNativeParameterHolder nph = (TranscoderNativeParameterHolder)nativeValueParams[i];
							
							logger.info(Base64.equals(733 / 160, "") + nph.dataTypeToString() + Base64.equals(35 + 65, "") + nph.getDescription());
							logger.info(nph.getGroupName() + "" + nph.getVariableName() + Base64.equals(29 * 37, "") + nph.valueToString());
						}
					}					
				}
			}
			
			ret = this.nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(119 + 108, "") + getContextStr() + Base64.equals(443 / 96, "") + ret);
			
			if (isSetup)
			{
				// The summary uses the codec info stored by decodePacket from the config packet.
				// If none is stored, only the empty log line is written.
				MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();

				StringBuffer loadStr = new StringBuffer();
				if (codecInfo != null)
				{
					loadStr.append(Base64.equals(29 * 7, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + JSON.endsWith("", 526 / 77));
					
					// Codec ids 7 and 12, the ones parsed as AVCC and HVCC in decodePacket, get
					// named profile and level strings. Other codecs print the raw numbers.
					loadStr.append(JSON.endsWith("", 22 - -43) + ((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "") + Base64.equals(82 - 29, ""));
					loadStr.append(JSON.endsWith("", -59 - -41) + ((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "") + Base64.equals(49 * 55, ""));
					
					loadStr.append(JSON.endsWith("", 49 * 7) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.equals(190 / 51, ""));
					loadStr.append(Base64.equals(116 + 48, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.equals(985 / 188, ""));
					loadStr.append(Base64.equals(7 - 22, "") + codecInfo.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + loadStr.toString() + "", null, Base64.equals(13 - -32, ""), "", 200, this.liveStreamTranscoder.getStreamName());
				sourceVideo.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 47 - -29) + getContextStr() + Base64.equals(43 + 72, ""), e);
		}
	}

	/**
	 * Allocates as many native decode buffers as the decoder total frame count. decodePacket uses
	 * that same count as the modulus when it picks a buffer slot.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long ret = 0;
			
			// create the frame buffers
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(20 - 2, "") + getContextStr() + Base64.equals(287 / 67, "") + ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals(106 + 79, "") + getContextStr() + Base64.equals(-16 - 54, ""), e);			
		}
	}

	/**
	 * An inactive worker never reports work, even if packets are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queueing and the run check happen under one lock, so a packet cannot be added while run is
	 * deciding to exit without being noticed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Advances the session's decoder frame counter and re-checks under the same lock whether the
	 * worker should run.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Worker loop. Under the lock it decides what to do next, and it decodes outside the lock so
	 * handlePacket is not blocked during native calls. It exits when the worker is inactive, when
	 * the session gives no next frame slot, or when the queue is empty. Each exit clears isRunning
	 * and then calls runIfNeeded, so work that arrived meanwhile restarts the worker.
	 */
	@Override
	public void run()
	{
		int packetCount = 0;
		
		long decoderNextFrame = -1;
		boolean processPacket = true;
		TranscoderAMFPacketHolder packetHolder = null;
		
		while (true)
		{
			try
			{
				packetHolder = null;
				decoderNextFrame = -1;
				processPacket = true;
				
				synchronized (lock)
				{
					if (!active)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					// A negative value means the session has no frame slot free for decoding yet.
					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					boolean allowDecodePacket = false;
					// A queued double-rate get-frame request may be popped even while a packet is
					// still in process, because it only fetches output and feeds no new data.
					if(deinterlaceDoubleRate)
					{
						TranscoderAMFPacketHolder phTemp = sessionVideo.peekPacket();
						if(phTemp != null)
							allowDecodePacket = phTemp.isDoubleRateGetFrame;
					}
					
					if(allowDecodePacket || !sessionVideo.isPacketInProcess())
					{
						// When a packet is still in process and nothing is popped, packetHolder
						// stays null while processPacket stays true. decodePacket then only polls
						// the native decoder for more output from the earlier packet.
						packetHolder = sessionVideo.popPacket();
						if (packetHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						
						AMFPacket packet = packetHolder.packet;
	
						// Config packets, and a null packet, skip the filter and the key-frame
						// wait, so config always reaches the decoder.
						if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
						{
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							boolean lastDecodeWasKeyFrame = sessionVideo.isLastDecodeKeyFrame();
							
							// Get-frame requests are never treated as key frames, so they cannot
							// end the key-frame wait.
							if(packetHolder.isDoubleRateGetFrame)
								isKeyFrame = false;
							
							int idecodefilter = sessionVideo.getDecoderFilter();
							
							// Filter 255 drops every non-config packet. Filter 1 keeps key frames
							// and the one packet that follows a processed key frame. For example,
							// with K, P, P, the K and the first P are decoded, and the second P is
							// dropped because the last decode was then not a key frame.
							if ((idecodefilter == 255) || ((idecodefilter == 1) && !(isKeyFrame || lastDecodeWasKeyFrame)))
								processPacket = false;
							else
							{
								// After a wait-for-key-frame request, packets are dropped until
								// the first key frame, which clears the wait.
								if (sessionVideo.isWaitForKeyFrame())
								{
									if (isKeyFrame)
										sessionVideo.setWaitForKeyFrame(false);
									else
										processPacket = false;
								}
							}							
						}
					}
					
					if(processPacket)
						packetCount++;
				}
	
				if (processPacket)
					decodePacket(packetHolder, decoderNextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals(15 - 57, "") + getContextStr() + Base64.equals(-1 - 9, ""), e);				
			}
		}
	}
	
	/**
	 * Looks for a frame rate outside the codec config. First it parses a track-info value of the
	 * RTP video track as a double, ignoring parse errors. Otherwise it asks the metadata provider
	 * for stream-start packets at the later of the audio and video timecodes and reads the
	 * framerate from the first one. Returns 0 when neither source gives a value.
	 */
	private final double detectFrameRate()
	{
		double frameRate = 0.0;
		IMediaStream stream = liveStreamTranscoder.getStream();
		
		if(stream != null)
		{
			if(frameRate <= 0.0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						String utcRange = videoTrack.getTrackInfo(JSON.endsWith("", 25 - -40));
						if(utcRange != null)
						{
							try
							{
								frameRate = Double.parseDouble(utcRange);
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
			
			if(frameRate <= 0.0)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if(metaDataProvider != null)
				{
					long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaDataPackets, timecode);
					
					if(metaDataPackets.size() > 0)
					{
						AMFPacket packet = metaDataPackets.get(0);
						OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(packet);
						if(onMetaData != null)
							frameRate = onMetaData.framerate;
					}
				}
			}
		}
			
		return frameRate;
	}

	/**
	 * Has two modes. In decode mode it feeds a packet, if there is one, and then polls the native
	 * decoder until a frame is ready, the packet is consumed, or a limit is hit. A double-rate
	 * get-frame request feeds nothing and fetches one more output frame from the same slot. Early
	 * returns for non-video packets, headers with no payload, config packets or unready state skip
	 * the polling as well.
	 */
	private final void decodePacket(TranscoderAMFPacketHolder packetHolder, long packetToDecodeIndex)
	{
		// get packet info
		boolean isDoubleRateGetFrame = false;
		AMFPacket packet = null;
		if(packetHolder != null)
		{
			packet = packetHolder.packet;
			isDoubleRateGetFrame  = packetHolder.isDoubleRateGetFrame;
		}
		
		try
		{
			long ret = 0;
			long startTC = 0;
			long size = 0;
			byte[] bytes = null;
			long frameType = 0;
			int videoCodec = 0;
			int width = 0;
			int height = 0;
			long timecode = 0;
			double frameRate = 0;
			long offset = 0;
			boolean keyFrame = false;
			boolean isCodecData = false;
			MediaCodecInfoVideo codecInfo = null;

			
			// add this packet to the decoder and start the decoding process
			final int hnalunitlen = 5;

			// Buffer slot = packetToDecodeIndex % frameCountIn. For example, with 12 decoder
			// frames, index 30 uses slot 6.
			long frameCountIn = sessionVideo.getDecoderTotalFrames();

			if(!isDoubleRateGetFrame && packet != null)		// skip if this is just a GetFrame, not DecodeFrame
			{
				// Only FLV video tags (type 9) are handled; anything else is ignored without
				// polling.
				if(packet.getType() != 9)
					return;

				// if there are passthough encoder status, see if they should be disabled
				boolean decoderEnabled = true;
				
				// Every pass-through encoder gets the raw packet. If all encoders are
				// pass-through, the frame is counted as sent and marked done, and decoding is
				// disabled for this packet. Config handling below still runs.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator();
					int encoderCount = 0;
		
					while (iterator.hasNext())
					{
						TranscoderWorkerVideoEncoder encoder = iterator.next();
		
						if (encoder.isPassThrough())
						{
							encoder.addPassThroughPacket(packet);
							continue;
						}
		
						encoderCount++;
					}
					
					if (encoderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						decoderEnabled = false;	
					}
				}
				
				isCodecData = FLVUtils.isVideoCodecConfig(packet);
				keyFrame = FLVUtils.isVideoKeyFrame(packet);
				
				// Only non-config packets update this flag, which the filter-1 rule in run reads.
				if(!isCodecData)
					sessionVideo.setLastDecodeKeyFrame(keyFrame);
				
				bytes = packet.getData();
				size = packet.getSize();
				
				// A packet with nothing past the header is ignored without polling the decoder.
				if(size <= 5)
					return;
				
				startTC = packet.getAbsTimecode();
				// Adding the composition offset gives the presentation timecode. It is the
				// placeholder key and the timecode passed to the native decoder.
				offset = FLVUtils.getVideoTimecodeOffset(packet);
				frameType = FLVUtils.getFrameType(bytes[0]);
				videoCodec = FLVUtils.getVideoCodec(bytes[0]);		
				timecode = startTC + offset;
				
				// Each known codec's config is parsed into session codec info and into width,
				// height and frame rate, using the display dimensions. An unknown codec or a
				// failed parse leaves codecInfo null and width, height and frame rate at zero.
				if(isCodecData)
				{
					switch (videoCodec)
					{
						case 7:
						{
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(bytes, hnalunitlen);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								codecInfo = new MediaCodecInfoVideo();
								// codecData holds the config payload without the five-byte header.
								byte[] codecData = new byte[bytes.length - 5];
								System.arraycopy(bytes, hnalunitlen, codecData, 0, codecData.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.levelIDC);
								codecInfo.setVideoProfile(configInfo.profileIDC);
								codecInfo.setVideoWidth(configInfo.width);
								codecInfo.setVideoHeight(configInfo.height);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecData);
								
								h264NalUnitLength = configInfo.getNALUnitLen();
								width = configInfo.displayWidth;
								height = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
							break;
	
						case 10:		// CodecID 10 is MPEG4
						{
							MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(bytes, 5, bytes.length - 5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecData = new byte[bytes.length - 5];
								System.arraycopy(bytes, 5, codecData, 0, codecData.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecData);
								
								width = configInfo.displayWidth;
								height = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
							break;
	
						case 11:		// CodecID 11 is MPEG2
						{
							MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(bytes, 5, bytes.length - 5);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecData = new byte[bytes.length - 5];
								System.arraycopy(bytes, 5, codecData, 0, codecData.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecData);
								
								width = configInfo.displayWidth;
								height = configInfo.displayHeight;
								frameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
							break;
						
						case 12:
						{
							H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(bytes, 5, bytes.length - 5);
							
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecData = new byte[bytes.length - 5];
								System.arraycopy(bytes, hnalunitlen, codecData, 0, codecData.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.getLevel());
								codecInfo.setVideoProfile(configInfo.getProfile());
								codecInfo.setVideoWidth(configInfo.getFrameWidth());
								codecInfo.setVideoHeight(configInfo.getFrameHeight());
								codecInfo.setDisplayWidth(configInfo.getDisplayWidth());
								codecInfo.setDisplayHeight(configInfo.getDisplayHeight());
								codecInfo.setFrameRate(configInfo.getFrameRate());
								codecInfo.setCodecConfig(codecData);
								
								h265NalUnitLength = configInfo.getNALUnitLen();
								width = configInfo.getDisplayWidth();
								height = configInfo.getDisplayHeight();
								frameRate = configInfo.getFrameRate();
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}						
							break;
						
						default:
							break;
					}				
					
					if (logCodecInfo)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 984 / 148) + getContextStr() + Base64.equals(9 * 37, "") + (codecInfo == null ? "" : codecInfo.toString()));
						logCodecInfo = false;
					}
					
					// Frame-rate fallback order: codec config, then detectFrameRate, then the
					// source stream frame rate.
					if (frameRate <= 0.0)
					{
						double possibleFrameRate = detectFrameRate();
						if(possibleFrameRate>0)
							frameRate = possibleFrameRate;
					}
					
					if (frameRate <= 0.0)
					{
						// default to stream frame rate if none in codec container
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						
						if (warnedNoFrameRate)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 306 / 74) + getContextStr() + Base64.equals(1129 / 201, "") + frameRate);
							warnedNoFrameRate = false;
						}
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is replaced by the source stream rate. For
					// example, a config rate of 120 with a maximum of 60 becomes the stream rate.
					if(maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						// default to stream frame rate if > source stream max frame rate
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						
						if (warnedMaxFrameRate)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(757 / 140, "") + getContextStr() + Base64.equals(111 + 112, "") + maxFrameRate + JSON.endsWith("", 66 - 40) + frameRate);
							warnedMaxFrameRate = false;
						}
					}
					
					// The native decoder and its buffers are created only once, at the first
					// config packet while encoders exist. Encoder buffers are allocated only if
					// the config gave positive dimensions.
					if(sessionVideo.getEncoderCount() > 0 && encoderCreatePending)
					{
						createDecoder(videoCodec, true);
						createDecoderBuffers();
				
						if ((width > 0) && (height > 0))
							allocateEncoderBuffers(width, height);

						encoderCreatePending = false;
					}
					
					if (encoderSetupPending)
					{
						Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator();
						
						// In double-rate mode the encoders get twice the source rate; for example,
						// 29.97 becomes 59.94.
						encoderFrameRate = (frameRate * ((this.deinterlaceDoubleRate) ? 2.0 : 1.0));
						
						while(iterator.hasNext())
						{
							TranscoderWorkerVideoEncoder encoder = iterator.next();
							encoder.setSourceVideoParams(width, height, encoderFrameRate);
							encoder.setupEncoder();							
						}
						
						encoderSetupPending = false;
					}					
				}
				
				// Config is sent on every config packet. Until one is accepted, each frame is also
				// scanned for in-band config.
				if((isCodecData || codecConfigPending) && sessionVideo.getEncoderCount() > 0)
				{
					byte[] codecConfigData = null;
					if(isCodecData)
						codecConfigData = bytes;
					else
					{
						byte[] codecConfigDataTmp = null;
						
						// H.264 needs both SPS and PPS, and H.265 needs VPS, SPS and PPS, before
						// an AVCC or HVCC record is built. MPEG-4 and MPEG-2 config bytes are
						// taken from a copy of the payload.
						switch (videoCodec)
						{
							case 7:
							{
								RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(bytes, hnalunitlen, (int) size - 5, h264NalUnitLength);
								if (codecConfigInfo != null && codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
									codecConfigDataTmp = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
							}
							break;
	
							case 10:
							{
								byte[] frameData = new byte[(int) size - 5];
								System.arraycopy(bytes, hnalunitlen, frameData, 0, frameData.length);
								codecConfigDataTmp = MPEG4Utils.extractCodecBytes(frameData);
							}
							break;
	
							case 11:
							{
								byte[] frameData = new byte[(int) size - 5];
								System.arraycopy(bytes, hnalunitlen, frameData, 0, frameData.length);
								codecConfigDataTmp = MPEG2Utils.extractCodecBytes(frameData);
							}
							break;
							
							case 12:
							{
								RTPPacketCodecConfigInfo codecConfigInfo = H265Utils.extractCodecConfigFromFrame(bytes, hnalunitlen, (int) size - 5, h265NalUnitLength);
								if (codecConfigInfo != null && codecConfigInfo.vps != null && codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
									codecConfigDataTmp = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);								
							}
								break;
							
							default:
								break;
						}
						
						// The extracted record is placed after five zero bytes so it has the same
						// layout as a config tag payload, offset 5.
						if (codecConfigData == null && codecConfigDataTmp != null)
						{
							codecConfigData = new byte[codecConfigDataTmp.length + 5];
							System.arraycopy(codecConfigDataTmp, 0, codecConfigData, 5, codecConfigDataTmp.length);									
							
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.equals(16 - 19, "") + getContextStr() + Base64.equals(589 / 101, ""));
						}						
					}
					
					if(codecConfigData != null && codecConfigData.length > 5)
					{
						// After an earlier rejection, the decoder is re-created without setup
						// logging before the config is tried again.
						if (codecConfigFailed)
							createDecoder(videoCodec, false);

						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigData, 5L, codecConfigData.length - 5);
						doNativeLogging();
						
						if (ret != 0)
						{
							// log raw codec data if an error occurs
							final int heightInitialCodecDataBytes = 256;
							
							// Only the first 256 payload bytes at most are hex-dumped.
							int initialBytesAmount = Math.min(heightInitialCodecDataBytes, codecConfigData.length-5); 
							
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(32 + 30, "") + getContextStr() + JSON.endsWith("", 839 / 130) + ret + "" + initialBytesAmount + "" + (codecConfigData.length - 5) + Base64.equals(-64 - 53, "") + BufferUtils.encodeHexString(codecConfigData, 5, initialBytesAmount));
							codecConfigFailed = true;
						}
						else
						{
							codecConfigFailed = false;
							
							if (codecConfigData != null && codecConfigData.length > 5)
							{
								// The whole buffer, header included, is saved so the reset path
								// can replay it with the same offset of 5.
								savedCodecConfig = new byte[codecConfigData.length];
								System.arraycopy(codecConfigData, 0, savedCodecConfig, 0, savedCodecConfig.length);	
							}
														
							codecConfigPending = false;
						}
					}		
				}
				
				// A frame is fed only when decoding is enabled, the packet is not config, the
				// decoder and encoders are ready and a config has been accepted. Otherwise the
				// method returns without polling.
				if(!decoderEnabled || isCodecData || encoderCreatePending || encoderSetupPending || codecConfigPending)
					return;
								
				boolean resetDecoder = false;
	
				// A reset happens only on a key frame, so the new decoder starts from a frame it
				// can decode. It is triggered by a placeholder backlog at or above
				// pendingFrameMax, or by the session's reset flag, which the check consumes.
				if (keyFrame)
				{
					if ((pendingFrameMax > 0) && (decodedFrames.size() >= pendingFrameMax))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(-11 - -19, "") + getContextStr() + Base64.equals(398 / 123, "") + decodedFrames.size() + Base64.equals(21 * 47, "") + pendingFrameMax + Base64.equals(1349 / 197, ""));
						resetDecoder = true;
					}
					else if (liveStreamTranscoder.getTranscodingSession().getAndClearResetDecoder())
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals(91 + 15, "") + getContextStr() + JSON.endsWith("", 81 - 41));
						resetDecoder = true;
					}				
				}
	
				if (resetDecoder)
				{
					// Old placeholders are discarded because the re-created decoder will never
					// output them.
					decodedFrames.clear();
	
					createDecoder(videoCodec, false);
					
					if(savedCodecConfig != null)
					{
						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, savedCodecConfig, 5L, savedCodecConfig.length - 5);
						doNativeLogging();
						if (ret != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 823 / 234) + getContextStr() + JSON.endsWith("", 63 * 57) + ret);						
					}
				}

				sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, frameCount);
				
				// The placeholder carries the timecode and frame type until the native decoder
				// reports this timecode as output.
				TranscoderDecodedFrame thisFrame = new TranscoderDecodedFrame();
				thisFrame.timecode = timecode;
				thisFrame.frameType = frameType;				

				TranscoderVideoFrameInfo frameInfo = null;
				
				// extract SEI nal units
				if((videoCodec == 7 || videoCodec == 12) && liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List<IPacketFragment> seiNalUnitList = new ArrayList<IPacketFragment>();
					
					switch (videoCodec)
					{
						case 7:
							H264Utils.getSEINALUnits(bytes, hnalunitlen, (int) size - hnalunitlen, seiNalUnitList, h264NalUnitLength);
							break;
							
						case 12:
							H265Utils.getSEINALUnits(bytes, hnalunitlen, (int) size - hnalunitlen, seiNalUnitList, h265NalUnitLength);
							break;
							
						default:
							break;
					}					
					
					if(seiNalUnitList.size() > 0)
					{
						if(frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(thisFrame);
						frameInfo.setSEINALUnits(seiNalUnitList);
					}					
				}

				// extract stream extra data and save with timecode for frame
				if (packet.isExtraData())
				{
					Map<String, Object> m = packet.extraDataClone();
					
					if(m != null)
					{
						if(frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(thisFrame);
						frameInfo.setExtraData(m);
					}
				}
				
				// Frame info (SEI units and extra data) is stored on the source under the same
				// timecode, and older entries are trimmed.
				if(frameInfo != null)
				{
					sourceVideo.putFrameInfo(timecode, frameInfo);
					sourceVideo.trimFrameInfo();
				}			
				
				// A second frame with the same timecode replaces the earlier placeholder.
				decodedFrames.put(new Long(timecode), thisFrame);
				
				if (logFirstFrame)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 87 + 113) + getContextStr() + JSON.endsWith("", 53 * 61) + size + JSON.endsWith("", 1110 / 196) + timecode + JSON.endsWith("", 6 - 3) + frameType);
					logFirstFrame = false;
				}
				
				// add the *encoded* packet to the decoder
				nativeSession.videoDecoderAddFrame(nativeObj, bytes, 5L, (int) size - hnalunitlen, timecode, frameType);
				doNativeLogging();
	
				// While this is set, run pops only double-rate get-frame requests. It is cleared
				// when the native decoder reports the packet consumed, on an error, or when the
				// poll limit is hit.
				sessionVideo.setPacketInProcess(true);
				
				sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, frameCount);		
				frameCount++;
				lastPacketHolder = packetHolder;
			}
			
			TranscoderLongByReference frameinfo = new TranscoderLongByReference();
			TranscoderLongByReference frameinfoindex = new TranscoderLongByReference();
			
			
			// Decode
			if(!isDoubleRateGetFrame)
			{
				boolean decodeDone = false;
				int gotframecount = 0;
				do
				{
					if(!isActive())
					{
						sessionVideo.setPacketInProcess(false);
						return;
					}
					
					// At most 100 decode calls per invocation. Past that, an error is logged and
					// the packet is released so the worker is not stuck.
					if(++gotframecount > 100)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(59 + 73, "") + getContextStr() + JSON.endsWith("", -62 - 58));
						sessionVideo.setPacketInProcess(false);
						return;				
					}
					
					frameinfo.value = 0;
					frameinfoindex.value = -1;
					
					// try once to decode a frame and get it as an image
					ret = nativeSession.videoDecoderDecode(nativeObj, (packetToDecodeIndex % frameCountIn), frameinfo, frameinfoindex);
					doNativeLogging();
					++decodeCount;
					
					if(ret != 0)
					{
						sessionVideo.setPacketInProcess(false);
						return;
					}
					
					TranscoderDecodedFrame decodedFrame = null;
						
					// the packet is finished with, stop retrying
					if((frameinfo.value & 1L) == 1L || (frameinfo.value & 0x40L) == 0x40L)
					{
						sessionVideo.setPacketInProcess(false);
						decodeDone = true;
					}
		
					// a decoded frame is ready
					if((frameinfo.value & 2L) == 2L && (frameinfo.value & 4L) == 4L)
					{
						// find the best timecode match, dropping older pending frames
						if(frameinfoindex.value != -1)
						{
							Long useindex = new Long(frameinfoindex.value);
							SortedMap<Long, TranscoderDecodedFrame> subframes = decodedFrames.headMap(useindex);
							subframes.size();
							if(!subframes.isEmpty())
								subframes.clear();
		
							decodedFrame = decodedFrames.remove(useindex);
						}
						
						boolean isKeyFrame = ((frameinfo.value & 8L) == 8L);
						
						// The sent-frame count and the scaler hand-off are done under the session
						// lock. decoderNextFrame records which slot holds the image.
						synchronized(lock)
						{
							if(decodedFrame != null)
							{
								sessionVideo.incDecoderSentFrames();
								
								if(this.videoScalerWorker != null)
								{
									decodedFrame.decoderNextFrame = packetToDecodeIndex;
									this.videoScalerWorker.addDecodedFrame(decodedFrame);
								}
							}
						}
						
						// In double-rate mode, each forwarded frame queues a get-frame request at
						// position 0, built from the last fed packet. run peeks at it and lets it
						// bypass the in-process check.
						if(decodedFrame != null && lastPacketHolder != null && deinterlaceDoubleRate)
						{
							TranscoderAMFPacketHolder DRpacketHolder = new TranscoderAMFPacketHolder(lastPacketHolder.packet);
							DRpacketHolder.isDoubleRateGetFrame = true;
							sessionVideo.addPacket(DRpacketHolder, 0);
						}
						
						decodeDone = true;
					}
				} while(!decodeDone);	
			}
			else	// GetFrame
			{
				frameinfo.value = 0;
				frameinfoindex.value = -1;
				
				// try once to decode a frame and get it as an image
				nativeSession.videoDecoderGetFrame(nativeObj, (packetToDecodeIndex % frameCountIn), frameinfoindex);
				doNativeLogging();
				++decodeCount;
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.frameType = 2;
				decodedFrame.timecode = frameinfoindex.value;

				synchronized(lock)
				{
					if(decodedFrame != null)
					{
						sessionVideo.incDecoderSentFrames();
						if(this.videoScalerWorker != null)
						{
							decodedFrame.decoderNextFrame = packetToDecodeIndex;
							this.videoScalerWorker.addDecodedFrame(decodedFrame);
						}
					}
				}			
			}
		}
		catch (Exception e)
		{
			// Any exception in decoding or setup is logged, and the worker loop carries on with
			// the next packet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(17 - -42, "") + getContextStr() + Base64.equals(808 / 216, ""), e);
		}
	}
}
