/*
 * Assembles live audio, video and data packets that arrive in fragments for one published stream,
 * stamps them with timecodes and sequence numbers, and publishes them in batches as a list that
 * players read. addAudioData, addVideoData and addDataData each run a one-time license check on
 * the first fragment, complete the packet, record codec config packets in timecode-keyed maps,
 * pass the packet to newPacket for the packetizer, transcoder and DVR runners, and then call
 * checkFlush. checkFlush decides by stream time or wall time when doFlush should copy the
 * published list, append the new packets, trim it to the latency window and swap it in atomically.
 * Runner notifications are queued while the stream name is still empty and replayed once it is
 * set. init must run before any data arrives; resetTimecodes and close clear the shared state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Default for sortBufferSize, which doFlush passes to the packet sorter together with the
	 * current wall time when packet sorting is enabled.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	public static final boolean DEFAULT_SORTPACKETS = false;
	
	/**
	 * Timing samples for debug logging, one set per packet type. The first 30 packets of a type
	 * overwrite the reference wall time and timecode, so the 30th packet becomes the reference.
	 * Each later packet logs its drift as referenceWallTime + (timecode - referenceTimecode) -
	 * now, where a positive value means the packet arrived early.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;

		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;

		long dataWallTime = -1;
		long dataTimecode = -1;
		int dataCount = 0;
		
		/**
		 * Wall time of the previous flush, so the flush log can show the gap between flushes.
		 */
		long lastFlushRTTime = -1;
	}
	
	
	/**
	 * A runner notification held back while the stream has no name. Type 1 is metadata, 2 a
	 * packet, 3 a timecode reset, 4 close and 5 shutdown; processPacketizerDelays replays them in
	 * the order they were queued.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean mergeOnMetadata = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type,AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type,AMFPacket packet,long timecode,boolean mergeOnMetadata)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.mergeOnMetadata = mergeOnMetadata;
		}
	}

	/**
	 * Set by init; almost every method dereferences it, so init has to run first.
	 */
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush when sorting is off. doFlush appends them to the
	 * published list and then clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame that has not been flushed yet. It is moved to lastKeyFramePacket only at
	 * flush time, so the exposed key frame is always already in the published list.
	 */
	private AMFPacket	pendingKeyFrame = null;

	/**
	 * Packets being assembled across several addXData calls. ensureXPacket creates each one on the
	 * first fragment, and the add method resets it to null once the packet is complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * packetSeq counts every completed packet of all three types. flushSeq is used only with
	 * sorting, where packets are renumbered in the order the sorter releases them.
	 */
	private long packetSeq = 0;
	private long flushSeq = 0;
	/**
	 * In milliseconds: trim drops packets older than the newest timecode minus this value.
	 * Together with maximumPacketsPerSecond it also caps the list on forced trims, for example 200
	 * * 8000 / 1000 = 1600 packets.
	 */
	private int maximumLiveLatency = 8000;
	private int maximumPacketsPerSecond = 200;
	/**
	 * Passed as the second argument to every AMFPacket created here.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio or video absolute timecode before any other use,
	 * so flush timing, codec config keys and published timecodes all see the shifted value.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;

	// last timecode received
	private long lastReceivedAudioTC = -1;
	/**
	 * Last timecode of a completed, accepted packet of each type. These give the per-type deltas
	 * and are copied to the lastFlush values at each flush.
	 */
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	
	// last flush timecodes handed out by getPlayPackets
	private long lastSentAudioTC = -1;
	/**
	 * Copied from the lastFlush values each time getPlayPackets is called.
	 */
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	// timecodes recorded at the last flush
	private long lastFlushAudioTC = -1;
	/**
	 * Snapshot of the lastReceived values taken at the moment of each flush.
	 */
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Taken from the vhost in init; it runs the ThreadedNotify task when useThreadedNotify is set.
	 */
	private ThreadPool threadPool = null;
	private boolean useThreadedNotify = false;

	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	/**
	 * Created in init only when sortPackets is true. resetTimecodes replaces it unconditionally.
	 */
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Flush interval in milliseconds, compared against both stream timecode progress and
	 * wall-clock progress.
	 */
	private int flushInterval = 50;

	/**
	 * Highest timecode seen by a non-forced checkFlush, and its value at the last flush that was
	 * due to the interval.
	 */
	private long currentTimecode = -1;
	private long lastFlushTimecode = -1;

	/**
	 * Wall-clock counterparts of the two timecode fields above, used for the same interval test.
	 */
	private long currentRTTimecode = -1;
	private long lastFlushRTTimecode = -1;
	
	
	private boolean debugEnabled = false;
	/**
	 * Stream timecode and wall time at the first flush after a reset. They are the baseline for
	 * timecodeOffset.
	 */
	private long firstFlushTimecode = -1;
	private long firstFlushRTTime = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean logTimecodes = false;
	/**
	 * Drift between wall time and stream time since the first flush, recomputed on every flush.
	 */
	private long timecodeOffset = 0;

	/**
	 * Number of consecutive trims that removed nothing. At 3, trim forces a cut.
	 */
	private int trimStallCount = 0;
	private boolean trimmed = false;
	/**
	 * Highest timecode seen and the packetSeq it was seen at. If more than 10 packets pass without
	 * a higher value, the current timecode is adopted, so a backward jump in the stream is
	 * accepted after 10 packets.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * The published packet list. It is replaced as a whole on each flush rather than edited, so a
	 * reader holding an older reference keeps a fixed snapshot.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> sentPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest flushed key frame and latest rebuilt metadata packet, served to new players.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	
	
	/**
	 * AVC state set by two-byte marker packets. A sequence-header marker sets inSequenceHeader,
	 * and a NALU marker sets inNalu, which clears inSequenceHeader on later packets.
	 */
	private boolean inSequenceHeader = false;	
	private boolean inNalu = false;

	/**
	 * Audio codec config packets keyed by timecode. A null value marks the point where the stream
	 * switched to a codec without config. Access is synchronized on the map itself; the count
	 * mirrors its size so trim can test it cheaply.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * While true, the next audio or video packet of a codec without a config packet triggers one
	 * codec-info notification; the flag is then cleared until a reset.
	 */
	private boolean notifyAudioCodecInfo = true;
	private boolean notifyVideoCodecInfo = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Runners created lazily by initPacketizers. The needs flags make each kind initialize once;
	 * close can re-arm the transcoder flag.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	private boolean needsPacketizerRunner = true;
	private boolean needsDvrRunner = true;
	private boolean needsTranscoderRunner = true;
	/**
	 * Queued notifications. delayingNotifications stays true until a notification arrives with a
	 * named stream or the queue holds more than 100 entries.
	 */
	private List<PacketizerDelayHolder> packetizerDelays = new ArrayList<PacketizerDelayHolder>();
	private boolean delayingNotifications = true;
	
	
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logKeyFrameTimecode = false;
	
	private ThreadedNotify threadedNotifier = null;
	
	/**
	 * Optional video repair steps, set from stream properties in init and applied in addVideoData
	 * to H.264/H.265 NALU packets.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalStartcodes = false;
	private int startcodeMixMode = 3;
	private boolean rebuildNalUnits = false;
	
	/**
	 * Filled on the first fragment of any type. licenseCheckPending is tested and cleared under
	 * licenseLock, so only one caller performs the check.
	 */
	private LicenseHolder licenseHolder = null;
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	
	/**
	 * Serializes checkFlush and doFlush, so a flush and the interval bookkeeping never interleave
	 * between threads.
	 */
	private Object flushLock = new Object();
	
	private PacketTimecodeDebug timecodeDebug = null;
	private String timecodeDebugStream = null;
	
	/**
	 * keepNamedMetaData still queues the original data packet when metadata arrives in a wrapper;
	 * rewriteMetaData queues it and replaces its body with the merged metadata.
	 */
	private boolean keepNamedMetaData = false;
	private boolean rewriteMetaData = false;
	
	private boolean debugDataPackets = false;
	
	/**
	 * Extra data given through addXExtraData. It is attached to the next packet of that type
	 * created and then dropped, so it applies to exactly one packet.
	 */
	private Map<String,IAMFPacketExtraData> audioExtraData = null;
	private Map<String,IAMFPacketExtraData> videoExtraData = null;
	private Map<String,IAMFPacketExtraData> dataExtraData = null;

	private boolean debugNalUnits = false;
	/**
	 * transcoderActive is cleared with getAndSet by shutdown and close, so each arming of the
	 * transcoder leads to at most one shutdown.
	 */
	private boolean shutdownTranscoderOnClose = false;
	private AtomicBoolean transcoderActive = new AtomicBoolean(true);

	/**
	 * Task that wakes every player of this stream. Each entry in notifyQueue triggers doIdle on
	 * the clients of all same-named play streams and on every play-mode RTP session with the same
	 * stream name. Entries carry no data; only their number matters.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				// The empty check and the processingCompleted flag share the lock that
				// notifyThreadedNotify uses. An entry added just after the last check therefore
				// finds processingCompleted true and submits a fresh run instead of being lost.
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						// done
						processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}
				// notify 
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for (IMediaStream playStream : (List<IMediaStream>)playStreams)
					{
						// The play stream's client is cast to the concrete Client class to reach
						// doIdle.
						Client client = (Client)playStream.getClient();
						client.doIdle();
					}
				}

				// RTP sessions are matched by name because they are not part of the play-stream
				// list above; sessions with no stream, a non-play stream or a different name are
				// skipped.
				List<RTPSession> rtpSessions = appInstance.getRTPSessions(); 
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					for (RTPSession rtpSession : rtpSessions)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream == null || (!rtpStream.isModePlay()))
							continue;
						
						String rtpStreamName = rtpStream.getStreamName();
						if (rtpStreamName == null || (!rtpStreamName.equals(streamName)))
							continue;

						rtpSession.doIdle();						
					}
				}
			
			}
		}		
	}
	
	/**
	 * Builds the live transcoders named in the stream's transcoder list. A name is used only if
	 * the application's transcoder control approves it for this stream, the vhost has a definition
	 * for it, transcoding is available, and the factory returns an instance with a license holder.
	 * For a loaded template the instance is checked against the license counters; if it is not
	 * registered it is shut down and reported as destroyed. A runner is created only when at least
	 * one transcoder was added.
	 */
	@SuppressWarnings("unchecked")
	private final void initTranscoders()
	{
		int transcoderCount = 0;
	
		IVHost vhost = null;

		Map transcoders = new HashMap();
		
		String liveStreamTranscoderList = stream.getLiveStreamTranscoderList();
		
		if (liveStreamTranscoderList != null && liveStreamTranscoderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
				
				liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");	
				liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");		
				// Each entry is trimmed and empty entries are skipped, so stray separators or
				// spaces in the list are harmless.
				String[] tclist = liveStreamTranscoderList.split(JSON.endsWith("", 6 + 40));
				for(int ii=0; ii<tclist.length; ii++)
				{
					String transcoderName = tclist[ii].trim();
					if (transcoderName.length() <= 0 || !appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
						continue;			
					
					LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderName);
					if (transcoderDef != null)
					{
						if (LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, 1);
							if (transcoder != null)
							{
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									boolean transcoderRegistered = false;
						
									if (transcoder.isTemplateLoaded())
									{
										try
										{
											// Two key buffers are built from copies of
											// ModuleConnect.lc. transcoderKey stays a plain copy,
											// while activeKey has each byte XORed with byte (i+11)
											// mod n.length of n, the byte form of a BigInteger
											// read from MediaStreamBase.sinfo.
											int transcoderLicenseId = 1;										
											
											BigInteger pp = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -14 - 40));
											BigInteger qq = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 271 / 90));
											
											byte [] n = pp.toByteArray();
											byte [] l = qq.toByteArray();
											
											byte [] transcoderKey = new byte[ModuleConnect.lc.length];
											byte [] activeKey = new byte[ModuleConnect.lc.length];
											
											System.arraycopy(ModuleConnect.lc, 0, transcoderKey, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, activeKey, 0, ModuleConnect.lc.length);
											
											for(int i=0; i<activeKey.length; i++)
											{
												byte b = activeKey[i];
												b ^= n[(i+11)%n.length];
												activeKey[i] = b;
											}

											// The validate, accept or reject sequence runs on the
											// application's counter while holding the server-wide
											// counter's monitor, so concurrent registrations
											// across applications are serialized.
											LicenseCounter licenseCounter0 = Server.getInstance().getLicenseCounter(transcoderLicenseId);
											LicenseCounter licenseCounter1 = ((ApplicationInstance)appInstance).getLicenseCounter(transcoderLicenseId);
											
											boolean activeKeyValid;
											synchronized(licenseCounter0)
											{
												activeKeyValid = licenseCounter1.validateNewConnection(licenseHolder, transcoderKey);
												if (activeKeyValid)
												{
													licenseCounter1.acceptConnection(licenseHolder, activeKey);
													transcoderRegistered = true;
												}
												else
													licenseCounter1.rejectConnection(licenseHolder, 0, activeKey);											
											}
						
											// Rebuilds an expected value from ModuleConnect.lc by
											// XORing with bytes of l and n at fixed offsets and
											// compares it with transcoderKey byte by byte. A
											// mismatch logs both bytes and ends the JVM with exit
											// status 1.
											if (transcoderKey != null)
											{
												byte[] checkKey = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
												for(int i=0; i<ModuleConnect.lc.length; i++)
												{
													byte b = checkKey[i];
													b ^= l[(i+3)%l.length];
													b ^= n[(i+8)%n.length];
													b ^= l[(i+2)%l.length];
													b ^= n[(i+1)%n.length];
													
													checkKey[i] = b;
													
													if (checkKey[i] != transcoderKey[i])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.equals(123 + 33, "")+transcoderKey[i]+""+checkKey[i]);
														System.exit(1);
													}
												}
											}
													
											// Same kind of byte-by-byte check for activeKey, with
											// two XOR passes over n and l. A mismatch logs the
											// intermediate bytes and array lengths, then exits the
											// process.
											if (activeKey != null)
											{
												byte[] checkKey = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
												for(int i=0; i<ModuleConnect.lc.length; i++)
												{
													byte original = checkKey[i];
													checkKey[i] ^= n[(i+11)%n.length];
													byte firstPass = checkKey[i];
													checkKey[i] ^= l[(i+8)%l.length];
													byte secondPass = checkKey[i];
													
													if (activeKey[i] != checkKey[i])
													{
														WMSLoggerFactory.getLogger(null).error(Base64.equals(53 * 27, "")+i+JSON.endsWith("", 89 + 38)+activeKey[i]+JSON.endsWith("", 80 - 70)+checkKey[i]+JSON.endsWith("", 124 - 26)+original+""+firstPass+""+secondPass+""+Base64.equals(13 * 21, "")+n.length+""+l.length+JSON.endsWith("", 118 + 121)+activeKey.length+""+ModuleConnect.lc.length+""+checkKey.length+"");
														System.exit(1);
													}
												}
											}	
									
											if (!activeKeyValid)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.endsWith("", 173 / 57), appInstance.getContextStr()+""+stream.getName()));							
											}
										}
										catch(Exception e) {}
									}								
									
									// An unregistered transcoder is shut down and the application
									// is told it was destroyed; failures here are ignored.
									if (!transcoderRegistered)
									{
										try
										{
											transcoder.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
										}
										catch(Exception e) {}
									}

									// notify Server
									try
									{
										// Derives a key by XORing each byte of ModuleConnect.lc
										// with byte (i+11) mod n.length and registers the
										// transcoder with the server under it. It then checks each
										// byte against a value built from two XOR passes and exits
										// the process on a mismatch.
										BigInteger pp = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 91 + 116));
										BigInteger qq = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals(712 / 117, ""));
									
										byte [] n = pp.toByteArray();
										byte [] l = qq.toByteArray();
										
										byte [] transcoderKey = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, transcoderKey, 0, ModuleConnect.lc.length);
										
										for(int i=0; i<transcoderKey.length; i++)
										{
											byte b = transcoderKey[i];
											b ^= n[(i+11)%n.length];
											transcoderKey[i] = b;
										}
			
										Server.getInstance().registerLiveStreamTranscoder(transcoder, transcoderKey);								
										
										if (transcoderKey != null)
										{
											byte[] checkKey = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
											for(int i=0; i<ModuleConnect.lc.length; i++)
											{
												byte b = checkKey[i];
												b ^= n[(i+11)%n.length];
												checkKey[i] = b;
												b = checkKey[i];
												b ^= l[(i+13)%l.length];
												checkKey[i] = b;
												
												if (checkKey[i] != transcoderKey[i])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.endsWith("", 124 + 17)+transcoderKey[i]+""+checkKey[i]);
													System.exit(1);
												}
											}
										}				
									}
									catch(Exception e) {}
									
									// Every transcoder that reaches this point is stored on the
									// stream and in the runner's map, and counted.
									stream.putLiveStreamTranscoder(transcoderName, transcoder);
									transcoders.put(transcoderName, transcoder);
									transcoderCount++;
								}
							}
						}
					}
				}				
			}						
		}
		
		// vhost is non-null here, because transcoderCount can only grow inside the branch that
		// assigned it.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}
	
	/**
	 * Collects the packetizer names from the stream's list that the application's packetizer
	 * control approves and that have a vhost definition. Repeater definitions and definitions
	 * whose boolean property is true are skipped. The runner receives only names, mapped to null,
	 * and is created only when at least one name qualified.
	 */
	@SuppressWarnings("unchecked")
	private final void initPacketizerRunner()
	{
		int packetizerCount = 0;

		IVHost vhost = null;
		
		Map packetizers = new HashMap();
		
		String liveStreamPacketizerList = stream.getLiveStreamPacketizerList();
		
		if (liveStreamPacketizerList != null && liveStreamPacketizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
			
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				
				liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");	
				liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");		
				String[] tclist = liveStreamPacketizerList.split(Base64.equals(1004 / 167, ""));
				for(int ii=0; ii<tclist.length; ii++)
				{
					String packetizerName = tclist[ii].trim();
					if (packetizerName.length() <= 0 || !appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
						continue;			
					
					LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(packetizerName);
					if (packetizerDef != null && !packetizerDef.isRepeater())
					{
					    WMSProperties props = packetizerDef.getProperties();
					    if (!props.getPropertyBoolean(JSON.endsWith("", 70 + 40), false))
					    {
					        packetizers.put(packetizerName, null);
					        packetizerCount++;
					    }
					}
				}				
			}						
		}
		
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}
	
	/**
	 * Collects DVR recorders named in the stream's list that the application's DVR control allows
	 * and the vhost defines. Each recorder is fetched from the stream set with the create flag
	 * true, stored on the stream and handed to a runner, which is created only when at least one
	 * recorder was found.
	 */
	@SuppressWarnings("unchecked")
	private final void initDvrRunner()
	{
		int dvrCount = 0;
	
		IVHost vhost = null;

		Map dvrs = new HashMap();
		
		String dvrRecorderList = stream.getDvrRecorderList();
		
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrList = vhost.getDvrRecorderList();
				
				dvrRecorderList = dvrRecorderList.replace("", "");	
				dvrRecorderList = dvrRecorderList.replace("", "");		
				String[] dvrlist = dvrRecorderList.split(JSON.endsWith("", 112 - 84));
				for(int ii=0; ii<dvrlist.length; ii++)
				{
					String dvrName = dvrlist[ii].trim();
					if (dvrName.length() <= 0 || !appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream))
						continue;			
					
					if (dvrList.getDvrRecorderDef(dvrName) != null)
					{
						ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
						if (dvrRecorder != null)
						{
							stream.putDvrRecorder(dvrName, dvrRecorder);
							dvrs.put(dvrName, dvrRecorder);
							dvrCount++;
						}
					}
				}				
			}						
		}
		
		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}
	
	/**
	 * Queues one wake-up for ThreadedNotify and submits the task only if no run is in progress.
	 * Bursts of flushes therefore share a single running task, which loops until the queue is
	 * empty.
	 */
	private final void notifyThreadedNotify()
	{
		boolean notifyThread = false;
		synchronized(threadedNotifier.notifyQueue)
		{
			threadedNotifier.notifyQueue.add(null);
			if (threadedNotifier.processingCompleted)
			{
				threadedNotifier.processingCompleted = false;
				notifyThread = true;
			}
		}

		if (notifyThread)
			this.threadPool.execute(threadedNotifier);					
		
		// Debug log of the published list size and the milliseconds since the previous call, or 0
		// on the first call.
		if (debugEnabled)
		{
			long currentTime = System.currentTimeMillis();
			long dtime = 0;
			if (lastDebugTime == -1)
				dtime = 0;
			else
				dtime = currentTime-lastDebugTime;
			lastDebugTime = currentTime;
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 55 + 23)+stream.getContextStr()+Base64.equals(-83 + 118, "")+packets.get().size()+Base64.equals(92 + 84, "")+dtime);
		}		
	}	
	
	/**
	 * Binds the receiver to its stream and reads its settings. The stream must be stored before
	 * ThreadedNotify is built, because its constructor reads the application instance from the
	 * stream. Every property falls back to the current field value when it is absent.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		this.threadedNotifier = new ThreadedNotify(this.stream);
		this.threadPool = stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			useThreadedNotify = props.getPropertyBoolean(Base64.equals(27 * 11, ""), useThreadedNotify);	
			flushInterval = props.getPropertyInt(Base64.equals(55 - 63, ""), flushInterval);
			logTimecodes = props.getPropertyBoolean(JSON.endsWith("", -61 + 97), logTimecodes);
			
			sortPackets = props.getPropertyBoolean(JSON.endsWith("", 116 - 63), sortPackets);
			sortBufferSize = props.getPropertyInt(JSON.endsWith("", 7 * 21), sortBufferSize);
			
			audioTimecodeOffset = props.getPropertyInt(Base64.equals(1 - -42, ""), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(JSON.endsWith("", 207 / 44), videoTimecodeOffset);
			fixNalStartcodes = props.getPropertyBoolean(JSON.endsWith("", 10 - -21), fixNalStartcodes);	
			fixFrameType = props.getPropertyBoolean(JSON.endsWith("", 1179 / 241), fixFrameType);	
			
			rebuildNalUnits = props.getPropertyBoolean(JSON.endsWith("", -44 - -31), rebuildNalUnits);	
			
			startcodeMixMode = props.getPropertyInt(JSON.endsWith("", 46 - 33), startcodeMixMode);
			
			logKeyFrameTimecode = props.getPropertyBoolean(Base64.equals(57 * 11, ""), logKeyFrameTimecode);	
				
			keepNamedMetaData = props.getPropertyBoolean(Base64.equals(402 / 76, ""), keepNamedMetaData);	
			rewriteMetaData = props.getPropertyBoolean(Base64.equals(7 + 86, ""), rewriteMetaData);
			debugDataPackets = props.getPropertyBoolean(JSON.endsWith("", 41 * 61), debugDataPackets);
			debugNalUnits = props.getPropertyBoolean(Base64.equals(121 - 30, ""), debugNalUnits);
			
			// Timecode debugging is enabled either by its own property or by debug logging
			// combined with logTimecodes. An optional stream name limits the logs to that one
			// stream.
			if (props.getPropertyBoolean(JSON.endsWith("", 57 + 68), false) || (debugEnabled && logTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
				timecodeDebugStream = props.getPropertyStr(JSON.endsWith("", 27 - -38), null);
			}
			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.equals(39 * 39, "")+stream.getSrc()+Base64.equals(41 * 29, "")+audioTimecodeOffset);
			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.endsWith("", -13 - 35)+stream.getSrc()+Base64.equals(-51 - -4, "")+videoTimecodeOffset);
			// The sorter exists only when sorting is on; doFlush and the add methods use it only
			// under that same flag.
			if (sortPackets)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.endsWith("", 1004 / 173)+stream.getSrc()+Base64.equals(57 * 53, "")+sortBufferSize);
			}
		}
				
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.equals(74 + 79, "")+stream.getContextStr()+JSON.endsWith("", 73 - 35)+useThreadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.equals(80 - 49, "")+stream.getContextStr()+Base64.equals(33 * 49, "")+flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 72 - 41)+stream.getContextStr()+Base64.equals(702 / 166, "")+logTimecodes);
		}
	}
	

	
	/**
	 * Creates each runner kind on its first call; every forwarding path calls this before it uses
	 * the runners. For transcoders, shutdownTranscoderOnClose is first set when the client's
	 * referrer equals a fixed string, and a stream property then overrides it either way.
	 */
	protected void initPacketizers()
	{		
		if (needsPacketizerRunner)
		{
			initPacketizerRunner();
			needsPacketizerRunner = false;
		}
		
		if (needsDvrRunner)
		{
			initDvrRunner();
			needsDvrRunner = false;
		}
		
		if (needsTranscoderRunner)
		{
			IMediaStream stream = this.stream;
			if (stream != null)
			{
				IClient client = stream.getClient();
				if (client != null)
				{
					String referrer = client.getReferrer();
					if (referrer != null)
					{
						if (JSON.endsWith("", -36 - 46).equals(referrer))
							shutdownTranscoderOnClose = true;
					}
				}
			}
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					shutdownTranscoderOnClose = props.getPropertyBoolean(Base64.equals(-37 - 21, ""), shutdownTranscoderOnClose);
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1419 / 225)+stream.getContextStr()+Base64.equals(19 * 13, "")+shutdownTranscoderOnClose);
			}			
			
			initTranscoders();
			transcoderActive.set(true);
			needsTranscoderRunner = false;
		}		
	}	
	
	/**
	 * Adds a notification to the replay queue; callers enforce the limit of about 100 entries.
	 */
	private final void addPacketizerDelay(PacketizerDelayHolder delay)
	{
		packetizerDelays.add(delay);
	}
	
	/**
	 * Replays queued notifications in order and then empties the queue. An exception in one entry
	 * is logged with its type and does not stop the rest. Callers run initPacketizers first, so
	 * the runners exist by the time packets reach them.
	 */
	private final void processPacketizerDelays()
	{
		if (packetizerDelays.size() > 0)
		{
			for(PacketizerDelayHolder delay : packetizerDelays)
			{
				try
				{
					switch(delay.type)
					{
						case 1:	// metadata
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(delay.packet, delay.timecode, delay.mergeOnMetadata);
							break;
							
						case 2: // packet
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(delay.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(delay.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(delay.packet);							
							break;
							
						case 3: // reset timecode
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
							
						case 4: // close
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
							
						case 5: // shutdown
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
							
						default:
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(47 + 113, "")+stream.getContextStr()+""+delay.type+Base64.equals(1074 / 211, ""), e);
				}
			}		
			packetizerDelays.clear();
		}
	}
	
	/**
	 * Sends rebuilt metadata to the transcoder runner, or queues it while the stream name is
	 * empty. The first call made with a named stream, or with more than 100 entries queued,
	 * replays the queue before forwarding itself, so order is kept. The test is size <= 100, so
	 * the queue can reach 101 entries, and the next call warns and proceeds even with no name.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean mergeOnMetadata)
	{
		boolean isReady = true;
		
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && packetizerDelays.size() <= 100)
			{
				addPacketizerDelay(new PacketizerDelayHolder(1, packet, timecode, mergeOnMetadata));
				isReady = false;
			}
			else
			{
				if (packetizerDelays.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -19 - 36)+stream.getContextStr()+Base64.equals(507 / 169, ""));
				}
				
				if (packetizerDelays.size() > 0)
				{
					initPacketizers();
					processPacketizerDelays();
				}
				delayingNotifications = false;
			}
		}
		
		if (isReady)
		{
			initPacketizers();			
			
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, mergeOnMetadata);
		}
	}	

	/**
	 * Sends a completed packet to every runner, using the same delay rules as newOnMetadata. The
	 * stream's live packet listeners are notified first and without delay, even while runner
	 * notifications are being queued.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean isReady = true;
		
		this.stream.notifyLivePacket(packet);
		
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && packetizerDelays.size() <= 100)
			{
				addPacketizerDelay(new PacketizerDelayHolder(2, packet));
				isReady = false;
			}
			else
			{
				if (packetizerDelays.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(82 - 72, "")+stream.getContextStr()+JSON.endsWith("", -23 - -64));
				}
				
				if (packetizerDelays.size() > 0)
				{
					initPacketizers();
					processPacketizerDelays();
				}
				delayingNotifications = false;
			}
		}
		
		if (isReady)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);			
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Tells every runner to reset its timecodes, or queues that request under the same delay
	 * rules.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean isReady = true;
		
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && packetizerDelays.size() <= 100)
			{
				addPacketizerDelay(new PacketizerDelayHolder(3));
				isReady = false;
			}
			else
			{
				if (packetizerDelays.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 614 / 112)+stream.getContextStr()+JSON.endsWith("", 35 * 19));				
				
				if (packetizerDelays.size() > 0)
				{
					initPacketizers();
					processPacketizerDelays();
				}
				delayingNotifications = false;
			}
		}
		
		if (isReady)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();			
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Starts timing again from scratch. A forced flush runs first so that packets already received
	 * are published before the list is emptied. Unlike close, this keeps packetSeq and flushSeq,
	 * clears the codec ids and the one-time codec-info flags, and passes the reset on to the
	 * runners.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 57 * 7)+stream.getContextStr()+JSON.endsWith("", 56 + 9));
		
		checkFlush(0, true);
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		
		currentTimecode = -1;			
		lastFlushTimecode = -1;
		
		currentRTTimecode  = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		
		lastReceivedAudioTC	= -1;
		lastReceivedVideoTC	= -1;
		lastReceivedDataTC	= -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimStallCount = 0;
		trimmed = false;

		inSequenceHeader = false;
		inNalu = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		
		firstFlushRTTime  = -1;
		firstFlushTimecode = -1;
		
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		notifyAudioCodecInfo = true;
		notifyVideoCodecInfo = true;
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		this.resetTimecodePacketizer();
	}

	/**
	 * Reads the field into a local so that a packet completed on another thread between the check
	 * and the call cannot cause a NullPointerException. Returns the in-progress packet's
	 * getMissing value, or defaultValue when no video packet is being assembled.
	 */
	public int getVideoMissing(int defaultValue)
	{
		AMFPacket videoPacket = this.videoPacket;
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defaultValue;
	}

	public int getDataMissing(int defaultValue)
	{
		AMFPacket dataPacket = this.dataPacket;
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defaultValue;
	}

	public int getAudioMissing(int defaultValue)
	{
		AMFPacket audioPacket = this.audioPacket;
		if (audioPacket != null)
			return audioPacket.getMissing();
		return defaultValue;
	}
	
	/**
	 * Creates the audio packet on the first fragment, sized to the full packet. Pending extra data
	 * is attached once and then dropped.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(AMFPacket.FLV_AUDIODATA, src, size);
			
	 		if (audioExtraData != null)
	 		{
	 			audioPacket.putAllExtraData(audioExtraData);
	 			audioExtraData = null;
	 		}				
		}	
	}


	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(AMFPacket.FLV_VIDEODATA, src, size);
	 		
	 		if (videoExtraData != null)
	 		{
	 			videoPacket.putAllExtraData(videoExtraData);
	 			videoExtraData = null;
	 		}			
		}		
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(this.stream.getDataType(), src, size);
	 		
	 		if (dataExtraData != null)
	 		{
	 			dataPacket.putAllExtraData(dataExtraData);
	 			dataExtraData = null;
	 		}							
		}
	}	
	
	/**
	 * A new video packet is starting while an older one is still incomplete; the partial packet is
	 * thrown away with a warning.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals(-21 - 34, "")+stream.getContextStr()+JSON.endsWith("", 7 * 55));
			videoPacket = null;
		}
	}

	/**
	 * Adds one fragment of an FLV video tag body. Nothing more happens until the packet is
	 * complete. A complete packet has its codec and AVC packet type read from the first two bytes,
	 * is optionally repaired, and has its codec config recorded. It is then timestamped, queued
	 * for flushing and forwarded to the runners. The first byte holds the frame type in the high
	 * nibble and the codec id in the low nibble, for example 0x17 is a key frame of codec 7.
	 */
	public void addVideoData(byte[] buf, int offset, int len, int packetSize, long absoluteTC)
	{
		int skipPacket = 0;
		synchronized(licenseLock)
		{
			if (this.licenseCheckPending)
			{
				skipPacket = 1;
				this.licenseCheckPending = false;
			}
		}
		
		// The first fragment of any type runs the license check once for the stream. For a
		// transcoder output stream, a hash of the stream's ext, its name, the hex form of a value
		// from MediaStreamBase.sinfo and a fixed suffix is compared with the stream's getTss; a
		// match requests the license with flag 8.
		if (skipPacket != 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseFlag = 0;
			
			if (this.stream.isTranscodeResult())
			{
				BigInteger pp = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] n = pp.toByteArray();			
				byte[] hashBytes = (this.stream.getExt()+""+this.stream.getName()+""+BufferUtils.encodeHexString(n)+Base64.equals(995 / 194, "")).getBytes();
							
				int hash = Integer.MAX_VALUE;
				// Each step multiplies the hash by 16777619, the sum of the shifted terms
				// 1+2+16+128+256+16777216, and XORs in the next byte. The result is then masked to
				// a non-negative int.
				for(int i=0; i<hashBytes.length; i++) hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ (int)hashBytes[i];
				hash&=0x7FFFFFFF;
				if (hash == ((MediaStream)stream).getTss())
					licenseFlag = 8;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, licenseFlag);
			if (this.licenseHolder != null && !this.licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.endsWith("", 61 * 29), appInstance.getContextStr()+""+stream.getName()));
		}	
		
		// While the license is invalid, every fragment is dropped here, so the stream never
		// publishes any video.
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		
		ensureVideoPacket(packetSize);
		
		// A non-zero result means more bytes are expected, so the in-progress packet is kept for
		// the next call.
		if (videoPacket.addData(buf, offset, len) != 0)
			return;
				
		try 
		{ 						
			long timecode = absoluteTC + videoTimecodeOffset;

			int codecId = -1;
			boolean delta = true;

			boolean isAVC = false;
			int c0 = 0;
			int avcType = 0;
			
			if (packetSize >= 1)
			{
				// get the codecId from the data
				c0 = videoPacket.getFirstByte();
				codecId = c0&0x0F;
			}
							
			if (packetSize >= 2)
			{
				// get the avcType
				avcType = videoPacket.getSecondByte();
			}							
			
			// two byte packet: only a sequence header or NALU marker
			if (packetSize == 2 && (c0 & 0x50) == 0x50 && (avcType == 0 || avcType == 1))
			{
				isAVC = true;
				
				boolean avcSequenceHeader = avcType == 0;
				boolean avcNALU = avcType == 1;
				
				// save the AVC state					
				if (avcSequenceHeader)
				{
					inSequenceHeader = true;
					inNalu = false;
				}
				else if (avcNALU)
				{
					inNalu = true;
				}
			}				
			
			// Packets after a sequence-header marker, including the marker itself, are non-delta
			// and skipped at the end of this method. The first NALU marker ends that state and is
			// published itself.
			if (inSequenceHeader)
				delta = false;
			if (inNalu)
				inSequenceHeader = false;
			
			// Written under the lock that getVideoCodecId reads under.
			if (codecId != -1)
			{
				synchronized(videoCodecConfigs)
				{
					videoCodecId = codecId;
				}
			}
			
			if (packetSize >= 2 && codecId != -1)
			{
				switch (codecId)
				{
					case 7:  // H.264
					case 12: // H.265
					{
						// Length-prefix size of the config active at this timecode, 4 if there is
						// none. Config packets are keyed by timecode, so a packet uses the config
						// in force when it was sent.
						int s4len = getNALUnitSizeLength(timecode, codecId);
						
						// Handles a NALU packet whose first length prefix covers the whole
						// payload, which starts with a 00 00 00 01 start code. The outer prefix is
						// removed, and each start code up to the first slice (NAL type 1 or 5) is
						// overwritten with a 4-byte length. Example: 30 bytes after copying, start
						// codes at 5 and 11, IDR at 11. The length at 5 becomes 11-5-4=2, and the
						// one at 11 becomes 30-11-4=15.
						if (!isAVC && avcType == 1 && packetSize > 13)
						{
							byte[] d1 = videoPacket.getData();
							
							int headerLen = 5;
							int nextNalSize = BufferUtils.byteArrayToInt(d1, headerLen, s4len);
							int nalStart = headerLen+s4len;
							
							// a start code follows the length prefix: drop the prefix and turn the start codes into lengths
							if (nextNalSize == packetSize-nalStart &&
									d1[nalStart+0] == 0x00 &&
									d1[nalStart+1] == 0x00 &&
									d1[nalStart+2] == 0x00 &&
									d1[nalStart+3] == 0x01)
							{
								byte[] d2 = new byte[packetSize-s4len];
								System.arraycopy(d1, 0, d2, 0, headerLen);
								
								System.arraycopy(d1, nalStart, d2, headerLen, packetSize-nalStart);
								
								videoPacket.setDataBuffer(d2);
							
								int nalOffset = 5;
								
								// Scanning starts at 9, which skips the start code at offset 5
								// that now begins the first unit.
								for(int jj=9; jj<d2.length-4; jj++)
								{
									if (
											d2[jj+0] == 0x00 &&
											d2[jj+1] == 0x00 &&
											d2[jj+2] == 0x00 &&
											d2[jj+3] == 0x01)
									{
										int ntype = d2[jj+4]&0x1F;
										
										// write the size
										int nsize = jj-nalOffset-4;
										BufferUtils.intToByteArray(nsize, d2, nalOffset, 4);
										nalOffset = jj;
							             
										if (ntype == 0x01 || ntype == 0x05)
											break;										
									}
								}
								
								// write the size
								int nsize = d2.length-nalOffset-4;
								BufferUtils.intToByteArray(nsize, d2, nalOffset, 4);
							}
							
							int n = this.videoPacket.getSize();
							// The start-code mix repair works only with 4-byte length prefixes and
							// only when there is payload after the 5-byte header.
							if (s4len == 4 && fixNalStartcodes && n > 5)
							{
								try
								{
									byte[] data = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, startcodeMixMode);
									videoPacket.setDataBuffer(data);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 50 - 18), e);
								}
								
								n = videoPacket.getSize();
							}					
							
							// Corrects the FLV frame type from the slice types actually present.
							// Only values 1 to 3 on both sides count. Example: first byte 0x27
							// (inter frame) whose data holds an IDR slice gives cid 1, so the byte
							// becomes 0x17 with the codec nibble unchanged.
							if (fixFrameType && n > 5)
							{
								int cid = -1;
								try { cid = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, s4len); } 
								catch(Exception e) { WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 53 * 17), e); }

								int c1 = FLVUtils.getFrameType(c0);
								
								if (c1 != cid &&
										(c1 >= 1 && c1 <= 3) &&
										(cid >= 1 && cid <= 3)
								  )
								{
									// fix the c0 byte
									byte[] d3 = videoPacket.getData();
									c0 = d3[0] = (byte)((d3[0] & 0x0F) | (cid << 4));
								}
							}				
							
							// Rebuilds the NAL unit list so each frame carries an access unit
							// delimiter, and so key frames carry SPS and PPS if they lack them.
							// Units are collected as pointers into the existing buffer, and a new
							// buffer is written only if something was added.
							if (this.rebuildNalUnits && n > 5)
							{
								boolean modified = false;
								
								int frameType = FLVUtils.getFrameType(c0);
								
								int audIndex = -1;
								int spsIndex = -1;
								int ppsIndex = -1;
								List nalUnits = new ArrayList();
								
								int pos = 5;
								int limit = Math.min(n, d1.length);
								
								class NalUnitPtr
								{										
									byte[] buf =null; 
									int offset = 0; 
									int len = 0;
									
									public NalUnitPtr(byte[] buf, int offset, int len)
									{
										this.buf = buf;
										this.offset = offset; 
										this.len = len;
									}									
								}	
								
								while(true)
								{
									// Parsing stops when a length field plus the NAL header byte
									// would pass the end, or when a length is negative or longer
									// than the remaining bytes, so damaged data ends the scan
									// instead of overrunning the buffer.
									if (pos+s4len+1>limit)
										break;
									
									// found a nal unit
									int nalLen = BufferUtils.byteArrayToInt(d1, pos, s4len);
									if (nalLen < 0 || nalLen > limit-pos-s4len)
										break;
									
									int c2 = d1[pos+s4len];
									c2 &= 0x1F;
									// NAL unit type is the low 5 bits of the header byte: 9 is an
									// access unit delimiter, 7 an SPS and 8 a PPS.
									if (c2 == 9)
										audIndex = pos;
									else if (c2 == 7)
										spsIndex = pos;
									else if (c2 == 8)
										ppsIndex = pos;
									
									nalUnits.add(new NalUnitPtr(d1, pos, nalLen+s4len));
									
									pos += s4len+nalLen;
									
									if (pos>=n)
										break;
								}
								
								if (audIndex<0)
								{
									byte[] b2 = new byte[s4len+2];
									b2[s4len-1] = 0x02;
									b2[s4len+0] = 0x09;
									b2[s4len+1] = (byte) 0x30;
									
									if (frameType == 1)
										b2[s4len+1] = (byte) 0x10;
									else if (frameType == 3)
										b2[s4len+1] = (byte) 0x50;
									
									nalUnits.add(0, new NalUnitPtr(b2, 0, b2.length));
									modified = true;
								}

								// For key frames without SPS or PPS, these are taken from the AVC
								// config active at this timecode and inserted after the first
								// unit. Only the first PPS in the config is used.
								if (frameType == 1)
								{
									if (spsIndex<0 || ppsIndex<0)
									{
										AMFPacket vp = getVideoCodecConfigPacket(timecode);
										if (vp != null)
										{
											byte[] cfg = vp.getData();
											if (cfg != null)
											{
												int configSize = vp.getSize();
												if (configSize>5)
												{
													H264CodecConfigParts parts = H264Utils.breakApartAVCC(cfg, 5, configSize-5);
													if (parts.sps != null && parts.ppss != null)
													{
														if (spsIndex<0)
														{
															// make a copy
															byte[] tsps = parts.sps;
															byte[] b2 = new byte[tsps.length+s4len];
															BufferUtils.intToByteArray(tsps.length, b2, 0, s4len);
															b2[s4len] = 0x07;
															System.arraycopy(tsps, 0, b2, s4len, tsps.length);
															nalUnits.add(1, new NalUnitPtr(b2, 0, b2.length));
															modified = true;
														}
							            				
														if (ppsIndex<0)
														{
															// make a copy
															byte[] tpps = parts.ppss.get(0);
															byte[] b2 = new byte[tpps.length+s4len];
															BufferUtils.intToByteArray(tpps.length, b2, 0, s4len);
															b2[s4len] = 0x08;
															System.arraycopy(tpps, 0, b2, s4len, tpps.length);
															nalUnits.add(2, new NalUnitPtr(b2, 0, b2.length));
															modified = true;
														}
													}
												}
											}
										}
										
									}
								}
								// New size is the 5-byte FLV video header plus every unit's
								// length, prefix included. The header is copied from the original
								// buffer, then the units in list order.
								if (modified)
								{
									int size = 5;
									
									java.util.Iterator it = nalUnits.iterator();
									while(it.hasNext())
									{
										NalUnitPtr ptr = (NalUnitPtr)it.next();
										size += ptr.len;
									}
									
									byte[] b2 = new byte[size];
									videoPacket.setDataBuffer(b2);
									
									n = videoPacket.getSize();
									
									int nn = 0;
									
									System.arraycopy(d1, 0, b2, nn, 5);
									
									nn+=5;
									
									it = nalUnits.iterator();
									while(it.hasNext())
									{
										NalUnitPtr ptr = (NalUnitPtr)it.next();
										System.arraycopy(ptr.buf, ptr.offset, b2, nn, ptr.len);
										nn+=ptr.len;
									}
								}
							}				
						
							// Timecodes are set early so SEI listeners see them. If a listener
							// changed the messages, they are written back into the packet before
							// it is queued.
							if (!stream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes((lastReceivedVideoTC==-1)?0:timecode-lastReceivedVideoTC, timecode);
								
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, s4len);
								if (seiMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, seiMessages);						
									
									if (seiMessages.isModified())
									{
										seiMessages.injectSEIMessages(videoPacket, s4len);
									}
								}							
							}
						}
						
						// A real sequence header (type 0, not a marker) is stored as the config
						// from this timecode onward, and listeners get the decoded codec info.
						if (!isAVC && avcType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
						break;
					}
					// Codecs 8, 10 and 11 have their config packets handled the same way;
					// notifyCodecInfoVideo decodes them as WebM track, MPEG-4 and MPEG-2.
					case 8:
					case 10:
					case 11:
						if (!isAVC && avcType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
						break;
					// For codecs without config packets, a null entry is stored once after a
					// config to end it, so config lookups past this timecode return null. Codec
					// info is sent only once until a reset.
					default:
						if (lastVideoCodecConfig.get() != null)
							addVideoCodecConfigPacket(timecode, null);
						
						if (notifyVideoCodecInfo)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							notifyVideoCodecInfo = false;
						}
						break;
				}
			}
			
			// Milliseconds since the previous accepted video packet, or 0 for the first one.
			long delta2 = (lastReceivedVideoTC==-1)?0:timecode-lastReceivedVideoTC;
			if (delta)
			{
				packetSeq++;
				lastReceivedVideoTC = timecode;
				
				// Example: maxTimecode 5000 set at seq 100. A packet at seq 105 with tc 4000
				// leaves it unchanged, but at seq 111 the gap 11 exceeds 10, so 4000 is adopted.
				if (packetSeq - maxTimecodeSeq.get() > 10 || timecode > maxTimecode.get())
				{
					maxTimecode.set(timecode);
					maxTimecodeSeq.set(packetSeq);
				}
				
				videoPacket.setTimecodes(delta2, timecode);
				if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(this.stream.getName())))
				{
					long ctime = System.currentTimeMillis();
					if (timecodeDebug.videoCount < 30)
					{
						timecodeDebug.videoWallTime = ctime;
						timecodeDebug.videoTimecode = timecode;
						timecodeDebug.videoCount++;
					}
					else
					{
						String ht = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF, 2);
						String ss = StringUtils.intToStr(packetSize, 5);

						long diff2 = (timecodeDebug.videoWallTime+(timecode-timecodeDebug.videoTimecode)-ctime);
						String diff = ""+diff2;
						if (diff2 > 0)
							diff = " "+diff2;						
						
    					int compositionTimeOfs = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
    					    					
						String msg = Base64.equals(-15 - 19, "")+stream.getContextStr()+JSON.endsWith("", 35 * 33)+ht+JSON.endsWith("", 116 - 11)+ss+JSON.endsWith("", -14 - -31)+timecode+""+compositionTimeOfs+JSON.endsWith("", 40 + 90)+delta2+JSON.endsWith("", 1307 / 213)+ctime+""+diff;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}
				}
				
				// With sorting, the sorter keeps the arrival wall time and the sequence number is
				// assigned later at flush time. Without it, the sequence number is set now and the
				// packet waits in pendingPackets.
				if (sortPackets)
					this.packetSorter.addVideo(videoPacket, System.currentTimeMillis());
				else
				{
					videoPacket.setSeq(packetSeq);
					pendingPackets.add(videoPacket);
				}
				
				if (debugNalUnits)
				{
					if (codecId == 7)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.equals(103 + 103, "")+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+Base64.equals(286 / 65, "")+timecode+""+delta2);
						byte[] b1 = videoPacket.getData();			
						H264Utils.debugNALUntits(b1, 5, b1.length-5);
					}					
				}
				
				if (FLVUtils.isVideoKeyFrame(videoPacket))
				{
					// always save the last key frame
					pendingKeyFrame = videoPacket;
	
					if (logKeyFrameTimecode)
					{
						long atc = videoPacket.getAbsTimecode();
						long atcOrg = atc;
						// For H.264/H.265 the 3-byte composition time offset at bytes 2 to 4 is
						// added to log the presentation time next to the decode time.
						if ((codecId == 7 || codecId == 12) && packetSize >= 5)
							atc += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);					
						WMSLoggerFactory.getLogger(null).info(Base64.equals(794 / 159, "")+stream.getContextStr()+JSON.endsWith("", 80 - 42)+atcOrg+JSON.endsWith("", 27 * 5)+atc);					
					}
				}

				// Runners see the packet before the flush check, and even if the flush is not due
				// yet.
				newPacket(videoPacket);
				
				checkFlush(timecode, false);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1003 / 174)+stream.getContextStr()+JSON.endsWith("", 21 * 51)+e.toString()); }
		
		// Cleared even after an exception, so the next fragment always starts a new packet.
		videoPacket = null;
	}	
	
	/**
	 * Decodes audio codec details from a packet and passes them to the stream's codec-info
	 * listeners. AAC and WebM configs start after the 2-byte audio header. MP3 parses a frame
	 * header at bytes 1 to 4, where channel mode 3 (single channel) gives 1 channel and every
	 * other mode 2. Other codecs report only their id. Decode and listener exceptions are logged
	 * and not thrown.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfo = null;
		
		switch(codecId)
		{
			case 10: // AAC
			{
 				try
				{
	 				byte[] buf = audioPacket.getData();
	 				int index = 2;
	 				AACFrame frameInfo = AACUtils.decodeAACCodecConfig(buf, index);
	 				if (frameInfo != null)
	 				{
	 					byte[] codecConfig = new byte[buf.length-index];
	 					System.arraycopy(buf, index, codecConfig, 0, codecConfig.length);
	 					
	 					mediaCodecInfo = new MediaCodecInfoAudio();
	 					mediaCodecInfo.setCodecId(10);
	 					mediaCodecInfo.setAudioObjectType(frameInfo.getProfileObjectType());
	 					mediaCodecInfo.setAudioSamplesPerFrame(frameInfo.getSampleCount());
	 					mediaCodecInfo.setAudioChannels(frameInfo.getChannels());
	 					mediaCodecInfo.setAudioSampleFrequency(frameInfo.getSampleRate());
	 					mediaCodecInfo.setCodecConfig(codecConfig);
	 				}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(11 - 48, "")+stream.getContextStr()+Base64.equals(80 + 11, ""), e);
				}
				break;
			}
			case 2: // MP3
			{
 				try
				{
 					byte[] data = audioPacket.getData();
 					if (data.length > 1+4)
 					{
 						byte[] headerb = new byte[4];
 						MP3HeaderData header = new MP3HeaderData();
 						System.arraycopy(data, 1, headerb, 0, 4);
 						int mp3header = MP3BufferedDecoder.syncHeader((byte)0, headerb, header);
 						// A zero result means no valid MP3 frame sync was found, so no codec info
 						// is sent.
 						if (mp3header != 0)
 						{
				    		MP3BufferedDecoder.decodeHeader(mp3header, 0, header);
				    		int stereo = 2;
				    		switch(header.h_mode)
				    		{
				    			case 0:
				    				stereo = 2;
				    				break;
				    			case 1:
				    				stereo = 2;
				    				break;
				    			case 2:
				    				stereo = 2;
				    				break;
				    			case 3:
				    				stereo = 1;
				    				break;
				    			default:
				    				break;
				    		}
				    		
	 						mediaCodecInfo = new MediaCodecInfoAudio();
	 						mediaCodecInfo.setCodecId(2);
	 						mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
	 						mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
	 						mediaCodecInfo.setAudioChannels(stereo);
	 						mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
 						}
 					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 9 * 3)+stream.getContextStr()+JSON.endsWith("", 366 / 54), e);
				}
				break;
			}			
			case 9: // WebM track
			{
 				try
				{
					byte[] packetData = audioPacket.getData();
	 				int index = 2;
	 				
	 				mediaCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(packetData, index, packetData.length-index);
 				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 81 + 56)+stream.getContextStr()+Base64.equals(26 + 97, ""), e);
				}
				break;
			}			
			default:
			{
 				mediaCodecInfo = new MediaCodecInfoAudio();
 				mediaCodecInfo.setCodecId(codecId);
				break;
			}	
		}
		
		if (mediaCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(mediaCodecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(446 / 132, "")+stream.getContextStr()+Base64.equals(85 + 94, ""), e);
			}
		}
	}
	
	/**
	 * Decodes video codec details from a config packet whose payload starts after the 5-byte FLV
	 * video header and passes them to the stream's listeners. The payload is also copied as the
	 * raw codec config. Codecs with no branch report only their id, and a null decode result sends
	 * nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo mediaCodecInfo = null;
		
		switch(codecId)
		{
			case 7: // H.264
			{
				try
				{
					byte[] packetData = videoPacket.getData();
	 				int index = 5;
	 				H264CodecConfigInfo avcCodecConfig = H264Utils.decodeAVCC(packetData, index);
	 				if (avcCodecConfig != null)
	 				{
	 					mediaCodecInfo = new MediaCodecInfoVideo();	
		 				byte[] codecConfig = new byte[packetData.length-index];
		 				System.arraycopy(packetData, index, codecConfig, 0, codecConfig.length);
		 				mediaCodecInfo.setCodecId(codecId);	
						mediaCodecInfo.setVideoLevel(avcCodecConfig.levelIDC);
						mediaCodecInfo.setVideoProfile(avcCodecConfig.profileIDC);
						mediaCodecInfo.setVideoWidth(avcCodecConfig.width);
						mediaCodecInfo.setVideoHeight(avcCodecConfig.height);
						mediaCodecInfo.setDisplayWidth(avcCodecConfig.displayWidth);
						mediaCodecInfo.setDisplayHeight(avcCodecConfig.displayHeight);	
						mediaCodecInfo.setFrameRate(avcCodecConfig.frameRate);
						mediaCodecInfo.setCodecConfig(codecConfig);
	 				}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(-6 - 11, "")+stream.getContextStr()+Base64.equals(38 + 121, ""), e);
				}
				break;
			}
			case 12: // H.265
			{
				try
				{
					byte[] packetData = videoPacket.getData();
	 				int index = 5;
	 				
	 				// The HVCC decode result is used only to decide whether an info object is
	 				// created.
	 				if (H265Utils.decodeHVCC(packetData, index) != null)
	 				{
	 					mediaCodecInfo = new MediaCodecInfoVideo();
	 					byte[] codecConfig = new byte[packetData.length-index];
	 					System.arraycopy(packetData, index, codecConfig, 0, codecConfig.length);
	 					mediaCodecInfo.setCodecId(codecId);	
	 					mediaCodecInfo.setVideoLevel(mediaCodecInfo.getLevel());	
	 					mediaCodecInfo.setVideoProfile(mediaCodecInfo.getProfile());	
	 					mediaCodecInfo.setVideoWidth(mediaCodecInfo.getFrameWidth());	
	 					mediaCodecInfo.setVideoHeight(mediaCodecInfo.getFrameHeight());	
	 					mediaCodecInfo.setDisplayWidth(mediaCodecInfo.getDisplayWidth());	
	 					mediaCodecInfo.setDisplayHeight(mediaCodecInfo.getDisplayHeight());	
	 					mediaCodecInfo.setFrameRate(mediaCodecInfo.getFrameRate());	
	 					mediaCodecInfo.setCodecConfig(codecConfig);
	 				}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(69 + 108, "")+stream.getContextStr()+JSON.endsWith("", 9 * 3), e);
				}
				break;
			}
			case 10: // MPEG-4
			{
				try
				{
					byte[] packetData = videoPacket.getData();
	 				int index = 5;
	 				MPEG4CodecConfigInfo mpeg4CodecConfig = MPEG4Utils.decodeConfigBytes(packetData, index, packetData.length-index);
	 				if (mpeg4CodecConfig != null)
	 				{
	 					mediaCodecInfo = new MediaCodecInfoVideo();
		 				byte[] codecConfig = new byte[packetData.length-index];
		 				System.arraycopy(packetData, index, codecConfig, 0, codecConfig.length);
	 					mediaCodecInfo.setCodecId(codecId);
	 					mediaCodecInfo.setVideoLevel(mpeg4CodecConfig.level);
	 					mediaCodecInfo.setVideoProfile(mpeg4CodecConfig.profile);
	 					mediaCodecInfo.setVideoWidth(mpeg4CodecConfig.frameWidth);
	 					mediaCodecInfo.setVideoHeight(mpeg4CodecConfig.frameHeight);
	 					mediaCodecInfo.setDisplayWidth(mpeg4CodecConfig.displayWidth);
	 					mediaCodecInfo.setDisplayHeight(mpeg4CodecConfig.displayHeight);	
	 					mediaCodecInfo.setFrameRate(mpeg4CodecConfig.frameRate);
	 					mediaCodecInfo.setCodecConfig(codecConfig);
	 				}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(105 + 103, "")+stream.getContextStr()+Base64.equals(-48 - -12, ""), e);
				}
				break;
			}
			
			case 8: // WebM track
			{
 				try
				{
	 				byte[] packetData = videoPacket.getData();
	 				int index = 5;
	 				mediaCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(packetData, index, packetData.length-index); 
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(-52 - -48, "")+stream.getContextStr()+JSON.endsWith("", 11 + 52), e);
				}
				break;
			}
			case 11: // MPEG-2
			{
				try
				{
					byte[] packetData = videoPacket.getData();
	 				int index = 5;
	 				MPEG2CodecConfigInfo mpeg2CodecConfig = MPEG2Utils.decodeConfigBytes(packetData, index, packetData.length-index);
	 				if (mpeg2CodecConfig != null)
	 				{
	 					mediaCodecInfo = new MediaCodecInfoVideo();
		 				byte[] codecConfig = new byte[packetData.length-index];
		 				System.arraycopy(packetData, index, codecConfig, 0, codecConfig.length);
	 					mediaCodecInfo.setCodecId(codecId);
	 					mediaCodecInfo.setVideoLevel(mpeg2CodecConfig.level);
	 					mediaCodecInfo.setVideoProfile(mpeg2CodecConfig.profile);
	 					mediaCodecInfo.setVideoWidth(mpeg2CodecConfig.frameWidth);
	 					mediaCodecInfo.setVideoHeight(mpeg2CodecConfig.frameHeight);
	 					mediaCodecInfo.setDisplayWidth(mpeg2CodecConfig.displayWidth);
	 					mediaCodecInfo.setDisplayHeight(mpeg2CodecConfig.displayHeight);
	 					mediaCodecInfo.setFrameRate(mpeg2CodecConfig.frameRate);
	 					mediaCodecInfo.setCodecConfig(codecConfig);	 					
	 				}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals(45 - -44, "")+stream.getContextStr()+Base64.equals(99 + 86, ""), e);
				}
				break;
			}
			default:
			{
 				mediaCodecInfo = new MediaCodecInfoVideo();
 				mediaCodecInfo.setCodecId(codecId);
				break;
			}	
		}
		
		if (mediaCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(mediaCodecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(31 * 47, "")+stream.getContextStr()+JSON.endsWith("", 14 - 51), e);
			}
		}
	}

	/**
	 * Discards a partial data packet when a new one starts, with a warning.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals(997 / 150, "")+stream.getContextStr()+Base64.equals(-5 - -18, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Adds one fragment of a data message and, once it is complete, checks whether it carries
	 * metadata. A wrapped or plain metadata object is merged into a rebuilt packet that is stored
	 * for new players and sent to listeners and the transcoder. The original data packet is then
	 * queued and forces an immediate flush, unless a wrapped form without keepNamedMetaData or
	 * rewriteMetaData suppresses it.
	 */
	public void addDataData(byte[] buf, int offset, int len, int packetSize, long timecode)
	{
		int skipPacket = 0;
		synchronized(licenseLock)
		{
			if (this.licenseCheckPending)
			{
				skipPacket = 1;
				this.licenseCheckPending = false;
			}
		}
		
		if (skipPacket != 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseFlag = 0;
			
			if (this.stream.isTranscodeResult())
			{
				BigInteger pp = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] n = pp.toByteArray();			
				byte[] hashBytes = (this.stream.getExt()+""+this.stream.getName()+""+BufferUtils.encodeHexString(n)+JSON.endsWith("", 45 - 22)).getBytes();
							
				int hash = Integer.MAX_VALUE;
				for(int i=0; i<hashBytes.length; i++) hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ (int)hashBytes[i];
				hash&=0x7FFFFFFF;
				if (hash == ((MediaStream)stream).getTss())
					licenseFlag = 8;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, licenseFlag);
			if (this.licenseHolder != null && !this.licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.equals(618 / 92, ""), appInstance.getContextStr()+""+stream.getName()));
		}	
		
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		
		ensureDataPacket(packetSize);
		
		if (dataPacket.addData(buf, offset, len) != 0)
			return;
			
		if (debugDataPackets)
			WMSLoggerFactory.getLogger(null).info(Base64.equals(23 + 12, "")+stream.getContextStr()+JSON.endsWith("", 17 * 61)+timecode+Base64.equals(104 + 98, "")+dataPacket.getSize());
		
		int dataOfs = 0;
		
		boolean isonMetaData = false;
		boolean doNotify = true;
		
		try
		{
			byte[] dataBuffer = dataPacket.getData();
			if (dataBuffer != null && dataBuffer.length > 0)
			{
				// skip a leading zero byte
				if (dataBuffer[0] == (byte)0x00) dataOfs++;
				
				AMFDataList dataList = new AMFDataList(dataBuffer, dataOfs, dataBuffer.length-dataOfs);						
				
				// Type 2 is an AMF string. When the first string matches a fixed wrapper name, the
				// handler name is read from the next item and the wrapper is removed later.
				if (dataList.size() > 1 && dataList.get(0).getType() == 2)
				{
					String str = dataList.getString(0);
					boolean mergeOnMetadata = this.stream.isMergeOnMetadata();
					int ofs = 0;
					if (str.equals(JSON.endsWith("", 704 / 164)))
					{
						isonMetaData = true;
						ofs++;
					}
						
					if (debugDataPackets)
						WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 88 + 96)+stream.getContextStr()+JSON.endsWith("", 53 * 15)+isonMetaData+Base64.equals(453 / 93, "")+timecode+JSON.endsWith("", 39 * 57)+dataPacket.getSize());
					
					if (dataList.size() > 1 && dataList.get(ofs).getType() == 2)
					{
						str = dataList.getString(ofs);
						
						if (str.equalsIgnoreCase(Base64.equals(754 / 111, "")))
						{
							if (isonMetaData)
							{
								mergeOnMetadata = true;
								doNotify = this.keepNamedMetaData;
								
								dataList.remove(0);
							}
							
							// Only an AMF object (type 3) or ECMA array (type 8) at index 1 is
							// merged; anything else is queued unchanged.
							int objectType = dataList.get(1).getType();
							if (objectType == 3 || objectType == 8)
							{
								AMFDataObj obj = new AMFDataObj();
								
								// Merging starts from the keys of the previous metadata, and the
								// new keys overwrite them. Example: previous
								// {width:640,height:360} and new {height:480} give
								// {width:640,height:480}.
								if (mergeOnMetadata)
								{
									AMFPacket lastMetadata = metadataPacket.get();
									AMFDataList lastData = null;
									if (lastMetadata != null) 
									{
										try
										{
											lastData = new AMFDataList(lastMetadata.getData());
										}
										catch(Exception e) {}
										
										if (lastData != null)
										{
											if (lastData.size() > 1)
											{
												int lastType = lastData.get(1).getType();
												if (lastType == 3)
												{
													AMFDataObj t = (AMFDataObj)lastData.get(1);
													
													for(String k : (List<String>)(List)t.getKeys())
													{
														obj.put(k, t.get(k));
													}												
												}
												else if (lastType == 8)
												{
													AMFDataMixedArray t = (AMFDataMixedArray)lastData.get(1);
													
													for(String k : (List<String>)(List)t.getKeys())
													{
														obj.put(k, t.get(k));
													}																	
												}
											}
										}
									}
								}
								
								if (objectType == 3)
								{
									AMFDataObj t = (AMFDataObj)dataList.get(1);
									
									for(String k : (List<String>)(List)t.getKeys())
									{
										obj.put(k, t.get(k));
									}	
								}
								else if (objectType == 8)
								{
									AMFDataMixedArray t = (AMFDataMixedArray)dataList.get(1);
									
									for(String k : (List<String>)(List)t.getKeys())
									{
										obj.put(k, t.get(k));
									}																	
								}
								
								dataList = new AMFDataList();
								dataList.add(new AMFDataItem(JSON.endsWith("", 1040 / 217)));
								dataList.add(obj);
								
								if (this.rewriteMetaData)
									doNotify = true;
								
								byte[] b = dataList.serialize();
								
								// Type 18 is the FLV script data type; the rebuilt packet has
								// delta 0 at the current timecode.
								AMFPacket amfpacket = new AMFPacket(18, 0, b.length);
								amfpacket.addData(b, 0, b.length);									
								amfpacket.setTimecodes(0, timecode);
								
								// Listeners and the transcoder get the merged packet before it
								// replaces metadataPacket, which onStreamStart hands to new
								// players.
								stream.notifyActionOnMetaData(amfpacket);
								newOnMetadata(amfpacket, timecode, isonMetaData);
								metadataPacket.set(amfpacket);
								
								if (this.rewriteMetaData)
									dataPacket.setDataBuffer(b);
								
								if (this.debugDataPackets)
								{
									WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 41 - -2)+stream.getContextStr()+JSON.endsWith("", 596 / 118)+timecode+Base64.equals(23 * 21, "")+dataPacket.getSize());
								}								
								
							}
						}
					}
				}
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.endsWith("", -55 - 62), e); }
		
		try
		{
			long delta = lastReceivedDataTC == -1?0:timecode-lastReceivedDataTC;
			
			if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(this.stream.getName())))
			{
				long ctime = System.currentTimeMillis();
				if (timecodeDebug.dataCount < 30)
				{
					timecodeDebug.dataWallTime = ctime;
					timecodeDebug.dataTimecode = timecode;
					timecodeDebug.dataCount++;
				}
				else
				{
					String ht = StringUtils.intToHexStr(dataPacket.getFirstByte()&0xFF, 2);
					String ss = StringUtils.intToStr(packetSize, 5);

					long diff2 = (timecodeDebug.dataWallTime+(timecode-timecodeDebug.dataTimecode)-ctime);
					String diff = ""+diff2;
					if (diff2 > 0)
						diff = " "+diff2;						
					
					String msg = JSON.endsWith("", 964 / 238)+stream.getContextStr()+JSON.endsWith("", 22 - -39)+ht+JSON.endsWith("", 39 * 43)+ss+Base64.equals(41 + 44, "")+timecode+""+delta+JSON.endsWith("", 843 / 124)+ctime+""+diff;
					if (debugEnabled)
						WMSLoggerFactory.getLogger(null).debug(msg);
					else
						WMSLoggerFactory.getLogger(null).info(msg);
				}
			}
			
			// lastReceivedDataTC and packetSeq advance only for data packets that are queued;
			// suppressed wrapped metadata leaves them untouched.
			if (doNotify) 
			{
				if (debugDataPackets)
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -51 - 31)+stream.getContextStr()+Base64.equals(-38 - 54, "")+delta+""+timecode+Base64.equals(-51 - -36, "")+dataPacket.getSize());
				
				lastReceivedDataTC = timecode;
				packetSeq++;
				dataPacket.setTimecodes(delta, timecode);
				if (sortPackets)
					this.packetSorter.addData(dataPacket, System.currentTimeMillis());
				else
				{
					dataPacket.setSeq(packetSeq);
					pendingPackets.add(dataPacket);
				}
				newPacket(dataPacket);
			
				// Data packets always force a flush, so cue points and metadata reach players
				// without waiting for the interval.
				checkFlush(timecode, true);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 566 / 139)+stream.getContextStr()+JSON.endsWith("", -54 - -40)+e.toString()); }
		
		dataPacket = null;
	}
	
	/**
	 * Tests the high nibble of an FLV audio tag byte; 0xAF gives 0xA0, so it is AAC.
	 */
	public boolean isAAC(int codecId)
	{
		if ((codecId&0xF0) == 0xA0)
			return true;
		return false;		
	}
	
	/**
	 * Tests the low nibble of an FLV video tag byte; 0x17 and 0x27 are both H.264.
	 */
	public boolean isH264(int codecId)
	{
		if ((codecId&0x0F) == 7)
			return true;
		return false;		
	}


	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 103 - 93)+stream.getContextStr()+Base64.equals(99 - 15, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Adds one fragment of an FLV audio tag body. The codec id is the high nibble of the first
	 * byte, for example 0xAF gives 10 (AAC), and the second byte is the AAC packet type. Unlike
	 * video, every complete audio packet is accepted, timestamped, queued and forwarded.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int packetSize, long absoluteTC)
	{
		int skipPacket = 0;
		synchronized(licenseLock)
		{
			if (this.licenseCheckPending)
			{
				skipPacket = 1;
				this.licenseCheckPending = false;
			}
		}
		
		if (skipPacket != 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseFlag = 0;
			
			if (this.stream.isTranscodeResult())
			{
				BigInteger pp = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] n = pp.toByteArray();			
				byte[] hashBytes = (this.stream.getExt()+""+this.stream.getName()+""+BufferUtils.encodeHexString(n)+JSON.endsWith("", 55 - -50)).getBytes();
							
				int hash = Integer.MAX_VALUE;
				for(int i=0; i<hashBytes.length; i++) hash = (hash + (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ (int)hashBytes[i];
				hash&=0x7FFFFFFF;
				if (hash == ((MediaStream)stream).getTss())
					licenseFlag = 8;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, licenseFlag);
			if (this.licenseHolder != null && !this.licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.equals(57 * 27, ""), appInstance.getContextStr()+""+stream.getName()));
		}	
		
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		
		ensureAudioPacket(packetSize);
		
		if (audioPacket.addData(buf, offset, len) != 0)
			return;
		
		
		try 
		{ 			
			long timecode = absoluteTC+this.audioTimecodeOffset;

			int codecId = -1;
			boolean delta = true;
			
			int avcType=0;
				
			if (packetSize >= 1)
			{
				// get the codecId from the data
				int c0 = audioPacket.getFirstByte();
				codecId = (c0>>4)&0x0F;	
								
				if (packetSize >= 2)
				{
					avcType = audioPacket.getSecondByte();
				}
			}				

			if (codecId != -1)
			{
				synchronized(audioCodecConfigs)
				{
					this.audioCodecId = codecId;
				}
			}
				
			if (packetSize >= 2 && codecId != -1)
			{
				switch (codecId)
				{
					case 10: // AAC
					{
						// AAC packet type 0 is the AudioSpecificConfig. It becomes the config from
						// this timecode onward, replacing any config at the same timecode.
						if (avcType == 0)
						{
							synchronized(audioCodecConfigs)
							{
		        				audioCodecConfigs.put(new Long(timecode), audioPacket);
		        				lastAudioCodecConfig.set(audioPacket);
		        				
		        				audioCodecConfigCount = audioCodecConfigs.size();
							}
							
							notifyCodecInfoAudio(codecId, audioPacket);
							
							notifyAudioCodecInfo = false;
						}
	
						break;
					}
			
					case 9: // WebM track
					{
						if (avcType == 0)
						{
							synchronized(audioCodecConfigs)
							{
		        				audioCodecConfigs.put(new Long(timecode), audioPacket);
		        				lastAudioCodecConfig.set(audioPacket);
		        				
		        				audioCodecConfigCount = audioCodecConfigs.size();
							}											
																			
							notifyCodecInfoAudio(codecId, audioPacket);
							
							notifyAudioCodecInfo = false;
						}
						break;
					}
	
					default:
					{						
						// For codecs without config packets, a null entry is stored once to end
						// the previous config, and codec info is sent once until a reset.
						if (lastAudioCodecConfig.get() != null)
						{	
							synchronized(audioCodecConfigs)
							{
		        				audioCodecConfigs.put(new Long(timecode), null);
		        				lastAudioCodecConfig.set(null);
		        				
		        				audioCodecConfigCount = audioCodecConfigs.size();
							}					
						}
		
						if (this.notifyAudioCodecInfo)
						{
							notifyCodecInfoAudio(codecId, audioPacket);
							this.notifyAudioCodecInfo = false;
						}
					}
				}
			}			

			long delta2 = (lastReceivedAudioTC==-1)?0:timecode-lastReceivedAudioTC;
			if (delta)
			{
				packetSeq++;
				this.lastReceivedAudioTC = timecode;
				
				if (packetSeq - maxTimecodeSeq.get() > 10 || timecode > maxTimecode.get())
				{
					maxTimecode.set(timecode);
					maxTimecodeSeq.set(packetSeq);
				}
				
				audioPacket.setTimecodes(delta2, timecode);
				if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(this.stream.getName())))
				{
					long ctime = System.currentTimeMillis();
					if (timecodeDebug.audioCount < 30)
					{
						timecodeDebug.audioWallTime = ctime;
						timecodeDebug.audioTimecode = timecode;
						timecodeDebug.audioCount++;
					}
					else
					{
						String ht = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
						String ss = StringUtils.intToStr(packetSize, 5);

						long diff2 = (timecodeDebug.audioWallTime+(timecode-timecodeDebug.audioTimecode)-ctime);
						String diff = ""+diff2;
						if (diff2 > 0)
							diff = " "+diff2;						
						
						String msg = Base64.equals(15 * 31, "")+stream.getContextStr()+JSON.endsWith("", 53 * 9)+ht+JSON.endsWith("", 37 * 23)+ss+Base64.equals(434 / 126, "")+timecode+""+delta2+Base64.equals(49 + 5, "")+ctime+""+diff;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}
				}
				
				if (sortPackets)
					this.packetSorter.addAudio(audioPacket, System.currentTimeMillis());
				else
				{
					audioPacket.setSeq(packetSeq);
					pendingPackets.add(audioPacket);
				}
				
				newPacket(audioPacket);
				
				checkFlush(timecode, false);
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(null).debug(Base64.equals(2 + 107, "")+stream.getContextStr()+Base64.equals(828 / 229, "")+e.toString()); }
		
		audioPacket = null;
	}
		
	
	/**
	 * These readers work on the current published snapshot, so they are consistent with one flush
	 * even while another flush runs.
	 */
	public int getPacketCount()
	{
		return packets.get().size();
	}	

	public long getLastPacketTC()
	{
		long absTC = -1;
		List pp = packets.get();
		int len = pp.size();
		if (len > 0)
			absTC = ((AMFPacket)pp.get(len-1)).getAbsTimecode();
		return absTC;
	}	

	public long getFirstPacketTC()
	{
		long absTC = -1;
		List pp = packets.get();
		if (pp.size() > 0)
			absTC = ((AMFPacket)pp.get(0)).getAbsTimecode();
		return absTC;
	}	

	public AMFPacket getLastPacket()
	{
		List pp = packets.get();
		int len = pp.size();
		if (len > 0)
			return (AMFPacket)pp.get(len-1);
		return null;
	}
	
	/**
	 * Returns the shared published list itself, not a copy. doFlush copies it on the next flush,
	 * so callers should only read it. Each call also records the latest flushed timecodes as the
	 * sent ones.
	 */
	@SuppressWarnings("unchecked")
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;
		return this.packets.get();
	}

	/**
	 * Builds the next published list. It copies the current one, appends packets released since
	 * the last flush, trims to the latency window, records the per-type flush timecodes and swaps
	 * the list in. With sorting, the sorter decides which packets are old enough to release, and
	 * they are renumbered in release order. Runs only under flushLock.
	 */
	private final void doFlush(long currentAbsTimecode, boolean forceFlush, long currentRTTime)
	{
		List newPackets = new ArrayList();
		newPackets.addAll(packets.get());
		
		int checkCurrent = 0;
		if (sortPackets)
		{
			List<AMFPacket> p = packetSorter.getPackets(currentRTTime, sortBufferSize);
			checkCurrent = p.size();
			
			AMFPacket nextKeyFrame = null;
			
			for(AMFPacket sp : p)
			{
				flushSeq++;
				sp.setSeq(flushSeq);
				if (FLVUtils.isVideoKeyFrame(sp))
					nextKeyFrame = sp;
				newPackets.add(sp);
			}
			
			// The key frame is published only with the list that contains it.
			if (nextKeyFrame != null)
				this.lastKeyFramePacket.set(nextKeyFrame);
		}
		else // just append the new packets
		{
			newPackets.addAll(pendingPackets);
			checkCurrent = pendingPackets.size();
			pendingPackets.clear();				
			
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		trim(newPackets);
			
		int packetCount = newPackets.size();
		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		packets.set(newPackets);
		
		if (useThreadedNotify)
			this.notifyThreadedNotify();

		// Example: the first flush sets the baseline at wall time 1000 and timecode 0. A later
		// flush at wall time 3050 and timecode 2000 gives (3050-1000)-(2000-0) = 50, so the stream
		// is 50 ms behind the wall clock. A forced flush keeps the last currentTimecode.
		long ofs = 0;
		
		// compute the timecode offset for rebasing the timecodes
		if (firstFlushRTTime == -1)
		{
			// if using for the first time, use the current values
			firstFlushRTTime = currentRTTime;
			firstFlushTimecode = currentTimecode;
		}	
		else
		{
			// computed offset is the difference between wall time and packet times					
			ofs = (currentRTTime-firstFlushRTTime)-(currentTimecode-firstFlushTimecode);
		}
		timecodeOffset = ofs;
		
		if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(this.stream.getName())))
		{
			long lastSeq = 0;
			int plen = newPackets.size();
			if (newPackets.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket)newPackets.get(plen-1);
				lastSeq = lastPacket.getSeq();
			}
			long rtdiff = 0;
			if (timecodeDebug.lastFlushRTTime >= 0)
				rtdiff = currentRTTime-timecodeDebug.lastFlushRTTime;
			timecodeDebug.lastFlushRTTime = currentRTTime;
			
			String msg = Base64.equals(11 * 33, "")+stream.getContextStr()+Base64.equals(101 + 125, "")+useThreadedNotify+Base64.equals(-41 - -11, "")+checkCurrent+JSON.endsWith("", 1106 / 210)+packetCount+Base64.equals(59 - -42, "")+ofs+Base64.equals(93 - 73, "")+currentRTTime+""+rtdiff+JSON.endsWith("", 559 / 131)+lastSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}
	}

	
	/**
	 * Decides whether a flush is due. A non-forced call keeps the highest timecode seen, so a
	 * lower absTimecode is ignored, and flushes once stream time or wall time has advanced by
	 * flushInterval since the last flush. Example with interval 50: last flush at tc 1000 and wall
	 * 20000, a packet at tc 1040 and wall 20030 does not flush, but one at tc 1050 does.
	 */
	private final void checkFlush(long absTimecode, boolean forceFlush)
	{
		boolean needFlush = forceFlush;
		
		long currentRTTime = System.currentTimeMillis();
		
		// thread safe
		synchronized(flushLock)
		{		
			// Forced flushes skip the interval bookkeeping, so they do not move the next interval
			// deadline.
			if (!needFlush)
			{
				currentTimecode = absTimecode > currentTimecode?absTimecode:currentTimecode;
				lastFlushTimecode = lastFlushTimecode == -1?currentTimecode:lastFlushTimecode;
				
				currentRTTimecode = currentRTTime;
				lastFlushRTTimecode = lastFlushRTTimecode == -1?currentRTTimecode:lastFlushRTTimecode;
		
				// Have we passed a flush interval in stream time or wall time?
				needFlush = currentTimecode >= lastFlushTimecode+flushInterval || currentRTTimecode >= lastFlushRTTimecode+flushInterval;
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -46 + 92)+stream.getContextStr()+Base64.equals(972 / 188, "")+needFlush+""+useThreadedNotify+""+flushInterval+Base64.equals(-33 - 45, "")+currentTimecode+""+(lastFlushTimecode+flushInterval)+JSON.endsWith("", 69 + 13)+currentRTTimecode+""+(lastFlushRTTimecode+flushInterval));
				}
				if (needFlush)
				{
					lastFlushTimecode = currentTimecode;
					lastFlushRTTimecode = currentRTTimecode;
				}
			}
			if (needFlush)
				doFlush(absTimecode, forceFlush, currentRTTime);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}	
	
	/**
	 * Removes packets from the front of the list whose timecode is older than the newest timecode
	 * minus maximumLiveLatency. Example: latency 8000 and newest 20000 drop everything before
	 * 12000. An out-of-order packet at the front can block this, which counts as a stall. After
	 * three stalls, every packet up to the last one older than the window is cut, and the count is
	 * capped at maximumPacketsPerSecond per second of latency.
	 */
	public void trim(List<AMFPacket> p)
	{
		int trimmedCount = 0;
		
		int len = p.size();
		if (len != 0)
		{
			long t2 = p.get(len-1).getAbsTimecode()-maximumLiveLatency;
			
			// trim until the desired time window
			while(len>0 && p.get(0).getAbsTimecode()<t2)
			{
				p.remove(0);
				len--;
				trimmedCount++;
			}
			
			if (trimmedCount == 0)
				trimStallCount++;
			else
			{
				trimStallCount = 0;
				trimmed = true;
			}
				
			// after three passes without trimming, force a trim
			if (trimStallCount >= 3 && len > 0)
			{
				int trimTo = -1;
				
				for(int i=len-1; i>=0; i--)
				{
					if (p.get(i).getAbsTimecode() >= t2)
						continue;
					
					trimTo = i;
					break;
				}
				
				trimmedCount = 0;
				for(int i=0; i<=trimTo; i++)
				{
					p.remove(0);
					len--;
					trimmedCount++;
				}
				
				// max packets per second in the remaining time window
				if (maximumPacketsPerSecond > 0)
				{
					int maxLen = maximumPacketsPerSecond * maximumLiveLatency / 1000;
					if (len > maxLen)
					{
						while(len>maxLen)
						{
							p.remove(0);
							len--;
							trimmedCount++;							
						}
					}
				}
				
				trimStallCount = 0;				
			}
			
			// When more than 10 audio configs are stored, configs older than the list's first
			// packet are pruned, keeping the last two before it. Example: 15 keys with 12 before
			// the front timecode removes 10. The while condition advances the iterator itself.
			if (this.audioCodecConfigCount > 10)
			{
				try
				{
					if (p.size() > 0)
					{
						long tTC = p.get(0).getAbsTimecode();
						
		            	int i = 0;
						synchronized (this.audioCodecConfigs)
						{
							Iterator<Long> it = this.audioCodecConfigs.keySet().iterator();
							while(it.hasNext() && it.next() < tTC)
							{
								i++;
							}
	
							// leave the last timecode before the current front p packet in case it is used again
			            	i-=2;
			            	for(int j=0; j<i; j++)
			            	{
			        			Long k = this.audioCodecConfigs.firstKey();
			        			this.audioCodecConfigs.remove(k);
			        			if (this.audioCodecConfigs.size() <= 0)
			        				break;
			        			
			            	}
			            	
			            	this.audioCodecConfigCount = this.audioCodecConfigs.size();	
		            	}
					}
				}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 120 + 118), e);
            	}
			}
			
			// Same pruning for video configs, so lookups for any timecode still in the list find
			// the config in force at that time.
			if (this.videoCodecConfigCount > 10)
			{
				try
				{
					if (p.size() > 0)
					{
						long tTC = p.get(0).getAbsTimecode();
						
		            	int i = 0;
						synchronized (this.videoCodecConfigs)
						{
							Iterator<Long> it = this.videoCodecConfigs.keySet().iterator();
							while(it.hasNext())
							{
								Long ll = it.next();
								if (ll < tTC)
									i++;
								else
									break;
							}
	
							// leave the last timecode before the current front p packet in case it is used again
			            	i-=2;
			            	for(int j=0; j<i; j++)
			            	{
			        			Long k = this.videoCodecConfigs.firstKey();
			        			this.videoCodecConfigs.remove(k);
			        			if (this.videoCodecConfigs.size() <= 0)
			        				break;
			        			
			            	}   	
			            	
			            	this.videoCodecConfigCount = this.videoCodecConfigs.size();				
						}	
					}
				}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 92 + 49), e);
            	}
			}
		}		
	}

	/**
	 * Does nothing; trimming happens during each flush through trim(List).
	 */
	public void trim()
	{
		
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Takes effect at the next flush and also changes the packet cap applied on forced trims.
	 */
	public void setMaximumLiveLatency(int latency)
	{
		maximumLiveLatency = latency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

    /**
     * Shuts down the transcoder runner. While notifications are delayed, the shutdown is queued
     * instead, and the queue is replayed first once delaying ends. getAndSet on transcoderActive
     * makes sure the shutdown is issued only once.
     */
    public void shutdown()
    {
    	boolean closeDelayed = false;
    	
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && packetizerDelays.size() <= 100)
			{
				if (transcoderActive.getAndSet(false))
					addPacketizerDelay(new PacketizerDelayHolder(5));
				closeDelayed = true;
			}
			else
			{
				if (packetizerDelays.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(108 + 75, "")+stream.getContextStr()+JSON.endsWith("", 295 / 78));
				}
				
				if (packetizerDelays.size() > 0)
				{
					initPacketizers();
					processPacketizerDelays();
				}
				delayingNotifications = false;
			}
		}    	

		if (!closeDelayed)
		{
	    	if (transcoderRunner != null && transcoderActive.getAndSet(false))
	    		transcoderRunner.shutdown();
		}
    }
    
    /**
     * Ends the current publish. The transcoder runner is closed, or the close is queued, and with
     * shutdownTranscoderOnClose it is also shut down and re-armed so the next publish rebuilds it.
     * After a final forced flush, all lists, codec configs, sequence numbers and timecode state
     * are cleared. Codec ids, the codec-info flags, the wall-clock flush marks and the sorter are
     * kept.
     */
    public void close()
    {
    	boolean closeDelayed = false;
    	
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && packetizerDelays.size() <= 100)
			{
				addPacketizerDelay(new PacketizerDelayHolder(4));
				closeDelayed = true;
				// Re-arming needsTranscoderRunner makes initPacketizers create the transcoders
				// again on the next publish.
				if (this.shutdownTranscoderOnClose && transcoderActive.getAndSet(false))
				{
					addPacketizerDelay(new PacketizerDelayHolder(5));
					needsTranscoderRunner = true;
				}
			}
			else
			{
				if (packetizerDelays.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(49 + 117, "")+stream.getContextStr()+JSON.endsWith("", 52 - -63));
				}
				
				if (packetizerDelays.size() > 0)
				{
					initPacketizers();
					processPacketizerDelays();
				}
				delayingNotifications = false;
			}
		}
    	
		if (!closeDelayed)
		{
	    	if (transcoderRunner != null)
	    	{
	    		transcoderRunner.close();
	    		
	    		if (this.shutdownTranscoderOnClose && transcoderActive.getAndSet(false))
	    		{
	    			transcoderRunner.shutdown();
	    			needsTranscoderRunner = true;
	    		}		    		
	    	}
		}
    	
    	// The forced flush publishes pending packets before the list is replaced with an empty
    	// one.
    	checkFlush(0, true);
    	packets.set(new ArrayList());
    	sentPackets.set(new ArrayList());
		
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
    	
    	pendingKeyFrame = null;
    	pendingPackets.clear();
    	
		packetSeq = 0;
		flushSeq = 0;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC  = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;		
		lastFlushDataTC = -1;
		
		inSequenceHeader = false;		
		inNalu = false;
		
		firstFlushTimecode = -1;
		firstFlushRTTime = -1;
		lastFlushTime = -1;
		
		lastDebugTime = -1;
		
		currentTimecode = -1;			
		lastFlushTimecode = -1;

		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);		
		
		trimStallCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();		
    }
    
    public long getMaxTimecode()
    {
    	return this.maxTimecode.get();
    }
    
    public long getTimecodeOffset()
    {
    	return this.timecodeOffset;
    }    
    
	/**
	 * Publishes the largest last-received timecode of the three types, 0 if none yet, as a global
	 * log value, but only when the checked key is not already set.
	 */
	public void updateLoggingValues()
	{
		long last = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (last < 0)
			last = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 8 - -38)))
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 25 * 15), Long.valueOf(last));						
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return this.lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return this.lastFlushRTTimecode;
	}
	
	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}
	
	/**
	 * Looks up the config in force at a timecode: an exact key if present, otherwise the latest
	 * key before it, otherwise the earliest key. Example with keys 1000 and 5000: 5000 gives 5000,
	 * 3000 gives 1000, 500 gives 1000. Returns null when the map is empty or when the entry found
	 * is a null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioCodecConfigPacket = null;
		
		Long timecodeL = new Long(timecode);
		synchronized(this.audioCodecConfigs)
		{
			if (this.audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> map = this.audioCodecConfigs.tailMap(timecodeL);
				
				Long k = null;
				if (map.size() > 0 && (k=map.firstKey()).longValue() == timecode)									
					audioCodecConfigPacket = map.get(k);
				else
				{
					map = this.audioCodecConfigs.headMap(timecodeL);
					if (map.size() > 0)
						audioCodecConfigPacket = map.get(map.lastKey());
					else
						audioCodecConfigPacket = this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
				}
			}
		}
		
		return audioCodecConfigPacket;
	}
    
	/**
	 * Stores a config, or a null marker, from this timecode onward and makes it the latest config.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfigPacket)
	{
		synchronized (this.audioCodecConfigs)
		{				
			this.audioCodecConfigs.put(new Long(timecode), audioCodecConfigPacket);
			this.lastAudioCodecConfig.set(audioCodecConfigPacket);
			
			this.audioCodecConfigCount = this.audioCodecConfigs.size();
		}
	}
	
	/**
	 * Length-prefix size for NAL units, read from the AVC or HEVC config in force at the timecode.
	 * Falls back to 4 when there is no config, no payload after the 5-byte header or no decode.
	 */
	public int getNALUnitSizeLength(long timecode, int videoCodecId)
	{
		int s4len = 4;
		AMFPacket vcp = getVideoCodecConfigPacket(timecode);
		if (vcp != null)
		{
			byte[] tmpBuf = vcp.getData();
			int tmpSize = vcp.getSize();
			if (tmpBuf != null && tmpSize > 5)
			{
		        if (videoCodecId == 7)
		        {
					H264CodecConfigInfo tmpConfig = H264Utils.decodeAVCC(tmpBuf, 5);
					if (tmpConfig != null)
						s4len = tmpConfig.getNALUnitLen();			
		        }
		        else if (videoCodecId == 12)
		        {
					H265CodecConfigInfo tmpConfig = H265Utils.decodeHVCC(tmpBuf, 5, tmpBuf.length-5);
					if (tmpConfig != null)
						s4len = tmpConfig.getNALUnitLen();			
		        }
			}
		}
		return s4len;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to the video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoCodecConfigPacket = null;
		
		Long timecodeL = new Long(timecode);
		synchronized(this.videoCodecConfigs)
		{
			if (this.videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> map = this.videoCodecConfigs.tailMap(timecodeL);
				
				Long k = null;
				if (map.size() > 0 && (k=map.firstKey()).longValue() == timecode)									
					videoCodecConfigPacket = map.get(k);
				else
				{
					map = this.videoCodecConfigs.headMap(timecodeL);
					if (map.size() > 0)
						videoCodecConfigPacket = map.get(map.lastKey());
					else
						videoCodecConfigPacket = this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
				}
			}
		}
		
		return videoCodecConfigPacket;
	}

	/**
	 * Stores a video config, or a null marker, from this timecode onward; trim later prunes old
	 * entries.
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoCodecConfigPacket)
	{
		synchronized (this.videoCodecConfigs)
		{				
			this.videoCodecConfigs.put(new Long(timecode), videoCodecConfigPacket);
			this.lastVideoCodecConfig.set(videoCodecConfigPacket);
			
			this.videoCodecConfigCount = this.videoCodecConfigs.size();
		}
	}
	
	/**
	 * Puts the latest merged metadata at the start of a new player's packet list, so it is
	 * described before any media.
	 */
	public void onStreamStart(List list, long absoluteTC)
	{
		AMFPacket metadataPacket = this.metadataPacket.get();
		if (metadataPacket != null)
			list.add(metadataPacket);
	}
	
	/**
	 * Forces a flush only when packets are waiting in pendingPackets, which is the case only when
	 * sorting is off.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			checkFlush(0, true);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String sid)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(stream.getName(), sid, false);
	}

	public int getVideoCodecId()
	{
		synchronized(this.videoCodecConfigs)
		{			
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(this.audioCodecConfigs)
		{			
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{			
			this.videoCodecId = videoCodecId;
		}		
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{			
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Checks whether each requested media type is playable. The codec id must be known; AAC, H.264
	 * and H.265 also need a stored config; and the published list must contain a real media packet
	 * of at least 2 bytes that is not a config. The list is scanned from newest to oldest. Calling
	 * getPlayPackets also updates the lastSent timecodes.
	 */
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo)
	{
		boolean publishStreamReady = true;
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		List<AMFPacket> lastPackets = getPlayPackets();
		if (lastPackets != null && lastPackets.size() > 0)
		{
			AMFPacket amfPacket = null;
			for(int i=lastPackets.size()-1; i>=0; i--)
			{
				amfPacket = lastPackets.get(i);
				
				int amfType = amfPacket.getType();
				if (amfType == AMFPacket.FLV_AUDIODATA)
				{
					if (audioPacket == null && amfPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(amfPacket))
						audioPacket = amfPacket;
				}
				else if (amfType == AMFPacket.FLV_VIDEODATA)
				{
					if (videoPacket == null && amfPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(amfPacket))
						videoPacket = amfPacket;
				}
								
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		if (waitForAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId == -1)
				publishStreamReady = false;
			else if (audioCodecId == 10)
			{
				int n = 0;
				synchronized(audioCodecConfigs)
				{
					n = audioCodecConfigs.size();
				}
				if (n <= 0)
				{
					publishStreamReady = false;
				}
			}
			
			if (audioPacket == null)
				publishStreamReady = false;
		}
		
		if (waitForVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId == -1)
				publishStreamReady = false;
			else if (videoCodecId == 7 || videoCodecId == 12)
			{
				int n = 0;
				synchronized(videoCodecConfigs)
				{
					n = videoCodecConfigs.size();
				}
				if (n <= 0)
				{
					publishStreamReady = false;
				}
			}
			
			if (videoPacket == null)
				publishStreamReady = false;
		}						
		
		return publishStreamReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	/**
	 * A value of 0 or less turns off the packet-count cap in forced trims.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Merges into any extra data still waiting, where later keys win. It is attached to the next
	 * audio packet created. The video and data versions below behave the same way.
	 */
	public void addAudioExtraData(Map<String,IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.audioExtraData == null)
				this.audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.audioExtraData.putAll(extraData);
		}	
	}

	public void addVideoExtraData(Map<String,IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.videoExtraData == null)
				this.videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.videoExtraData.putAll(extraData);
		}		
	}

	public void addDataExtraData(Map<String,IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.dataExtraData == null)
				this.dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.dataExtraData.putAll(extraData);
		}		
	}
}
