/*
 * Pairs an entry type with an IndexRange of entry indices and gives it a fixed 13-byte binary
 * form: version byte, then type, start index and end index as ints. serializeTo and
 * deserializeFrom are the private halves behind serialize and deserialize, and the other methods
 * delegate to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * DvrManifestEntryRange is a serializable index range of manifest entries
 * of one type.
 */
public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}

	DvrManifestEntryRange(int type)
	{
		// Passes -1 for both indices; IndexRange decides whether that range counts as empty.
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int firstIdx, int lastIdx)
	{
		this.type = type;
		// An end below the start is clamped to the start, so (5, 3) becomes the single-index range
		// (5, 5).
		if (lastIdx < firstIdx)
			lastIdx = firstIdx;
		this.range = new IndexRange(firstIdx, lastIdx);
	}

	/**
	 * @return the type of the entries
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the range the entry represents
	 */
	public IndexRange getRange()
	{
		return range;
	}

	/**
	 * @param range the range the entry represents
	 */
	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int value)
	{
		return range.isInRange(value);
	}

	private static final byte SERIALIZE_VERSION = 1;

	private final void serializeTo(DataOutputStream outputStream)
	{
		try
		{
			// Always 13 bytes: 1 version byte plus three 4-byte ints.
			outputStream.writeByte(SERIALIZE_VERSION);
			outputStream.writeInt(type);
			outputStream.writeInt(range.getStartIndex());
			outputStream.writeInt(range.getEndIndex());
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(48 + 46, ""), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		serializeTo(dos);
		return bytes.toByteArray();
	}

	public void deserialize(byte[] buff)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
		deserializeFrom(byteBuffer);
	}

	private final void deserializeFrom(ByteBuffer byteBuffer)
	{
		try
		{
			// The version is not checked; the layout is taken to match serializeTo.
			byteBuffer.get(); // skip version byte
			this.type = byteBuffer.getInt();
			int first = byteBuffer.getInt();
			int last = byteBuffer.getInt();
			// No clamping happens here, unlike in the three-argument constructor, so a stored end
			// below the start is kept as it is.
			this.range = new IndexRange(first, last);
		} catch (Exception e)
		{
			// On a short buffer the error is logged with capacity and position, and fields read
			// before the failure, such as type, keep their new values.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(35 * 31, "") + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.equals(-65 - 49, ""), e);
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals(17 * 31, ""), JSON.endsWith("", 55 - 20), type, range.getStartIndex(), range.getEndIndex());
	}
}
