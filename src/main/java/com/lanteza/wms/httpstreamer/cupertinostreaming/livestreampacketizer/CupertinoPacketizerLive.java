/*
 * A caller starts each TS segment with getTSHeader, which writes the PAT and PMT and fixes the
 * segment's codec ids. It then converts frames with videoPacketToTS, audioPacketsToTS and
 * dataPacketsToTS. All of these write through the single pidContext, so continuity counters run on
 * across calls until resetCounters. Codec configuration comes either from getTSHeader's codec
 * infos or in-band as config packets, and is reused later: parameter sets go before key frames,
 * and the AAC settings build every ADTS header. The ...ToAAC, ...ToMP3 and ...ToAC3 methods return
 * the same payloads with no PES or TS wrapping.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns FLV-style media packets (AMFPacket: H.264/H.265 video, AAC/MP3/AC-3 audio, ID3 data) into
 * HLS segment bytes: MPEG-2 transport stream (PAT, PMT, PES in 188-byte packets) or packed audio
 * (ADTS/MP3/AC-3 frames with ID3 tags). Keeps the codec configuration (SPS/PPS, AudioSpecificConfig)
 * and the continuity counters between calls. With a sample encryptor set, H.264 slices and audio frames
 * are SAMPLE-AES encrypted and signalled in the PMT.
 */
public class CupertinoPacketizerLive
{
	private static final Class<CupertinoPacketizerLive> CLASS = CupertinoPacketizerLive.class;

	public static final int VIDEOCODEC_H264 = 7;
	public static final int VIDEOCODEC_H265 = 12;
	public static final int AUDIOCODEC_AC3 = 1;
	public static final int AUDIOCODEC_MP3 = 2;
	public static final int AUDIOCODEC_MP3_8K = 14;
	public static final int AUDIOCODEC_AAC = 10;

	/**
	 * Continuity state shared by the PAT, PMT, video, audio and data writers alike. Once an
	 * encryptor is set, it also holds that encryptor's setup for the PMT PID.
	 */
	private CupertinoTransportStreamPIDContext pidContext = new CupertinoTransportStreamPIDContext();

	/**
	 * Default PIDs. The PMT lists whatever values are current when getTSHeader runs, so the
	 * setters must be called before it.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	/**
	 * Both are -1 until known. getTSHeader sets them, or, while they are still negative, the first
	 * video or audio packet does. Only H.264 or H.265 counts as video, and that decides which PID
	 * carries the PCR.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean alwaysSendZeroPacketLen = false;
	private boolean forceH264BaselineProfile = false;
	/**
	 * AAC object type that overrides the parsed or default one in ADTS headers and in a rebuilt
	 * AudioSpecificConfig. A value of 0 or less means no override.
	 */
	private int forceAACProfile = -1;
	private boolean enableDataEvents = false;
	private long timecodeOffset90 = 0;

	private ICupertinoEncryptor encryptor = null;

	// video codec configuration (parameter sets without start codes)
	private int nalUnitLen = 4;
	/**
	 * NAL units from the last decoder configuration record that yielded any; nalUnitLen is the
	 * size in bytes of the length prefix before each NAL in frame data. The list is replaced as a
	 * whole, never merged.
	 */
	private List<byte[]> videoParameterSets = new ArrayList<byte[]>();

	// AAC configuration
	private int aacObjectType = 2;
	/**
	 * Index 4 is 44.1 kHz in the AAC sampling-frequency table. Together with aacObjectType and
	 * aacChannels, these defaults fill ADTS headers until a config is parsed.
	 */
	private int aacSampleRateIndex = 4;
	private int aacChannels = 2;
	/**
	 * The raw AudioSpecificConfig bytes as received. The SAMPLE-AES audio setup descriptor prefers
	 * these over a config rebuilt from the fields.
	 */
	private byte[] aacConfig = null;
	/**
	 * Only parseAudioSpecificConfig sets this. Once it is true, getTSHeader stops reading AAC
	 * settings from codec infos, so an in-band config wins over later codec infos.
	 */
	private boolean aacConfigKnown = false;

	public CupertinoPacketizerLive()
	{
	}

	// -------------------------------------------------------------------------------------------
	// settings

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setECMPID(int ecmPID)
	{
		this.ecmPID = ecmPID;
	}


	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * An offset (90kHz) added to every PTS/DTS/PCR written.
	 */
	public void setTimecodeOffset90(long timecodeOffset90)
	{
		this.timecodeOffset90 = timecodeOffset90;
	}

