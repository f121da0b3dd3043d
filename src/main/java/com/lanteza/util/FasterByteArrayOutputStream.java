package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import org.apache.mina.common.ByteBuffer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An OutputStream that keeps its bytes as a list of segments: blocks it owns and fills by copying,
 * and byte ranges taken by reference (IFasterByteArrayWriteReference). Its content is handed to
 * MINA as one or several ByteBuffers.
 */
public class FasterByteArrayOutputStream extends OutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCK_SIZE = 8192;

	private static class Segment
	{
		byte[] buf;
		int offset;
		int len;
		/**
		 * False means buf is the caller's array; it is copied (makeOwned) before any byte in it is
		 * changed.
		 */
		boolean owned;

		Segment(byte[] buf, int offset, int len, boolean owned)
		{
			this.buf = buf;
			this.offset = offset;
			this.len = len;
			this.owned = owned;
		}
	}

	private final int blockSize;
	private final List<Segment> segments = new ArrayList<Segment>();
	private Segment current = null;
	private int size = 0;
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public FasterByteArrayOutputStream()
	{
		this(DEFAULT_BLOCK_SIZE);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE;
	}

	private Segment writableSegment()
	{
		// current is null after a by-reference segment, so copied bytes never land in a caller's
		// array.
		if (current == null || current.len >= current.buf.length)
		{
			current = new Segment(new byte[blockSize], 0, 0, true);
			segments.add(current);
		}
		return current;
	}

	public void write(int b)
	{
		Segment seg = writableSegment();
		seg.buf[seg.len++] = (byte)b;
		size++;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		while (len > 0)
		{
			Segment seg = writableSegment();
			int count = Math.min(len, seg.buf.length - seg.len);
			System.arraycopy(data, offset, seg.buf, seg.len, count);
			seg.len += count;
			offset += count;
			len -= count;
			size += count;
		}
	}

	/**
	 * byReference keeps the caller's array uncopied, so later changes to those bytes show up in
	 * the output. An empty range is ignored.
	 */
	public void write(byte[] data, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(data, offset, len);
			return;
		}
		if (len <= 0)
			return;
		segments.add(new Segment(data, offset, len, false));
		current = null;
		size += len;
	}

	/**
	 * Writes len bytes of buffer from bufferOffset so that they land at streamOffset of this stream:
	 * appended when streamOffset is the current size, otherwise written over the bytes already there
	 * (and appended past the end). Returns the number of bytes taken.
	 */
	public int write(byte[] buffer, int bufferOffset, int len, int streamOffset, int flags, int options)
	{
		if (len <= 0)
			return 0;
		// A gap past the end is padded with zero bytes.
		while (streamOffset > size)
			write(0);

		// Example: size 10, streamOffset 6, len 8 overwrite 4 bytes and append 4.
		int overlap = Math.min(len, size - streamOffset);
		if (overlap > 0)
		{
			int pos = 0;
			int remaining = overlap;
			int src = bufferOffset;
			for (int i = 0; i < segments.size() && remaining > 0; i++)
			{
				Segment seg = segments.get(i);
				if (streamOffset < pos + seg.len)
				{
					int segPos = streamOffset - pos;
					int count = Math.min(remaining, seg.len - segPos);
					// Copy first so the caller's array is left untouched.
					if (!seg.owned)
						makeOwned(seg);
					System.arraycopy(buffer, src, seg.buf, seg.offset + segPos, count);
					src += count;
					streamOffset += count;
					remaining -= count;
				}
				pos += seg.len;
			}
		}
		if (len > overlap)
			write(buffer, bufferOffset + overlap, len - overlap);
		return len;
	}

	private void makeOwned(Segment seg)
	{
		byte[] copy = new byte[seg.len];
		System.arraycopy(seg.buf, seg.offset, copy, 0, seg.len);
		seg.buf = copy;
		seg.offset = 0;
		seg.owned = true;
	}

	/**
	 * Encrypts the whole body in place with the connection's outgoing cipher. When wFlush is set the
	 * first byte is the tunnelling (RTMPT) marker/interval byte, which stays in clear.
	 */
	public void encrypt(IRTMPEncrypt encHandler, boolean wFlush)
	{
		if (encHandler == null)
			return;
		// skip is carried across segments, so the clear byte is the first byte of the first
		// non-empty segment.
		int skip = wFlush ? 1 : 0;
		for (Segment seg : segments)
		{
			if (seg.len <= 0)
				continue;
			int start = Math.min(skip, seg.len);
			skip -= start;
			if (seg.len - start <= 0)
				continue;
			// Copy so the caller's by-reference array is never encrypted.
			if (!seg.owned)
				makeOwned(seg);
			encHandler.encrypt(seg.buf, seg.offset + start, seg.len - start);
		}
	}

	/**
	 * Wraps the segments without copying; empty segments are left out.
	 */
	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (Segment seg : segments)
		{
			if (seg.len > 0)
				ret.add(ByteBuffer.wrap(seg.buf, seg.offset, seg.len));
		}
		return ret;
	}

	public void reset()
	{
		segments.clear();
		current = null;
		size = 0;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Segment seg : segments)
		{
			System.arraycopy(seg.buf, seg.offset, ret, pos, seg.len);
			pos += seg.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		// A single segment is wrapped and shares the stream's array; several are copied into one.
		if (segments.size() == 1)
		{
			Segment seg = segments.get(0);
			return ByteBuffer.wrap(seg.buf, seg.offset, seg.len);
		}
		return ByteBuffer.wrap(toByteArray());
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
}
