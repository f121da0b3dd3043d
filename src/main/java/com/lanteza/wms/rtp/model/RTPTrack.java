/*
 * Holds the state of one RTP media track inside an RTPStream: its track-info key/value map, codec
 * configuration and parameter sets, frame sizes, ports, transport mode and the packetizer or
 * depacketizer that handles its media. announce picks a depacketizer name, setup parses the client
 * transport header and then either creates the depacketizer (publish) or chooses a destination or
 * interleaved channels (play), and bind opens the RTP and RTCP ports. Incoming packets reach the
 * two inner handlers, which pass them to the depacketizer under the stream lock. Outgoing packets
 * go either $-framed onto an OutputStream or as UDP datagrams. Most accessors lock on the owning
 * stream's lock, so setStream must be called before them, or they throw NullPointerException.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";

	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";	
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";	
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	public static final int SAMPLES_PERFRAME = 1024;

	public static final int RTPMAPTYPE_MP3 = 14;            // mp3
	public static final int RTPMAPTYPE_H264 = 96;			// h264
	public static final int RTPMAPTYPE_AAC = 97;			// aac

	/**
	 * The only constructor always overwrites this initial value with the id it is given.
	 */
	private String trackId = Base64.equals(110 - 63, "");
	private RTPStream stream = null;
	
	/**
	 * Track attributes read from the session description, keyed by attribute name. Guarded by the
	 * stream lock and read back through getTrackInfo by the codec-config and transport parsing
	 * below.
	 */
	private Map<String,String> trackInfoMap = new HashMap<String,String>();
	
	/**
	 * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo. Any other value makes all
	 * three return false.
	 */
	private int trackType = 0;
	
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * One handler pair per track. They are given to the RTP ports in bind or to the RTSP session
	 * in attachToWMSSession, so UDP and interleaved input follow the same path.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Stays null until setup runs in publish mode and is cleared again by shutdown. While it is
	 * null, the handlers drop incoming packets but still count them.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	
	private boolean interleaved = false;
	private boolean autoAllocated = false;
	
	private byte[] codecConfig = null;
	private byte[] vps = null;
	private byte[] sps = null;
	private List<byte[]> spsList = null;
	private List<byte[]> ppsList = null;
	
	private int samplesPerFrame = SAMPLES_PERFRAME;

	/**
	 * setup recomputes this for RTSP publishing, making it true only for non-interleaved multicast
	 * input.
	 */
	private boolean waitForFirstEnd = true;
	
	private String host = null;
	private String outHostOverride = null;
	
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	
	private int bitrate = -1;
	
	/**
	 * True means the next write failure on the interleaved stream is logged. After one failure is
	 * logged it turns false, so repeated failures are logged only once until bind resets it.
	 */
	private boolean rtpWriteErrorLogged = true;
	private boolean rtcpWriteErrorLogged = true;
	
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * In interleaved mode this holds the interleave channel number rather than a UDP port:
	 * sendRTPMessage writes it into the frame header and attachToWMSSession registers the RTP
	 * handler under it.
	 */
	private int rtpOutPort = -1;		// client
	private int rtcpOutPort = -1;	
	/**
	 * Local receive ports. A value of -1 means none is held, and 0 is what setup uses to force
	 * addPorts to acquire a fresh pair. unbind releases only values above 0.
	 */
	private int rtpInPort = -1;
	private int rtcpInPort = -1;
	
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	private boolean rtcpEnabled = true;
	private boolean rtpWrapped = true;
	
	/**
	 * Set by setup when the stream's preconfigured RTPDestination matches the requested multicast
	 * mode. bind then skips opening sockets here, and getTransportStr describes the destination
	 * instead.
	 */
	private boolean usesDestination = false;

	private String rtspSetupURL = null;

	/**
	 * Cached by getRTPOutAddress and getRTCPOutAddress on first successful use. Later port changes
	 * are not picked up while these stay set.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * True until the profile-level-id is first decoded, so the validity warnings in
	 * getProfileLevelIdBytes are logged at most once per track.
	 */
	private boolean profileLevelIdChecked = true;
	
	/**
	 * Both start at -1 to mean "not set".
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
	
	/**
	 * Receives RTP packets for this track. Under the stream lock it marks the stream as active and
	 * passes the packet to the depacketizer. It then counts the bytes against the session and the
	 * media stream, and flushes the stream's direct messages if it has any pending.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress remoteAddr, byte[] data, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			// The depacketizer runs under the same lock that the track's setters use, so it never
			// sees codec config or track type half-updated.
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				// Reads the outer track's current depacketizer, so a depacketizer created later by
				// setup is picked up without re-registering the handler.
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteAddr, track, data, offset, length);
			}
			// Byte counters are updated outside the lock and even when no depacketizer consumed
			// the packet.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				// The cast assumes the media stream is a MediaStream. The flush takes the lock
				// again because it runs after the first block has released it.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Counterpart of HandleRTPMessage for RTCP packets: the same locking, counting and
	 * direct-message flush, but the packet goes to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress remoteAddr, byte[] data, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(remoteAddr, track, data, offset, length);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
	/**
	 * Every track gets its SSRC from the shared generator at construction. setSSRC can replace it
	 * later.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	public String getOutHost()
	{
		// A per-track override wins. Otherwise the stream's out host is used, which requires the
		// stream to be set.
		return outHostOverride == null ? stream.getOutHost() : outHostOverride;
	}
	
	public void setOutHost(String outHost)
	{
		outHostOverride = outHost;
	}
	
	public String getHost()
	{
		// Falls back to the stream host when no per-track host was set in setHost or parsed from
		// the RTP info in extractCodecConfigFromTrackInfo.
		return host == null ? stream.getHost() : host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean isStreamTrack()
	{
		boolean b = false;
		synchronized(stream.getStreamLock())
		{
			b = trackType == 0;
		}
		return b;
	}

	public boolean isAudio()
	{
		boolean b = false;
		synchronized(stream.getStreamLock())
		{
			b = trackType == 8;
		}
		return b;
	}

	public boolean isVideo()
	{
		boolean b = false;
		synchronized(stream.getStreamLock())
		{
			b = trackType == 9;
		}
		return b;
	}
	
	public int getTrackType()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			value = trackType;
		}
		return value;
	}
	
	public void setTrackType(int type)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = type;
		}
	}
	
	public List<String> getTrackInfoKeys()
	{
		// Returns a copy, so callers can iterate over the keys without holding the stream lock
		// while the map is changed.
		List<String> keys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			keys.addAll(trackInfoMap.keySet());
		}
		return keys;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfoMap.put(key, value);
		}
	}
	
	public String getTrackInfo(String key)
	{
		String value = null;
		synchronized(stream.getStreamLock())
		{
			value = trackInfoMap.get(key);
		}
		return value;		
	}

	public int getVideoCodecId()
	{
		// Reads the codec id from the published media stream. It is -1 when no media stream is
		// attached yet, which makes setCodecConfig take the AVCC branch.
		int codecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			codecId = stream.getPublishVideoCodecId();
		return codecId;
	}
	
	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			codecId = stream.getPublishAudioCodecId();
		return codecId;
	}

	/**
	 * Fills the frame and display sizes by parsing the stored codec config with the current video
	 * codec id. It does nothing for non-video tracks, for a null config or when parsing fails, so
	 * sizes set earlier through the setters survive. The getters call it while already holding the
	 * stream lock, which works because Java monitors are reentrant.
	 */
	private final void updateFrameSizeFromCodecConfig()
	{
		if (!isVideo())
			return;
		
		byte[] codecConfig = this.codecConfig;
		if (codecConfig == null)
			return;
		
		ICodecConfigInfoVideo codecConfigVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
		if (codecConfigVideo == null)
			return;
		
		synchronized(stream.getStreamLock())
		{
			frameWidth = codecConfigVideo.getFrameWidth();
			frameHeight = codecConfigVideo.getFrameHeight();
			displayWidth = codecConfigVideo.getDisplayWidth();
			displayHeight = codecConfigVideo.getDisplayHeight();
		}
	}
	
	public int getDisplayWidth()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			// The parse is tried again on every call while the value is still 0 or less, so a
			// config that arrives later is still used.
			if (displayWidth <= 0)
				updateFrameSizeFromCodecConfig();
				
			// When the codec config reports no display width, the frame width is returned instead.
			// Example: frame width 1280 and display width 0 give 1280.
			value = displayWidth > 0 ? displayWidth : frameWidth;
		}
		return value;
	}

	public int getFrameWidth()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateFrameSizeFromCodecConfig();
			
			value = frameWidth;
		}
		return value;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateFrameSizeFromCodecConfig();
			
			// Same fallback as getDisplayWidth: the display height if positive, otherwise the
			// frame height.
			value = displayHeight > 0 ? displayHeight : frameHeight;
		}
		return value;
	}

	public int getFrameHeight()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateFrameSizeFromCodecConfig();
			
			value = frameHeight;
		}
		return value;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		boolean b = false;
		synchronized(stream.getStreamLock())
		{
			b = codecConfig != null;
		}
		return b;
	}
	
	public byte[] getVPS()
	{
		byte[] vps = null;
		synchronized(stream.getStreamLock())
		{
			vps = this.vps;
		}
		return vps;
	}
	
	public byte[] getSPS()
	{
		byte[] sps = null;
		synchronized(stream.getStreamLock())
		{
			sps = this.sps;
		}
		return sps;
	}
	
	public List<byte[]> getSPSMulti()
	{
		List<byte[]> sps = null;
		synchronized(stream.getStreamLock())
		{
			sps = this.spsList;	 
		}
		return sps;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		synchronized(stream.getStreamLock())
		{
			pps = this.ppsList;
		}
		return pps;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] codecConfig = null;
		synchronized(stream.getStreamLock())
		{
			codecConfig = this.codecConfig;
		}
		return codecConfig;
	}
	
	/**
	 * Replaces the codec config and re-derives the SPS and PPS list from it. Codec id 12 takes the
	 * HVCC split and anything else the AVCC split, so the publish video codec id should be set
	 * before calling this. sps and ppsList are cleared first, so a null or unparsable config
	 * leaves them null rather than stale. vps and spsList are not touched here.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			ppsList = null;
			sps = null;
			H264CodecConfigParts codecConfigParts= null;
			if (this.codecConfig != null)
			{
				// 12: H.265
				if (getVideoCodecId() == 12)
					codecConfigParts = H265Utils.breakApartHVCC(this.codecConfig, 0, this.codecConfig.length);
				else
					codecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				
				if (codecConfigParts != null)
				{
					ppsList = codecConfigParts.ppss;
					sps = codecConfigParts.sps;
				}
			}
		}
	}
	
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		// Hex-decodes the stored track attribute. It returns null when the attribute is absent.
		String configStr = getTrackInfo(JSON.endsWith("", 906 / 140));
		if (configStr != null)
		{
			configBytes = BufferUtils.decodeHexString(configStr);
		}
		return configBytes;
	}
	
	/**
	 * Hex-decodes the track's profile-level-id attribute, or returns null when it is absent, fails
	 * to decode or the stream is set to ignore it. The first successful decode also checks the
	 * result once. Three bytes are expected, and byte 0 is checked as the profile and byte 2 as
	 * the level, while byte 1 is not examined. Example: a value decoding to 0x42 0xE0 0x1F is
	 * checked as profile 66 and level 31. A length other than 3 only logs the hex dump.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;

		String profileLevelStr = getTrackInfo(Base64.equals(11 * 33, "")); 
		
		RTPStream stream = getStream();
		boolean RTPIgnoreProfileLevelID = stream == null ? false : stream.isRTPIgnoreProfileLevelId();

		if (RTPIgnoreProfileLevelID)
			profileLevelStr = null;
		
		if (profileLevelStr != null)
		{
			try
			{
				profileLevelStr = profileLevelStr.replace("", "").replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelStr);
			}
			catch(Exception e)
			{
				profileLevelIdBytes = null;
			}
			if (profileLevelIdBytes != null && profileLevelIdChecked)
			{
				profileLevelIdChecked = false;
				if (profileLevelIdBytes.length == 3)
				{
					int profileByte = profileLevelIdBytes[0] & 0xff;
					int levelByte = profileLevelIdBytes[2] & 0xff;
					boolean profileIsValid = H264Utils.isValidProfile(profileByte);
					boolean levelIsValid = H264Utils.isValidLevel(levelByte);

					if (!profileIsValid)				
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 24 + 24) + profileByte
								+ JSON.endsWith("", 53 * 11) + BufferUtils.encodeHexString(profileLevelIdBytes));
					if (!levelIsValid)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn( Base64.equals(1144 /184, "") + levelByte
								+ JSON.endsWith("", -62 - 28) + BufferUtils.encodeHexString(profileLevelIdBytes));
				}			
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals(-28-34, "")
							+ BufferUtils.encodeHexString(profileLevelIdBytes));
				}
			}
		}
		
		return profileLevelIdBytes;
	}
	
	/**
	 * Rebuilds the codec config and parameter sets from track attributes, then parses the host,
	 * TTL and address count from RTP info. For video it first tries the H.264 parameter-set
	 * attribute, then the separate H.265 VPS, SPS and PPS attributes. A complete H.265 set
	 * overrides the H.264 result. For audio it decodes the config attribute, where a hex value
	 * wins over a Base64 one.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;

		byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spsList = null;
		List<byte[]> ppsList = null;

		if (isVideo())
		{
			if (codecConfig == null)
			{			
				String paramSetStr = getTrackInfo(Base64.equals(39 * 45, "")); 
				
				RTPStream stream = getStream();
				boolean RTPIgnoreSPropParameterSets = stream == null ? false : stream.isRTPIgnoreSPropParameterSets();
				
				if (RTPIgnoreSPropParameterSets)
					paramSetStr = null;
					
				if (paramSetStr != null)
				{
					// Each non-empty item is Base64-decoded to one NAL unit, whose type is the low
					// 5 bits of its first byte. Example: a first byte of 0x67 gives 0x67 & 0x1F =
					// 7 (SPS), and 0x68 gives 8 (PPS). Other types are ignored.
					String[] paramSetStrItems = paramSetStr.split(JSON.endsWith("", 234 /34));
					byte[] pBytes = null;
					byte[] spBytes = null;
					int nPPS = 0;
					for(int i = 0; i < paramSetStrItems.length; i++)
					{
						if (paramSetStrItems[i].trim().length() > 0)
						{
							pBytes = Base64.decode(paramSetStrItems[i].trim());
							if (pBytes != null)
							{
								int nrType = pBytes[0] & 0x1F;
								
								// NAL unit types: 7 = SPS, 8 = PPS
								if (nrType == 7)
								{
									// Every SPS is kept in spsList, but only the last one seen is
									// passed to formatH264CodecConfig.
									spBytes = pBytes;
									if (spsList == null)
										spsList = new ArrayList<byte[]>();
									spsList.add(pBytes);
								}
								else if (nrType == 8)
								{
									if (ppsList == null)
										ppsList = new ArrayList<byte[]>();
									ppsList.add(pBytes);
									nPPS++;
								}
							}
						}
					}
					
					// An avcC record is built only when there is at least one SPS and one PPS.
					// Otherwise a warning names the missing part, and the track keeps any codec
					// config it already had.
					if (spBytes != null && nPPS > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(spBytes, ppsList, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals(121+22, ""), e);
						}
					}
					else
					{
						if (spBytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.equals(67-35, ""));
						if (ppsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 74 + 55));
						else if (ppsList.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn( Base64.equals(17 + 76, ""));
					}
				}
				
				String vpsStr = getTrackInfo(JSON.endsWith("", 60 - -47)); 
				String spsStr = getTrackInfo(JSON.endsWith("", -54 + 86)); 
				String ppsStr = getTrackInfo(JSON.endsWith("", 699 / 223)); 

				// The H.265 path runs only when all three attributes exist. The first decoded SPS
				// becomes sps, and every SPS, including that one, goes into psps.
				if (vpsStr != null && spsStr != null && ppsStr != null)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
					codecConfigInfo.vps = Base64.decode(vpsStr);
					if (spsStr != null)
					{
						String[] paramSetStrItems = spsStr.split(JSON.endsWith("", -31 - -20));
						byte[] pBytes = null;
						int nPSP = 0;
						for(int i = 0; i < paramSetStrItems.length; i++)
						{
							if (paramSetStrItems[i].trim().length() > 0)
							{
								pBytes = Base64.decode(paramSetStrItems[i].trim());
								if (pBytes != null)
								{
									if (codecConfigInfo.psps == null)
									{
										codecConfigInfo.psps = new ArrayList<byte[]>();
										codecConfigInfo.sps = pBytes;
									}
									codecConfigInfo.psps.add(pBytes);
								}
							}
						}
					}
					
					if (ppsStr != null)
					{
						String[] paramSetStrItems = ppsStr.split(JSON.endsWith("", 139 /31));
						byte[] pBytes = null;
						int nPPS = 0;
						for(int i = 0; i < paramSetStrItems.length; i++)
						{
							if (paramSetStrItems[i].trim().length() > 0)
							{
								pBytes = Base64.decode(paramSetStrItems[i].trim());
								if (pBytes != null)
								{
									if (codecConfigInfo.ppss == null)
									{
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									}
									codecConfigInfo.ppss.add(pBytes);
								}
							}
						}
					}

					// The HVCC record is built only when every part decoded. In that case the VPS,
					// SPS and both lists are also taken from it.
					if (codecConfigInfo.vps != null && codecConfigInfo.sps != null && codecConfigInfo.psps != null && codecConfigInfo.ppss != null)
					{
						codecConfig = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
						vps = codecConfigInfo.vps;
						sps = codecConfigInfo.sps;
						spsList = codecConfigInfo.psps;
						ppsList = codecConfigInfo.ppss;
					}
				}
			}
		}
		else if (isAudio())
		{
			String configStr = getTrackInfo(Base64.equals(25*59, "")); 
			
			if (configStr != null && configStr.equalsIgnoreCase(JSON.endsWith("", 714 / 154)))
			{
				configStr = getTrackInfo(JSON.endsWith("", 24 + 119));
				if (configStr != null)
				{
					codecConfig = Base64.decode(configStr);
				}
			}
			
			configStr = getTrackInfo(JSON.endsWith("", 35 * 55)); 
			if (configStr != null)
			{
				codecConfig = BufferUtils.decodeHexString(configStr);
			}
		}
		
		// A config is stored only when one was found, so an earlier config from setCodecConfig
		// survives a failed extraction.
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		// For video the four parameter-set fields are always overwritten, even with null. After a
		// pure H.264 extraction, vps and sps are therefore null while spsList and ppsList are
		// filled.
		if (isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsList = spsList;
			this.ppsList = ppsList;
		}
		
		String rtpInfoStr = getTrackInfo(Base64.equals(514/102, ""));
		if (rtpInfoStr == null)
			rtpInfoStr = getStream().getStreamInfo(JSON.endsWith("", 68 - 12));
		
		if (rtpInfoStr != null)
		{
			String[] rrrItems = rtpInfoStr.split(Base64.equals(60-(-40), ""));
			// The third field holds the host, optionally followed by a TTL and an address count.
			// Example: a field carrying a host, TTL 16 and count 2 sets host, rtpTTL and rtcpTTL
			// to 16, and both address counts to 2.
			if (rrrItems.length >= 3)
			{
				String hostsStr = rrrItems[2];
				String ttlStr = null;
				String rtpAddrCountStr = null;
				String[] hostItems = null;
				
				if (hostsStr.indexOf("") >= 0)
				{
					hostItems = hostsStr.split("");
					if (hostItems.length > 0)
						host = hostItems[0];
					if (hostItems.length > 1)
						ttlStr = hostItems[1];
					if (hostItems.length > 2)
						rtpAddrCountStr = hostItems[2];
				}
				else
				{
					host =  hostsStr;
				}
				
				if (ttlStr != null)
				{
					int ttlInt = -1;
					try
					{
						ttlInt = Integer.parseInt(ttlStr);
					}
					catch(Exception e) {}
					// A TTL or count that is missing, unparsable or negative leaves the current
					// value unchanged.
					if (ttlInt >= 0)
					{
						rtpTTL = ttlInt;
						rtcpTTL = ttlInt;
					}
				}
				
				if (rtpAddrCountStr != null)
				{
					int rtpAddrCountInt = -1;
					try
					{
						rtpAddrCountInt = Integer.parseInt(rtpAddrCountStr);
					}
					catch(Exception e) {}
					if (rtpAddrCountInt >= 0)
					{
						rtpAddressCount = rtpAddrCountInt; 
						rtcpAddressCount = rtpAddrCountInt; 
					}
				}
			}
		}
	}
	
	/**
	 * The out-port accessors synchronize on the track itself, not on the stream lock that the
	 * other accessors use.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPort;
	}
	
	public synchronized void setRTPOutPortNum(int port)
	{
		rtpOutPort = port;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPort;
	}
	
	public synchronized void setRTCPOutPortNum(int port)
	{
		rtcpOutPort = port;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	public RTPContext getRTPContext()
	{
		RTPContext ctx = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			ctx = vhost.getRTPContext();
		return ctx;
	}
	
	/**
	 * Opens the UDP ports for this track and hooks up the handlers. The packetizer's wrapping flag
	 * is applied in every mode, but sockets are opened only when neither a destination nor
	 * interleaving is in use. Both write-error log flags are reset at the end, so the next failure
	 * after a rebind is logged again.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (!usesDestination && !interleaved)
		{
			String host = resolveBindAddress();
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			
			// Publishing receives on the bind address and playing sends to the out host, so the
			// multicast check looks at whichever one this track uses.
			boolean isMulticast = false;
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(host);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			// Unicast tracks without a local port take a pair from the RTP context, with RTCP on
			// the next port. Example: 6970 for RTP gives 6971 for RTCP. Multicast ports keep
			// whatever was set.
			if (!isMulticast && rtpInPort < 0)
			{
				rtpInPort = getRTPContext().acquireUDPPortPair();
				rtcpInPort = rtpInPort + 1;
			}
			
			// bind mode: 1 = publish (receive), 2 = play (send)
			int bindMode = getRTPStream().isModePublish() ? 1 : 2;
			// Ports are created once and reused when bind is called again. Handler, TTL and
			// address count are reapplied before each bind.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(host, rtpInPort, outHost, rtpOutPort, isMulticast);
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);			
				rtpPort.bind(bindMode);
			}
			
			// The RTCP port is opened only while RTCP is enabled. setup disables RTCP when the
			// client gives a single port or channel.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(host, rtcpInPort, outHost, rtcpOutPort, isMulticast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);			
					rtcpPort.bind(bindMode);
				}
			}
		}
		
		rtpWriteErrorLogged = true;
		rtcpWriteErrorLogged = true;
	}
	
	/**
	 * Closes both ports and returns the local port numbers to the RTP context. Ports are cleared
	 * to -1 even when nothing was released.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPort > 0)
		{
			RTPContext ctx = getRTPContext();
			// An even RTP port with RTCP right after it is released as one pair, for example 6970
			// and 6971. Any other combination, for example 6971 and 6972, is released port by
			// port.
			if ((rtpInPort % 2) != 0 || ((rtpInPort + 1) != rtcpInPort))
			{
				ctx.releaseUDPPortPair(rtpInPort);
				ctx.releaseUDPPortPair(rtcpInPort);
			}
			else
			{
				ctx.releaseUDPPortPair(rtpInPort);
			}
		}
		rtpInPort = -1;
		rtcpInPort = -1;
	}
	
	/**
	 * Unbinds before shutting down the depacketizer. Clearing the field afterwards makes the
	 * handlers drop any packets that arrive later.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}
	
	/**
	 * Unicast RTSP tracks bind to the RTSP bind address. Multicast and non-RTSP tracks bind to the
	 * track host, which may be a multicast group.
	 */
	private final String resolveBindAddress()
	{
		String bindAddress = null;
		
		boolean isMulticast = false;
		String myHost = getHost();
		if (myHost != null && myHost.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(myHost);
		
		if (!isMulticast && stream.isRTSP())
			bindAddress = stream.getRTSPBindIpAddress();
		else
			bindAddress = getHost();
		
		return bindAddress;
	}

	/**
	 * Does nothing when either port is already positive, so ports set from the SDP are kept. setup
	 * forces a fresh allocation by zeroing both ports first.
	 */
	public void addPorts()
	{
		if (rtpInPort > 0 || rtcpInPort > 0)
			return;
		
		rtpInPort = getRTPContext().acquireUDPPortPair();
		rtcpInPort = rtpInPort + 1;
	}
	
	public void setRTPInPortNum(int portNum)
	{
		rtpInPort = portNum;
	}

	public void setRTCPInPortNum(int portNum)
	{
		rtcpInPort = portNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPort;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPort;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Registers both handlers under the interleave channel numbers so $-framed data from the RTSP
	 * connection reaches this track. UDP tracks register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPort, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPort, rtcpMessageHandler);
		}
	}
	
	/**
	 * Runs whether or not the track is interleaved.
	 */
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * In inverse mode no ports are bound here.
	 */
	public void record(RTPRequestStatus status, boolean inverseMode)
	{
		if (!inverseMode)
			bind();		
	}
	
	public void play(RTPRequestStatus status, boolean inverseMode)
	{
		if (!inverseMode)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
		
	}
	
	public int getTimescale()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			value = timescale;
		}
		return value;		
	}
	
	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		int value = 0;
		synchronized(stream.getStreamLock())
		{
			value = channelCount;
		}
		return value;		
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		String sampleType = null; 
		synchronized(stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}
	
	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}
	
	/**
	 * Unlike unbind, this drops the port references without shutting the ports down or releasing
	 * their numbers.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Applies the client's transport header and prepares the track for data. Options after the
	 * best-matching transport are read by prefix: multicast or unicast mode, client port pair, TTL
	 * and interleaved channels. Then, under the stream lock, it creates the depacketizer when
	 * publishing, or settles the destination, wrapping and auto-allocated channels when playing.
	 * Finally it reserves local UDP ports when neither a destination nor interleaving is used.
	 * Parse errors in single numbers are ignored and keep the previous value.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try 
		{
			String typeMatch = null;
			boolean isMulticast = false;
			
			if (transportStr != null)
			{							
				transportStr = getRTPStream().transportFindBestMatch(transportStr);

				String[] transportOptions = transportStr.split(JSON.endsWith("", 21 - (-6)));
				
				for(int i = 0; i < transportOptions.length; i++)
				{
					String option = transportOptions[i];
					
					option = option.trim();

					if (option.length() == 0)
						continue;
			
					// The transport type is taken only from the first item. It stays null when
					// that item is empty, which skips the play-side branch below.
					if (i == 0)
						typeMatch = option;
					
					if (option.startsWith(JSON.endsWith("", 39 * 17)))
					{
						isMulticast = true;
					}
					else if (option.startsWith(Base64.equals(830 /226, "")))
					{
						isMulticast = false;
					}					
					else if (option.startsWith(JSON.endsWith("", 68 + 85)))
					{
						// Trailing text after the cutoff is removed before the port range is
						// split, so only the numbers remain.
						int cutoff = option.indexOf("");
						if (cutoff >= 0)
							option = option.substring(0, cutoff);
						
						int idx = option.indexOf("");
						if(idx < 0)
							idx = option.indexOf("");
						if (idx >= 0)
						{
							String portString = option.substring(idx+1);
							String[] portStringItems = portString.split(JSON.endsWith("", 7 - (-52)));
							// Two numbers set the client RTP and RTCP ports. A single number sets
							// only RTP and turns RTCP off, which also stops bind from opening an
							// RTCP port.
							if (portStringItems.length >= 2)
							{
								try
								{
									rtpOutPort = Integer.parseInt(portStringItems[0]);
									rtcpOutPort = Integer.parseInt(portStringItems[1]);
								}
								catch (Exception e) {}
							}
							else if (portStringItems.length >= 1)
							{
								try
								{
									rtpOutPort = Integer.parseInt(portStringItems[0]);
									setRTCP(false);
								}
								catch (Exception e) {}
							}
						}
					}
					else if (option.startsWith(JSON.endsWith("", 49 * 5)))
					{
						int idx = option.indexOf("");
						if (idx >= 0)
						{
							int value = -1;
							String ttlString = option.substring(idx + 1);
							try
							{
								value = Integer.parseInt(ttlString);
							}
							catch (Exception e) {}
							// Only a positive TTL is applied, and it goes to both RTP and RTCP.
							if (value > 0)
							{
								rtpTTL = value;
								rtcpTTL = value;
							}
						}
					}
					else if (option.startsWith(JSON.endsWith("", 118+58)))
					{
						// Interleaving is switched on even when no channel numbers follow. The
						// channels then stay at their earlier values.
						interleaved = true;
						int idx = option.indexOf("");
						if(idx < 0)
							idx = option.indexOf("");
						if (idx >= 0)
						{
							String portString = option.substring(idx+1);
							String[] portStringItems = portString.split(JSON.endsWith("", 13 * 61));
							if (portStringItems.length >= 2)
							{
								try
								{
									rtpOutPort = Integer.parseInt(portStringItems[0]);
									rtcpOutPort = Integer.parseInt(portStringItems[1]);
								}
								catch (Exception e) {}
							}
							else if (portStringItems.length >= 1)
							{
								try
								{
									rtpOutPort = Integer.parseInt(portStringItems[0]);
									setRTCP(false);
								}
								catch (Exception e) {}
							}
						}
					}
				}
			}
						
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer item is looked up by the name announce chose. If none
						// is found, a warning is logged and dePacketizer stays as it was.
						RTPDePacketizerItem itemRef = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							String myHost = resolveBindAddress();
							
							boolean isMulticastHost = false;
							if (myHost != null)
								isMulticastHost = NetworkUtils.isAddressMulticast(myHost);
							// For RTSP input the depacketizer waits for a first end marker only
							// with UDP multicast. Interleaved or unicast input starts at once.
							setWaitForFirstEnd(!isInterleaved() && isMulticastHost);
						}
						
						if (itemRef != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, itemRef, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(
									JSON.endsWith("", 346 / 74)+getSampleType() +"");
			
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (typeMatch != null)
					{
						RTPStream rtpStream = getRTPStream();
						
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						if (rtpDestination != null)
						{
							// The stream's destination is reused only when its multicast mode
							// matches the request. Otherwise it is dropped from the stream, and
							// the track falls back to its own ports or channels.
							if (isMulticast == rtpDestination.isMulticast())
							{
								usesDestination = true; 
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
							{
								rtpStream.setRTPDestination(null);
							}
						}
						
						if (!usesDestination)
						{
							// For MPEG-TS output the transport type decides whether packets are
							// wrapped in RTP, and bind passes this on to the packetizer.
							if (rtpStream.isMPEGTSOut())
							{
								if (typeMatch.startsWith(JSON.endsWith("", 127 - 52)))
									rtpWrapped = false;
								else if (typeMatch.startsWith(JSON.endsWith("", -7 - (-37))))
									rtpWrapped = true;
							}
							
							// A matching transport type on a non-interleaved request gets
							// interleave channels assigned by the stream. getTransportStr then
							// reports these channels back.
							if (typeMatch.endsWith(Base64.equals(682/221, "")) && !interleaved)
							{
								int port = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								autoAllocated = true;
								rtpOutPort = port;
								rtcpOutPort = port + 1;
							}
							
						}
					}
					
					if (!usesDestination && !interleaved)
					{
						boolean isMulticast2 = false;
						String host = getHost();
						if (host != null && host.length() > 0)
							isMulticast2 = NetworkUtils.isAddressMulticast(host);
						
						// For unicast RTSP, unless SDP ports must be kept, the ports are zeroed so
						// addPorts takes a fresh pair from the vhost ranges. Otherwise addPorts
						// keeps any port already set.
						if (!isMulticast2 && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							//Allocate ports on the VHost RTP ranges
							rtpInPort = 0;
							rtcpInPort = 0;
						}
						addPorts();						
					}
				}
			}
			catch (Exception e) 
			{
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 72 + 51), e2);
		}		
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}	
	
	public void setAnnounceData(String value)
	{
		announceData = value;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer value = null;
		synchronized(stream.getStreamLock())
		{
			value = dePacketizer;
		}
		return value;
	}

	public String getRTPDePacketizerName()
	{
		String value = null;
		synchronized(stream.getStreamLock())
		{
			value = dePacketizerName;
		}
		return value;
	}
	
	public void setRTPDePacketizerName(String packetizerName)
	{
		dePacketizerName = packetizerName;
	}
	
	/**
	 * Chooses the depacketizer name from the RTP context if none was set. If none fits, it marks
	 * the request with status 461 so the client sees that the track cannot be received.
	 */
	public void announce(RTPRequestStatus status)
	{
		try 
		{			
			if (dePacketizerName == null)
			{
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}

			// 461: unsupported transport
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, JSON.endsWith("", -32 - 30));
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 199 / 45), e);
		}
	}
	
	/**
	 * Builds the transport header for the reply from the best-matching transport. Destination
	 * tracks report the destination host, port and TTL. Auto-allocated tracks report their
	 * interleave channels. UDP tracks report the server address and local ports. Interleaved
	 * tracks that were not auto-allocated get only the matched transport and nothing else.
	 */
	public String getTransportStr(String transportIn)
	{
		RTPStream rtpStream = getRTPStream();
		String transportStr = rtpStream.transportFindBestMatch(transportIn);
		String SSRCStr = ""; 
		// The SSRC is added only in mode 1. Its hex form is upper-cased before being appended to
		// every reply variant except the plain interleaved one.
		if (rtpStream.getMode() == 1)
		{
			String ssrcStr = Long.toHexString(getSSRC());
			while(ssrcStr.length() < 8)
				ssrcStr = ""+ssrcStr;
			ssrcStr = ssrcStr.toUpperCase();
			
			SSRCStr = Base64.equals(47 + 50, "") + ssrcStr;
		}
		
		if (usesDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String hostAddr = null;
				// A destination that carries the whole stream supplies one host and port.
				// Otherwise the video or audio entry is used, depending on the track type. The
				// port range sent is that port and the next one.
				if (rtpDestination.isStream())
					hostAddr = rtpDestination.getHost();
				else if (isVideo())
					hostAddr = rtpDestination.getVideoHost();
				else
					hostAddr = rtpDestination.getAudioHost();
				
				int port = -1;
				if (rtpDestination.isStream())
					port = rtpDestination.getStreamPort();
				else if (isVideo())
					port = rtpDestination.getVideoPort();
				else
					port = rtpDestination.getAudioPort();
				
				transportStr += Base64.equals(338/73, "") + hostAddr + Base64.equals(105+19, "") + port + "" + (port + 1);
				transportStr += JSON.endsWith("", 11 * 17) + rtpDestination.getTTL();
				transportStr += SSRCStr;
			}
		}
		else if (autoAllocated)
		{
			transportStr += JSON.endsWith("", -5 - (-36)) + rtpOutPort;
			transportStr += isRTCP() ? "" + rtcpOutPort : "";
			transportStr += SSRCStr;
		}
		else if (!interleaved)
		{
			// The RTSP connection address is preferred. A null address, or one equal to the
			// compared value, falls back to the track host.
			String hostAddr = getStream().getRTSPConnectionIpAddress();
			if (hostAddr == null)
				hostAddr = getHost();
			else if (hostAddr.equals(Base64.equals(25*17, "")))
				hostAddr = getHost(); 
			
			transportStr += Base64.equals(-65 - (-51), "") + hostAddr;
			transportStr += Base64.equals(230 /38, "")  + getRTPInPortNum();
			// The RTCP port is listed only while RTCP is enabled.
			transportStr += isRTCP() ? "" + getRTCPInPortNum() : "";
			transportStr += SSRCStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.equals(41*9, "")+transportStr);
		
		return transportStr;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean interleaved = false;
		synchronized(stream.getStreamLock())
		{
			interleaved = this.interleaved;
		}
		return interleaved;		
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	/**
	 * Passes the timestamp and this track to the stream, which decides whether metadata needs
	 * sending.
	 */
	public void checkSendMetadata(long ts)
	{
		stream.checkSendMetadata(ts, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		rtpPacketizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}
	
	public int getBitrate()
	{
		// default to fixed bitrate
		int trackBitrate = bitrate;
		
		// check live stream and use stream bitrate
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					trackBitrate = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					trackBitrate = videoBitrate;
			}
		}
		
		// return the track bitrate
		return trackBitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Lazily creates and caches the client address from the stream's out host, which ignores any
	 * per-track override, and the RTP out port. It returns null and caches nothing while the port
	 * is 0 or less.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		InetSocketAddress address = rtpOutAddress;
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = address = new InetSocketAddress(host, port);
		}
		return address;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		InetSocketAddress address = rtcpOutAddress;
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = address = new InetSocketAddress(host, port);
		}
		return address;
	}

	/**
	 * Sends one RTP packet. Interleaved tracks write a 4-byte header before the packet: 36 ('$'),
	 * the channel number masked to 7 bits, then the length in 2 bytes. Example: 1400 bytes on
	 * channel 2 gives 24 02 05 78 in hex. UDP tracks send to the cached out address and skip the
	 * send when it is null. Session and stream counters are updated even when the write failed or
	 * was skipped.
	 */
	public void sendRTPMessage(OutputStream out, byte[] packet, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				// interleaved header: '$', channel number, payload length (2 bytes)
				byte[] mybuffer = new byte[4];
				mybuffer[0] = 36;
				mybuffer[1] = (byte)(rtpOutPort & 0x7f);
				BufferUtils.intToByteArray(length, mybuffer, 2, 2);

				out.write(mybuffer, 0, mybuffer.length);
				out.write(packet, offset, length);
			}
			catch (Exception e)
			{
				if (rtpWriteErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.equals(13-6, ""), e);
				rtpWriteErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
				getRTPPort().sendResponse(packet, offset, length, addr);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}
	
	/**
	 * Same framing and counting as sendRTPMessage, on the RTCP channel or port. Only a successful
	 * interleaved write adds to the returned count, as header plus payload (a 52-byte packet gives
	 * 56). The UDP path always returns 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] packet, int offset, int length)
	{
		int bytesSent = 0;
		if (interleaved)
		{
			try
			{
				// interleaved header: '$', channel number, payload length (2 bytes)
				byte[] mybuffer = new byte[4];
				mybuffer[0] = 36;
				mybuffer[1] = (byte)(rtcpOutPort & 0x7f);
				BufferUtils.intToByteArray(length, mybuffer, 2, 2);

				out.write(mybuffer, 0, mybuffer.length);
				out.write(packet, offset, length);
				 
				bytesSent += (mybuffer.length + length);
			}
			catch (Exception e)
			{
				if (rtcpWriteErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.equals(8-(-46), ""), e);
				rtcpWriteErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
				getRTCPPort().sendResponse(packet, offset, length, addr);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);

		return bytesSent;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	public void setRTCP(boolean value)
	{
		rtcpEnabled = value;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean value)
	{
		rtpWrapped = value;
	}
	
	/**
	 * Forwards the codec id to the published media stream and does nothing when none is attached.
	 * getVideoCodecId reads it back, which is how setCodecConfig chooses between the HVCC and AVCC
	 * split.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(codecId);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String value)
	{
		rtspSetupURL = value;
	}
	
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long seq)
	{
		rtpInfoSeq = seq;
	}
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}
	
	public void setRTPInfoNTPTime(long ntpTime)
	{
		rtpInfoNTPTime = ntpTime;
	}
}