	/**
	 * The encryptor's setup on the PMT PID is done here. Passing null only clears the field.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		if (encryptor != null)
			encryptor.setupPIDContextForEncryption(pidContext, CupertinoTransportStreamUtils.PMT_PID);
	}


	/**
	 * Resets the shared pidContext that every packet writer in this class uses.
	 */
	public void resetCounters()
	{
		pidContext.reset();
	}

	private boolean hasVideo()
	{
		// Decides on codec id alone. An audio-only segment (video id -1) therefore puts the PCR on
		// the audio PID.
		return videoCodecId == VIDEOCODEC_H264 || videoCodecId == VIDEOCODEC_H265;
	}

	private int getPCRPID()
	{
		return hasVideo() ? videoPID : audioPID;
	}

	private boolean isSampleEncrypting()
	{
		return encryptor != null && encryptor.isSampleEncryptor();
	}

	// -------------------------------------------------------------------------------------------
	// PAT / PMT

	private int audioStreamType(int codecId)
	{
		// Sample-encrypted AAC and AC-3 get SAMPLE-AES stream types. MP3, and any id not listed,
		// falls to MPEG-1 audio and is never marked as encrypted.
		boolean enc = isSampleEncrypting();
		switch (codecId)
		{
			case AUDIOCODEC_AAC:
				return enc ? CupertinoTransportStreamUtils.STREAMTYPE_AAC_SAMPLEAES : CupertinoTransportStreamUtils.STREAMTYPE_AAC_ADTS;
			case AUDIOCODEC_AC3:
				return enc ? CupertinoTransportStreamUtils.STREAMTYPE_AC3_SAMPLEAES : CupertinoTransportStreamUtils.STREAMTYPE_AC3;
			case AUDIOCODEC_MP3:
			case AUDIOCODEC_MP3_8K:
			default:
				return CupertinoTransportStreamUtils.STREAMTYPE_MPEG1_AUDIO;
		}
	}

	private static void writeESInfo(ByteArrayOutputStream body, int streamType, int pid, byte[] descriptors)
	{
		// Writes one PMT elementary-stream entry: stream_type, then a 13-bit PID under three set
		// reserved bits, then a 12-bit ES_info_length under four set reserved bits. For PID 257
		// with no descriptors, the four bytes after stream_type are E1 01 F0 00.
		int len = descriptors == null ? 0 : descriptors.length;
		body.write(streamType);
		body.write(0xE0 | ((pid >> 8) & 0x1F));
		body.write(pid & 0xFF);
		body.write(0xF0 | ((len >> 8) & 0x0F));
		body.write(len & 0xFF);
		if (len > 0)
			body.write(descriptors, 0, len);
	}

