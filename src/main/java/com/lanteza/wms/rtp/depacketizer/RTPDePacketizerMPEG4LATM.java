/*
 * Splits RTP packets that carry MPEG-4 LATM audio into single AAC frames and writes each one to
 * the track with a time-synced timecode. On the first packet, the stream mux config in the track
 * info is parsed from hex into a StreamMuxConfig that holds an AudioSpecificConfig and a
 * GASpecificConfig, then reduced to a two-byte codec config on the track. If that fails, a default
 * StreamMuxConfig is used instead. Each later packet is cut up using the length prefixes from the
 * mux config, and each frame's timestamp advances by the samples per frame. The last timestamp is
 * kept for getAdjTimecode, and startup registers this object as the timecode provider with the
 * RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

// RTP depacketizer for MPEG-4 LATM (AAC) audio
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;

	/**
	 * Cleared after the first written frame whether or not the track had a codec config, so the
	 * config is written at most once per instance.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds -1 until a packet reaches the end of the try block in handleRTPPacket; getAdjTimecode
	 * treats -1 as no timecode yet.
	 */
	private long lastTimecode = -1;
	/**
	 * Once true it is not reset in the shown code, so loading the mux config is attempted only on
	 * the first accepted packet.
	 */
	private boolean configReady = false;
	/**
	 * Set when loading the mux config failed and a default StreamMuxConfig was substituted.
	 */
	private boolean fallbackConfig = false;
	private int frameCount = 0;
	private int subFrameCount = 0;

	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with 32 to match the 32-bit RTP timestamp field stored into it for each packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Fields read by parseGASpecificConfig; every field stays 0 when its bits are not present in
	 * the stream.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag;
		int dependsOnCoreCoder;
		int coreCoderDelay;
		int extensionFlag;
		int layerNumber;
		
		GASpecificConfig()
		{
			frameLengthFlag = 0;
			dependsOnCoreCoder = 0;
			coreCoderDelay = 0;
			extensionFlag = 0;
			layerNumber = 0;
		}
			
		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(Base64.equals(322 / 89, ""));
			buffer.append(JSON.endsWith("", 1165 / 191) + frameLengthFlag);
			buffer.append(JSON.endsWith("", 298 / 55) + dependsOnCoreCoder);
			buffer.append(JSON.endsWith("", 53 * 15) + coreCoderDelay);
			buffer.append(Base64.equals(49 * 7, "") + extensionFlag);
			buffer.append(Base64.equals(-29 - -53, "") + layerNumber);
			buffer.append("");
			return buffer.toString();
		}
		
	}
	
	/**
	 * Extension fields are filled only for object type 5, and gaConfig stays null unless the final
	 * object type is one of those in the first switch of parseAudioSpecificConfig.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType;
		int extensionAudioObjectType;
		int samplingFrequencyIndex;
		int samplingFrequency;
		int extensionSamplingFrequencyIndex;
		int extensionSamplingFrequency;
		int channelConfiguration;
		int sbrPresent;
		int extensionFlag;
		GASpecificConfig gaConfig;
		
		AudioSpecificConfig()
		{
			audioObjectType = 0;
			extensionAudioObjectType = 0;
			samplingFrequencyIndex = 0;
			samplingFrequency = 0;
			extensionSamplingFrequencyIndex = 0;
			extensionSamplingFrequency = 0;
			channelConfiguration = 0;
			sbrPresent = 0;
			extensionFlag = 0;
			gaConfig = null;
		}

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(Base64.equals(23 - 27, ""));
			buffer.append(Base64.equals(46 - 38, "") + audioObjectType);
			buffer.append(JSON.endsWith("", 37 * 41) + extensionAudioObjectType);
			buffer.append(Base64.equals(-20 + 62, "") + samplingFrequencyIndex);
			buffer.append(JSON.endsWith("", 36 - 42) + samplingFrequency);
			buffer.append(JSON.endsWith("", -42 - -12) + extensionSamplingFrequencyIndex);
			buffer.append(JSON.endsWith("", 203 / 41) + extensionSamplingFrequency);
			buffer.append(Base64.equals(-52 - 40, "") + channelConfiguration);
			buffer.append(JSON.endsWith("", 51 * 7) + sbrPresent);
			buffer.append(Base64.equals(32 - 15, "") + extensionFlag);
			buffer.append(Base64.equals(90 + 124, "") + (gaConfig == null ? Base64.equals(10 - 51, "") : gaConfig.toString()));
			buffer.append("");
			
			return buffer.toString();
		}

	}
	
	/**
	 * A default instance has payloadLengthType 0, so the fallback path in handleRTPPacket reads
	 * byte-summed length prefixes, and audioConfig is null, so getCodecConfig uses its built-in
	 * defaults.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion;
		int audioMuxVersionA;
		int otherDataLength;
		boolean allStreamsSameTimeFraming;
		int numSubFrames;
		int numPrograms;
		int payloadLengthType;
		int frameLengthBits;
		int fixedFrameLength;
		
		AudioSpecificConfig audioConfig;
		
		StreamMuxConfig()
		{
			audioMuxVersion = 0;
			audioMuxVersionA = 0;
			otherDataLength = 0;
			allStreamsSameTimeFraming = false;
			numSubFrames = 0;
			numPrograms = 0;
			payloadLengthType = 0;
			frameLengthBits = 0;
			fixedFrameLength = 0;
			
			audioConfig = null;
		}

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(JSON.endsWith("", -36 - -22));
			buffer.append(Base64.equals(46 - -48, "") + audioMuxVersion);
			buffer.append(JSON.endsWith("", 80 + 15) + audioMuxVersionA);
			buffer.append(Base64.equals(58 + 34, "") + otherDataLength);
			buffer.append(JSON.endsWith("", -52 - -22) + allStreamsSameTimeFraming);
			buffer.append(Base64.equals(43 - 26, "") + numSubFrames);
			buffer.append(Base64.equals(-35 - -31, "") + numPrograms);
			buffer.append(Base64.equals(89 + 33, "") + payloadLengthType);
			buffer.append(JSON.endsWith("", 102 + 16) + frameLengthBits);
			buffer.append(Base64.equals(21 * 55, "") + fixedFrameLength);
			buffer.append(JSON.endsWith("", 57 * 57) + (audioConfig == null ? Base64.equals(231 / 53, "") : audioConfig.toString()));
			buffer.append("");
			
			return buffer.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AudioSpecificConfig: 5 bits of object type 2 (0x10), 4 bits of sampling
		 * index split across both bytes, then 4 bits of channel config. For index 5 and 2
		 * channels, byte 0 is 0x10+2=0x12 and byte 1 is (640 cut to a byte, 0x80)+16=0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codecConfig = new byte[2];
			
			// With no parsed audio config it falls back to index 5 (the 32000 Hz entry of the
			// standard AAC table) and 2 channels.
			int samplingFrequencyIndex = (audioConfig==null)?5:audioConfig.samplingFrequencyIndex;
			int channelConfiguration = (audioConfig==null)?2:audioConfig.channelConfiguration;
			
			codecConfig[0] = 0x10;
			codecConfig[0] += (samplingFrequencyIndex >> 1);
			codecConfig[1] = 0x00;
			codecConfig[1] += (samplingFrequencyIndex << 7);
			codecConfig[1] += (channelConfiguration << 3);

			return codecConfig;
		}
		
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		super.init(rtpContext, config);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 61 * 9));
	}
		
	/**
	 * Accepts only audio tracks whose sample type, lowercased with the English locale, starts with
	 * a fixed prefix; a null sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(49 - 40, "")))
				return true;
		}
		return false;
	}

	/**
	 * The base class sees every RTCP packet first, while only packets that pass the SSRC check
	 * reach rtcpHandler, which supplies the time sync used for frame timecodes.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress peer, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(peer, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int logSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(62 - -18, "") + rtpTrack.getTrackId() + "" + length + Base64.equals(-22 - -21, "") + DebugUtils.formatBytesShort(data, offset, logSize) + "");
		}

		if (!checkRTCPSSRC(peer, rtpTrack, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(peer, rtpTrack, data, offset, length);
	}
	
	/**
	 * Reads a 2-bit count n and then n+1 bytes as a big-endian value; for example, bits 01
	 * followed by 0x01 0x2C give 0x012C = 300.
	 */
	private final int readVariableValue(BitReader bitReader)
	{
		int chunk = bitReader.getInt(2);
		int value = 0;

		for (int idxChunk = 0; idxChunk <= chunk; idxChunk++)
		{
			int byteValue = bitReader.getInt(8);
			value = (value << 8) + byteValue;
		}
		
		return value;
	}

	/**
	 * Any exception is logged and the partly filled object is returned, so the fields after the
	 * failure point stay 0.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioConfig)
	{
		GASpecificConfig gaConfig = new GASpecificConfig();
		
		try
		{
			gaConfig.frameLengthFlag = bitReader.getInt(1);
			gaConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaConfig.dependsOnCoreCoder == 1)
				gaConfig.coreCoderDelay = bitReader.getInt(14);

			gaConfig.extensionFlag = bitReader.getInt(1);

			// error detect
			if (audioConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 46 + 95));

			// The 3-bit layer number is present only for object types 6 and 20.
			if (audioConfig.audioObjectType == 6 || audioConfig.audioObjectType == 20)
				gaConfig.layerNumber = bitReader.getInt(3);
			
			if (gaConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 100 - 86));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -51 - 4), e);
		}
		
		return gaConfig;
	}
	
	/**
	 * Exceptions are logged and the partly filled config is returned, so callers always get a
	 * non-null object.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioConfig = new AudioSpecificConfig();
		
		try
		{
			audioConfig.audioObjectType = bitReader.getInt(5);
			// An object type of 31 is an escape, and the real type is 32 plus the next 6 bits; for
			// example, 31 followed by 3 gives 35.
			if (audioConfig.audioObjectType == 31)
				audioConfig.audioObjectType = 32 + bitReader.getInt(6);
			
			audioConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 15 means an explicit 24-bit frequency follows; any other index is looked up in
			// the AAC sample-rate table.
			if (audioConfig.samplingFrequencyIndex == 0x0F)
				audioConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioConfig.samplingFrequencyIndex];
			
			audioConfig.channelConfiguration = bitReader.getInt(4);
			
			// For type 5, the 5 is kept as the extension type, the extension sampling frequency is
			// read, and then the underlying object type is read with the same escape rule.
			if (audioConfig.audioObjectType == 5)
			{
				audioConfig.extensionAudioObjectType = audioConfig.audioObjectType;
				audioConfig.sbrPresent = 1;
				audioConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioConfig.extensionSamplingFrequencyIndex == 0x0F)
					audioConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioConfig.extensionSamplingFrequencyIndex];
				
				audioConfig.audioObjectType = bitReader.getInt(5);
				if (audioConfig.audioObjectType == 31)
					audioConfig.audioObjectType = 32 + bitReader.getInt(6);
			}

			switch(audioConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioConfig.gaConfig = parseGASpecificConfig(bitReader, audioConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(1341 / 239, "") + audioConfig.audioObjectType);
					break;
			}
			
			// These types only produce a warning; no further fields are parsed for them.
			switch(audioConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 214 / 67));
					break;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 44 + 91), e);
		}

		
		return audioConfig;
		
	}
	
	/**
	 * Reads the mux header bit by bit. When audioMuxVersionA is 1, nothing after it is read and
	 * the remaining fields stay 0. Exceptions are logged, and whatever was parsed up to that point
	 * is returned.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig config = new StreamMuxConfig();
		
		try
		{
			config.audioMuxVersion = bitReader.getInt(1);
			config.audioMuxVersionA = 0;
			if (config.audioMuxVersion == 1)
				config.audioMuxVersionA = bitReader.getInt(1);
			
			config.otherDataLength = 0;
			if (config.audioMuxVersionA == 0)
			{
				if (config.audioMuxVersion == 1)
					config.otherDataLength = readVariableValue(bitReader);
	
				
				config.allStreamsSameTimeFraming = (bitReader.getInt(1) == 1);
				if (!config.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(147 / 43, "") + config.allStreamsSameTimeFraming);
				
				config.numSubFrames = bitReader.getInt(6);
				
				config.numPrograms = bitReader.getInt(4);
				// Both loops use <= because the stream stores counts minus one. The break
				// statements stop after the first layer and the first program, so only the first
				// stream's config is kept.
				for(int idxProgram=0; idxProgram<=config.numPrograms; idxProgram++)
				{
					int numLayer = bitReader.getInt(3);
					
					for(int idxLayer=0; idxLayer<=numLayer; idxLayer++)
					{
						boolean sameConfig = false;
						// The first layer of the first program always carries its own config;
						// every later one reads a flag saying whether it reuses the previous
						// config.
						if (idxProgram > 0 || idxLayer > 0)
							sameConfig = (bitReader.getInt(1) == 1);

						if (!sameConfig)
						{
							// An AudioSpecificConfig is parsed only for mux version 0; with
							// version 1 it is skipped and audioConfig stays null.
							if (config.audioMuxVersion == 0)
								config.audioConfig = parseAudioSpecificConfig(bitReader);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.equals(53 - -25, ""));
						}
						
						config.payloadLengthType = bitReader.getInt(3);
						// Type 0 stores 8 bits in fixedFrameLength, and type 1 stores 9 bits in
						// frameLengthBits, which handleRTPPacket later uses directly as a byte
						// count.
						if (config.payloadLengthType == 0)
						{
							config.fixedFrameLength = bitReader.getInt(8);
						}
				        else if (config.payloadLengthType == 1)
				        {
				        	config.frameLengthBits = bitReader.getInt(9);
				        }
				        else
				        {
				        	WMSLoggerFactory.getLogger(null).warn(Base64.equals(40 - -24, "") + config.payloadLengthType);
				        }
				        
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 51 * 61) + numLayer);
							break;
						}
					}
	                
					if (config.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 88 - 84) + config.numPrograms);
						break;
					}
				}

			}

			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals(11 * 31, ""), e);
		}
		
		return config;
	}
	
	/**
	 * Returns false when the track info value is missing or is not valid hex. Otherwise it stores
	 * the parsed config in the field, sets the derived codec config on the track and returns true;
	 * the caller assigns the field flag.
	 */
	private final boolean loadStreamMuxConfig(RTPTrack rtpTrack)
	{
		boolean configReady = false;
		
		String data = rtpTrack.getTrackInfo(Base64.equals(42 + 50, ""));
		if (data != null)
		{
			byte[] bytes = BufferUtils.decodeHexString(data);
			if (bytes != null)
			{
				BitReader bitReader = new BitReader(bytes);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(627 / 99, ""), e);
					return configReady;
				}		
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 84 + 50) + streamMuxConfig.toString());
					
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());

					configReady = true;
				}
			}
		}	
		
		return configReady;
	}
	
	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig but takes explicit values; for index
	 * 3 and 1 channel it gives 0x11 and 0x88.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
		byte[] codecConfig = new byte[2];
		
		codecConfig[0] = 0x10;
		codecConfig[0] += (samplingFrequencyIndex >> 1);
		codecConfig[1] = 0x00;
		codecConfig[1] += (samplingFrequencyIndex << 7);
		codecConfig[1] += (channelConfiguration << 3);

		return codecConfig;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress peer, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(peer, rtpTrack, data, offset, length);
        
		if (debugLog)
		{
			int logSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 921 / 170) + rtpTrack.getTrackId() + "" + length + Base64.equals(-65 - -45, "") + DebugUtils.formatBytesShort(data, offset, logSize) + "");
		}

		// Receiver-report bookkeeping sees every packet, including those dropped by the SSRC check
		// just below.
		receiverReportHandler.handleRTPPacket(peer, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(peer, rtpTrack, data, offset, length))
			return;
		
		// the packet may hold one or more audio frames; the RTP timestamp gives the packet timecode
		
		length = removeRTPPadding(data, offset, length);
		
		// Sequence tracking runs on the length with padding removed.
		sequence.handleRTPPacket(rtpTrack, data, offset, length);

        // Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
        long rtpTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);	// RTP timestamp

        timestamp.set(rtpTimecode);
    	setAudioCodecId(rtpTrack, 10);
    	
    	// If parsing the track info fails, a default config is put in place so that frames can
    	// still be written.
    	if (!configReady)
    	{
    		configReady = loadStreamMuxConfig(rtpTrack);
    		if (!configReady)
    		{
    			streamMuxConfig = new StreamMuxConfig();
    			rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
    			configReady = true;
    			fallbackConfig = true;
    		}
    	}
    	
		try
		{
	    	boolean encryptFlag = ((data[offset+1] >> 7) & 1) == 1;
	    	// Starts from the 12-byte fixed header and returns the offset where the payload
	    	// begins, past any extension.
	    	int headerLength = skipRTPExtensions(data, offset, length, 12);
			
	    	if (configReady)
			{
	    		int idxPayload = 0;
	    		int dataLength = length - headerLength;
	    		
	    		int clockRate = rtpTrack.getTimescale();

				// Until rtcpHandler can map this timestamp, the packet's frames are dropped and
				// only the missing-RTCP warning check runs.
				boolean timeReady = rtcpHandler.isTimeSyncReady(rtpTrack, timestamp.get());
				if (!timeReady)
				{
					if (!timeReady)
						checkRTCPMissingWarning();
						
				}
				else if (streamMuxConfig.payloadLengthType <= 1)
	    		{
		    		do
		    		{
			    		int sizeData = 0;
			            
			            if( streamMuxConfig.payloadLengthType == 0 )
			            {
			                // variable size encoding
			                for(;;)
			                {
			                    // Each prefix byte is added to the frame size and the loop
			                    // continues while it is 255. For example, 0xFF 0x2D gives
			                    // 255+45=300 bytes and moves idxPayload past both bytes. The loop
			                    // also stops once the size passes the bytes left or no bytes
			                    // remain.
			                    int tmpSizeData = data[offset+headerLength+idxPayload] & 0xFF;
			                	sizeData += tmpSizeData;
			                    idxPayload++;
								dataLength--;
			                    if (tmpSizeData != 255 || sizeData > dataLength || dataLength <= 0)
			                        break;
			                }
			            }
			            else if( streamMuxConfig.payloadLengthType == 1 )
			            {
			                // fixed size encoding
			                sizeData = streamMuxConfig.frameLengthBits;
			            }
			            
			            // A zero size or a frame longer than the bytes left ends processing of the
			            // rest of this packet.
			            if (sizeData == 0 || sizeData > dataLength)
					    {
					        WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -19 - 51) + sizeData + "" + dataLength);
					        break;
					    }
							
						// The timecode comes from the current per-frame timestamp, so each
						// subframe in a packet gets its own time.
						long audioTc = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), clockRate);
						if (sendCodecConfig)
						{
							byte[] codecConfig = rtpTrack.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 824 / 209) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 118 + 96) + aacFrame.toString());	
								}

								// The codec config is written with the first frame's timecode,
								// before that frame's data.
								RTPUtils.writeCodecConfig(rtpTrack, audioTc, codecConfig); 

							}

							sendCodecConfig = false;
						}
						
						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);
						rtpPacket.setFrameType(15);
						rtpPacket.setTimecode(timestamp.get());
						// The fragment covers only this frame's bytes, starting just after its
						// length prefix.
						rtpPacket.addFragment(new PacketFragment(data, offset+headerLength+idxPayload, sizeData));
						if (debugLog)
						{
							rtpPacket.setDebugLog(true);
						}
						
						rtpPacket.write(rtpTrack, audioTc);
						
			            // Moves the timestamp forward by one frame's worth of samples for the next
			            // subframe; for example, with 1024 samples per frame the second frame is
			            // stamped 1024 ticks after the first.
			            timestamp.setAbs(timestamp.get() + rtpTrack.getSamplesPerFrame());
			            
						idxPayload += sizeData;
						dataLength -= sizeData;
		    		}
		    		while (dataLength > 0);
	    		}
			}

			// Because the timestamp was advanced after each frame, this holds the time just past
			// the last frame that was written.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Exceptions from a malformed payload, such as reading past the array, are logged and
			// the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 427 / 82), e);
		}

	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Registering this object as the timecode provider lets the RTCP event handler call
		// getAdjTimecode.
		timecodeHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
			
	}

	/**
	 * Returns -1 until a packet has been handled and time sync is ready for the last timestamp;
	 * otherwise it converts that timestamp using the track's timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		
		if (lastTimecode != -1)
		{
			// adjust to current time
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
			
		return adjTimecode;		
	}
	


}
