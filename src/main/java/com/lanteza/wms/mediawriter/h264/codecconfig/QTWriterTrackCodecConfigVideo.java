package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * The VisualSampleEntry fields of a video sample description (ISO/IEC 14496-12): the 70 bytes
 * after the data reference index (width, height, 72 dpi resolutions, one frame per sample,
 * empty compressor name, depth 24).
 */
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	/** atom header (8), reserved (6), data reference index (2) */
	public static final int ENTRY_HEADER_SIZE = 16;
	public static final int VIDEO_ENTRY_SIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	/** the size of the VisualSampleEntry fields */
	public int getSize()
	{
		return VIDEO_ENTRY_SIZE;
	}

	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		// Offsets count from the end of the data reference index. Width is at 16 because the 16
		// bytes before it are pre_defined and reserved, left 0.
		byte[] buf = new byte[VIDEO_ENTRY_SIZE];
		// pre_defined (2), reserved (2), pre_defined (12) left 0
		BufferUtils.intToByteArray(videoWidth, buf, 16, 2);
		BufferUtils.intToByteArray(videoHeight, buf, 18, 2);
		// 0x00480000 is 72.0 in 16.16 fixed point.
		BufferUtils.intToByteArray(0x00480000, buf, 20, 4); // 72 dpi
		BufferUtils.intToByteArray(0x00480000, buf, 24, 4); // 72 dpi
		// reserved (4) left 0
		BufferUtils.intToByteArray(1, buf, 32, 2); // frame count
		// compressor name (32) left empty
		BufferUtils.intToByteArray(0x0018, buf, 66, 2); // depth
		BufferUtils.intToByteArray(0xffff, buf, 68, 2); // pre_defined -1
		return buf;
	}

	/** reads a video sample entry atom; returns the offset after its VisualSampleEntry fields or 0 */
	public int parse(byte[] buffer)
	{
		if (buffer == null || buffer.length < ENTRY_HEADER_SIZE + VIDEO_ENTRY_SIZE)
			return 0;
		// The buffer starts at the atom header, so each field is ENTRY_HEADER_SIZE past its offset
		// in getBytes: width at 32 and height at 34.
		videoWidth = BufferUtils.byteArrayToInt(buffer, ENTRY_HEADER_SIZE + 16, 2);
		videoHeight = BufferUtils.byteArrayToInt(buffer, ENTRY_HEADER_SIZE + 18, 2);
		return ENTRY_HEADER_SIZE + VIDEO_ENTRY_SIZE;
	}

	/**
	 * Equality and the hash use only width and height. List lookups such as indexOf in
	 * addCodecConfig therefore treat configs of the same size as one.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigVideo))
			return false;
		QTWriterTrackCodecConfigVideo other = (QTWriterTrackCodecConfigVideo)obj;
		return videoWidth == other.videoWidth && videoHeight == other.videoHeight;
	}

	public int hashCode()
	{
		return videoWidth * 31 + videoHeight;
	}
}
