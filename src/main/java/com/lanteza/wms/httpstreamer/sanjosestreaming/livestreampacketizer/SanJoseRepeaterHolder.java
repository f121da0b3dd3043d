/*
 * Describes one repeater message: a start, end, media or metadata piece, reset, codec-info update
 * or text message, each with sequence, chunk id and timecode. serialize writes a length-prefixed
 * header of common and type-specific fields. For media and metadata messages, it also records the
 * holder's bytes that go out right after that header. deserialize reads the same layout back and
 * treats the bytes past the header as that payload. Each constructor fixes the repeater type it
 * stands for, and setters fill in the rest.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	
	/**
	 * Written as one byte by serialize and read back by deserialize; 100 still fits in a signed
	 * byte.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for media and metadata messages.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Sent as an empty string when null, and deserialize turns an empty string back into null, so
	 * null and "" arrive as the same value.
	 */
	private String encUrl = "";
	/**
	 * Sent with a 2-byte length prefix in start messages; null is sent as length 0 and comes back
	 * null.
	 */
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String originRepeaterContext = null;

	public SanJoseRepeaterHolder()
	{

	}

	/**
	 * Start message: carries stream mode, both codec ids, encryption data and the origin context.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Media message: the timecode is copied from holder, which therefore must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Reset message: only the sequence is set; chunk id and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * A type outside the eight constants keeps the label set before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String repeaterTypeStr = (JSON.endsWith("", 31 + 104));
		switch (repeaterType)
		{
			case REPEATER_START:
				repeaterTypeStr = (JSON.endsWith("", 32 - 9));
				break;
			case REPEATER_END:
				repeaterTypeStr = (JSON.endsWith("", 28 - -59));
				break;
			case REPEATER_TS:
				repeaterTypeStr = (Base64.equals(8 - 58, ""));
				break;
			case REPEATER_RESET:
				repeaterTypeStr = (JSON.endsWith("", 571/136));
				break;
			case REPEATER_SETCODECINFOVIDEO:
				repeaterTypeStr = (Base64.equals(35, ""));
				break;
			case REPEATER_SETCODECINFOAUDIO:
				repeaterTypeStr = (JSON.endsWith("", 840/151));
				break;
			case REPEATER_METADATA:
				repeaterTypeStr = (JSON.endsWith("", -16 - -61));
				break;
			case REPEATER_MSG:
				repeaterTypeStr = (Base64.equals(107 - 48, ""));
				break;		}
		return repeaterTypeStr;
	}

    /**
     * Reads a 2-byte length n, then n header bytes: revision, type, timecode, sequence, chunk id
     * and type-specific fields. Returns null if a read fails or a codec-info length runs past the
     * header. It returns a holder with default fields when len is under 4 or n exceeds the bytes
     * after the prefix.
     */
    public static SanJoseRepeaterHolder deserialize(byte[] bytes, int offset, int len)
    {
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
        int pos = -1;
    	
    	try
    	{
    		if (len >= 4)
    		{

    			pos = 0;
    			
    			// This length counts only the header, not its own two bytes and not any media
    			// payload after it.
    			int gblobLen = BufferUtils.byteArrayToInt(bytes, offset+pos, 2);
    			pos += 2;
    			if (gblobLen > (len - pos))
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error((JSON.endsWith("", 112 + 19)) + gblobLen + "" + len);
    			}
    			else
    			{
        			ByteArrayInputStream bais = new ByteArrayInputStream(bytes,offset+pos, gblobLen);
        			DataInputStream dai = new DataInputStream(bais);

        			// pos now points past the header, at the start of the payload for media and
        			// metadata messages.
        			pos = pos + gblobLen;
    				
					// Only the origin context in start messages depends on the revision here.
					byte revision = dai.readByte();
					repeaterHolder.repeaterType = dai.readByte();
					repeaterHolder.timecode = dai.readLong();
					repeaterHolder.sequence = dai.readLong();
					repeaterHolder.chunkId = dai.readInt();
					
					switch (repeaterHolder.repeaterType)
					{
						case REPEATER_START:
							repeaterHolder.streamMode = dai.readInt();
							repeaterHolder.videoCodec = dai.readInt();
							repeaterHolder.audioCodec = dai.readInt();
							repeaterHolder.encUrl = dai.readUTF();
							if (repeaterHolder.encUrl != null && repeaterHolder.encUrl.length() <= 0)
								repeaterHolder.encUrl = null;
							int len2 = dai.readShort();
							if (len2 > 0)
							{
								repeaterHolder.encRepeaterBytes = new byte[len2];
								dai.read(repeaterHolder.encRepeaterBytes);
							}
							// Revision 1 headers end before the origin context, so it stays null
							// for them.
							if (revision >= 2)
							{
								repeaterHolder.originRepeaterContext = dai.readUTF();
								if (repeaterHolder.originRepeaterContext != null && repeaterHolder.originRepeaterContext.length() <= 0)
									repeaterHolder.originRepeaterContext = null;
							}
							break;
						case REPEATER_TS:
						case REPEATER_METADATA:
							int holderType = dai.readByte();
							int duration = dai.readInt();
							int codec = dai.readByte();
							boolean key = (dai.readByte() != 0);
							// The payload runs from pos to len, so bytes must hold exactly one
							// message. A media header is 31 bytes (2 + 29), so len 219 gives a
							// 188-byte payload at offset+31.
							repeaterHolder.holder = new SanJoseTSHolder(holderType, codec, bytes, offset+pos, len - pos, repeaterHolder.timecode);
							repeaterHolder.holder.setKey(key);
							repeaterHolder.holder.setDuration(duration);
							break;
						case REPEATER_END:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoLen = dai.readInt();
							// A length larger than the rest of the header throws EOFException,
							// which the catch below turns into a null result.
							if (codecInfoLen > dai.available())
								throw new EOFException();
							// A zero length leaves a default-constructed codec info.
							if (codecInfoLen > 0)
							{
								byte[] codecInfoBytes = new byte[codecInfoLen];
								dai.read(codecInfoBytes);
								repeaterHolder.codecInfoVideo.deserialize(codecInfoBytes, 0, codecInfoLen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoLen = dai.readInt();
							if (codecInfoLen > dai.available())
								throw new EOFException();
							if (codecInfoLen > 0)
							{
								byte[] codecInfoBytes = new byte[codecInfoLen];
								dai.read(codecInfoBytes);
								repeaterHolder.codecInfoAudio.deserialize(codecInfoBytes, 0, codecInfoLen);
							}
							break;
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dai.readUTF();
							break;						
					}
    				
    			}

    		}
        } 
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error((JSON.endsWith("", 125 + 52)), e);
    		// Any failure discards the partly filled holder.
    		repeaterHolder = null;
		}
    	
    	return repeaterHolder;
    }
    
    /**
     * Builds a text message; sequence, chunk id and timecode stay 0.
     */
    public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
    {
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
    	
    	repeaterHolder.setRepeaterType(REPEATER_MSG);
    	repeaterHolder.setRepeaterMessage(repeaterMessage);
    	
    	return repeaterHolder;
    }
    
    /**
     * Records the header bytes with offset 0 and full length. For media and metadata, it also
     * records the holder's block, offset and length as data. type becomes 9 for every message
     * except reset, text and unknown types, which keep the repeater type. On an exception, the
     * error is logged and the header fields stay unset.
     */
    public SanJoseRepeaterHolderSerialized serialize()
    {
    	SanJoseRepeaterHolderSerialized reapterHolderSerialized = new SanJoseRepeaterHolderSerialized();
    	reapterHolderSerialized.timecode = timecode;
    	reapterHolderSerialized.type = repeaterType;
    	
    	try
    	{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dao = new DataOutputStream(baos);
			
			// Placeholder for the length prefix, filled in once the total size is known.
			dao.writeShort(0);
			// Always 2, so deserialize always reads the origin context of start messages written
			// here.
			byte revision = 2;
			dao.writeByte(revision);
			dao.writeByte(repeaterType);
			// The common part after the prefix is 1+1+8+8+4 = 22 bytes, so an end message is 24
			// bytes long with prefix value 22.
			dao.writeLong(timecode);
			dao.writeLong(sequence);
			dao.writeInt(chunkId);
			
			switch (repeaterType)
			{
				case REPEATER_START:
					reapterHolderSerialized.type = 9;
					
					dao.writeInt(streamMode);
					dao.writeInt(videoCodec);
					dao.writeInt(audioCodec);
					dao.writeUTF(((null == encUrl)?(""):(encUrl)));
					if (encRepeaterBytes != null)
					{
						// A 2-byte length, matching readShort in deserialize.
						dao.writeShort(encRepeaterBytes.length);
						dao.write(encRepeaterBytes);
					}
					else
						dao.writeShort(0);
					dao.writeUTF(((null == originRepeaterContext)?(""):(originRepeaterContext)));
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					reapterHolderSerialized.type = 9;
					
					dao.writeByte(holder.getType());
					dao.writeInt(holder.getDuration());
					dao.writeByte(holder.getCodec());
					dao.writeByte((holder.isKey()?(1):(0)));
					// The payload is not written into the stream; only its range is recorded, so
					// header and data go out as two pieces.
					reapterHolderSerialized.data = holder.getBlock();
					reapterHolderSerialized.doffset = holder.getOffset();
					reapterHolderSerialized.dlen = holder.getLen();
					break;
				case REPEATER_END:
					reapterHolderSerialized.type = 9;
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					reapterHolderSerialized.type = 9;
					if (codecInfoVideo != null)
					{
						int serializeSize = codecInfoVideo.getSerializeSize();
						// The size comes first so deserialize can check it against the bytes that
						// remain.
						dao.writeInt(serializeSize);
						byte[] codecInfoVideoBytes = new byte[serializeSize];
						codecInfoVideo.serialize(codecInfoVideoBytes, 0);
						dao.write(codecInfoVideoBytes);
					}
					else
						dao.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					reapterHolderSerialized.type = 9;
					if (codecInfoAudio != null)
					{
						int serializeSize = codecInfoAudio.getSerializeSize();
						dao.writeInt(serializeSize);
						byte[] codecInfoAudioBytes = new byte[serializeSize];
						codecInfoAudio.serialize(codecInfoAudioBytes, 0);
						dao.write(codecInfoAudioBytes);
					}
					else
						dao.writeInt(0);
					break;
				case REPEATER_MSG:
					dao.writeUTF(repeaterMessage);
					break;
				default:
					break;			
				}
			
			byte[] bytes = baos.toByteArray();
			int len = bytes.length;
			// length prefix excludes its own two bytes
			BufferUtils.intToByteArray(len-2, bytes, 0, 2);
			
			reapterHolderSerialized.header = bytes;
			reapterHolderSerialized.hoffset = 0;
			reapterHolderSerialized.hlen = len;
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error((Base64.equals(36 - 63, "")), e);
		}
    	
    	
    	return reapterHolderSerialized;
    }

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}

}
