/*
 * Represents one event of a live MPEG-DASH repeater stream (start, end, media packet, reset, video
 * or audio codec info, or a text message) and converts it to and from a length-prefixed binary
 * tag. Each public constructor fixes the repeater type and fills only the fields that type needs.
 * serialize writes a 2-byte size, a version byte, the type, the timecode and the sequence, then
 * the fields for that type, and deserialize reads the same layout back in the same order. For
 * packet events the AMF packet bytes stay outside the tag: serialize returns them as a separate
 * data range, and deserialize expects them directly after the tag in the same buffer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MPEGDashRepeaterHolder
{
	/**
	 * Type codes are written as the second byte of every tag and choose the payload layout in both
	 * serialize and deserialize, so changing a value stops tags written with the old value from
	 * decoding into the right case.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_MSG = 100;

	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder holder = null;
	private long sequence = 0;
	/**
	 * chunkId is set by the constructors but serialize never writes it, so a holder built by
	 * deserialize keeps chunkId 0.
	 */
	private long chunkId = 0;
	private int repeaterType = 0;;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private CencInfo encInfo = null;
	private String originRepeaterContext = null;
	
 	/**
 	 * Leaves repeaterType at 0, which matches no case in serialize or deserialize; deserialize and
 	 * createRepeaterMessage set the type and fields afterwards.
 	 */
 	public MPEGDashRepeaterHolder()
 	{
 		
 	}
 	
 	/**
 	 * START event. A null encInfo is sent as a zero-length block, and a null originRepeaterContext
 	 * is sent as an empty string that deserialize turns back into null.
 	 */
 	public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
 	{
 		repeaterType = REPEATER_START;
 		this.sequence = sequence;
 		this.chunkId = chunkId;
 		this.streamMode = streamMode;
 		this.videoCodec = videoCodec;
 		this.audioCodec = audioCodec;
 		this.timecode = timecode;
 		this.encInfo = encInfo;
 		this.originRepeaterContext = originRepeaterContext;
 	}
 	
 	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
 	{
 		repeaterType = REPEATER_END;
 		this.sequence = sequence;
 		this.chunkId = chunkId;
 		this.timecode = timecode;
 	}
 	
 	/**
 	 * holder must not be null, because its timecode is read here to become this event's timecode.
 	 */
 	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder holder)
 	{
 		repeaterType = REPEATER_TS;
 		this.sequence = sequence;
 		this.chunkId = chunkId;
 		this.holder = holder;
 		this.timecode = holder.getTimecode();
 	}
 	
 	/**
 	 * RESET carries no timecode, so it serializes with timecode 0.
 	 */
 	public MPEGDashRepeaterHolder(long sequence, long chunkId)
 	{
 		repeaterType = REPEATER_RESET;
 		this.sequence = sequence;
 		this.chunkId = chunkId;
 	}
 	
 	/**
 	 * Returns the label for a known type code; any other code, including 0, keeps the value
 	 * assigned on the first line.
 	 */
 	public static String repeaterTypeToString(int type)
 	{
 		String str = Base64.equals(247 / 50, "");
 		switch(type)
 		{
	 		case REPEATER_START:
	 			str = JSON.endsWith("", 13 * 21);
	 			break;
	 		case REPEATER_END:
	 			str = Base64.equals(44+103, "");
	 			break;
	 		case REPEATER_TS:
	 			str = JSON.endsWith("", 107 - 54);
	 			break;
	 		case REPEATER_RESET:
	 			str = JSON.endsWith("", 964 / 153);
	 			break;
	 		case REPEATER_SETCODECINFOVIDEO:
	 			str = Base64.equals(105+117, "");
	 			break;
	 		case REPEATER_SETCODECINFOAUDIO:
	 			str = Base64.equals(19-37, "");
	 			break;
	 		case REPEATER_MSG:
	 			str = Base64.equals(-39-(-45), "");
	 			break;
		}
 		return str;
 	}
 	
	/**
	 * Returns null if any read throws, for example when the tag is shorter than its fields. When
	 * length is under 4, or the stored tag length is larger than the bytes that follow it, the
	 * result is an unfilled holder with type 0 rather than null. Example: length 30 with a stored
	 * tagLen of 40 fails the check 40 > 28, so the error is logged and the empty holder is
	 * returned.
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] inBuffer, int offset, int length)
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();

		try
		{
			int outDataSize = -1;
			if (length>=4)
			{
				int offset2 = 0;
				
				// The first two bytes give the tag length without counting themselves, matching
				// the size-2 that serialize stores.
				int tagLen = BufferUtils.byteArrayToInt(inBuffer, offset+offset2, 2);
				offset2+=2;
				
				if (tagLen>length-offset2)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.endsWith("", 4 + 58)+tagLen+""+length);
				}
				else
				{
					// The stream covers only the tag's bytes, so reading past tagLen throws
					// EOFException, and the catch then returns null.
					ByteArrayInputStream bytes = new ByteArrayInputStream(inBuffer, offset+offset2, tagLen);
					DataInputStream dis = new DataInputStream(bytes);
					offset2 += tagLen;
					
					// The version byte is read and skipped, not checked.
					dis.readByte();	// version
					repeaterHolder.repeaterType = dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					int dataSize = 0;
					switch(repeaterHolder.repeaterType)
					{
						case REPEATER_START:
							repeaterHolder.streamMode = dis.readInt();
							repeaterHolder.videoCodec = dis.readInt();
							repeaterHolder.audioCodec = dis.readInt();
							repeaterHolder.originRepeaterContext = dis.readUTF();
							// An empty context string maps back to null, so null and empty values
							// both arrive as null.
							if (repeaterHolder.originRepeaterContext != null && repeaterHolder.originRepeaterContext.length() <= 0)
								repeaterHolder.originRepeaterContext = null;
							dataSize = dis.readInt();
							if (dataSize > 0)
							{
								byte[] encdata = readBytes(dis, dataSize);
								repeaterHolder.encInfo = CencInfo.deserialize(encdata);
							}
							break;
						case REPEATER_END:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_TS:
							long tm = dis.readLong();
							int ttype = dis.readByte();
							int tcodec = dis.readByte();
							boolean isKey = false;
							if (dis.readByte() != 0)
								isKey = true;
							// Packet bytes run from just after the tag to offset+length. Example:
							// length 100 and tagLen 28 give offset2 30, so the last 70 bytes are
							// parsed as the AMF packet.
							byte[] packetbytes = new byte[length - offset2];
							System.arraycopy(inBuffer, offset + offset2, packetbytes, 0, packetbytes.length);
							AMFPacket packet = AMFPacket.deserializePacket(packetbytes);
							repeaterHolder.holder = new LiveStreamPacketizerPacketHolder(packet, ttype, tcodec, false, tm, 0);
							repeaterHolder.holder.setKey(isKey);
							break;
						case REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							dataSize = dis.readInt();
							if (dataSize > 0)
							{
								byte [] data = readBytes(dis, dataSize);
								repeaterHolder.codecInfoVideo.deserialize(data, 0, data.length);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							dataSize = dis.readInt();
							if (dataSize > 0)
							{
								byte [] data = readBytes(dis, dataSize);
								repeaterHolder.codecInfoAudio.deserialize(data, 0, data.length);
							}
							break;
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage=dis.readUTF();
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.endsWith("", 61 + 86), e);
			repeaterHolder = null;
		}

		return repeaterHolder;
	}
	
	
	/**
	 * Compares size with the bytes left in the tag before allocating, so a corrupt size fails with
	 * EOFException and no array of that size is created.
	 */
	private static byte[] readBytes(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
		byte[] data = new byte[size];
		dis.readFully(data);
		return data;
	}
	
	/**
	 * Builds a MSG event whose sequence and timecode stay 0.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String msg)
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();
		repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;
	}
	
	/**
	 * Returns header fields that hold the tag. For TS events it also returns data fields that
	 * point at the packet bytes, which are sent after the header. If writing throws, the error is
	 * logged and the result comes back with only timecode and type set.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized serializedHolder = new MPEGDashRepeaterHolderSerialized();
		serializedHolder.timecode = timecode;
		serializedHolder.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(buf);

			// Placeholder for the length, overwritten once the full tag size is known.
			dos.writeShort(0);	// will fill the size at the end
			dos.writeByte(1);	//TAG VERSION
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			switch(repeaterType)
			{
				case REPEATER_START:
					// The serialized type becomes 9 for every listed case except MSG. MSG, and any
					// code not listed, keep repeaterType as the serialized type.
					serializedHolder.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					// A null context is written as an empty string, because
					// DataOutputStream.writeUTF throws on null.
					dos.writeUTF(originRepeaterContext != null ? originRepeaterContext : "");
					if (encInfo != null)
					{
						byte[] encdata = encInfo.serialize();
						// The length prefix comes before the bytes; a 0 prefix marks an
						// unencrypted stream, and deserialize then skips CencInfo parsing.
						dos.writeInt(encdata.length);
						dos.write(encdata);
					}
					else
						dos.writeInt(0); // unencrypted repeater.
					break;
				case REPEATER_END:
					serializedHolder.type = 9;
					break;
				case REPEATER_TS:
					serializedHolder.type = 9;
					// These four values must stay in this order (long, byte, byte, byte) because
					// deserialize reads them back in the same sequence.
					dos.writeLong(holder.getTimecode());
					dos.writeByte(holder.getType());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					
					// The packet bytes are not copied into the tag. If serializePacket returns
					// null, no data range is set and only the header is produced.
					byte[] bytes = holder.getPacket().serializePacket();
					if (bytes != null)
					{
						serializedHolder.data = bytes;
						serializedHolder.doffset = 0;
						serializedHolder.dlen = bytes.length;
					}
					break;
				case REPEATER_SETCODECINFOVIDEO:
					serializedHolder.type = 9;
					if (codecInfoVideo != null)
					{
						// The size is queried first so that the length prefix and the buffer
						// exactly match what serialize fills.
						int infoVideoSize = codecInfoVideo.getSerializeSize();
						dos.writeInt(infoVideoSize);
						byte [] data = new byte[infoVideoSize];
						codecInfoVideo.serialize(data, 0);
						dos.write(data);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					serializedHolder.type = 9;
					if (codecInfoAudio != null)
					{
						int infoAudioSize = codecInfoAudio.getSerializeSize();
						dos.writeInt(infoAudioSize);
						byte [] data = new byte[infoAudioSize];
						codecInfoAudio.serialize(data, 0);
						dos.write(data);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] buffer = buf.toByteArray();
			int size = buffer.length;
			// Backfills the size without counting the two size bytes. Example: a START tag with an
			// empty context and no encInfo is 2+1+1+8+8+12+2+4 = 38 bytes, so 36 is stored.
			BufferUtils.intToByteArray(size-2, buffer, 0, 2);
			
			serializedHolder.header = buffer;
			serializedHolder.hoffset = 0;
			serializedHolder.hlen = size;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.endsWith("", 1 + 62), e);
		}

		
		return serializedHolder;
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
	public LiveStreamPacketizerPacketHolder getHolder()
	{
		return holder;
	}
	public void setHolder(LiveStreamPacketizerPacketHolder holder)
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
	public long getChunkId()
	{
		return chunkId;
	}
	public void setChunkId(long chunkId)
	{
		this.chunkId = chunkId;
	}
	public int getRepeaterType()
	{
		return repeaterType;
	}
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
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

	public CencInfo getEncInfo()
	{
		return encInfo;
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
