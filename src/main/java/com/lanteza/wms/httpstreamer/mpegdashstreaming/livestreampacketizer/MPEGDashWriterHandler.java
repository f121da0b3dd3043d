/*
 * Turns a live stream of FLV-style audio and video packets into fragmented MP4 segments for
 * MPEG-DASH, with optional CENC sample encryption. Incoming packets go to the packet handler wired
 * in init, which was given this writer as its chunk writer; startChunk resets the per-chunk
 * buffers and picks the encryption info, addToChunk buffers media packets, and endChunk runs
 * createChunkM4S and then advances chunkId. createChunkM4S merges the buffered packets by timecode
 * and writes a media segment and an init segment for a combined, an audio-only and a video-only
 * variant, storing the audio and video ones in chunkSets[0] for readers that look them up by chunk
 * id or time. Each codec change, chunk start, packet and chunk end is also kept as a numbered
 * repeater holder, which other repeaters fetch by sequence number and which is trimmed by chunk
 * age. Most shared state is read and written under the lock taken from the packetizer in init, so
 * init must run before anything else.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the chunk writer for one live stream: it keeps the current chunk's packets, the finished
 * chunk sets, the measured bitrates and the repeater holder log.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Class handed to the logger factory for every log line written here.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";
	protected IApplicationInstance appInstance = null;

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/**
	 * Supplies the shared lock, the properties, the log context string, the repeater secret and
	 * context, and per-chunk CENC info; set in init, and most methods need it set first.
	 */
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Given this writer as its chunk writer in init; handlePacket and startStream forward to it.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	/**
	 * Replaced by the name passed to init and again by the stream name in startStream.
	 */
	protected String streamName = JSON.endsWith("", 57 * 19);
	/**
	 * Replaced in init by the packetizer's lock, so every synchronized block here and every chunk
	 * set made later uses that same monitor.
	 */
	protected Object lock = new Object();
	/**
	 * Start timecode of the chunk being filled, set by startChunk and used as the segment start in
	 * endChunk; -1 after a reset.
	 */
	protected long startTimecode = -1;
	/**
	 * Codec ids captured per chunk by startChunk; endChunk writes a segment only when at least one
	 * of them is a known audio or video codec id.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	/**
	 * Packets of the current chunk, kept apart by kind until getSortedPackets merges them; cleared
	 * at chunk start and chunk end.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Id of the chunk being filled, starting at 1; it becomes the fragment sequence number and the
	 * chunk-set key, and only endChunk (by one) and doReset (back to 1) change it.
	 */
	protected long chunkId = 1;
	/**
	 * Four slots, but only slot 0 is ever created here; lookups that map to another slot find null
	 * and return null.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	/**
	 * How many chunks chunkSet.trim keeps after each new chunk is stored.
	 */
	private int trimChunkCount = 5;
	/**
	 * Per-chunk log lines are written only for chunk ids up to this limit; a value of 0 or less
	 * turns the limit off.
	 */
	private int logChunkLimit = 10;
	private boolean verboseLog = false;
	private boolean verboseIndexLog = false;
	/**
	 * Most chunks that indexStream lists, counting back from the newest.
	 */
	private int playlistChunkCount = 5;
	/**
	 * Repeater holders are kept for this many chunks behind the chunk being ended.
	 */
	private int repeaterRetainChunks = 5;
	/**
	 * Bitrates stay -1 until the first chunk with a positive duration measures them, and are never
	 * changed afterwards; getters report -1 as 0.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;
	/**
	 * Packet timecodes are in units of 1/1000; this converts the chunk end timecode into video
	 * ticks.
	 */
	private int timecodeScale = 1000;
	/**
	 * Frames per second measured once from the first chunk with video and a positive duration; -1
	 * until then.
	 */
	private double frameRate = -1;
	/**
	 * Passed to the packet handler in init and reported by getChunkDurationTarget.
	 */
	private int chunkDurationTarget = 10000;
	private CencInfo encInfo = null;
	/**
	 * Made anew in endChunk for every chunk while encInfo is set; createChunkM4S encrypts samples
	 * through this field.
	 */
	private ICencEncryptor encryptor = null;
	/**
	 * KID of the last logged key, so a line is logged only when the key id changes.
	 */
	private String lastKid = null;
	/**
	 * Number given to the next repeater holder; each holder takes the current value and the
	 * counter then rises by one, so the held list stays contiguous.
	 */
	private long repeaterSequence = 0;
	/**
	 * Holders in ascending sequence order with no gaps; trimming removes only from the front,
	 * which keeps index = sequence - first sequence.
	 */
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest size the holder list has reached after a trim.
	 */
	private int maxRepeaterHolders = 0;	
	/**
	 * Combined with the repeater context in startChunk to turn repeater key bytes into the
	 * encryption key.
	 */
	private String repeaterSharedSecret = null;
	/**
	 * Repeater context recorded in a chunk-start holder when the caller passes none.
	 */
	protected String originRepeaterContext = null;
	
	/**
	 * Prefix for log lines; throws a NullPointerException if init has not yet set the packetizer.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}
	
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return audioBitrate >= 0 ? audioBitrate : 0;
		}
	}

	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return videoBitrate >= 0 ? videoBitrate : 0;
		}
	}
		
	/**
	 * The lock is reentrant, so taking it again inside the two synchronized getters is harmless;
	 * each unmeasured part counts as 0.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio()+getBitrateVideo();
		}
	}

	/**
	 * Replaces slot ix with a new, empty chunk set tied to the shared lock; only slot 0 gets MIME
	 * types.
	 */
	private final MPEGDashChunkSet createChunkSet(int ix)
	{
		MPEGDashChunkSet chunkSet = chunkSets[ix] = new MPEGDashChunkSet();
		// The chunk set synchronizes on this same monitor, so readers of chunks and this writer
		// never interleave.
		chunkSet.setLock(lock);
		switch(ix)
		{
			case 0: 
				chunkSet.setAudioMimeType(Base64.equals(451 / 115, ""));
				chunkSet.setVideoMimeType(JSON.endsWith("", 23 * 43));
				chunkSet.setMediaMimeType(Base64.equals(404 / 101, ""));
				break;
		}
		return chunkSet;
	}

	/**
	 * Drops the buffered packets and every stored chunk by giving slot 0 a fresh set; chunk ids
	 * restart at 1, while the repeater holders and repeaterSequence are left as they are.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;
			
			createChunkSet(0);
		}
	}
	
	/**
	 * Wires this writer to its packetizer; the lock is switched first so that the chunk set
	 * created at the end shares it.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.lock = liveStreamPacketizer.getLock();
		
		// Each property lookup uses the current field value as its default, so unset properties
		// keep the defaults declared above.
		trimChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.equals(682 / 111, ""), trimChunkCount);
		playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.equals(13 * 5, ""), playlistChunkCount);
		repeaterRetainChunks = liveStreamPacketizer.props.getPropertyInt(Base64.equals(108 + 46, ""), repeaterRetainChunks);
		
		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 53 * 43), chunkDurationTarget);
		logChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.equals(21 + 24, ""), logChunkLimit);
		// The second lookup takes the first result as its default, so this key wins when both are
		// set.
		logChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.equals(204 / 35, ""), logChunkLimit);
		verboseLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.equals(952 / 181, ""), verboseLog);
		verboseIndexLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.equals(559 / 132, ""), verboseIndexLog);
		
		repeaterSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;
		
		appInstance = liveStreamPacketizer.getApplicationInstance();

		this.streamName = streamName;

		// The handler calls this writer back; packets are sorted over a window of 600 and chunks
		// aim at chunkDurationTarget.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		
		createChunkSet(0);
	}

	/**
	 * Entry point for every incoming packet; ignored only if the handler is null.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(packetHandler != null)
			packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Records the stream and its name under the lock, then forwards to the handler outside it.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;			
			this.streamName = stream.getName();
		}
		
		if(packetHandler != null)
			packetHandler.startStream(stream);
	}

	/**
	 * Stores the new audio codec info and logs it as a repeater holder of type 6, tagged with the
	 * chunk id current at the call.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}

		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return this.codecInfoAudio;
		}
	}
	
	/**
	 * Same as the audio setter, but the holder is of type 5 and carries the video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return this.codecInfoVideo;
		}
	}

	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return this.encInfo;
		}
	}
	
	/**
	 * Audio, video and data packets are all accepted by this writer.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}
	
	public boolean isPacketizeVideo()
	{
		return true;
	}
	
	public boolean isPacketizeData()
	{
		return true;
	}
	
	/**
	 * The holder has already taken repeaterSequence when built, so raising it here gives the next
	 * holder the next number; the raise happens outside the lock, only the list add inside it.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}

	}
	
	/**
	 * Sequence of the newest holder, or -1 when none are held.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int len = repeaterHolders.size();
			if (len > 0)
				return repeaterHolders.get(len-1).getSequence();
			else 
				return -1;
		}
	}
	
	/**
	 * Copies the holders a repeater has not yet seen into repeaterItems: all of them for a
	 * negative sequence, otherwise those from the given sequence on. Because sequences are
	 * contiguous the start index is a subtraction: first held 100, request 103 gives index 3 and
	 * copies from there. A request older than the first held holder gives a negative index and
	 * copies nothing; one past the newest copies nothing either.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterItems, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
			{
				repeaterItems.addAll(repeaterHolders);
			}
			else
			{
				int len = repeaterHolders.size();
				if (len > 0)
				{
					int ix = (int)(sequence - repeaterHolders.get(0).getSequence());
					if (ix >= 0)
						for( ; ix < len; ix++)
							repeaterItems.add(repeaterHolders.get(ix));
				}
			}
		}
	}
	
	/**
	 * Drops holders from the front whose chunk id is older than startChunkId -
	 * repeaterRetainChunks: with startChunkId 12 and 5 retained, holders of chunks below 7 go. The
	 * ix counter keeps the loop from reading an empty list; the caller holds the lock.
	 */
	private final void trimRepeaterHolders(long startChunkId)
	{
		int ix = repeaterHolders.size();
		while (ix > 0)
		{
			MPEGDashRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() < (startChunkId - repeaterRetainChunks))
				repeaterHolders.remove(0);
			else
				break;
			ix--;
		}
		if (repeaterHolders.size() > maxRepeaterHolders)
			maxRepeaterHolders = repeaterHolders.size();
	}
	
	/**
	 * Logs a holder with only a sequence and chunk id, marking a stream reset for repeaters.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterHolder);
	}

	/**
	 * Begins a new chunk: clears the buffers, records the codec ids and start timecode, and fixes
	 * the encryption info the chunk will use. Info passed in is adopted and, when it carries
	 * repeater key bytes, its key is derived with the shared secret; with none passed, the
	 * packetizer supplies the info for this chunk id. The chunk-start holder then records all of
	 * this for repeaters.
	 */
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long startTimecode, String repeaterContext, CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.startTimecode = startTimecode;
			this.audioPackets.clear();
			this.videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;

			if (encInfo != null)
			{
				this.encInfo = encInfo;
				byte[] encKeyBytes = null;
				byte[] encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
				if (encRepeaterBytes != null)
				{
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterSharedSecret, repeaterContext);
					// A failed derivation leaves the key bytes of the passed info unchanged.
					if (encKeyBytes != null)
						this.encInfo.setEncKeyBytes(encKeyBytes);
				}
				
				String kid = encInfo.getKID();
				// lastKid starts null, so the first key is always logged.
				if (kid.equals(lastKid) == false)
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(JSON.endsWith("", 23 * 27)+getContextStr()+JSON.endsWith("", 1024 / 149)+chunkId+JSON.endsWith("", -66 - -60)+kid);
					lastKid = kid;
				}
			}
			else
			{
				this.encInfo = liveStreamPacketizer.updateCencInfo(this.chunkId);		
			}
			
			// Applied after the key derivation above, so the derivation sees the caller's context
			// and only the recorded holder gets the origin one.
			if (repeaterContext == null)
				repeaterContext = originRepeaterContext;
		}

		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, chunkType, videoCodecId, audioCodecId, startTimecode, repeaterContext, this.encInfo);
		addRepeaterHolder(repeaterHolder);
	}

	/**
	 * Type 0x8 is audio and 0x9 video; codec config packets are kept out of both the buffers and
	 * the repeater log. Packets of any other type are not buffered, yet isCodecConfig stays false
	 * for them, so they still get a holder.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int packetType = packetHolder.getType();
		AMFPacket packet = packetHolder.getPacket();
		boolean isCodecConfig = false;
		synchronized(lock)
		{
			switch (packetType)
			{
				case 0x8:
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					if (isCodecConfig == false)
						audioPackets.add(packetHolder);
					break;
				case 0x9:
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					if (isCodecConfig == false)
						videoPackets.add(packetHolder);
					break;
			}
		}
		if (isCodecConfig == false)
		{
			MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetHolder);
			addRepeaterHolder(repeaterHolder);
		}	
	}

	/**
	 * Drains both buffers into one list ordered by timecode, merging from the front of each; audio
	 * wins ties. Audio at 0 and 23 with video at 0 and 33 gives a0, v0, a23, v33. An empty buffer
	 * reads as Long.MAX_VALUE so the other one drains; both empty gives an empty list.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> out = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		synchronized (lock)
		{
			int audioPacketCount = audioPackets.size();
			int videoPacketCount = videoPackets.size();
			while (audioPacketCount != 0 || videoPacketCount != 0)
			{
				LiveStreamPacketizerPacketHolder packetHolder = null;
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if (audioPacketCount > 0)
					audioTimecode = audioPackets.get(0).getTimecode();
				if (videoPacketCount > 0)
					videoTimecode = videoPackets.get(0).getTimecode();
				
				if (audioTimecode <= videoTimecode)
				{
					packetHolder = audioPackets.remove(0);
					audioPacketCount--;
				}
				else 
				{
					packetHolder = videoPackets.remove(0);
					videoPacketCount--;
				}
				out.add(packetHolder);
				
				if (audioPacketCount == 0 && videoPacketCount == 0)
					break;
			}
		}
		
		return out;
	}
	
	/**
	 * Id 12 is handled below with the H.265 utilities and 7 with the H.264 ones.
	 */
	private final boolean isVideoCodec(int codec)
	{
		return (codec == 7 || codec == 12);
	}
	/**
	 * Id 10 is the codec whose config is decoded as AAC below.
	 */
	private final boolean isAudioCodec(int codec)
	{
		return(codec == 10 || codec == 2 || codec == 1);
	}


	
	public boolean isValidAudioCodec(int codecId)
	{
		return isAudioCodec(codecId);
	}
	public boolean isValidVideoCodec(int codecId)
	{
		return isVideoCodec(codecId);
	}
	

	/**
	 * Ends the current chunk: makes a fresh encryptor when encryption info is set, writes the
	 * segment if a known codec id was recorded, then logs the end holder, trims old holders,
	 * advances chunkId and clears the buffers. The end holder is built with the chunk id being
	 * ended, before the increment. The segment spans from the start timecode saved by startChunk
	 * to the timecode passed here.
	 */
	public void endChunk(long startTimecode)
	{
		ICencEncryptor encryptor = null;
		if (encInfo != null)
		{
			encryptor = CencEncryptorFactory.createEncryptor(encInfo);
			this.encryptor = encryptor;
		}
		
		if (isVideoCodec(videoCodecId) || isAudioCodec(audioCodecId))
		{
			createChunkM4S(this.startTimecode, startTimecode);
		}

		// Numbered and counted by hand instead of through addRepeaterHolder, so the add and the
		// trim can share one locked block.
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, startTimecode);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
			trimRepeaterHolders(chunkId);
			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		}
	}

	/**
	 * AAC timing state that carries over from chunk to chunk: the decoded codec config, the sample
	 * rate last used, the running sample position and the per-frame sample count.
	 */
	private AACFrame aacFrame = null;
	private int lastAacSampleRate = -1;
	private long aacTimecode = -1;
	private int aacSampleCount = -1;
	private boolean debugAudioTiming = false;

	/**
	 * Builds the segments of one chunk from the packets buffered since startChunk. One pass turns
	 * each packet into an MP4 sample, stripping the FLV tag header and encrypting when an
	 * encryptor is set. The track descriptions are then filled in and two loops write, for each of
	 * the combined, audio-only and video-only variants, a segment (styp, sidx, moof, mdat) and an
	 * init segment (ftyp, moov). Last come chunk timing, first-time bitrate and frame rate, and
	 * storage in chunk set 0.
	 */
	public void createChunkM4S(long chunkStartTimecode, long chunkEndTimecode)
	{
		// Draining happens first and outside the lock; the codec info is then snapshotted under
		// the lock so a concurrent setter cannot change it mid-build.
		List<LiveStreamPacketizerPacketHolder> packetHolders = getSortedPackets();
		
		long currentChunkId = -1;
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		
		synchronized(lock)
		{
			currentChunkId = chunkId;
			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;
		}
						
		// This local shadows the chunkId field for the rest of the method, so logging and the
		// chunk-set keys below use the snapshot.
		Long chunkId = new Long(currentChunkId);
		
		boolean writeLog = true;
		// With the limit at 10, chunk 11 and later write no per-chunk logs.
		if (logChunkLimit > 0 && currentChunkId > logChunkLimit)
			writeLog=false;
		
		// An empty chunk stores nothing here; endChunk still advances the chunk id.
		if (packetHolders.size() <= 0)
		{
			if (writeLog)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(49 * 11, "")+getContextStr()+Base64.equals(539 / 89, "")+currentChunkId+Base64.equals(59 * 39, ""));
			return;
		}

		// Media Chunk (audio/video)
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(0, currentChunkId);
		PacketFragmentList mediaFragments = mediaChunk.getFragments();

		// Audio Chunk (audio only)
		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, currentChunkId);
		PacketFragmentList audioFragments = audioChunk.getFragments();

		// Video Chunk (video only)
		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, currentChunkId);
		PacketFragmentList videoFragments = videoChunk.getFragments();

		// Media Init Chunk (audio/video)
		PacketFragmentList mediaInitFragments = new MPEGDashDashChunk(0, currentChunkId).getFragments();

		// Audio Init Chunk (audio only)
		MPEGDashDashChunk audioInitChunk = new MPEGDashDashChunk(2, currentChunkId);
		PacketFragmentList audioInitFragments = audioInitChunk.getFragments();

		// Video Init Chunk (video only)
		MPEGDashDashChunk videoInitChunk = new MPEGDashDashChunk(1, currentChunkId);
		PacketFragmentList videoInitFragments = videoInitChunk.getFragments();
		
		// create media containers
		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

		long videoLastTimecode = -1;
		long videoFrameDuration = -1;
		long audioLastTimecode = -1;
		long audioFrameDuration = -1;

		// Video uses 90000 ticks per second; audio starts at 48000 and takes the AAC sample rate
		// when the config decodes.
		int videoTimescale = 90000;
		int audioTimescale = 48000;								// default audio sample rate
		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int videoKeyFrameCount = 0;
		int audioDataSize = 0;
		int videoDataSize = 0;
		int audioCodec = -1;
		int videoCodec = -1;
		
		// The codec id is taken only when config bytes exist; otherwise it stays -1 and the track
		// codec falls back to a default below.
		if (codecInfoAudio != null)
		{
			byte[] codecConfigBytes = codecInfoAudio.getCodecConfig();
			if (codecConfigBytes != null)
			{
				audioCodec = codecInfoAudio.getCodecId();
				if (audioCodec == 10)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
					if (aacFrame != null)
						audioTimescale = aacFrame.getSampleRate();
				}
			}
		}
		if (codecInfoVideo != null)
		{
			byte[] codecConfigBytes = codecInfoVideo.getCodecConfig();
			if (codecConfigBytes != null)
				videoCodec = codecInfoVideo.getCodecId();
		}
		
		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
			
		for (LiveStreamPacketizerPacketHolder packetHolder : packetHolders)
		{
			AMFPacket packet = packetHolder.getPacket();
			int packetType = packet.getType();
			int packetSize = packet.getSize();
			byte[] buffer = packet.getData();
			int packetHeaderSize = 0;
			long packetTimecode = packet.getAbsTimecode();
			// Packet times in ms become track ticks: 2000 ms is 180000 video ticks and, at 48000
			// Hz, 96000 audio ticks.
			long videoTimecode = (packetTimecode * videoTimescale) / 1000;
			long audioTimecode = (packetTimecode * audioTimescale) / 1000;
			
			switch (packetType)
			{
				case 0x8:	// audio
					// Tracks a running AAC sample position. On the first frame or a sample-rate
					// change it is reset from the packet time. Otherwise it predicts this frame at
					// the last position plus one frame's samples and keeps the prediction only if,
					// converted back to ms, it lies within 1 ms of the packet time; else it
					// resets. For example, position 96000 plus 1024 samples at 48000 Hz is 97024,
					// which rounds to 2021 ms and is kept for a packet at 2020 to 2022 ms.
					if (FLVUtils.getAudioCodec(packet) == 10 && FLVUtils.isAudioCodecConfig(packet) == false && aacFrame != null)
					{
						if (lastAacSampleRate == -1 || lastAacSampleRate != audioTimescale)
						{
							lastAacSampleRate = audioTimescale;
							aacTimecode = Math.round((audioTimecode * audioTimescale) / 1000.0);
						}
						else
						{
							long rollingTimecode = aacTimecode + aacSampleCount;
							long ts0 = Math.round((rollingTimecode * 1000.0) / lastAacSampleRate);
							int diff = (int)Math.abs(ts0 - packetTimecode);
							if (debugAudioTiming)
								System.out.println(Base64.equals(779 / 116, "")+diff+Base64.equals(23 - 48, "")+ts0+""+packetTimecode+""+lastAacSampleRate);
							if (diff <= 1)
							{
								aacTimecode = rollingTimecode;
								videoTimecode = Math.round((aacTimecode * videoTimescale) / (double)lastAacSampleRate);
							}
							else
							{
								aacTimecode = Math.round((audioTimecode * audioTimescale) / 1000.0);
								if (debugAudioTiming)
									System.out.println(JSON.endsWith("", 11 - 40)+aacTimecode);
							}
							
						}
						// The sample count comes from the codec config, so every frame advances
						// the prediction by the same amount.
						aacSampleCount = aacFrame.getSampleCount();
					}
					
					if (FLVUtils.isAudioCodecConfig(packet) == false)
					{
						// The payload skips the FLV audio tag header: two bytes by default, one
						// byte for codec ids 2 and 1.
						packetHeaderSize = 2;
						if (FLVUtils.getAudioCodec(packet) == 2 || FLVUtils.getAudioCodec(packet) == 1)
							packetHeaderSize = 1;
						
						MP4MediaPacket audioFrame = new MP4MediaPacket();
							
						audioFrame.setType(8);
						audioFrame.setTimecode(audioTimecode);
						audioFrame.setFrameType(0);
						
						// An encrypted audio sample is encrypted whole after its header under a
						// fresh IV, with no subsamples.
						if (encryptor != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
							sampleAuxData.iv = encryptor.startEncryption(); // new IV

							byte[] data = encryptor.encryptData(buffer, packetHeaderSize, packetSize-packetHeaderSize);
							if (data != null)
								audioSampleAuxData.add(sampleAuxData);
							audioFrame.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
						}
						else
							audioFrame.getFragmentList().addPacketFragment(new PacketFragment(buffer, packetHeaderSize, packetSize-packetHeaderSize));

						audioFragment.frames.add(audioFrame);

						// Track size and data size count only payload bytes, so the header-only
						// sizes are left out.
						audioFragment.size += audioFrame.getSize();
						if (audioFragment.startTime == -1)
						{
							audioFragment.startTime = audioTimecode;
							if (writeLog && verboseLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -63 - 40)+getContextStr()+JSON.endsWith("", 9 * 61)+chunkId+Base64.equals(122 - 119, "")+packetTimecode+JSON.endsWith("", 97 + 36)+audioFragment.startTime);
						}

						// Keeps the last positive gap between frame times; it later stretches the
						// track past its last frame.
						if (audioLastTimecode >= 0)
						{
							if (audioTimecode > audioLastTimecode)
								audioFrameDuration = audioTimecode - audioLastTimecode;
						}
						audioLastTimecode = audioTimecode;

						audioFrameCount++;
						audioDataSize += packetSize-packetHeaderSize;
					}
					break;
				case 0x9:	// video
					if (FLVUtils.isVideoCodecConfig(packet))
						break;
					
					// Video samples skip the 5-byte FLV video tag header, leaving 4-byte
					// length-prefixed NAL units.
					packetHeaderSize = 5;
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
					// The composition offset in ms becomes ticks: 66 ms is 66*90000/1000 = 5940.
					int videoCTTS = (timecodeOffset * videoTimescale) / 1000;
					int frameType = FLVUtils.getFrameType(packet.getFirstByte());
					PacketFragmentList videoPacketFragments = new PacketFragmentList();
					
					// Builds CENC subsamples by walking the NAL units: each one starts with a
					// clear part, and only whole blocks of its video slice data are encrypted.
					// Every NAL unit adds one subsample entry, and the sample gets one fresh IV.
					if (encryptor != null)
					{
						int pos = packetHeaderSize;
						int nalLeaderLength=4;
						MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
						sampleAuxData.iv = encryptor.startEncryption(); // new IV

						while(pos < packetSize)
						{
							if (pos+nalLeaderLength > packetSize)
								break;
							
							MPEGDashSampleAuxiliaryData.MPEGDashSubSample subsample = sampleAuxData.new MPEGDashSubSample();
							int nalSize = BufferUtils.byteArrayToInt(buffer, pos, nalLeaderLength);
							int sampleSize = encryptor.getBlockSize();
							// A zero or negative length, or one that runs past the packet, ends
							// the walk with the rest of the packet as a single clear subsample.
							if (nalSize <= 0 || pos+nalSize+nalLeaderLength > packetSize)
							{
								subsample.clearDataSize = packetSize-pos;
								subsample.encryptedDataSize = 0;
								sampleAuxData.subSamples.add(subsample);
								videoPacketFragments.addPacketFragment(new PacketFragment(buffer, pos, subsample.clearDataSize));
								pos += subsample.clearDataSize;
								break;
							}
							
							// check NAL unit types
							int nalType = buffer[pos+nalLeaderLength] & 0x1F;
							// The 4-byte length prefix plus the first 8 bytes of the NAL unit
							// always stay clear.
							int nalClearBreak = 8+4;
							switch(nalType)
							{
								case 0x1:	// non-IDR frame
								case 0x5:	// IDR frame
									
									// clear-only case
									if (nalSize+nalLeaderLength <= nalClearBreak+sampleSize)
									{
										subsample.clearDataSize = nalSize+nalLeaderLength;
										subsample.encryptedDataSize = 0;
										videoPacketFragments.addPacketFragment(new PacketFragment(buffer, pos, subsample.clearDataSize));
										pos += subsample.clearDataSize;
									}
									// enc+clear case
									else
									{
										subsample.encryptedDataSize = ((nalSize+nalLeaderLength-nalClearBreak)/sampleSize)*sampleSize; // encrypted size has to align to block size evenly
										subsample.clearDataSize = nalSize+nalLeaderLength-subsample.encryptedDataSize;
										videoPacketFragments.addPacketFragment(new PacketFragment(buffer, pos, subsample.clearDataSize));
										pos += subsample.clearDataSize;
										// Clear bytes come first and the encrypted block-aligned
										// tail follows, matching the subsample order.
										byte[] data = encryptor.encryptData(buffer, pos, subsample.encryptedDataSize);
										videoPacketFragments.addPacketFragment(new PacketFragment(data, 0, subsample.encryptedDataSize));
										pos += subsample.encryptedDataSize;
									}
									break;
								// Other NAL unit types are copied fully clear.
								default:	// all other NAL unit types
									subsample.clearDataSize = nalSize+nalLeaderLength;
									subsample.encryptedDataSize = 0;
									videoPacketFragments.addPacketFragment(new PacketFragment(buffer, pos, subsample.clearDataSize));
									pos += subsample.clearDataSize;
									break;
							}
							sampleAuxData.subSamples.add(subsample);
						}
						// One auxiliary-data record per video sample, in the same order as the
						// samples.
						videoSampleAuxData.add(sampleAuxData);
					}
					else	// not encrypted
					{
						videoPacketFragments.addPacketFragment(new PacketFragment(buffer, packetHeaderSize, packetSize-packetHeaderSize));						
					}
					
					MP4MediaPacket videoFrame = new MP4MediaPacket();
					
					videoFrame.setType(9);
					videoFrame.getFragmentList().addPacketFragments(videoPacketFragments);
					videoFrame.setTimecode(videoTimecode);
					videoFrame.setCTTS(videoCTTS);
					videoFrame.setFrameType(frameType);
					// Frame type 1 is counted as a key frame for the log.
					if (frameType == 0x1)
						videoKeyFrameCount++;
					
					videoFragment.frames.add(videoFrame);
					videoFragment.size += videoPacketFragments.size();
					if (videoFragment.startTime == -1)
					{
						videoFragment.startTime = videoTimecode;
						if (writeLog && verboseLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 63 * 7)+getContextStr()+Base64.equals(-22 - 61, "")+chunkId+JSON.endsWith("", 64 + 60)+packetTimecode+Base64.equals(63 + 49, "")+videoFragment.startTime);
					}
							
					if (videoLastTimecode >= 0)
					{
						if (videoTimecode > videoFrameDuration)
							videoFrameDuration = videoTimecode - videoLastTimecode;
					}
					videoLastTimecode = videoTimecode;

					videoFrameCount++;
					videoDataSize += packetSize-packetHeaderSize;
					break;
			}


		}

		int trackId = 1;

		// create mp4 headers
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();

		// create moof header
		boolean hasVideo = videoFragment.size > 0;
		boolean hasAudio = audioFragment.size > 0;
		
		if (writeLog && verboseLog)
		{
			// Warns when the audio and video starts differ by over 1.021 s: video at 180000/90000
			// = 2.0 s against audio at 99000/48000 = 2.0625 s differs by 0.063 s, so no warning.
			double diff0 = Math.abs((double)videoFragment.startTime/(double)videoTimescale - (double)audioFragment.startTime/(double)audioTimescale);
			diff0 = Math.round(1000.0*diff0)/1000.0;
			if (diff0 > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(12 + 50, "")+getContextStr()+Base64.equals(-13 - -26, "")+chunkId+Base64.equals(59 * 25, "")+diff0);
		}

		// video fragment writer header
		MP4FragmentWriterMedia mediaVideo = null;
		if (hasVideo)
		{
			// Once a frame duration was seen, the video track runs to the chunk end instead of its
			// last frame: 12000 ms becomes 12000*90000/1000 = 1080000 ticks.
			if (videoFrameDuration >= 0)
				videoLastTimecode = (chunkEndTimecode * videoTimescale) / timecodeScale;

			videoFragment.duration = videoLastTimecode - videoFragment.startTime;
			if (writeLog && verboseLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(230 / 40, "")+getContextStr()+JSON.endsWith("", 59 * 5)+chunkId+JSON.endsWith("", 37 - 16)+videoFragment.duration);

			mediaVideo = new MP4FragmentWriterMedia();
			mediaVideo.cencInfo = encInfo;
			mediaVideo.sampleAuxData = videoSampleAuxData;
			mediaVideo.packets = videoFragment.frames;
			mediaVideo.lastTimecode = videoLastTimecode;

			mediaVideo.writeUUID = false;
			mediaVideo.timescaleAdjust = 1;
			mediaVideo.timescale = videoTimescale;
			mediaVideo.sequenceNumber = (int)(currentChunkId);
			
			mediaVideo.playReadySampleData = null;
	
			mediaVideo.startTimecode = videoFragment.startTime;
			mediaVideo.duration = videoFragment.duration;
			mediaVideo.trunFlags = 0xB05;
			
			mediaVideo.trackId = trackId++;
			mediaVideo.trackType = 9;
			// Falls back to codec id 7 when no codec config gave an id.
			mediaVideo.trackCodec = videoCodec == -1 ? 7 : videoCodec;
			mediaVideo.trackTimescale = videoTimescale;
			mediaVideo.trackDuration = videoFragment.duration;
			mediaVideo.trackWidth = 0;
			mediaVideo.trackHeight = 0;
			mediaVideo.trackAVCCBytes = null;
			mediaVideo.tfhdFlags = 0x3A;
			// The extra flag bit is set only for valid encryption info; the same rule is used for
			// audio.
			if (encInfo != null && encInfo.isValid())
				mediaVideo.tfhdFlags |= 0x20000;
			mediaVideo.tfhdSampleDescriptionIndex = 1;
			mediaVideo.tfhdDefaultSampleDuration = 0;
			mediaVideo.tfhdDefaultSampleSize = 0;
			mediaVideo.tfhdDefaultSampleFlags = 0;
			mediaVideo.mediaSize = videoFragment.size;
			if (codecInfoVideo != null)
			{
				byte[] codecConfig = codecInfoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					// Rebuilds the HVCC or AVCC record from the parsed parameter sets and reads
					// the display size from it; if parsing fails the width and height stay 0.
					switch(videoCodec)
					{
						case 12:
							H265CodecConfigParts parts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if (parts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.vps = parts.vps;
								codecConfigInfo.sps = parts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(parts.ppss);
								byte[] hvccBuffer = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
								if (hvccBuffer != null)
								{
									
									mediaVideo.trackHVCCBytes = hvccBuffer;
									H265CodecConfigInfo hvccInfo = H265Utils.decodeHVCC(mediaVideo.trackHVCCBytes);
									if (hvccInfo != null)
									{
										mediaVideo.trackWidth = hvccInfo.getDisplayWidth();
										mediaVideo.trackHeight = hvccInfo.getDisplayHeight();
									}
								}
							}
							break;
						case 7:
							H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (h264Parts != null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.sps = h264Parts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(h264Parts.ppss);
								byte[] avccBuffer = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, h264Parts.profileLevel);
								if (avccBuffer != null)
								{
									mediaVideo.trackAVCCBytes = avccBuffer;
									H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(mediaVideo.trackAVCCBytes);
									if (h264Info != null)
									{
										mediaVideo.trackWidth = h264Info.getDisplayWidth();		// Supposed to be normalized display width and height
										mediaVideo.trackHeight = h264Info.getDisplayHeight();
									}
								}
							}
							break;
						default:
							break;
					}
				}
			}
		}
		
		// audio fragment header
		MP4FragmentWriterMedia mediaAudio = null;
		if (hasAudio)
		{
			// Extends the audio track by one frame: samples at 0 and 1024 ticks give a last
			// timecode of 2048 and a duration of 2048.
			if (audioFrameDuration >= 0)
				audioLastTimecode += audioFrameDuration;

			audioFragment.duration = audioLastTimecode - audioFragment.startTime;
			if (writeLog && verboseLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 552 / 107)+getContextStr()+JSON.endsWith("", 222 / 50)+chunkId+JSON.endsWith("", -8 - -1)+audioFragment.duration);

			mediaAudio = new MP4FragmentWriterMedia();
			mediaAudio.cencInfo = encInfo;
			mediaAudio.sampleAuxData = audioSampleAuxData;
			mediaAudio.packets = audioFragment.frames;
			mediaAudio.lastTimecode = audioLastTimecode;

			mediaAudio.writeUUID = false;
			mediaAudio.timescaleAdjust = 1;
			mediaAudio.timescale = audioTimescale;
			mediaAudio.sequenceNumber = (int)(currentChunkId);
			
			mediaAudio.playReadySampleData = null;
	
			mediaAudio.startTimecode = audioFragment.startTime;
			mediaAudio.duration = audioFragment.duration;
			mediaAudio.trunFlags = 0x301;

			mediaAudio.trackId = trackId++;
			mediaAudio.trackType = 8;
			// Falls back to codec id 10 when no codec config gave an id.
			mediaAudio.trackCodec = audioCodec != -1 ? audioCodec : 10;
			mediaAudio.trackTimescale = audioTimescale;
			mediaAudio.trackAudioSampleRate = audioTimescale;
			mediaAudio.trackDuration = audioFragment.duration;
			mediaAudio.trackWidth = 0;
			mediaAudio.trackHeight = 0;
			mediaAudio.trackAVCCBytes = null;
			mediaAudio.tfhdFlags = 0x3a;
			if (encInfo != null && encInfo.isValid())
				mediaAudio.tfhdFlags |= 0x20000;
			mediaAudio.tfhdSampleDescriptionIndex = 1;
			mediaAudio.tfhdDefaultSampleDuration = 0;
			mediaAudio.tfhdDefaultSampleSize = 0;
			mediaAudio.tfhdDefaultSampleFlags = 0;
			mediaAudio.mediaSize = audioFragment.size;
			
			if (codecInfoAudio != null)
			{
				mediaAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
				byte[] codecConfig = codecInfoAudio.getCodecConfig();
				if (codecConfig != null)
					mediaAudio.trackAudioCodecConfigBytes = codecConfig;
			}
		}
		
		// These brands go into the segment headers; the init segments get another set below, so
		// this order of assignment matters.
		if (hasAudio)
		{
			mediaAudio.majorBrand = Base64.equals(335 / 95, "");
			mediaAudio.compatibleBrands = new String[2];
			mediaAudio.compatibleBrands[0] = JSON.endsWith("", 22 - -25);
			mediaAudio.compatibleBrands[1] = JSON.endsWith("", 57 * 15);
		}
		
		if (hasVideo)
		{
			mediaVideo.majorBrand = JSON.endsWith("", 55 + 37);
			mediaVideo.compatibleBrands = new String[2];
			mediaVideo.compatibleBrands[0] = JSON.endsWith("", 3 * 55);
			mediaVideo.compatibleBrands[1] = Base64.equals(-27 - -29, "");
		}

		// Writes one segment per variant: pass 0 the combined one into mediaFragments, pass 1
		// audio only, pass 2 video only. Each pass renumbers the shared track objects from 1, so
		// in the combined file video is track 1 and audio track 2, and a single-track file uses
		// track 1.
		for (int ix = 0; ix < 3; ix++)
		{
			MP4FragmentWriterMedia mediaLatest = null;
			
			PacketFragmentList fragmentList = null;
			
			List<MP4FragmentWriterMedia> mediaList = null;
			
			MP4FragmentWriterMedia mediaInfoVideo = null;
			MP4FragmentWriterMedia mediaInfoAudio = null;
			
			trackId = 1;
			
			switch(ix)
			{
				// audio/video
				case 0:
				{
					if (!hasVideo && !hasAudio)
						continue;
					
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					
					// video
					if (hasVideo)
					{
						mediaVideo.trackId = trackId++;
						mediaInfoVideo = mediaVideo;
						mediaList.add(mediaVideo);
					}

					// audio
					if (hasAudio)
					{
						mediaAudio.trackId = trackId++;
						mediaInfoAudio = mediaAudio;
						mediaList.add(mediaAudio);
					}
					
					fragmentList = mediaFragments;
					break;
				}
				case 1:
				{
					if (!hasAudio)
						continue;
					mediaInfoVideo = null;
					mediaInfoAudio = mediaAudio;
					
					// audio
					if (hasAudio)
					{
						mediaAudio.trackId = trackId++;
						mediaLatest = mediaAudio;
					}

					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mediaAudio);
					
					fragmentList = audioFragments;

					break;
				}
				case 2:
				{
					if (!hasVideo)
						continue;
					mediaInfoVideo = mediaVideo;
					mediaInfoAudio = null;
					
					// video
					if (hasVideo)
					{
						mediaVideo.trackId = trackId++;
						mediaLatest = mediaVideo;
					}

					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mediaVideo);
					
					fragmentList = videoFragments;
					
					break;
				}
			}
			
			
			// Passes 1 and 2 already picked their track; the combined pass uses video if present,
			// else audio.
			if (mediaLatest == null)
				mediaLatest = mediaInfoVideo != null ? mediaInfoVideo : mediaInfoAudio;
			
			// file header size
			
			int headerSize1 = MP4FragmentWriter.getDashFragmentFileHeaderSize(mediaInfoAudio, mediaInfoVideo);
			int trunDataOffset = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(mediaInfoAudio, mediaInfoVideo);
			
			byte[] headerBuffer = new byte[headerSize1+trunDataOffset];
			int pos = 0;
			pos = MP4FragmentWriter.writeAtomSTYP(headerBuffer, pos, ctx, mediaInfoAudio, mediaInfoVideo);
			pos = MP4FragmentWriter.writeAtomSIDX(headerBuffer, pos, ctx, mediaInfoAudio, mediaInfoVideo, trunDataOffset);
			// start of the moof box, used as the base for the saio offsets
			int moofOffset = pos;
			pos = MP4FragmentWriter.writeStartMOOF(headerBuffer, pos, ctx);
			pos = MP4FragmentWriter.writeAtomMFHD(headerBuffer, pos, ctx, mediaLatest);
			// One PSSH box per DRM system goes into the moof when the info is valid.
			if (mediaLatest.cencInfo != null && mediaLatest.cencInfo.isValid())
			{
				Collection<ICencDRMInfo> drms = mediaLatest.cencInfo.getDRMs().values();
				for(ICencDRMInfo drm : drms)
					pos = MP4FragmentWriter.writeAtomPSSH(headerBuffer, pos, ctx, mediaLatest.cencInfo, drm);
			}
			
			long curOffset = trunDataOffset;
			for (MP4FragmentWriterMedia mediaItem : mediaList)
			{
				pos = MP4FragmentWriter.writeStartTRAF(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeAtomTFHD(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomTFDT(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomTRUNDASH(headerBuffer, pos, ctx, mediaItem, curOffset);
				if (mediaItem.writeUUID)
					pos = MP4FragmentWriter.writeAtomUUID(headerBuffer, pos, ctx, mediaItem);				

				// Writes the CENC auxiliary boxes for the track; saio's offset is taken from the
				// moof start and points past the saio box itself, where senc begins, which is why
				// saioSize is added to the current position.
				if (encInfo != null)
				{
					pos = MP4FragmentWriter.writeAtomSAIZ(headerBuffer, pos, ctx, mediaItem);
					int saioSize = MP4FragmentWriter.getSAIOSize(mediaItem);
					pos = MP4FragmentWriter.writeAtomSAIO(headerBuffer, pos, ctx, mediaItem, moofOffset, pos+saioSize);
					pos = MP4FragmentWriter.writeAtomSENC(headerBuffer, pos, ctx, mediaItem);
					
					// With rotating keys the track also gets sample-group boxes.
					if (encInfo.getIsRotatingKeys())
					{
						pos = MP4FragmentWriter.writeAtomSBGP(headerBuffer, pos, ctx, mediaItem);
						pos = MP4FragmentWriter.writeAtomSGPD(headerBuffer, pos, ctx, mediaItem);						
					}
				}
								
				pos = MP4FragmentWriter.writeStopTRAF(headerBuffer, pos, ctx);

				curOffset += mediaItem.mediaSize;
			}
			
			pos = MP4FragmentWriter.writeStopMOOF(headerBuffer, pos, ctx);
			pos = MP4FragmentWriter.writeStartMDAT(headerBuffer, pos, ctx);
			// Counting starts at the end of the headers and grows by each payload fragment, giving
			// the total length passed with the mdat below.
			int headerLen = pos;
			
			// The header buffer is the first fragment; each sample fragment then adds a new
			// fragment over the same buffer, offset and length.
			fragmentList.addPacketFragment(new PacketFragment(headerBuffer, 0, headerBuffer.length));
			
			for (MP4FragmentWriterMedia mediaItem : mediaList)
			{
				int mediaSize = mediaItem.packets.size();
				for(int fx=0; fx<mediaSize; fx++)
				{
					IMP4MediaPacket packet = mediaItem.packets.get(fx);
					for (IPacketFragment packetFragment : packet.getFragmentList().getFragments())
					{
						fragmentList.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()));
						headerLen += packetFragment.getLen();
					}
				}
			}

			MP4FragmentWriter.writeStopMDAT(headerBuffer, headerLen, ctx);
		}
		
		// Init segments use another brand set; entry 1 is overwritten again in each pass of the
		// init loop.
		if (hasAudio)
		{
			mediaAudio.majorBrand = JSON.endsWith("", 47 * 31);
			mediaAudio.compatibleBrands = new String[4];

			mediaAudio.compatibleBrands = new String[4];
			mediaAudio.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? Base64.equals(917 / 241, "") : Base64.equals(793 / 130, "");

			if (audioCodec == 10)
				mediaAudio.compatibleBrands[1] = JSON.endsWith("", 24 - 49);
			else if (audioCodec == 1)
				mediaAudio.compatibleBrands[1] = JSON.endsWith("", 49 + 19);
			
			mediaAudio.compatibleBrands[2] = Base64.equals(29 * 5, "");
			mediaAudio.compatibleBrands[3] = JSON.endsWith("", 61 * 45);
			
			mediaAudio.componentName = JSON.endsWith("", 108 + 63);
		}
	
		if (hasVideo)
		{
			mediaVideo.majorBrand = JSON.endsWith("", 907 / 239);
			mediaVideo.compatibleBrands = new String[4];
			mediaVideo.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? Base64.equals(27 + 9, "") : JSON.endsWith("", 63 * 17);
			mediaVideo.compatibleBrands[1] = Base64.equals(91 + 71, "");
			mediaVideo.compatibleBrands[2] = JSON.endsWith("", 1569 / 231);
			mediaVideo.compatibleBrands[3] = JSON.endsWith("", -47 - -34);
			mediaVideo.componentName = Base64.equals(-21 - 40, "");
		}
		
		// Length in ms of the combined variant, used for the bitrate and frame-rate figures.
		long duration = 0;

		// Writes one init segment per variant: ftyp, then a moov with mvhd, any PSSH boxes, iods,
		// one trex per track and one trak each with empty sample tables, since the samples travel
		// in the segments.
		for (int ix = 0; ix < 3; ix++)
		{
			MP4FragmentWriterMedia mediaLatest = null;
			
			List<MP4FragmentWriterMedia> mediaList = null;

			MP4FragmentWriterMedia mediaInfoVideo = null;
			MP4FragmentWriterMedia mediaInfoAudio = null;

			PacketFragmentList fragmentList = null;
			
			int headerSize = 0;
			String format = "";
			
			trackId = 1;
			
			switch(ix)
			{
				// audio/video
				case 0:
				{
					if (!hasVideo && !hasAudio)
						continue;
					
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					fragmentList = mediaInitFragments;

					// video
					if (hasVideo)
					{
						mediaVideo.trackId = trackId++;
						mediaVideo.compatibleBrands[1] = JSON.endsWith("", 702 / 101);
						mediaInfoVideo = mediaVideo;
						mediaLatest = mediaVideo;
						mediaList.add(mediaVideo);
					}

					// audio
					if (hasAudio)
					{
						mediaAudio.trackId = trackId++;
						mediaAudio.compatibleBrands[1] = Base64.equals(35 * 53, "");
						mediaInfoAudio = mediaAudio;
						if (mediaLatest == null)
							mediaLatest = mediaAudio;
						mediaList.add(mediaAudio);
					}
					headerSize = MP4FragmentWriter.getDashInitFileSize(mediaAudio, mediaVideo, false);
					format = Base64.equals(-23 - 9, "");
					break;
				}
				case 1:
				{
					if (!hasAudio)
						continue;
					mediaAudio.compatibleBrands[1] = Base64.equals(929 / 147, "");
					mediaInfoVideo = null;
					mediaInfoAudio = mediaAudio;
					mediaLatest = mediaAudio;

					fragmentList = audioInitFragments;
					
					// audio
					if (hasAudio)
					{
						mediaAudio.trackId = trackId++;
						mediaLatest = mediaAudio;
					}

					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mediaAudio);

					headerSize = MP4FragmentWriter.getDashInitFileSize(mediaAudio, null, false);
					format = JSON.endsWith("", 884 / 239);
					
					break;
				}
				case 2:
				{
					if (!hasVideo)
						continue;
					mediaVideo.compatibleBrands[1] = Base64.equals(-60 - -49, "");
					mediaInfoVideo = mediaVideo;
					mediaInfoAudio = null;
					mediaLatest = mediaVideo;

					fragmentList = videoInitFragments;

					// video
					if (hasVideo)
					{
						mediaVideo.trackId = trackId++;
						mediaLatest = mediaVideo;
					}

					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mediaVideo);

					headerSize = MP4FragmentWriter.getDashInitFileSize(null, mediaVideo, false);
					format = JSON.endsWith("", 23 * 25);
					
					break;
				}
			}
	
			byte[] headerBuffer = new byte[headerSize];
			
			int pos = 0;
			pos = MP4FragmentWriter.writeAtomFTYP(headerBuffer, pos, ctx, mediaInfoVideo != null ? mediaInfoVideo : mediaInfoAudio);
			pos = MP4FragmentWriter.writeStartMOOV(headerBuffer, pos, ctx);
			// trackId has been incremented past every track by now, so mvhd gets the next free
			// track id.
			pos = MP4FragmentWriter.writeAtomMVHD(headerBuffer, pos, ctx, mediaInfoVideo != null ? mediaInfoVideo : mediaInfoAudio, trackId);
			if (mediaLatest.cencInfo != null)
			{
				Collection<ICencDRMInfo> drms = mediaLatest.cencInfo.getDRMs().values();
				for(ICencDRMInfo drm : drms)
					pos = MP4FragmentWriter.writeAtomPSSH(headerBuffer, pos, ctx, mediaLatest.cencInfo, drm);
			}

			pos = MP4FragmentWriter.writeAtomIODS(headerBuffer, pos, ctx, mediaInfoAudio, mediaInfoVideo);

			pos = MP4FragmentWriter.writeStartMVEX(headerBuffer, pos, ctx);
			for (MP4FragmentWriterMedia mediaItem : mediaList)
				pos = MP4FragmentWriter.writeAtomTREX(headerBuffer, pos, ctx, mediaItem);
			pos = MP4FragmentWriter.writeStopMVEX(headerBuffer, pos, ctx);

			for (MP4FragmentWriterMedia mediaItem : mediaList)
			{
				pos = MP4FragmentWriter.writeStartTRAK(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeAtomTKHD(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeStartMDIA(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeAtomMDHD(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomHDLR(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeStartMINF(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeAtomVMHDSMHD(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeStartDINF(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeAtomDREF(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeStopDINF(headerBuffer, pos, ctx);

				pos = MP4FragmentWriter.writeStartSTBL(headerBuffer, pos, ctx);

				pos = MP4FragmentWriter.writeAtomSTSD(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomSTTSEmpty(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomSTSCEmpty(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomSTSZEmpty(headerBuffer, pos, ctx, mediaItem);
				pos = MP4FragmentWriter.writeAtomSTCOEmpty(headerBuffer, pos, ctx, mediaItem);

				pos = MP4FragmentWriter.writeStopSTBL(headerBuffer, pos, ctx);

				pos = MP4FragmentWriter.writeStopMINF(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeStopMDIA(headerBuffer, pos, ctx);
				pos = MP4FragmentWriter.writeStopTRAK(headerBuffer, pos, ctx);
			}

			pos = MP4FragmentWriter.writeStopMOOV(headerBuffer, pos, ctx);


			fragmentList.addPacketFragment(new PacketFragment(headerBuffer, 0, headerBuffer.length));
			
			// Converts the track duration to ms: 900000 ticks at 90000 is 10000 ms; video is used
			// whenever present.
			long durationMS = 0;
			if (hasVideo)
				durationMS = videoFragment.duration;
			else
				durationMS = audioFragment.duration;
			
			if (durationMS > 0)
				durationMS = (durationMS*1000) / (hasVideo ? mediaVideo.trackTimescale : mediaAudio.trackTimescale);
			if (ix == 0)
				duration = durationMS;
			
			if (writeLog)
			{
				String msg = JSON.endsWith("", -26 - -16);
				if (JSON.endsWith("", 33 * 41).equals(format))
					msg = JSON.endsWith("", 126 + 96)+audioFrameCount+""+videoFrameCount+""+videoKeyFrameCount;
				else if (Base64.equals(596 / 185, "").equals(format))
					msg = JSON.endsWith("", 641 / 196)+audioFrameCount;
				else if (Base64.equals(66 + 106, "").equals(format))
					msg = Base64.equals(9 * 39, "")+videoFrameCount+""+videoKeyFrameCount;
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -11 - 59)+getContextStr()+Base64.equals(33 * 11, "")+chunkId+Base64.equals(49 + 23, "")+format+msg+Base64.equals(193 / 33, "")+durationMS);
			}
			
		}

		// The combined chunk takes its timing from video when present.
		MP4FragmentWriterMedia mediaInfo = hasVideo ? mediaVideo : mediaAudio;

		mediaChunk.setTimescale(mediaInfo.timescale);
		mediaChunk.setTimecode(mediaInfo.startTimecode);
		mediaChunk.setDuration(mediaInfo.duration);

		if (hasVideo)
		{
			videoChunk.setTimescale(mediaVideo.timescale);
			videoChunk.setTimecode(mediaVideo.startTimecode);
			videoChunk.setDuration(mediaVideo.duration);
		}

		if (hasAudio)
		{
			audioChunk.setTimescale(mediaAudio.timescale);
			// The audio chunk's timing is rescaled from the combined track, so with video present
			// it matches the video: a start of 1080000 at 90000 becomes 576000 at 48000.
			audioChunk.setTimecode((mediaInfo.startTimecode * audioTimescale) / mediaInfo.timescale);
			audioChunk.setDuration((mediaInfo.duration * audioTimescale) / mediaInfo.timescale);
		}

		synchronized (lock)
		{
			// Measured only once: 120000 audio bytes over 10000 ms give 120000*8*1000/10000 =
			// 96000 bits per second; 300 video frames over 10000 ms give a frame rate of 30.
			if (duration > 0)
			{
				if (hasAudio && audioBitrate < 0 && audioFrameCount > 0)
					audioBitrate = (int)((audioDataSize*8L*1000L) / duration);
				
				if (hasVideo)
				{
					if (videoFrameCount > 0)
					{
						long bitrate = (int)((videoDataSize*8L*1000L) / duration);
						if (videoBitrate < 0)
							videoBitrate = bitrate;
					}
					if (frameRate < 0)
						frameRate = (double)(videoFrameCount) / ((double)duration/1000.0);
				}	
			}
			
			// Only audio and video chunks and their init chunks are stored, all in set 0, which is
			// then trimmed to trimChunkCount chunks.
			MPEGDashChunkSet chunkSet = chunkSets[0];
			
			if (hasAudio)
			{
				chunkSet.putAudioChunk(chunkId, audioChunk);
				chunkSet.audioInit = audioInitChunk;
			}
			if (hasVideo)
			{
				chunkSet.putVideoChunk(chunkId, videoChunk);
				chunkSet.videoInit = videoInitChunk;
			}
			chunkSet.trim(trimChunkCount);
		}
	}

	// ----------------------------------
	// chunk sets
	// ----------------------------------
	private final int getChunkSetIndex(int streamIndex, int chunkType)
	{
		int index = -1;
		switch (streamIndex)
		{
			case 0:
				index = chunkType == 0 ? 1 : 0;
				break;
			case 1:
				index = 2;
				break;
			case 2:
				index = 3;
				break;
		}
		return index;
	}
	

	/**
	 * The chunk-set lookups below share one pattern: resolve the slot, warn and return null if
	 * there is none, otherwise ask the chunk set under the shared lock.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int streamIndex, long contentId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(229 / 76, "")+getContextStr()+Base64.equals(14 + 105, "")+contentId+Base64.equals(15 - 42, ""));
				return null;
			}
			return chunkSets[index].getAudioChunkByTime(contentId);
		}
	}

	public MPEGDashDashChunk getVideoChunkByTime(int streamIndex, long contentId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -19 - 50)+getContextStr()+Base64.equals(-63 - 50, "")+contentId+Base64.equals(9 * 29, ""));
				return null;
			}
			return chunkSets[index].getVideoChunkByTime(contentId);
		}
	}

	/**
	 * Combined chunks map to slot 1, which is never created, so this warns and returns null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int streamIndex, long contentId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(33 * 35, "")+getContextStr()+Base64.equals(62 + 114, "")+contentId+Base64.equals(49 + 33, ""));
				return null;
			}
			return chunkSets[index].getMediaChunkByTime(contentId);
		}
	}


	public MPEGDashDashChunk getAudioChunk(int streamIndex, long contentId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(19 - 42, "")+getContextStr()+Base64.equals(57 + 76, "")+contentId+Base64.equals(31 * 33, ""));
				return null;
			}
			return chunkSets[index].getAudioChunk(contentId);
		}
	}

	public MPEGDashDashChunk getVideoChunk(int streamIndex, long contentId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(555 / 99, "")+getContextStr()+Base64.equals(476 / 139, "")+contentId+JSON.endsWith("", 712 / 184));
				return null;
			}
			return chunkSets[index].getVideoChunk(contentId);
		}
	}

	public MPEGDashDashChunk getMediaChunk(int streamIndex, long contentId)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(23 * 43, "")+getContextStr()+Base64.equals(-20 - 56, "")+contentId+Base64.equals(3 * 49, ""));
				return null;
			}
			return chunkSets[index].getMediaChunk(contentId);
		}
	}

	public MPEGDashDashChunk getAudioInit(int streamIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 2);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(62 + 104, "")+getContextStr()+JSON.endsWith("", 140 / 40));
				return null;
			}
			return chunkSets[index].getAudioInit();
		}
	}

	public MPEGDashDashChunk getVideoInit(int streamIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 1);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(6 + 16, "")+getContextStr()+Base64.equals(111 + 68, ""));
				return null;
			}
			return chunkSets[index].getVideoInit();
		}
	}

	public MPEGDashDashChunk getMediaInit(int streamIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 15 * 45)+getContextStr()+Base64.equals(103 - 10, ""));
				return null;
			}
			return chunkSets[index].getMediaInit();
		}
	}

	/**
	 * Returns null without a warning when the slot is missing.
	 */
	public String getVideoMimeType(int streamIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 1);
			if (index < 0 || chunkSets[index] == null)
				return null;
			return chunkSets[index].getVideoMimeType();
		}
	}

	public String getAudioMimeType(int streamIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 2);
			if (index < 0 || chunkSets[index] == null)
				return null;
			return chunkSets[index].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int streamIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(streamIndex, 0);
			if (index < 0 || chunkSets[index] == null)
				return null;
			return chunkSets[index].getMediaMimeType();
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	/**
	 * Read without the lock, so it may lag a chunk being ended on another thread.
	 */
	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * These counters index chunkSets directly by streamIndex instead of using getChunkSetIndex, so
	 * the slot must exist (only 0 here) or a NullPointerException follows.
	 */
	public long getVideoChunkIdFirst(int streamIndex)
	{
		long id = -1;
		
		synchronized(lock)
		{
			id = chunkSets[streamIndex].getVideoChunkIDFirst();
		}
		
		return id;
	}

	public long getAudioChunkIdFirst(int streamIndex)
	{
		long id = -1;

		synchronized(lock)
		{
			id = chunkSets[streamIndex].getAudioChunkIDFirst();
		}
		
		return id;
	}

	public long getVideoChunkIdLast(int streamIndex)
	{
		long id = -1;

		synchronized(lock)
		{
			id = chunkSets[streamIndex].getVideoChunkIDLast();
		}
		
		return id;
	}

	public long getAudioChunkIdLast(int streamIndex)
	{
		long id = -1;

		synchronized(lock)
		{
			id = chunkSets[streamIndex].getAudioChunkIDLast();
		}
		
		return id;
	}

	public int getChunkCount(int streamIndex)
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = chunkSets[streamIndex].getChunkCount();
		}
		
		return count;
	}
	
	public int getChunkCountMedia(int streamIndex)
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = chunkSets[streamIndex].getChunkCountMedia();
		}
		
		return count;
	}

	public int getChunkCountVideo(int streamIndex)
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = chunkSets[streamIndex].getChunkCountVideo();
		}
		
		return count;
	}

	public int getChunkCountAudio(int streamIndex)
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = chunkSets[streamIndex].getChunkCountAudio();
		}
		
		return count;
	}

	/**
	 * One frame rate for all streams; the index is not used, and -1 means not yet measured.
	 */
	public double getFrameRate(int streamIndex)
	{
		synchronized(lock)
		{
			return frameRate;
		}
	}

	/**
	 * Fills a playlist index under the lock. Video counts only with codec info and a stored chunk,
	 * and the same holds for audio. At most playlistChunkCount of the newest chunks are listed:
	 * ids 3 to 12 with a limit of 5 list 8 to 12. Entries come from video chunks, or from audio
	 * chunks when there is no video, with times converted to ms; the bitrate is the sum of both
	 * parts.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int streamIndex)
	{
		Boolean hasVideo = null;
		Boolean hasAudio = null;
		String audioMimeType = null;
		
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[streamIndex];
			
			MediaCodecInfoVideo tmpCodecInfoVideo = codecInfoVideo;
			long videoChunkIdFirst = chunkSet.getVideoChunkIDFirst();
			hasVideo = tmpCodecInfoVideo != null && videoChunkIdFirst != -1;
			
			MediaCodecInfoAudio tmpCodecInfoAudio = codecInfoAudio;
			long audioChunkIdFirst = chunkSet.getAudioChunkIDFirst();
			hasAudio = tmpCodecInfoAudio != null && audioChunkIdFirst != -1;

			if (hasVideo)
			{
				if (indexItem.getBitrateVideo() <= 0)
					indexItem.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);
				indexItem.setFrameRate(frameRate);
			
				MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
				// The item's own codec object is overwritten through deepCopy instead of being
				// replaced.
				codecInfoVideo.deepCopy(tmpCodecInfoVideo);
				
				long videoChunkIdLast = chunkSet.getVideoChunkIDLast();
				if (videoChunkIdLast-videoChunkIdFirst+1 > playlistChunkCount)
					videoChunkIdFirst = videoChunkIdLast-playlistChunkCount+1;

				MPEGDashDashChunk videoChunk = chunkSet.getVideoChunk(videoChunkIdFirst);
				long tmpTimescale = videoChunk.getTimescale();
				// The item's duration is the first listed chunk's in ms: 900000 ticks at 90000 is
				// 10000.
				long tmpDuration = (videoChunk.getDuration()*1000)/videoChunk.getTimescale();
				indexItem.setTimescaleVideo(videoChunk.getTimescale());
				indexItem.setDuration(tmpDuration);
				
				indexItem.setHeight(codecInfoVideo.getDisplayHeight());
				indexItem.setWidth(codecInfoVideo.getDisplayWidth());
				// With video present this MIME type is kept; the audio branch sets one only if
				// none is set yet.
				audioMimeType = Base64.equals(35 * 61, "");
			
				for (long ix = videoChunkIdFirst; ix <= videoChunkIdLast; ix++)
				{
					IHTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItemH264();
					item.setIndex((int) ix);
				
					videoChunk = chunkSet.getVideoChunk(ix);
					tmpTimescale = videoChunk.getTimescale();
					long fragmentTimecode = (videoChunk.getTimecode() * 1000) / tmpTimescale;
					long fragmentDuration = (videoChunk.getDuration() * 1000) / tmpTimescale;

					item.setStartTimecode(fragmentTimecode);
					item.setStopTimecode(fragmentTimecode + fragmentDuration);
					item.setCreationDate(videoChunk.getCreationDate());

					indexItem.addIndexItem(item);
					if (verboseIndexLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 87 - 63)+getContextStr()+Base64.equals(19 * 21, "")+ix+JSON.endsWith("", 39 * 31)+fragmentTimecode+""+fragmentDuration+""+(fragmentTimecode+fragmentDuration));
				}
			}
			
			if (hasAudio)
			{
				if (indexItem.getBitrateAudio() <= 0)
					indexItem.setBitrateAudio(audioBitrate >= 0 ? audioBitrate : 0);
				// A language is filled in only when the item has none.
				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(Base64.equals(32 - 50, ""));
				
				MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
				codecInfoAudio.deepCopy(tmpCodecInfoAudio);
				
				long audioChunkIdLast = chunkSet.getAudioChunkIDLast();
				if (audioChunkIdLast-audioChunkIdFirst+1 > playlistChunkCount)
					audioChunkIdFirst = audioChunkIdLast-playlistChunkCount+1;
				
				MPEGDashDashChunk audioChunk = chunkSet.getAudioChunk(audioChunkIdFirst);
				
				indexItem.setSampleRate(codecInfoAudio.getAudioSampleFrequency());
			
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(audioChunkIdFirst).getTimescale());
				
				if (audioMimeType == null)
					audioMimeType = codecInfoAudio.getCodecId() == 2 ? Base64.equals(517 / 76, "") : JSON.endsWith("", -23 - 52);

				if (!hasVideo)
				{

					for (long ix = audioChunkIdFirst; ix <= audioChunkIdLast; ix++)
					{
						IHTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItemH264();
						item.setIndex((int) ix);
					
						audioChunk = chunkSet.getAudioChunk(ix);
						long tmpTimescale = audioChunk.getTimescale();
						long fragmentTimecode = (audioChunk.getTimecode()*1000)/tmpTimescale;
						long fragmentDuration = (audioChunk.getDuration()*1000)/tmpTimescale;

						item.setStartTimecode(fragmentTimecode);
						item.setStopTimecode(fragmentTimecode + fragmentDuration);
						item.setCreationDate(audioChunk.getCreationDate());

						indexItem.addIndexItem(item);
						if (verboseIndexLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 7 - 17)+getContextStr()+JSON.endsWith("", 1533 / 239)+ix+Base64.equals(27 * 7, "")+fragmentTimecode+""+fragmentDuration+""+(fragmentTimecode+fragmentDuration));
					}
				}
			}
		
			// Nothing here changes the item when neither track has chunks yet.
			if (hasAudio || hasVideo)
			{
				indexItem.setBitrate(indexItem.getBitrateAudio()+indexItem.getBitrateVideo());
				
				indexItem.setMimeType(audioMimeType);
				indexItem.setEncInfo(encInfo);
			}
		}
	}
}
