/*
 * Moves one repeater item between its in-memory form and bytes. Each constructor, and
 * createRepeaterMessage, fixes the item type and its fields; serialize writes them and deserialize
 * rebuilds an item from those bytes. The type decides which type-specific fields are written and
 * read back, and the audio and video variants of the start, TS and ECM items share the layout of
 * the combined types. For TS items the block follows the header with no length of its own, and the
 * reader takes everything after the header as the block. On any failure, either direction logs and
 * returns null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * One item of an HLS live packetizer's repeater log (origin to edge): chunk start/end, a TS block, codec
 * info, captions, ECM blocks or a message. The wire form is a 2-byte length, a header (revision, type,
 * timecode, sequence, chunk id, type specific fields) and, for TS blocks, the block bytes.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Types with no case in serialize or deserialize, such as end and reset, carry only the common
	 * header: timecode, sequence and chunk id.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_VIDEO_START = 14;
	public static final int REPEATER_VIDEO_END = 15;
	public static final int REPEATER_VIDEO_TS = 16;
	public static final int REPEATER_CAPTIONS = 20;
	public static final int REPEATER_ECM = 21;
	public static final int REPEATER_AUDIO_ECM = 22;
	public static final int REPEATER_VIDEO_ECM = 23;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written into every header but skipped by deserialize, so it never selects a layout.
	 */
	private static final byte REVISION = 1;

	private int repeaterType = REPEATER_RESET;
	private long sequence = 0;
	/**
	 * Stays -1 for reset and message items, which name no chunk.
	 */
	private int chunkId = -1;
	private long timecode = 0;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;
	/**
	 * For a deserialized TS item, the block is the input array itself, not a copy.
	 */
	private CupertinoTSHolder holder = null;
	private List<CupertinoTSHolder> ecmHolders = null;
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder()
	{
	}

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Chunk id and timecode come from the captions when they are given; otherwise they stay -1 and
	 * 0.
	 */
	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_CAPTIONS;
		this.captions = captions;
		if (captions != null)
		{
			this.chunkId = captions.getChunkIndex();
			this.timecode = captions.getStartTimecode();
		}
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_TS;
		this.chunkId = chunkId;
		this.holder = holder;
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_START;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, List<CupertinoTSHolder> ecmHolders)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_ECM;
		this.chunkId = chunkId;
		this.ecmHolders = ecmHolders;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_END;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	/**
	 * Message items keep sequence 0 and chunk id -1.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		repeaterHolder.repeaterType = REPEATER_MSG;
		repeaterHolder.repeaterMessage = repeaterMessage;
		return repeaterHolder;
	}

	private static String readOptUTF(DataInputStream dai) throws Exception
	{
		String str = dai.readUTF();
		// Maps the empty string that serialize writes for null back to null, so absent strings
		// round-trip.
		return (str != null && str.length() > 0) ? str : null;
	}

	private static byte[] readOptBytes(DataInputStream dai) throws Exception
	{
		int len = dai.readInt();
		// The length is checked against what is left of the header before allocating. A corrupt
		// length therefore throws EOFException, which deserialize turns into null, instead of
		// allocating a large array.
		if (len > dai.available())
			throw new EOFException();
		// Zero or negative lengths give null, so an empty array, written with length 0, reads back
		// as null.
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dai.readFully(bytes);
		return bytes;
	}

	private static void writeOptBytes(DataOutputStream dao, byte[] bytes) throws Exception
	{
		if (bytes == null)
			dao.writeInt(0);
		else
		{
			dao.writeInt(bytes.length);
			dao.write(bytes);
		}
	}

	/**
	 * Reads one item written by serialize(); null when the bytes are not a valid item.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] bytes, int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the 2-byte length plus revision and type.
			if (len < 4)
				return null;

			int pos = 0;
			int headerLen = BufferUtils.byteArrayToInt(bytes, offset + pos, 2);
			pos += 2;
			// The header must fit in what follows the length field: with len 30, any header length
			// above 28 is rejected.
			if (headerLen > (len - pos))
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: header too long: " + headerLen + " > " + len);
				return null;
			}

			// The stream is bounded to the header, so field reads never run into block bytes, and
			// a header cut short throws EOFException.
			DataInputStream dai = new DataInputStream(new ByteArrayInputStream(bytes, offset + pos, headerLen));
			pos += headerLen;

			dai.readByte(); // revision
			// Masked so the byte reads as unsigned, and a type of 100 reads back as 100.
			repeaterHolder.repeaterType = dai.readByte() & 0xff;
			repeaterHolder.timecode = dai.readLong();
			repeaterHolder.sequence = dai.readLong();
			repeaterHolder.chunkId = dai.readInt();

			switch (repeaterHolder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
				case REPEATER_VIDEO_START:
					repeaterHolder.streamMode = dai.readInt();
					repeaterHolder.videoCodec = dai.readInt();
					repeaterHolder.audioCodec = dai.readInt();
					repeaterHolder.encMethod = dai.readInt();
					repeaterHolder.encUrl = readOptUTF(dai);
					repeaterHolder.encRepeaterBytes = readOptBytes(dai);
					repeaterHolder.encIVBytes = readOptBytes(dai);
					repeaterHolder.encKeyFormat = readOptUTF(dai);
					repeaterHolder.encKeyFormatVersion = readOptUTF(dai);
					repeaterHolder.encPlayReadyHeader = readOptUTF(dai);
					repeaterHolder.originRepeaterContext = readOptUTF(dai);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
				case REPEATER_VIDEO_TS:
				{
					// Signed reads, so a codec of -1, written as a single byte, reads back as -1.
					int holderType = dai.readByte();
					int codec = dai.readByte();
					boolean key = dai.readByte() != 0;
					int dataLen = dai.readInt();
					long timecode90 = dai.readLong();
					// The block is the rest of the input after the header, len minus pos bytes.
					// The holder keeps a reference into bytes, so that array must stay unchanged
					// while the item is in use.
					repeaterHolder.holder = new CupertinoTSHolder(holderType, codec, bytes, offset + pos, len - pos, repeaterHolder.timecode, timecode90);
					repeaterHolder.holder.setKey(key);
					repeaterHolder.holder.setDataLen(dataLen);
					break;
				}
				case REPEATER_ECM:
				case REPEATER_AUDIO_ECM:
				case REPEATER_VIDEO_ECM:
				{
					// Empty blocks are skipped, so the list can be shorter than count. Each ECM
					// holder is rebuilt with type 18, codec -1 and zero timecodes.
					int count = dai.readInt();
					repeaterHolder.ecmHolders = new ArrayList<CupertinoTSHolder>();
					for (int i = 0; i < count; i++)
					{
						byte[] block = readOptBytes(dai);
						if (block != null)
							repeaterHolder.ecmHolders.add(new CupertinoTSHolder(18, -1, block, 0, block.length, 0L, 0L));
					}
					break;
				}
				case REPEATER_CAPTIONS:
				{
					byte[] captionBytes = readOptBytes(dai);
					if (captionBytes != null)
						repeaterHolder.captions = LiveStreamPacketizerWebVTTChunk.deserialize(captionBytes);
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					// The codec info object is created even when no bytes follow, so the getter is
					// non-null for this type after a successful read.
					repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
					byte[] info = readOptBytes(dai);
					if (info != null)
						repeaterHolder.codecInfoVideo.deserialize(info, 0, info.length);
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] info = readOptBytes(dai);
					if (info != null)
						repeaterHolder.codecInfoAudio.deserialize(info, 0, info.length);
					break;
				}
				case REPEATER_MSG:
					// Read with plain readUTF, so an empty message stays "" rather than becoming
					// null.
					repeaterHolder.repeaterMessage = dai.readUTF();
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: ", e);
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	/**
	 * The wire form read by deserialize(): the header bytes followed, for TS blocks, by the block itself.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dao = new DataOutputStream(baos);
			// Placeholder for the header length, patched once the header size is known.
			dao.writeShort(0);
			dao.writeByte(REVISION);
			dao.writeByte(repeaterType);
			dao.writeLong(timecode);
			dao.writeLong(sequence);
			dao.writeInt(chunkId);

			switch (repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
				case REPEATER_VIDEO_START:
					dao.writeInt(streamMode);
					dao.writeInt(videoCodec);
					dao.writeInt(audioCodec);
					dao.writeInt(encMethod);
					// writeUTF throws on null, so absent strings are written as "", which
					// readOptUTF maps back to null.
					dao.writeUTF(encUrl == null ? "" : encUrl);
					writeOptBytes(dao, encRepeaterBytes);
					writeOptBytes(dao, encIVBytes);
					dao.writeUTF(encKeyFormat == null ? "" : encKeyFormat);
					dao.writeUTF(encKeyFormatVersion == null ? "" : encKeyFormatVersion);
					dao.writeUTF(encPlayReadyHeader == null ? "" : encPlayReadyHeader);
					dao.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
				case REPEATER_VIDEO_TS:
					// TS items need a holder here; without one, the NullPointerException is caught
					// and serialize returns null.
					dao.writeByte(holder.getType());
					dao.writeByte(holder.getCodec());
					dao.writeByte(holder.isKey() ? 1 : 0);
					dao.writeInt(holder.getDataLen());
					dao.writeLong(holder.getTimecode90());
					break;
				case REPEATER_ECM:
				case REPEATER_AUDIO_ECM:
				case REPEATER_VIDEO_ECM:
					dao.writeInt(ecmHolders == null ? 0 : ecmHolders.size());
					if (ecmHolders != null)
					{
						for (CupertinoTSHolder ecm : ecmHolders)
						{
							// Copies just the slice at offset and length, so only the ECM bytes
							// are written, not the whole backing array.
							byte[] block = new byte[ecm.getLen()];
							System.arraycopy(ecm.getBlock(), ecm.getOffset(), block, 0, ecm.getLen());
							writeOptBytes(dao, block);
						}
					}
					break;
				case REPEATER_CAPTIONS:
					writeOptBytes(dao, captions == null ? null : captions.serialize());
					break;
				case REPEATER_SETCODECINFOVIDEO:
					writeOptBytes(dao, codecInfoVideo == null ? null : codecInfoVideo.serialize());
					break;
				case REPEATER_SETCODECINFOAUDIO:
					writeOptBytes(dao, codecInfoAudio == null ? null : codecInfoAudio.serialize());
					break;
				case REPEATER_MSG:
					dao.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				default:
					break;
			}
			dao.flush();

			byte[] header = baos.toByteArray();
			// The stored length excludes its own 2 bytes, matching deserialize reading from
			// position 2: a 30-byte header array stores 28.
			BufferUtils.intToByteArray(header.length - 2, header, 0, 2);

			boolean isTS = (repeaterType == REPEATER_TS || repeaterType == REPEATER_AUDIO_TS || repeaterType == REPEATER_VIDEO_TS);
			// Non-TS items, and TS items with an empty block, consist of the header alone.
			if (!isTS || holder == null || holder.getLen() <= 0)
				return header;

			byte[] ret = new byte[header.length + holder.getLen()];
			System.arraycopy(header, 0, ret, 0, header.length);
			System.arraycopy(holder.getBlock(), holder.getOffset(), ret, header.length, holder.getLen());
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: ", e);
		}
		return null;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public List<CupertinoTSHolder> getECMHolders()
	{
		return ecmHolders;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
