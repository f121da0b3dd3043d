/*
 * Carries one repeater log item and converts it to and from bytes. serialize writes a common
 * header (revision byte, sequence, track type, repeater type, fragment id, start and end times),
 * then a payload chosen by repeater type: media packet fields plus sample bytes, header bytes plus
 * audio or video media info, PlayReady key info, or a UTF message. Other repeater types carry only
 * the header. deserialize reads the same fields in the same order, so a change on one side must be
 * mirrored on the other. Variable-length blobs use a 4-byte length prefix where 0 means absent,
 * and both methods log and return null on failure.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;

/**
 * One item of a live Smooth Streaming packetizer's repeater log (origin to edge) for one track (type 8
 * audio, 9 video): fragment start (1), media sample (2), fragment header (3), fragment end (4), clear (5),
 * PlayReady key info (6) or a message (100). Times are in 100ns units.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_KEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written as the first byte; deserialize reads past it without checking the value.
	 */
	private static final byte REVISION = 1;

	/**
	 * Stays -1 until set; SmoothStreamingRepeaterList assigns increasing numbers when the item is
	 * added.
	 */
	private long sequence = -1;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = -1;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Reads a 4-byte big-endian length and then that many bytes. A length larger than the
	 * remaining bytes throws EOFException before allocating, and deserialize turns that into null.
	 * A zero or negative length returns null, which matches the absent mark written by writeBytes.
	 */
	private static byte[] readBytes(DataInputStream dai) throws Exception
	{
		int len = dai.readInt();
		if (len > dai.available())
			throw new EOFException();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dai.readFully(bytes);
		return bytes;
	}

	/**
	 * A null array or non-positive length writes only a 0 length, so readBytes yields null.
	 */
	private static void writeBytes(DataOutputStream dao, byte[] bytes, int offset, int len) throws Exception
	{
		if (bytes == null || len <= 0)
		{
			dao.writeInt(0);
			return;
		}
		dao.writeInt(len);
		dao.write(bytes, offset, len);
	}

	/**
	 * Joins every sample fragment into one array. A packet without fragments gives an empty array,
	 * which writeBytes stores as length 0.
	 */
	private static byte[] fragmentListBytes(SmoothStreamingMediaPacket packet)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (packet.getFragmentList() != null && packet.getFragmentList().getFragments() != null)
		{
			for (Object o : packet.getFragmentList().getFragments())
			{
				IPacketFragment fragment = (IPacketFragment)o;
				out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			}
		}
		return out.toByteArray();
	}

	/**
	 * Reads one item written by serialize(); null when the bytes are not a valid item.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] bytes, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			DataInputStream dai = new DataInputStream(new ByteArrayInputStream(bytes, offset, len));
			dai.readByte(); // revision
			holder.sequence = dai.readLong();
			// Read as a signed byte; 8 and 9 fit.
			holder.type = dai.readByte();
			// Masked so values up to 255, such as 100, come back unsigned. writeByte keeps only
			// the low 8 bits, so repeater types above 255 do not survive the round trip.
			holder.repeaterType = dai.readByte() & 0xFF;
			holder.fragmentId = dai.readLong();
			holder.startTime = dai.readLong();
			holder.endTime = dai.readLong();

			switch (holder.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					// Same order as serialize: type, timecode, CTTS, frame type, then the sample
					// bytes.
					packet.setType(dai.readByte());
					packet.setTimecode(dai.readLong());
					packet.setCTTS(dai.readLong());
					packet.setFrameType(dai.readByte());
					byte[] data = readBytes(dai);
					// Absent sample bytes leave the packet with no fragment added.
					if (data != null)
						packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					holder.mediaPacket = packet;
					break;
				}
				case REPEATER_HEADER:
				{
					byte[] header = readBytes(dai);
					// Created even when no header bytes follow, so a deserialized header item
					// always has a fragment header.
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					if (header != null)
						holder.fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
					byte[] info = readBytes(dai);
					if (info != null)
					{
						// Track type 8 reads audio info, and any other type reads video info.
						// serialize writes video info only for type 9, and writes length 0 for any
						// other non-audio type.
						if (holder.type == 8)
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
						else
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, info.length);
					}
					break;
				}
				case REPEATER_KEYINFO:
				{
					byte[] keyInfo = readBytes(dai);
					if (keyInfo != null)
						holder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfo));
					break;
				}
				case REPEATER_MSG:
					// serialize writes "" in place of null, so a null message comes back as "".
					holder.repeaterMessage = dai.readUTF();
					break;
				// Start, end, clear and unknown types end after the common header.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Any short or malformed input, including a failure inside the media info or key info
			// parsers, yields null rather than a partly filled holder.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: ", e);
			holder = null;
		}
		return holder;
	}

	/**
	 * The wire form read by deserialize().
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dao = new DataOutputStream(baos);
			dao.writeByte(REVISION);
			dao.writeLong(sequence);
			dao.writeByte(type);
			dao.writeByte(repeaterType);
			dao.writeLong(fragmentId);
			dao.writeLong(startTime);
			dao.writeLong(endTime);

			switch (repeaterType)
			{
				case REPEATER_MEDIAPACKET:
				{
					// A media-packet item with no packet writes the default fields of a fresh
					// packet and an empty sample.
					SmoothStreamingMediaPacket packet = mediaPacket == null ? new SmoothStreamingMediaPacket() : mediaPacket;
					dao.writeByte(packet.getType());
					dao.writeLong(packet.getTimecode());
					dao.writeLong(packet.getCTTS());
					dao.writeByte(packet.getFrameType());
					byte[] data = fragmentListBytes(packet);
					writeBytes(dao, data, 0, data.length);
					break;
				}
				case REPEATER_HEADER:
				{
					// No header writes length 0 directly, the same absent mark writeBytes uses.
					IPacketFragment header = fragmentHeader == null ? null : fragmentHeader.getHeaderData();
					if (header == null)
						dao.writeInt(0);
					else
						writeBytes(dao, header.getBuffer(), header.getOffset(), header.getLen());
					byte[] info = null;
					// Info is written only when the track type matches the info kind; otherwise it
					// is written as length 0.
					if (type == 8 && mediaInfoAudio != null)
						info = mediaInfoAudio.serialize();
					else if (type == 9 && mediaInfoVideo != null)
						info = mediaInfoVideo.serialize();
					writeBytes(dao, info, 0, info == null ? 0 : info.length);
					break;
				}
				case REPEATER_KEYINFO:
				{
					byte[] keyInfo = playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize();
					writeBytes(dao, keyInfo, 0, keyInfo == null ? 0 : keyInfo.length);
					break;
				}
				case REPEATER_MSG:
					// writeUTF throws for strings over 65535 encoded bytes, which makes serialize
					// return null.
					dao.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				default:
					break;
			}
			// Pushes everything written through the DataOutputStream into baos before copying it.
			dao.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: ", e);
		}
		// Callers must handle null, which is returned after any write failure.
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