	private static byte[] ascii(String str)
	{
		// ISO-8859-1 maps each character to exactly one byte, so a four-character code always
		// yields four bytes.
		return str.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the PAT and PMT packets that start a TS segment and records the segment's codecs
	 * (videoCodecId/audioCodecId -1 when absent). Codec configuration found in the codec infos is kept.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		// Stored so that later frames and getECMPESBytes use this segment's codecs. Passing -1 for
		// video moves the PCR to the audio PID.
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		// The argument is adopted only if it does sample encryption and no encryptor is held yet;
		// a held encryptor is never replaced here.
		if (encryptor != null && encryptor.isSampleEncryptor() && this.encryptor == null)
			setEncryptor(encryptor);

		// Video config is parsed only while no parameter sets are held. The first successful
		// config stays until an in-band config packet replaces it.
		if (videoCodecInfo != null && videoCodecInfo.getCodecConfig() != null && videoParameterSets.isEmpty())
		{
			byte[] config = videoCodecInfo.getCodecConfig();
			parseVideoConfig(videoCodecId, config, 0, config.length);
		}
		if (audioCodecInfo != null && !aacConfigKnown)
		{
			byte[] config = audioCodecInfo.getCodecConfig();
			if (audioCodecId == AUDIOCODEC_AAC && config != null && config.length >= 2)
				parseAudioSpecificConfig(config, 0, config.length);
			else if (audioCodecId == AUDIOCODEC_AAC)
			{
				if (audioCodecInfo.getAudioObjectType() > 0)
					aacObjectType = audioCodecInfo.getAudioObjectType();
				if (audioCodecInfo.getAudioSampleFrequency() > 0)
					aacSampleRateIndex = CupertinoTransportStreamUtils.sampleRateToIndex(audioCodecInfo.getAudioSampleFrequency());
				if (audioCodecInfo.getAudioChannels() > 0)
					aacChannels = audioCodecInfo.getAudioChannels();
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PAT goes out before the PMT, and both advance the counters in pidContext.
		CupertinoTransportStreamUtils.writeSectionPacket(out, pidContext, CupertinoTransportStreamUtils.PAT_PID, CupertinoTransportStreamUtils.buildPAT(CupertinoTransportStreamUtils.PMT_PID));

		int pcrPID = getPCRPID();
		ByteArrayOutputStream programInfo = new ByteArrayOutputStream();
		if (enableDataEvents)
		{
			// metadata_pointer_descriptor: ID3 timed metadata of this program
			programInfo.write(0x25);
			// This length byte counts the 15 bytes that follow it; the last of them is this
			// program's number.
			programInfo.write(15);
			programInfo.write(0xFF);
			programInfo.write(0xFF);
			programInfo.write(ascii("ID3 "), 0, 4);
			programInfo.write(0xFF);
			programInfo.write(ascii("ID3 "), 0, 4);
			programInfo.write(0x00);
			programInfo.write(0x1F);
			programInfo.write(0x00);
			programInfo.write(CupertinoTransportStreamUtils.PROGRAM_NUMBER);
		}
		// The held encryptor wins. Otherwise the argument is used, even one that is not a sample
		// encryptor and so was not stored, and it still adds its descriptor to this PMT.
		ICupertinoEncryptor enc = this.encryptor != null ? this.encryptor : encryptor;
		if (enc != null)
		{
			byte[] encDescriptor = enc.getPMTDescriptorForEncryption(CupertinoTransportStreamUtils.PMT_PID, pcrPID, CupertinoTransportStreamUtils.TS_PACKET_SIZE);
			if (encDescriptor != null)
				programInfo.write(encDescriptor, 0, encDescriptor.length);
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] programInfoBytes = programInfo.toByteArray();
		// The PMT body opens with the PCR PID and program_info_length, laid out like the PID and
		// length fields in writeESInfo.
		body.write(0xE0 | ((pcrPID >> 8) & 0x1F));
		body.write(pcrPID & 0xFF);
		body.write(0xF0 | ((programInfoBytes.length >> 8) & 0x0F));
		body.write(programInfoBytes.length & 0xFF);
		body.write(programInfoBytes, 0, programInfoBytes.length);

		if (hasVideo())
		{
			int streamType = videoCodecId == VIDEOCODEC_H265 ? CupertinoTransportStreamUtils.STREAMTYPE_H265 : CupertinoTransportStreamUtils.STREAMTYPE_H264;
			byte[] descriptors = null;
			// Only H.264 is signalled as sample-encrypted. H.265 keeps its clear stream type,
			// which matches videoPacketToTS: it encrypts H.264 slices only.
			if (isSampleEncrypting() && videoCodecId == VIDEOCODEC_H264)
			{
				streamType = CupertinoTransportStreamUtils.STREAMTYPE_H264_SAMPLEAES;
				descriptors = new byte[]{0x0F, 4, 'z', 'a', 'v', 'c'};
			}
			writeESInfo(body, streamType, videoPID, descriptors);
		}
		if (audioCodecId >= 0)
		{
			byte[] descriptors = null;
			// MP3 gets no encryption descriptors, even when sample encrypting.
			if (isSampleEncrypting() && (audioCodecId == AUDIOCODEC_AAC || audioCodecId == AUDIOCODEC_AC3))
				descriptors = buildAudioSampleAESDescriptors(audioCodecId);
			writeESInfo(body, audioStreamType(audioCodecId), audioPID, descriptors);
		}
		if (enableDataEvents)
		{
			// metadata_descriptor: ID3 in PES
			byte[] descriptors = new byte[]{0x26, 13, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00, 0x0F};
			// The length byte 13 counts the array bytes that follow it.
			writeESInfo(body, CupertinoTransportStreamUtils.STREAMTYPE_METADATA_PES, dataPID, descriptors);
		}

		// Table id 0x02 marks the section as a PMT.
		byte[] pmt = CupertinoTransportStreamUtils.buildSection(0x02, CupertinoTransportStreamUtils.PROGRAM_NUMBER, body.toByteArray());
		CupertinoTransportStreamUtils.writeSectionPacket(out, pidContext, CupertinoTransportStreamUtils.PMT_PID, pmt);
		return out.toByteArray();
	}

	private byte[] buildAudioSampleAESDescriptors(int codecId)
	{
		// Builds two descriptors: one with tag 0x0F and the four-character code 'aacd' or 'ac3d',
		// then one with tag 0x05 and 'apad' followed by a setup block. For AC-3 the config is
		// empty, so the setup is 8 bytes and its length byte is 12. For AAC with a 2-byte config,
		// those are 10 and 14.
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		byte[] fourCC = ascii(codecId == AUDIOCODEC_AAC ? "aacd" : "ac3d");
		d.write(0x0F);
		d.write(4);
		d.write(fourCC, 0, 4);

		// registration_descriptor 'apad' with the audio setup information
		byte[] config = codecId == AUDIOCODEC_AAC ? (aacConfig != null ? aacConfig : buildAudioSpecificConfig()) : new byte[0];
		ByteArrayOutputStream setup = new ByteArrayOutputStream();
		setup.write(ascii(codecId == AUDIOCODEC_AAC ? "zaac" : "zac3"), 0, 4);
		setup.write(0);
		setup.write(0);
		setup.write(1);
		setup.write(config.length);
		setup.write(config, 0, config.length);
		byte[] setupBytes = setup.toByteArray();
		d.write(0x05);
		d.write(4 + setupBytes.length);
		d.write(ascii("apad"), 0, 4);
		d.write(setupBytes, 0, setupBytes.length);
		return d.toByteArray();
	}

	// -------------------------------------------------------------------------------------------
	// codec configuration

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Needs the 5-byte FLV video header plus at least one config byte. The record starts at
		// offset 5, after the frame/codec byte, the packet type and the 3-byte composition time.
		if (packet == null || packet.getSize() < 6)
			return;
		byte[] data = packet.getData();
		int codec = data[0] & 0x0F;
		if (videoCodecId < 0 && (codec == VIDEOCODEC_H264 || codec == VIDEOCODEC_H265))
			videoCodecId = codec;
		parseVideoConfig(codec, data, 5, packet.getSize() - 5);
	}

	private void parseVideoConfig(int codec, byte[] data, int offset, int len)
	{
		// Reads a decoder configuration record from data[offset, offset+len); any codec other than
		// H.265 is read as AVC. A truncated entry ends its loop early, and what was read before it
		// still counts. An exception is logged and leaves the parameter sets unchanged.
		try
		{
			List<byte[]> sets = new ArrayList<byte[]>();
			int end = offset + len;
			if (codec == VIDEOCODEC_H265)
			{
				// HEVCDecoderConfigurationRecord
				if (len < 23)
					return;
				// lengthSizeMinusOne sits in the low two bits of byte 21. A value of 3 means
				// frames use 4-byte NAL length prefixes.
				nalUnitLen = (data[offset + 21] & 0x03) + 1;
				int numArrays = data[offset + 22] & 0xFF;
				int p = offset + 23;
				// Each array is one type byte and a 2-byte NAL count, followed by a 2-byte length
				// and the bytes of each NAL. Every NAL type is kept.
				for (int i = 0; i < numArrays && p + 3 <= end; i++)
				{
					int numNalus = ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
					p += 3;
					for (int j = 0; j < numNalus && p + 2 <= end; j++)
					{
						int nalLen = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
						p += 2;
						if (p + nalLen > end)
							break;
						byte[] nal = new byte[nalLen];
						System.arraycopy(data, p, nal, 0, nalLen);
						sets.add(nal);
						p += nalLen;
					}
				}
			}
			else
			{
				// AVCDecoderConfigurationRecord
				if (len < 7)
					return;
				// The low two bits of byte 4 are lengthSizeMinusOne, and the low five bits of byte
				// 5 give the SPS count.
				nalUnitLen = (data[offset + 4] & 0x03) + 1;
				int p = offset + 5;
				int numSPS = data[p++] & 0x1F;
				for (int i = 0; i < numSPS && p + 2 <= end; i++)
				{
					int l = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
					p += 2;
					if (p + l > end)
						break;
					byte[] sps = new byte[l];
					System.arraycopy(data, p, sps, 0, l);
					// Overwrites profile_idc (byte 1, just after the NAL header) with 66 and sets
					// constraint_set1_flag in byte 2. Only the stored SPS copy changes.
					if (forceH264BaselineProfile && sps.length > 2)
					{
						sps[1] = 66;
						sps[2] = (byte)(sps[2] | 0x40);
					}
					sets.add(sps);
					p += l;
				}
				// The PPS count byte is read only if bytes remain after the SPS list.
				if (p < end)
				{
					int numPPS = data[p++] & 0xFF;
					for (int i = 0; i < numPPS && p + 2 <= end; i++)
					{
						int l = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
						p += 2;
						if (p + l > end)
							break;
						byte[] pps = new byte[l];
						System.arraycopy(data, p, pps, 0, l);
						sets.add(pps);
						p += l;
					}
				}
			}
			// An empty result keeps the previous sets, so an unparseable record does not wipe the
			// working ones. nalUnitLen, however, has already been updated.
			if (!sets.isEmpty())
				videoParameterSets = sets;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("CupertinoPacketizerLive.parseVideoConfig: " + e.toString());
		}
	}

	private void parseAudioSpecificConfig(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		// The bit layout is 5 bits object type, 4 bits frequency index and 4 bits channel config.
		// For example, 0x12 0x10 gives object type 2, index 4 and 2 channels. A zero object type
		// or channel count, or an index past the table, keeps the old value, but the raw bytes are
		// stored and aacConfigKnown is set anyway.
		int objectType = (data[offset] & 0xFF) >> 3;
		int freqIndex = ((data[offset] & 0x07) << 1) | ((data[offset + 1] & 0xFF) >> 7);
		int channels = ((data[offset + 1] & 0xFF) >> 3) & 0x0F;
		if (objectType > 0)
			aacObjectType = objectType;
		if (freqIndex < CupertinoTransportStreamUtils.AAC_SAMPLE_RATES.length)
			aacSampleRateIndex = freqIndex;
		if (channels > 0)
			aacChannels = channels;
		aacConfig = new byte[len];
		System.arraycopy(data, offset, aacConfig, 0, len);
		aacConfigKnown = true;
	}

	private byte[] buildAudioSpecificConfig()
	{
		int objectType = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		// Inverse of the first two bytes read by parseAudioSpecificConfig: object type 2, index 4
		// and 2 channels give 0x12 0x10.
		return new byte[]{(byte)((objectType << 3) | (aacSampleRateIndex >> 1)), (byte)(((aacSampleRateIndex & 1) << 7) | (aacChannels << 3))};
	}

	// -------------------------------------------------------------------------------------------
	// video

	private static int nalType(int codecId, byte firstByte)
	{
		// H.265 keeps the NAL type in bits 1 to 6 of the first header byte; H.264 keeps it in the
		// low five bits.
		if (codecId == VIDEOCODEC_H265)
			return (firstByte >> 1) & 0x3F;
		return firstByte & 0x1F;
	}

	/**
	 * One video frame as a PES in TS packets on the video PID (PCR and random-access flag on key frames).
	 * Codec configuration packets update the parameter sets and return null.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() < 5)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		int frameType = (data[0] >> 4) & 0x0F;
		int codec = data[0] & 0x0F;
		if (codec != VIDEOCODEC_H264 && codec != VIDEOCODEC_H265)
			return null;
		if (videoCodecId < 0)
			videoCodecId = codec;
		// Packet type 0 is a sequence header. Its record replaces the parameter sets, and the
		// packet produces no output.
		if (data[1] == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}

		// The composition time is a 24-bit signed value in milliseconds. 0xFFFFFF sign-extends to
		// -1, so pts = dts - 90; a value of 40 gives pts = dts + 3600.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		// A frame is key if its FLV frame type is 1 or the holder says so; an H.264 IDR slice
		// (type 5) also sets it below.
		boolean key = frameType == 1 || holder.isKey();
		long dts = holder.getTimecode90() + timecodeOffset90;
		long pts = dts + cts * 90L;

		List<byte[]> nals = new ArrayList<byte[]>();
		boolean hasAUD = false;
		boolean hasParamSets = false;
		int p = 5;
		// Splits the length-prefixed NAL units. With nalUnitLen 4, the prefix 00 00 01 2C gives a
		// 300-byte NAL. A zero length, or one running past size, ends parsing, and the rest of the
		// frame is dropped.
		while (p + nalUnitLen <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalUnitLen; i++)
				nalLen = (nalLen << 8) | (data[p + i] & 0xFF);
			p += nalUnitLen;
			if (nalLen <= 0 || p + nalLen > size)
				break;
			byte[] nal = new byte[nalLen];
			System.arraycopy(data, p, nal, 0, nalLen);
			p += nalLen;
			int type = nalType(codec, nal[0]);
			if ((codec == VIDEOCODEC_H264 && type == 9) || (codec == VIDEOCODEC_H265 && type == 35))
				hasAUD = true;
			if ((codec == VIDEOCODEC_H264 && (type == 7 || type == 8)) || (codec == VIDEOCODEC_H265 && (type >= 32 && type <= 34)))
				hasParamSets = true;
			if (codec == VIDEOCODEC_H264 && type == 5)
				key = true;
			nals.add(nal);
		}
		// A frame with no whole NAL yields null.
		if (nals.isEmpty())
			return null;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		// Every access unit starts with an AUD, and one is synthesized if the frame had none.
		// nalType gives 9 for 0x09 and 35 for 0x46, which matches the AUD checks above.
		if (!hasAUD)
		{
			if (codec == VIDEOCODEC_H265)
				writeNAL(es, new byte[]{0x46, 0x01, 0x50});
			else
				writeNAL(es, new byte[]{0x09, (byte)0xF0});
		}
		boolean first = true;
		for (byte[] nal : nals)
		{
			int type = nalType(codec, nal[0]);
			boolean isAUD = (codec == VIDEOCODEC_H264 && type == 9) || (codec == VIDEOCODEC_H265 && type == 35);
			// On a key frame that carries no parameter sets of its own, the stored sets go right
			// after the AUD. That is after the frame's own AUD if it had one, otherwise before its
			// first NAL, which comes after the synthesized AUD.
			if (key && !hasParamSets && ((hasAUD && isAUD) || (!hasAUD && first)))
			{
				if (hasAUD && isAUD)
				{
					writeNAL(es, nal);
					for (byte[] ps : videoParameterSets)
						writeNAL(es, ps);
					first = false;
					continue;
				}
				for (byte[] ps : videoParameterSets)
					writeNAL(es, ps);
			}
			first = false;
			// Only H.264 slices of type 1 or 5 longer than 48 bytes are encrypted. Other NALs, and
			// all H.265 NALs, stay clear.
			if (isSampleEncrypting() && codec == VIDEOCODEC_H264 && (type == 1 || type == 5) && nal.length > 48)
				nal = sampleEncryptNAL(nal);
			writeNAL(es, nal);
		}

		byte[] esBytes = es.toByteArray();
		boolean zeroLength = true;
		// The zero-length flag passed for video is always true.
		byte[] pes = CupertinoTransportStreamUtils.buildPES(CupertinoTransportStreamUtils.STREAMID_VIDEO, pts, dts, esBytes, 0, esBytes.length, zeroLength || alwaysSendZeroPacketLen);

		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + pes.length / 180 * 8 + 376);
		// Video carries the PCR only when it is the PCR PID. A negative dts is clamped to 0 for
		// the PCR only; PTS and DTS are passed on as they are.
		long pcr = (getPCRPID() == videoPID) ? Math.max(0, dts) : -1;
		// key is passed on as the random-access flag for this PES.
		CupertinoTransportStreamUtils.writeTSPackets(out, pidContext, videoPID, pes, 0, pes.length, pcr, key);
		return out.toByteArray();
	}

	private static void writeNAL(ByteArrayOutputStream es, byte[] nal)
	{
		// Writes each NAL in Annex B form, with a 4-byte 00 00 00 01 start code in place of the
		// length prefix.
		es.write(0);
		es.write(0);
		es.write(0);
		es.write(1);
		es.write(nal, 0, nal.length);
	}

	// -------------------------------------------------------------------------------------------
	// audio

	private int audioCodecOf(CupertinoPacketHolder holder, byte[] data)
	{
		// The holder's codec is used if it is one of the four known ids. Otherwise the high nibble
		// of the FLV audio header byte decides.
		int codec = holder.getCodec();
		if (codec == AUDIOCODEC_AAC || codec == AUDIOCODEC_MP3 || codec == AUDIOCODEC_AC3 || codec == AUDIOCODEC_MP3_8K)
			return codec;
		return (data[0] >> 4) & 0x0F;
	}

	/**
	 * The elementary stream frames of a group of audio packets (ADTS framed for AAC), plus the 90kHz
	 * timestamp of the first frame in pts90[0]. Codec configuration packets update the AAC configuration.
	 */
	private byte[] audioPacketsToES(List<CupertinoPacketHolder> holders, long[] pts90, int[] codecOut)
	{
		if (holders == null || holders.isEmpty())
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		boolean havePTS = false;
		int codecFound = -1;
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = audioCodecOf(holder, data);
			if (codec == AUDIOCODEC_AAC)
			{
				// Packet type 0, or a holder flagged as config, holds an AudioSpecificConfig
				// starting at offset 2. It changes the settings used by the frames after it in the
				// same list.
				if (data[1] == 0 || holder.isCodecConfig())
				{
					parseAudioSpecificConfig(data, 2, size - 2);
					continue;
				}
				int rawLen = size - 2;
				if (rawLen <= 0)
					continue;
				int objectType = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
				// The ADTS header is built per frame from the current settings, so frames that
				// come before any config use the defaults.
				byte[] adts = CupertinoTransportStreamUtils.buildADTSHeader(objectType, aacSampleRateIndex, aacChannels, rawLen);
				byte[] frame = new byte[adts.length + rawLen];
				System.arraycopy(adts, 0, frame, 0, adts.length);
				System.arraycopy(data, 2, frame, adts.length, rawLen);
				// The ADTS header stays clear, and only the raw AAC payload after it is passed for
				// encryption.
				if (isSampleEncrypting())
					sampleEncryptAudioFrame(frame, adts.length);
				es.write(frame, 0, frame.length);
			}
			else if (codec == AUDIOCODEC_MP3 || codec == AUDIOCODEC_MP3_8K || codec == AUDIOCODEC_AC3)
			{
				if (holder.isCodecConfig())
					continue;
				// MP3 and AC-3 frames only lose their 1-byte FLV audio header; no framing is
				// added.
				byte[] frame = new byte[size - 1];
				System.arraycopy(data, 1, frame, 0, frame.length);
				if (codec == AUDIOCODEC_AC3 && isSampleEncrypting())
					sampleEncryptAudioFrame(frame, 0);
				es.write(frame, 0, frame.length);
			}
			else
				continue;

			// codecOut ends as the codec of the last contributing frame, while pts90 keeps the
			// first one's timestamp.
			codecFound = codec;
			if (!havePTS)
			{
				pts90[0] = holder.getTimecode90() + timecodeOffset90;
				havePTS = true;
			}
		}
		// Returns null when the list held only config, short or unknown packets.
		if (!havePTS)
			return null;
		codecOut[0] = codecFound;
		return es.toByteArray();
	}

