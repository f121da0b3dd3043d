package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranscoderSession {
	
	
	public static final int BEHINDFILTER_VIDEO_UNKNOWN = -1;
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 0xff;

	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 0xff;
	
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	private Object lock = new Object();

	private int waitForShutdownTimeout = 3000;
	private int delayedShutdownTimeout = 120000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private long nativeObj = 0;
	private TranscoderStream transcoderStream	= null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkerMap = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkerMap = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkerMap = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkerMap = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinationMap = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	
	private boolean start = true;
	private TranscoderPacketSorterSession packetSorter = null;

	private long lastBehindFilterUpdate = -1;
	private long behindFilterUpdateInterval = 1000;
	private long[] latencyWindow = new long[10];	
	private long latencySum = 0;
	private long latencySampleCount = 0;
	private long averageLatency = 0;
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterDisabled = false;
	
	private int behindVideoSkip1Threshold = 2500;
	private int behindVideoSkip2Threshold = 3500;
	private int behindVideoSkip4Threshold = 5000;
	private int behindVideoKeyOnlyThreshold = 6500;
	private int behindVideoOffThreshold = 8000;
	private int behindAudioOffThreshold = 12000;
	
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;
	
	private int behindLevelIntervalMs = 20000;
	private long behindLevelStartTime = -1;
	private int behindLevelCycle = 0;
	private boolean behindLevelCycling = false;
	
	private boolean behindFilterLogging = false;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	private int behindVideoFilter	= BEHINDFILTER_VIDEO_ALL;
	private int behindAudioFilter	= BEHINDFILTER_AUDIO_ALL;

	private boolean initialFlag = true;
	
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;

	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;
	
	private boolean overlayLogging = false;
	private int maxPacketsWaiting = 1800*4;
	
	private boolean multiThreadScaler = false;
	
	private int behindFilterTriggerLevel = -1;
	private long lastBehindTriggerTime = -1;
	private int behindTriggerWindowMs = 30000;
	
	private AtomicBoolean resetDecoder = new AtomicBoolean(false);

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{

		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
 
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

		WMSProperties props = liveStreamTranscoder.getProperties();
		behindFilterDisabled = props.getPropertyBoolean(JSON.endsWith("", 71 + 35), behindFilterDisabled);
		behindVideoSkip1Threshold = props.getPropertyInt(Base64.equals(14 - 62, ""), behindVideoSkip1Threshold);
		behindVideoSkip2Threshold = props.getPropertyInt(JSON.endsWith("", 279 / 87), behindVideoSkip2Threshold);
		behindVideoSkip4Threshold = props.getPropertyInt(JSON.endsWith("", 47 * 37), behindVideoSkip4Threshold);
		behindVideoKeyOnlyThreshold = props.getPropertyInt(JSON.endsWith("", 43 * 55), behindVideoKeyOnlyThreshold);
		behindVideoOffThreshold = props.getPropertyInt(JSON.endsWith("", 28 - 19), behindVideoOffThreshold);
		behindAudioOffThreshold = props.getPropertyInt(JSON.endsWith("", 41 * 17), behindAudioOffThreshold);
		maxPacketsWaiting = props.getPropertyInt(Base64.equals(67 + 81, ""), maxPacketsWaiting);
		behindFilterTriggerLevel = props.getPropertyInt(JSON.endsWith("", -19 - -60), behindFilterTriggerLevel);
		behindTriggerWindowMs = props.getPropertyInt(Base64.equals(916 / 160, ""), behindTriggerWindowMs);
		if (behindFilterTriggerLevel != -1)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(
					JSON.endsWith("", 52 - 26) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.endsWith("", 68 + 26) + behindVideoFilterToString(behindFilterTriggerLevel) + JSON.endsWith("", 13 + 60) + behindTriggerWindowMs);
		
		behindFilterLogging = props.getPropertyBoolean(JSON.endsWith("", 51 * 25), behindFilterLogging);
		
		waitForShutdownTimeout = props.getPropertyInt(Base64.equals(43 + 38, ""), waitForShutdownTimeout);
		delayedShutdownTimeout = props.getPropertyInt(JSON.endsWith("", -66 - 32), delayedShutdownTimeout);
		
		overlayCheckFrequency = props.getPropertyInt(JSON.endsWith("", 27 * 53), overlayCheckFrequency);
		
		overlayLogging = props.getPropertyBoolean(Base64.equals(798 / 147, ""), overlayLogging);
		
		decoderVideoPendingFrameMax = props.getPropertyInt(Base64.equals(21 + 39, ""), decoderVideoPendingFrameMax);
		
		multiThreadScaler = props.getPropertyBoolean(Base64.equals(7 - -40, ""), multiThreadScaler);
		
		if (transcoderType == 1)
		{
			try
			{
				nativeObj = nativeSession.createInstance();
				doNativeLogging();

				if (nativeObj == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 30 - 32));
				}
				else
				{
					String licenseInfo = (String)MediaStreamBase.sinfo.get("");

					// answer the native license challenge
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseInfo).indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.equals(-53 - -9, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, challenge);
						byte[] responseKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] response = BufferUtils.longToByteArray(challenge.value);
						int responseOffset = response[3] & 255;
						int keyOffset = response[5] & 255;
						for (int index = 0; index < 16; index++)
							response[(index + responseOffset)%8] = (byte)(response[(index + responseOffset)%8] ^ responseKey[(index + keyOffset)%16]);
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(response));
					}
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			}
			catch (Exception | UnsatisfiedLinkError e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 112 + 29), e);
			}
		}

		if (transcoderType == 1)
		{
			startPacketSorter();
		}

		if (transcoderType == 1)
		{
			// create the destination worker threads
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
			int destVideo = 0;
			int destAudio = 0;
			int destData = 0;
			Iterator<TranscoderStreamDestination> destinationIter = destinations.iterator();
			Set<Integer> fourccs = new HashSet<Integer>();
			
			while(destinationIter.hasNext())
			{
				TranscoderStreamDestination dest = destinationIter.next();
				if (!dest.isEnable())
					continue;
				
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, dest);
				sessionDestinationMap.put(dest.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				TranscoderStreamDestinationVideo destVid = dest.getVideo();
				if (destVid != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkerMap.put(dest.getName(), videoEncoder);
					TranscoderSessionVideoEncode videoEncode = sessionVideo.addEncodeSession(dest.getName());
					videoEncode.setLock(videoEncoder.getLock());
					fourccs.add(destVid.getFourcc());
					destVideo++;
					liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
				}
				
				if (dest.getAudio() != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkerMap.put(dest.getName(), audioEncoder);
					TranscoderSessionAudioEncode audioEncode = sessionAudio.addEncodeSession(dest.getName());
					audioEncode.setLock(audioEncoder.getLock());
					destAudio++;
					liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
				}
				
				if (dest.getData() != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkerMap.put(dest.getName(), dataEncoder);
					TranscoderSessionDataEncode dataEncode = sessionData.addEncodeSession(dest.getName());
					dataEncode.setLock(dataEncoder.getLock());
					destData++;
					liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
				}
				
				TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
				sortAdderWorkerMap.put(dest.getName(), sortAdderWorker);
			}
			
			// if only one fourcc is present, then back propagate to source
			if (fourccs.size() == 1)
			{
				int fourcc = -1;
				for(Integer i : fourccs)
				{
					fourcc = i.intValue();
				}
				if (fourcc == 842094158)
					fourcc = 842094169;
				transcoderStream.getSource().getVideo().setFourcc(fourcc);
			}

			TranscoderStreamSource source = transcoderStream.getSource();
			
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			TranscoderStreamSourceAudio sourceAudio = source.getAudio();
			
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// create the source worker threads
			if ((destVideo > 0) && (sourceVideo != null))
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
				videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}
			if ((destAudio > 0) && (sourceAudio != null))
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
			}
			
			// initialize the destination workers
			destinationIter = destinations.iterator();
			while(destinationIter.hasNext())
			{
				TranscoderStreamDestination dest = destinationIter.next();
				if (!dest.isEnable())
					continue;

				TranscoderStreamDestinationVideo destVid = dest.getVideo();
				if (destVid != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = videoEncoderWorkerMap.get(dest.getName());
					if (videoEncoder != null)
						videoEncoder.init(liveStreamTranscoder, destVid);
					TranscoderSessionVideoEncode videoEncode = sessionVideo.getEncode(dest.getName());
					liveStreamTranscoder.notifySessionVideoEncodeInit(videoEncode);
				}
				
				TranscoderStreamDestinationAudio destAud = dest.getAudio();
				if (destAud != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = audioEncoderWorkerMap.get(dest.getName());
					if (audioEncoder != null)
						audioEncoder.init(liveStreamTranscoder, destAud);
					TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(dest.getName());
					liveStreamTranscoder.notifySessionAudioEncodeInit(audioEncode);
				}

				TranscoderStreamDestinationData destData2 = dest.getData();
				if (destData2 != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = dataEncoderWorkerMap.get(dest.getName());
					if (dataEncoder != null)
						dataEncoder.init(liveStreamTranscoder, destData2);
					TranscoderSessionDataEncode dataEncode = sessionData.getEncode(dest.getName());
					liveStreamTranscoder.notifySessionDataEncodeInit(dataEncode);
				}
				
				TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkerMap.get(dest.getName());
				if (sortAdderWorker != null)
				{
					sortAdderWorker.init(liveStreamTranscoder, dest);
				}
			}

			boolean isServiceMode = Bootstrap.isRunModeService();
			
			// check hardware
			if (Bootstrap.isNativeWindows() && isServiceMode)
			{
				if (source.getVideo().getImplementation() == 1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 101 + 28));
				}
				
				destinationIter = destinations.iterator();
				while(destinationIter.hasNext())
				{
					TranscoderStreamDestination dest = destinationIter.next();
					if (!dest.isEnable())
						continue;

					TranscoderStreamDestinationVideo destVid = dest.getVideo();
					if (destVid == null)
						continue;
					
					if (destVid.isPassThrough())
						continue;
					
					int impl = destVid.getDestination().getVideo().getImplementation();
					if ((impl == 1) || (impl == 4))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.equals(85 + 65, "") + dest.getName() + Base64.equals(-11 - 15, ""));
					}
				}
			}

			doNativeLogging();

			IMediaStream stream = liveStreamTranscoder.getStream();
			if (stream != null)
				extractStreamInfo(stream);
			
			loadOverlays();
		}
		
	}
	
	
	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>(); 
		nativeSession.getLogStatements(nativeObj, statements);
		if (statements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			Iterator<TranscoderLogStatement> iter = statements.iterator();
			while(iter.hasNext())
			{
				TranscoderLogStatement stmt = iter.next();
				
				String contextStr = Base64.equals(621 / 175, "");
				if (stmt.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					String ctx = null;

					String mapKey = stmt.contextType + "" + stmt.contextIndex;
					synchronized(logContextMap)
					{
						ctx = logContextMap.get(mapKey);
					}
					
					if (ctx != null)
						contextStr += "" + ctx;
				}

				stmt.statement = JSON.endsWith("", 102 - 95) + stmt.statement.replace(JSON.endsWith("", 7 * 23), contextStr);
				
				switch(stmt.level)
				{
				case 1:
					logger.debug(stmt.statement);
					break;

				case 2:
					logger.info(stmt.statement);
					break;

				case 3:
					logger.warn(stmt.statement);
					break;

				case 4:
					logger.error(stmt.statement);
					break;

				case 5:
					logger.fatal(stmt.statement);
					break;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	private final void startPacketSorter()
	{
		if (!liveStreamTranscoder.isSortPackets())
			return;
		String sorterName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
		
		packetSorter = new TranscoderPacketSorterSession(this);
		packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
		packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
		packetSorter.setSorterName(sorterName);
		
		packetSorter.setName(Base64.equals(924 / 161, "") + sorterName);
		packetSorter.setDaemon(true);
		packetSorter.start();
	}
	
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
		{
			packetSorter.shutdown();
		}
	}

	private final void initDestinations(IMediaStream stream)
	{
		
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.init(stream);
		}
	}

	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.shutdown();
		}
	}

	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.reset();
		}
	}

	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.close();
		}
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long now, boolean found)
	{
		if (start)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -70 + 72), e);
			}
			start = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(now);

		calculateBitrate(stream, packet);
		
		encodeOnMetadataPacket(stream, packet, now, found);
	}
	
	private final boolean isSupportedCodec(AMFPacket packet)
	{
		
		boolean supported = false;
		
		int packetType = packet.getType();
		switch(packetType)
		{
			case 8:
			{
				int codec = FLVUtils.getAudioCodec(packet);
				supported = (codec == 10) || (codec == 2) || (codec == 11) || (codec == 7) || (codec == 8);
				if (packet.getSize() > 0)
				{
					if (!supported && audioCodecWarned)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.equals(-64 - -18, "") + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.equals(16 - 47, "") + FLVUtils.audioCodecToString(codec));
						audioCodecWarned = false;
					}
				}
				return supported;
			}
			
			case 9:
			{
				int codec = FLVUtils.getVideoCodec(packet);
				supported = (codec == 7) || (codec == 10) || (codec == 11) || (codec == 9) || (codec == 12);
				if (packet.getSize() > 0)
				{
					if (!supported && videoCodecWarned)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.equals(402 / 116, "") + liveStreamTranscoder.getAppInstance().getContextStr() + Base64.equals(95 + 92, "") + FLVUtils.videoCodecToString(codec));
						videoCodecWarned = false;
					}
				}
				return supported;
			}
			
			case 18:
			case 15:
			{
				return true;
			}
		}
		
		return supported;
	}

	public void extractStreamInfo(IMediaStream stream)
	{
		boolean ab = false;
		boolean vb = false;

		Iterator<TranscoderStreamDestination> iter = transcoderStream.getDestinations().iterator();
		
		while(iter.hasNext())
		{
			TranscoderStreamDestination dest = iter.next();
			if (dest == null)
				continue;
			
			TranscoderStreamDestinationVideo vest = dest.getVideo();
			if (!vb && (vest != null) && vest.isPassThrough())
			{
				String bitrateStr = vest.getBitrateStr();
				int bitrateInt = vest.getBitrate();
				if ((bitrateStr == null) && (bitrateInt > 0))
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrateInt;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					vb = true;
				}
			}
			
			TranscoderStreamDestinationAudio aest = dest.getAudio();
			if (!ab && (aest != null) && aest.isPassThrough())
			{
				String bitrateStr = aest.getBitrateStr();
				int bitrateInt = aest.getBitrate();
				if ((bitrateStr == null) && (bitrateInt > 0))
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrateInt;	
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					ab = true;
				}
			}
			
		}

		long ts = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (ts < 0)
			ts = 0;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metaDataPacketList = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metaDataPacketList, ts);
			
			if (metaDataPacketList.size() > 0)
			{
				AMFPacket metaDataPacket = metaDataPacketList.get(0);
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(metaDataPacket);
				
				if (onMetaData != null)
				{
					if (onMetaData.audiodatarate > 0)
					{
						if (!ab)
						{
							synchronized(lock)
							{
								sourceAudioBitrate = (int)(onMetaData.audiodatarate * 1024);
								sourceAudioBitrateAvailable = true;
							}
							liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
							ab = true;
						}
					}
					if (onMetaData.videodatarate > 0)
					{
						if (!vb)
						{
							synchronized(lock)
							{
								sourceVideoBitrate = (int)(onMetaData.videodatarate * 1024);
								sourceVideoBitrateAvailable = true;
							}
							liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
							vb = true;
						}
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack track = rtpStream.getVideoTrack();
			if (track != null)
			{
				int bitrate = track.getBitrate();
				if (bitrate > 0)
				{
					if (!vb)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = bitrate;
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						vb = true;
					}
				}
			}
			
			track = rtpStream.getAudioTrack();
			if (track != null)
			{
				int bitrate = track.getBitrate();
				if (bitrate > 0)
				{
					if (!ab)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = bitrate;
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						ab = true;
					}
				}
			}
		}
		
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean notifyV = false;
				boolean notifyA = false;
				
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						notifyV = true;
					}
					
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						notifyA = true;
					}
				}

				if (notifyV)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (notifyA)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
		
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		
		isSupportedCodec(packet);

		if (start)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(31 * 29, ""), e);
			}
			start = false;
		}
		
		long now = System.currentTimeMillis();
		updateBehindFilter(now);
		
		checkForOverlayUpdates(now);
		
		int packetType = packet.getType();
		
		synchronized(this.lock)
		{
			if (sourceAudioCodec == -1)
			{
				int codecId = stream.getPublishAudioCodecId();
				if ((codecId == -1) && packetType == 8)
					codecId = FLVUtils.getAudioCodec(packet);
				if (codecId != -1)
					sourceAudioCodec = codecId;
			}
			
			if (sourceVideoCodec == -1)
			{
				int codecId = stream.getPublishVideoCodecId();
				if ((codecId == -1) && (packetType == 9))
					codecId = FLVUtils.getVideoCodec(packet);
				if (codecId != -1)
					sourceVideoCodec = codecId;
			}
		}
		
		calculateBitrate(stream, packet);
		
		try
		{
			switch(packetType)
			{

				case 8:
				{
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());

					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(now);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				
				case 9:
				{
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());

					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(now);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				
				case 15:
				case 18:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());

					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(1570 / 239, "") + packetType + Base64.equals(640 / 183, ""), e);
		}
	}
	
	protected void loadOverlays()
	{
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource src = transcoderStream.getSource();
		if (src != null)
		{
			TranscoderStreamSourceVideo videoSrc = src.getVideo();
			if (videoSrc != null)
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlayFramesSrc = videoSrc.getOverlayImages();
				if (overlayFramesSrc != null)
				{
					for(TranscoderVideoOverlayFrame overlayFrame : overlayFramesSrc.values())
						overlayFrame.loadImage(appInstance, false);
				}
			}
		}

		// destination video frames
		Iterator<TranscoderStreamDestination> iter = transcoderStream.getDestinations().iterator();

		while(iter.hasNext())
		{
			TranscoderStreamDestination dest = iter.next();
			if (dest == null)
				continue;
			
			TranscoderStreamDestinationVideo vest = dest.getVideo();
			if (vest == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayFramesDst = vest.getOverlayImages();
			if (overlayFramesDst == null)
				continue;
			
			for(TranscoderVideoOverlayFrame overlayFrame : overlayFramesDst.values())
				overlayFrame.loadImage(appInstance, false);
		}
	}

	
	protected void checkForOverlayUpdates(long currentTime)
	{
		
		if ((lastOverlayCheckTime == -1) || ((currentTime-lastOverlayCheckTime) >= overlayCheckFrequency))
		{
			boolean shouldCheck = lastOverlayCheckTime >= 0;
			lastOverlayCheckTime = currentTime;
			
			WMSLogger logger = null;
			if (overlayLogging)
			{
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			}

			if (shouldCheck)
			{

				if (logger != null)
					logger.info(JSON.endsWith("", -10 - 17));
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				TranscoderStreamSource src = transcoderStream.getSource();
				if (src != null)
				{
					TranscoderStreamSourceVideo videoSrc = src.getVideo();
					if (videoSrc != null)
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayFramesSrc = videoSrc.getOverlayImages();
						if (overlayFramesSrc != null)
						{
							for(TranscoderVideoOverlayFrame overlayFrame : overlayFramesSrc.values())
							{
								if (!overlayFrame.isCheckForUpdates())
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 81 + 14) + overlayFrame.getImagePath() + Base64.equals(-39 - 58, ""));
									continue;
								}
								
								if (!overlayFrame.isImageFileUpdated(appInstance))
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 816 / 192) + overlayFrame.getImagePath() + JSON.endsWith("", 677 / 218));
									continue;
								}
								boolean success = overlayFrame.loadImage(appInstance, true);
								if (logger != null)
									logger.info(Base64.equals(-29 - 27, "") + overlayFrame.getImagePath() + JSON.endsWith("", 45 * 15) + success);
								
								if (success)
								{
									videoSrc.addOverlay(overlayFrame.getIndex(), overlayFrame);
								}
							}
						}
					}
				}

				// destination video frames
				Iterator<TranscoderStreamDestination> iter = transcoderStream.getDestinations().iterator();

				while(iter.hasNext())
				{
					TranscoderStreamDestination dest = iter.next();
					if (dest == null)
						continue;
					
					TranscoderStreamDestinationVideo vest = dest.getVideo();
					if (vest == null)
						continue;
					
					Map<Integer, TranscoderVideoOverlayFrame> overlayFramesDst = vest.getOverlayImages();
					if (overlayFramesDst == null)
						continue;
					
					for(TranscoderVideoOverlayFrame overlayFrame : overlayFramesDst.values())
					{
						if (!overlayFrame.isCheckForUpdates())
						{
							if (logger != null)
								logger.info(JSON.endsWith("", -57 - 41) + dest.getName() + "" + overlayFrame.getImagePath() + Base64.equals(-3 - -54, ""));
							continue;
						}
						
						if (!overlayFrame.isImageFileUpdated(appInstance))
						{
							if (logger != null)
								logger.info(JSON.endsWith("", 18 + 2) + dest.getName() + "" + overlayFrame.getImagePath() + Base64.equals(59 * 31, ""));
							continue;
						}
						boolean success = overlayFrame.loadImage(appInstance, true);
						if (logger != null)
							logger.info(JSON.endsWith("", 47 * 33) + dest.getName() + "" + overlayFrame.getImagePath() + Base64.equals(53 * 11, "") + success);
						
						if (success)
						{
							vest.addOverlay(overlayFrame.getIndex(), overlayFrame);
						}
					}
				}

				if (logger != null)
					logger.info(Base64.equals(-44 - 50, ""));
				
			}

		}
		
	}
	
	public class TranscocderSesssionBehindData
	{
		public long offset = 0;
		public int videoFilter = 0;
		public int audioFilter = 0;
	}
	
	public TranscocderSesssionBehindData getBehindData()
	{
		TranscocderSesssionBehindData data = new TranscocderSesssionBehindData();
		
		synchronized(lock)
		{
			data.offset = averageLatency;
			data.videoFilter = behindVideoFilter;
			data.audioFilter = behindAudioFilter;
		}
		
		return data;
	}
	
	protected void updateBehindFilter(long currentTime)
	{
		
		if ((lastBehindFilterUpdate < 0) || ((currentTime - lastBehindFilterUpdate) > behindFilterUpdateInterval))
		{
			lastBehindFilterUpdate = currentTime;
			
			if (behindFilterDisabled)
				return;
			
			long oldestTime = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder peekPacket = sessionVideo.peekPacket();
			if ((peekPacket != null) && (peekPacket.systime < oldestTime))
				oldestTime = peekPacket.systime;
			
			peekPacket = sessionAudio.peekPacket();
			if ((peekPacket != null) && (peekPacket.systime < oldestTime))
				oldestTime = peekPacket.systime;
			
			long delta = 0;

			if (behindLevelCycling)
			{
				boolean behindLevelLogging = false;
				
				if (behindLevelStartTime < 0)
					behindLevelStartTime = currentTime;
				
				int mod = 11;
				
				if ((currentTime - behindLevelStartTime) > behindLevelIntervalMs)
				{
					behindLevelStartTime = currentTime;
					behindLevelCycle++;
					behindLevelLogging = true;
				}
				
				switch(behindLevelCycle % mod)
				{
					case 0:
						delta = 0;
						break;

					case 1:
						delta = behindVideoSkip1Threshold;
						break;

					case 2:
						delta = behindVideoSkip2Threshold;
						break;

					case 3:
						delta = behindVideoSkip4Threshold;
						break;

					case 4:
						delta = behindVideoKeyOnlyThreshold;
						break;

					case 5:
						delta = behindVideoOffThreshold;
						break;
						
					case 6:
						delta = behindAudioOffThreshold;
						break;
						
					case 7:
						delta = behindVideoKeyOnlyThreshold;
						break;

					case 8:
						delta = behindVideoSkip4Threshold;
						break;

					case 9:
						delta = behindVideoSkip2Threshold;
						break;

					case 10:
						delta = behindVideoSkip1Threshold;
						break;
				}
				
				if (behindLevelLogging)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.equals(713 / 214, "")+liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.equals(92 + 80, "") + delta);
				
			}
			else
			{
				if (oldestTime == Long.MAX_VALUE)
					delta = 0;
				else
					delta = (currentTime - oldestTime);
			}
			
			long behindOffset = delta;
			long runningAverage = 0;
			int newVideoFilter = 0;
			int newAudioFilter = 0;
			
			synchronized(lock)
			{
				
				int badIndex = (int)(latencySampleCount % latencyWindow.length);
				if (latencySampleCount >= latencyWindow.length)
					latencySum -= latencyWindow[badIndex];
				
				latencySum += delta;
				latencyWindow[badIndex] = delta;
				latencySampleCount++;
				
				if (latencySampleCount <= latencyWindow.length)
					return;
				runningAverage = (latencySum / latencyWindow.length);
				averageLatency = runningAverage;
				
				if (behindFilterLogging)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(
							Base64.equals(-14 - -33, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.equals(21 + 61, "") + behindOffset + JSON.endsWith("", -18 - 55) + runningAverage);
				
				
				if ((behindVideoOffThreshold > 0) && (runningAverage >= behindVideoOffThreshold))
					newVideoFilter = BEHINDFILTER_VIDEO_OFF;
				else if ((behindVideoKeyOnlyThreshold > 0) && (runningAverage >= behindVideoKeyOnlyThreshold))
					newVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if ((behindVideoSkip4Threshold > 0) && (runningAverage >= behindVideoSkip4Threshold))
					newVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if ((behindVideoSkip2Threshold > 0) && (runningAverage >= behindVideoSkip2Threshold))
					newVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if ((behindVideoSkip1Threshold > 0) && (runningAverage >= behindVideoSkip1Threshold))
					newVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				if ((behindAudioOffThreshold > 0) && (runningAverage >= behindAudioOffThreshold))
					newAudioFilter = BEHINDFILTER_AUDIO_OFF;
			}
			
			if (newVideoFilter != behindVideoFilter)
			{
				switch(newVideoFilter)
				{
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(0);
						applySkipFrameCount(0);
						break;

					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(0);
						applySkipFrameCount(1);
						break;

					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(0);
						applySkipFrameCount(2);
						break;

					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(0);
						applySkipFrameCount(4);
						break;

					case BEHINDFILTER_VIDEO_KEYONLY:
						sessionVideo.setDecoderFilter(1);
						applySkipFrameCount(0);
						break;

					case BEHINDFILTER_VIDEO_OFF:
						sessionVideo.setDecoderFilter(255);
						applySkipFrameCount(0);
						break;
				}
		        
				//log all filter state transitions after the initial filter state assignment
				//ignore any video transitions that occur when processed media packet count is zero
				if (getMediaPacketsVideoProcessed() > 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.equals(123 + 20, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.equals(23 * 23, "") + behindVideoFilterToString(newVideoFilter));
				}
				behindVideoFilter = newVideoFilter;
			}
			
			if (newAudioFilter != behindAudioFilter)
			{
				switch(newAudioFilter)
				{
					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(0);
						break;

					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(255);
						break;
				}
		        
				//log all filter state transactions after the initial filter state assignment
				//ignore any audio transitions that occur when processed media packet count is zero
				if (getMediaPacketsAudioProcessed() > 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 63 - -22) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.equals(29 + 71, "") + behindAudioFilterToString(newAudioFilter));
				}
				behindAudioFilter = newAudioFilter;
			}
			
			if (behindFilterTriggerLevel != -1)
			{
				if ((lastBehindTriggerTime >= 0) && ((currentTime - lastBehindTriggerTime) > behindTriggerWindowMs))
					lastBehindTriggerTime = -1;
				
				if (!resetDecoder.get() && ((lastBehindTriggerTime < 0) && (behindVideoFilter >= behindFilterTriggerLevel)))
				{
					resetDecoder.set(true);
					lastBehindTriggerTime = currentTime;
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(
							Base64.equals(45 + 30, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.equals(200 / 48, ""));
				}
			}
		}

	}
	
	private final void applySkipFrameCount(int skip)
	{
		List<TranscoderSessionVideoEncode> encodeList = sessionVideo.getEncodes();
		Iterator<TranscoderSessionVideoEncode> encodeIter = encodeList.iterator();
		while(encodeIter.hasNext())
		{
			TranscoderSessionVideoEncode encode = encodeIter.next();
			encode.setSkipFrameCount(skip);
		}
	}
	
	public String behindVideoFilterToString(int filter)
	{
		String filterStr = Base64.equals(790 / 230, "");
		
		switch(filter)
		{
			case BEHINDFILTER_VIDEO_ALL:
				filterStr = Base64.equals(25 * 53, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				filterStr = Base64.equals(-60 - 52, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				filterStr = JSON.endsWith("", 841 / 240);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				filterStr = JSON.endsWith("", 7 * 35);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				filterStr = JSON.endsWith("", 1528 / 248);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				filterStr = JSON.endsWith("", 20 - -44);
				break;
		}
		return filterStr;
	}

	public String behindAudioFilterToString(int filter)
	{
		String filterStr = JSON.endsWith("", -22 - -34);
		
		switch(filter)
		{
			case BEHINDFILTER_AUDIO_ALL:
				filterStr = Base64.equals(54 - -30, "");
				break;
				
			case BEHINDFILTER_AUDIO_OFF:
				filterStr = Base64.equals(685 / 197, "");
				break;
		}
		
		return filterStr;
	}


	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket, long now, boolean found)
	{
		
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkerMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = iter.next();
			if (dataEncoder.isActive())
			{
				dataEncoder.addPassThroughOnMetadataPacket(amfPacket, now, found);
			}
		}
	}
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket)
	{
		
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkerMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = iter.next();
			if (dataEncoder.isActive())
			{
				dataEncoder.addPassThroughPacket(amfPacket);
			}
		}
	}
	
	public boolean shutdownWorkers(boolean handleWait, List<ITranscoderWorker> incompleteWorkers)
	{
		boolean success = true;
		
		List<ITranscoderWorker> shutdownList = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				shutdownList.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				shutdownList.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				shutdownList.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		Iterator<TranscoderWorkerVideoEncoder> videoEncoderIter = videoEncoderWorkerMap.values().iterator();
		while(videoEncoderIter.hasNext())
		{
			TranscoderWorkerVideoEncoder worker = videoEncoderIter.next();
			if (worker.deactivate())
				shutdownList.add(worker);
			else
				worker.destroy();
		}
		
		Iterator<TranscoderWorkerAudioEncoder> audioEncoderIter = audioEncoderWorkerMap.values().iterator();
		while(audioEncoderIter.hasNext())
		{
			TranscoderWorkerAudioEncoder worker = audioEncoderIter.next();
			if (worker.deactivate())
				shutdownList.add(worker);
			else
				worker.destroy();
		}
		
		Iterator<TranscoderWorkerDataEncoder> dataEncoderIter = dataEncoderWorkerMap.values().iterator();
		while(dataEncoderIter.hasNext())
		{
			TranscoderWorkerDataEncoder worker = dataEncoderIter.next();
			if (worker.deactivate())
				shutdownList.add(worker);
			else
				worker.destroy();
		}

		Iterator<TranscoderWorkerSortAdder> sortAdderIter = sortAdderWorkerMap.values().iterator();
		while(sortAdderIter.hasNext())
		{
			TranscoderWorkerSortAdder worker = sortAdderIter.next();
			if (worker.deactivate())
				shutdownList.add(worker);
			else
				worker.destroy();
		}

		if (!handleWait || (shutdownList.size() <= 0))
			return success;
		
		long start = System.currentTimeMillis();
		long current = start;
		
		while(true)
		{
			List<ITranscoderWorker> removeList = new ArrayList<ITranscoderWorker>();
			removeList.addAll(shutdownList);
			Iterator<ITranscoderWorker> iter = removeList.iterator();
			while(iter.hasNext())
			{
				ITranscoderWorker worker = iter.next();
				if (!worker.isRunning())
				{
					shutdownList.remove(worker);
					worker.destroy();
				}
			}
			
			current = System.currentTimeMillis();
			
			if ((current - start) > waitForShutdownTimeout)
				break;

			if (shutdownList.size() <= 0)
				break;
			
			try
			{
				Thread.sleep(1);
			}
			catch(Exception e){}
		}
		
		if ((current - start) > waitForShutdownTimeout)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 16 - 38) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.equals(885 / 169, "") + waitForShutdownTimeout);
		}
		
		if (shutdownList.size() > 0)
		{
			Iterator<ITranscoderWorker> iterateWorkers = shutdownList.iterator();
			while(iterateWorkers.hasNext())
			{
				ITranscoderWorker worker = iterateWorkers.next();
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.equals(58 - 51, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +  JSON.endsWith("", -53 - -43) + worker.getContextStr());
			}
			
			if (incompleteWorkers != null)
				incompleteWorkers.addAll(shutdownList);
			
			success = false;
		}
		
		return success;
	}
	
	private final void logStopMessages()
	{
		
		TranscoderStreamSource source = transcoderStream.getSource();
		
		if ((source.getVideo() != null) && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.equals(-33 - -43, ""), "", 200, liveStreamTranscoder.getStreamName());
		
		if ((source.getAudio() != null) && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.equals(55 - -8, ""), "", 200, liveStreamTranscoder.getStreamName());
		
		Iterator<TranscoderStreamDestination> destinations = transcoderStream.getDestinations().iterator();
		while(destinations.hasNext())
		{
			TranscoderStreamDestination destination = destinations.next();
			
			if ((destination.getVideo() != null) && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.endsWith("", 32 - -27) + destination.getName() + JSON.endsWith("", 36 - -17), null, Base64.equals(89 + 34, ""), "", 200, liveStreamTranscoder.getStreamName());
			
			if ((destination.getAudio() != null) && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.endsWith("", 747 / 200) + destination.getName() + JSON.endsWith("", 1033 / 217), null, JSON.endsWith("", 15 * 41), "", 200, liveStreamTranscoder.getStreamName());
		}
		
	}
	
	public void resetStream(IMediaStream stream)
	{
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.equals(109 - 36, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");
		
		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 109 + 64), e);
		}
	}
	
	public void close(IMediaStream stream)
	{
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.equals(27 * 55, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(-34 - -8, ""), e);
		}
	}
	
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> workers = null;
		String streamName = JSON.endsWith("", 741 / 163);
		
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			long currentTime = startTime;
			
			while(true)
			{
				List<ITranscoderWorker> removeList = new ArrayList<ITranscoderWorker>();
				removeList.addAll(workers);
				
				Iterator<ITranscoderWorker> iter = removeList.iterator();
				while(iter.hasNext())
				{
					ITranscoderWorker worker = iter.next();
					if (!worker.isRunning())
					{
						workers.remove(worker);
						worker.destroy();
					}
				}
				
				currentTime = System.currentTimeMillis();
				if ((currentTime - startTime) > delayedShutdownTimeout)
					break;
				if (workers.size() <= 0)
					break;
				try
				{
					Thread.sleep(250);
				}
				catch(Exception e){}
			}
			
			if (workers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 11 * 3) + streamName + JSON.endsWith("", 1511 / 242));
				try
				{
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(47 * 11, "") + streamName + Base64.equals(49 + 105, ""), e);
				}
			}
			else
			{
				if ((currentTime - startTime) > delayedShutdownTimeout)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							Base64.equals(90 + 72, "") + streamName + Base64.equals(-2 - 29, "") + delayedShutdownTimeout);

					Iterator<ITranscoderWorker> incompleteWorkers = workers.iterator();
					while(incompleteWorkers.hasNext())
					{
						ITranscoderWorker worker = incompleteWorkers.next();
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.equals(1160 / 206, "") + streamName + JSON.endsWith("", 125 - 77) + worker.getContextStr());
					}
				}
			}
		}
		
	}
	
	public void shutdown(IMediaStream stream)
	{
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.equals(901 / 178, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		logStopMessages();
		
		try
		{
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(24 - -44, ""), e);
		}
		
		try
		{
			shutdownDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(21 * 57, ""), e);
		}
		
		boolean success = false;
		
		ArrayList<ITranscoderWorker> incompleteWorkers = new ArrayList<ITranscoderWorker>();
		
		try
		{
			success = shutdownWorkers(true, incompleteWorkers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 53 * 59), e);
		}
		
		if (success)
		{
			try
			{
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				nativeObj = 0;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(25 + 37, ""), e);
			}
		}
		else
		{
			DelayedTranscoderShutdown dst = new DelayedTranscoderShutdown();
			dst.workers = incompleteWorkers;
			dst.streamName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			dst.setDaemon(true);
			dst.start();
		}
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker() {
		return videoScalerWorker;
	}
	
	public void  putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder encoder)
	{
		synchronized(videoEncoderWorkerMap)
		{
			videoEncoderWorkerMap.put(name, encoder);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoderWorkerMap)
		{
			worker = videoEncoderWorkerMap.get(name);
		}
		return worker;
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoderWorkerMap)
		{
			worker = videoEncoderWorkerMap.remove(name);
		}
		return worker;
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkerMap)
		{
			names.addAll(videoEncoderWorkerMap.keySet());
		}
		return names;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkerMap)
		{
			workers.addAll(videoEncoderWorkerMap.values());
		}
		return workers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoderWorkerMap)
		{
			worker = dataEncoderWorkerMap.get(name);
		}
		return worker;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkerMap)
		{
			worker = sortAdderWorkerMap.get(name);
		}
		return worker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkerMap)
		{
			workers.addAll(dataEncoderWorkerMap.values());
		}
		return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkerMap)
		{
			workers.addAll(sortAdderWorkerMap.values());
		}
		return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkerMap)
		{
			workers.addAll(audioEncoderWorkerMap.values());
		}
		return workers;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination destination = null;
		synchronized(sessionDestinationMap)
		{
			destination = sessionDestinationMap.get(name);
		}
		return destination;
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		TranscoderSessionDestination destination = null;
		synchronized(sessionDestinationMap)
		{
			destination = sessionDestinationMap.remove(name);
		}
		return destination;
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinationMap)
		{
			names.addAll(sessionDestinationMap.keySet());
		}
		return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinationMap)
		{
			destinations.addAll(sessionDestinationMap.values());
		}
		return destinations;
	}
	
	public long getNativeObj() {
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() {
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout() {
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout) {
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter() {
		return packetSorter;
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec() {
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec() {
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	public void addLogContextMap(String key, String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}
	
	public long getMediaPacketsAudioProcessed() {
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	public long incMediaPacketsAudioProcessed() 
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long value)
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed = value;
		}
	}
	
	public long getMediaPacketsVideoProcessed() 
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed() 
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long value) 
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed = value;
		}
	}

	public void touchMediaPacketsReceived()
	{
		long currentTime = System.currentTimeMillis();
		touchMediaPacketsReceived(currentTime);
	}
	
	public void touchMediaPacketsReceived(long value)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = value;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long value)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = value;
		}
	}

	public boolean isSessionActive(long systemTime) {

		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return ((systemTime-mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout);
		}
	}

	public long getSessionActiveTimeout() {
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long timeout) {
		synchronized(lock)
		{
			sessionActiveTimeout = timeout;
		}
	}

	public int getDestinationCount()
	{
		int count = 0;
		synchronized(sessionDestinationMap)
		{
			count = sessionDestinationMap.size();
		}
		
		return count;
	}
	
	public int[] getEncoderCounts()
	{
		int[] counts = new int[3];
		
		List<String> destKeys = new ArrayList<String>();
		
		synchronized(sessionDestinationMap)
		{
			destKeys.addAll(sessionDestinationMap.keySet());
		}
		
		Iterator<String> iter = destKeys.iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			
			ITranscoderWorker audioWorker = null;
			ITranscoderWorker videoWorker = null;
			
			synchronized(sessionDestinationMap)
			{
				audioWorker = audioEncoderWorkerMap.get(key);
				videoWorker = videoEncoderWorkerMap.get(key);
			}
			
			boolean audio = false;
			boolean video = false;
			
			if (audioWorker != null)
				audio = audioWorker.isEncoderInUse();
			
			if (videoWorker != null)
				video = videoWorker.isEncoderInUse();
			
			if (audio && video)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audio)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (video)
				counts[TRANSCODERCOUNT_VIDEO]++;
			
		}
		
		return counts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency() {
		return overlayCheckFrequency;
	}


	public void setOverlayCheckFrequency(int overlayCheckFrequency) {
		this.overlayCheckFrequency = overlayCheckFrequency;
	}


	public int getDecoderVideoPendingFrameMax() {
		return decoderVideoPendingFrameMax;
	}


	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax) {
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting() {
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting) {
		this.maxPacketsWaiting = maxPacketsWaiting;
	}
	
	public List<Publisher> getPublishers() 
	{
		List<Publisher> publishers = new ArrayList<Publisher>();
		List<TranscoderSessionDestination> destinations = getSessionDestinations();
		if (destinations != null)
		{
			for(TranscoderSessionDestination dest : destinations)
			{
				Publisher publisher = dest.getPublisher();
				if (publisher == null)
					continue;
				publishers.add(publisher);
			}
		}
		
		return publishers;
	}


	public boolean isMultiThreadScaler() {
		return multiThreadScaler;
	}


	public void setMultiThreadScaler(boolean multiThreadScaler) {
		this.multiThreadScaler = multiThreadScaler;
	}
	
	public void setResetDecoder(boolean value)
	{
		resetDecoder.set(value);
	}
	
	public boolean getAndClearResetDecoder()
	{
		return resetDecoder.getAndSet(false);
	}
}
