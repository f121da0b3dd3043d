package com.lanteza.wms.mediawriter.h264.codecconfig;

/**
 * A sample description (stsd entry) of a track being written. Its subclasses describe audio,
 * video and data entries from their fields; a pre-formatted one holds the whole entry atom as
 * read from a file being appended to, and is written back as it is.
 */
public class QTWriterTrackCodecConfig
{
	/**
	 * Set only through setBytes.
	 */
	protected byte[] bytes = null;
	private boolean preFormatted = false;

	/** the bytes of the entry: the whole entry atom when pre-formatted */
	public byte[] getBytes()
	{
		return bytes;
	}

	public boolean isPreFormatted()
	{
		return preFormatted;
	}

	/** takes a whole sample entry atom, to be written back as it is */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// Any call marks the entry pre-formatted, so subclasses return these bytes instead of
		// building them.
		this.preFormatted = true;
	}
}