	/**
	 * A group of audio frames as one PES in TS packets on the audio PID.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		long[] pts = new long[1];
		int[] codec = new int[1];
		byte[] es = audioPacketsToES(holders, pts, codec);
		if (es == null || es.length == 0)
			return null;
		// The codec is adopted only if no header set one. This does not move the PCR, which
		// depends on video alone.
		if (audioCodecId < 0)
			audioCodecId = codec[0];
		// AC-3 goes on private stream 1; AAC and MP3 use the audio stream id.
		int streamId = codec[0] == AUDIOCODEC_AC3 ? CupertinoTransportStreamUtils.STREAMID_PRIVATE1 : CupertinoTransportStreamUtils.STREAMID_AUDIO;
		// The PES has no DTS (-1), and its packet length is not forced to zero.
		byte[] pes = CupertinoTransportStreamUtils.buildPES(streamId, pts[0], -1, es, 0, es.length, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + 376);
		// Without video, the audio PID carries the PCR. The PCR then equals the PES PTS, and every
		// audio PES is flagged as random access.
		boolean isPCR = getPCRPID() == audioPID;
		CupertinoTransportStreamUtils.writeTSPackets(out, pidContext, audioPID, pes, 0, pes.length, isPCR ? pts[0] : -1, isPCR);
		return out.toByteArray();
	}

	/**
	 * These three methods behave the same: each returns the raw frames (ADTS-framed for AAC) with
	 * no PES or TS wrapping, and drops the timestamp and codec.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders, new long[1], new int[1]);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders, new long[1], new int[1]);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders, new long[1], new int[1]);
	}

	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, audioCodecId, audioCodecInfo, encryptor);
	}

	// -------------------------------------------------------------------------------------------
	// timed metadata

	/**
	 * An ID3 tag as a timed metadata PES (private stream 1) on the data PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3Tag(id3Frames);
		// No tag means no output. Otherwise the tag goes out as a private stream 1 PES with a PTS
		// only, with no PCR and no random-access flag.
		if (tag == null)
			return null;
		byte[] pes = CupertinoTransportStreamUtils.buildPES(CupertinoTransportStreamUtils.STREAMID_PRIVATE1, timecode90 + timecodeOffset90, -1, tag, 0, tag.length, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + 188);
		CupertinoTransportStreamUtils.writeTSPackets(out, pidContext, dataPID, pes, 0, pes.length, -1, false);
		return out.toByteArray();
	}

	private static byte[] id3Tag(ID3Frames id3Frames)
	{
		// Null or empty frames yield null, which the callers pass on as no output.
		if (id3Frames == null || id3Frames.getSize() <= 0)
			return null;
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * The ID3 tag is returned unwrapped for packed-audio segments. The three variants behave the
	 * same.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	// -------------------------------------------------------------------------------------------
	// encryption

	public List<PacketFragment> getECMPESBytes(ICupertinoEncryptor encryptor)
	{
		if (encryptor == null)
			return null;
		// With video, the encryptor gets the clear video stream type. Otherwise it gets the audio
		// type, which for AAC or AC-3 is a SAMPLE-AES variant when sample encrypting.
		int streamType = hasVideo() ? (videoCodecId == VIDEOCODEC_H265 ? CupertinoTransportStreamUtils.STREAMTYPE_H265 : CupertinoTransportStreamUtils.STREAMTYPE_H264) : audioStreamType(audioCodecId);
		return encryptor.getECMPESBytes(pidContext, CupertinoTransportStreamUtils.PMT_PID, getPCRPID(), streamType, CupertinoTransportStreamUtils.TS_PACKET_SIZE);
	}

	/**
	 * SAMPLE-AES of an audio frame: clearBytes (ADTS header) plus 16 bytes stay clear, then every whole
	 * 16-byte block is AES-128-CBC encrypted by the sample encryptor (chain restarted from the IV per frame).
	 */
	private void sampleEncryptAudioFrame(byte[] frame, int clearBytes)
	{
		int len = frame.length - clearBytes;
		// Nothing is encrypted when 16 bytes or fewer follow the clear part. A result of the wrong
		// length is dropped, and the frame stays clear.
		if (len <= 16)
			return;
		byte[] enc = encryptor.encryptChunk(frame, clearBytes, len, true);
		if (enc != null && enc.length == len)
			System.arraycopy(enc, 0, frame, clearBytes, len);
	}

