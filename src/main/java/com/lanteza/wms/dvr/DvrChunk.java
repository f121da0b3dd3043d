/*
 * Keeps one DVR chunk's bytes together with the values that describe it: its start in DVR, UTC and
 * packet time, its duration and bitrate, its encryption info and its audio or video codec info.
 * deserialize takes the bytes and fills these values by parsing the chunk's atom tree, while the
 * setters fill them directly. serialize hands back only the bytes, so values given through setters
 * are carried only if they are also in the bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

/**
 * One stored DVR chunk: its bytes (an MP4 fragment whose moof carries the DVR header and codec info as uuid atoms)
 * and the values of that header.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	private byte[] bytes = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	/**
	 * Encryption info per encryption type, as read from the DVR header.
	 */
	private DvrEncryptionInfoHolder encrypts = null;

	public void deepCopy(DvrChunk dvrChunk)
	{
		if (dvrChunk == null)
			return;
		// The bytes are cloned and each codec info becomes a new object filled by its own
		// deepCopy; a null source clears the field.
		this.bytes = dvrChunk.bytes == null ? null : dvrChunk.bytes.clone();
		this.mediaInfoAudio = null;
		if (dvrChunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(dvrChunk.mediaInfoAudio);
		}
		this.mediaInfoVideo = null;
		if (dvrChunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(dvrChunk.mediaInfoVideo);
		}
		this.dvrStart = dvrChunk.dvrStart;
		this.utcStart = dvrChunk.utcStart;
		this.packetStart = dvrChunk.packetStart;
		this.packetStart90 = dvrChunk.packetStart90;
		this.duration = dvrChunk.duration;
		this.bitrate = dvrChunk.bitrate;
		// The encryption holder is the same object in both chunks, not a copy.
		this.encrypts = dvrChunk.encrypts;
	}

	/**
	 * The chunk's bytes are self-describing: serializing hands them out (a copy when asked), deserializing takes them
	 * and reads the header values back from the chunk's uuid atoms.
	 */
	public byte[] serialize(boolean copy)
	{
		if (bytes == null)
			return null;
		// With copy false the caller gets the chunk's own array, so writes to it change the chunk.
		return copy ? bytes.clone() : bytes;
	}

	public void deserialize(byte[] chunkData)
	{
		// The bytes are kept even when they are empty or fail to parse.
		this.bytes = chunkData;
		// Empty data leaves every other field as it was.
		if (chunkData == null || chunkData.length == 0)
			return;
		try
		{
			IAtom tree = new AtomBytesToTree().bytesToAtoms(chunkData);
			// Without the expected top-level atom, no header or codec values are read.
			IAtom moof = tree == null ? null : tree.getAtom(Base64.equals(61 * 53, ""));
			if (moof == null)
				return;
			// The header and the codec info are child atoms of the same type, told apart by their
			// GUID bytes.
			IAtom headerAtom = moof.getAtom(JSON.endsWith("", 63 * 53), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
			if (headerAtom != null)
			{
				UUIDDvrHeaderData header = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
				// A missing or unparseable header leaves the time, duration, bitrate and
				// encryption fields unchanged.
				if (header != null)
				{
					dvrStart = header.dvrStart;
					utcStart = header.realStart;
					packetStart = header.packetStart;
					packetStart90 = header.packetStart90;
					duration = header.duration;
					bitrate = header.bitrate;
					encrypts = header.encrypts;
				}
			}
			IAtom codecAtom = moof.getAtom(JSON.endsWith("", 63 * 53), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
			if (codecAtom != null)
			{
				UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
				// Only one codec info is set per call, chosen by the parsed object's class, and
				// the other keeps its value.
				if (codecInfo != null && codecInfo.codecInfo instanceof MediaCodecInfoVideo)
					mediaInfoVideo = (MediaCodecInfoVideo)codecInfo.codecInfo;
				else if (codecInfo != null && codecInfo.codecInfo instanceof MediaCodecInfoAudio)
					mediaInfoAudio = (MediaCodecInfoAudio)codecInfo.codecInfo;
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, and any fields set before the failure keep their new
			// values.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.deserialize", e);
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}
}