	/**
	 * SAMPLE-AES of an H.264 slice NAL: emulation prevention removed, 32 bytes clear, then one 16-byte block
	 * in ten encrypted with AES-128-CBC chained over the encrypted blocks only (the chain restarts from the
	 * IV for each NAL), emulation prevention added back. The blocks are gathered behind a 16-byte clear
	 * leader and encrypted by the sample encryptor in one call.
	 */
	private byte[] sampleEncryptNAL(byte[] nal)
	{
		// Works on the unescaped bytes, so block offsets count payload bytes and not
		// emulation-prevention bytes.
		byte[] raw = nalUnescape(nal);
		int blocks = 0;
		// Blocks sit at offsets 32, 192, 352 and so on, wherever 16 bytes fit. A 200-byte raw NAL
		// has one block, at 32; one of 47 bytes or fewer has none and is returned unchanged.
		for (int pos = 32; pos + 16 <= raw.length; pos += 160)
			blocks++;
		if (blocks <= 0)
			return nal;
		// The first 16 bytes of gathered are zero and are never copied back; only the ciphertext
		// of the gathered blocks returns to raw.
		byte[] gathered = new byte[16 + blocks * 16];
		int b = 0;
		for (int pos = 32; pos + 16 <= raw.length; pos += 160)
		{
			System.arraycopy(raw, pos, gathered, 16 + b * 16, 16);
			b++;
		}
		byte[] enc = encryptor.encryptChunk(gathered, 0, gathered.length, true);
		if (enc == null || enc.length != gathered.length)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("CupertinoPacketizerLive.sampleEncryptNAL: encryptor returned no data");
			return nal;
		}
		b = 0;
		for (int pos = 32; pos + 16 <= raw.length; pos += 160)
		{
			System.arraycopy(enc, 16 + b * 16, raw, pos, 16);
			b++;
		}
		// Re-escaping is needed because the ciphertext can form 00 00 00-03 runs that would read
		// as start codes.
		return nalEscape(raw);
	}

	private static byte[] nalUnescape(byte[] nal)
	{
		// Drops a 0x03 that follows two zero bytes, so 00 00 03 01 becomes 00 00 01; the zero
		// count restarts after each drop.
		ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
		int zeros = 0;
		for (int i = 0; i < nal.length; i++)
		{
			int b = nal[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	private static byte[] nalEscape(byte[] raw)
	{
		// Inserts 0x03 before any byte from 0 to 3 that follows two zeros. 00 00 01 becomes 00 00
		// 03 01, and 00 00 00 becomes 00 00 03 00.
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + 16);
		int zeros = 0;
		for (int i = 0; i < raw.length; i++)
		{
			int b = raw[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}
}
