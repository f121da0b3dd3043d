// Stand-in for javazoom.jl.decoder.Bitstream (JLayer, whose served jar lacks the members used here): reads MPEG audio frames from an IRandomAccessReader, skipping ID3v2 at the start and ID3v1 at the end.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

/**
 * Frame reader over a random access reader. readFrame() reads the next frame at the reader's
 * position (resynchronising over junk): its header is returned, its body (framesize bytes
 * after the 4 header bytes) is in frame_bytes, and the reader is left after the frame.
 */
public class Bitstream
{
	/** how far readFrame looks for the next frame header */
	private static final int MAX_SYNC_SEARCH = 64 * 1024;
	/** size of an ID3v1 tag */
	private static final int ID3V1_SIZE = 128;

	public byte[] frame_bytes = new byte[1732];
	public int framesize = 0;

	private final IRandomAccessReader source;
	private final Header header = new Header();
	private final byte[] headerBytes = new byte[4];
	private long headerPos = 0;
	private long tailSize = 0;
	private boolean firstFrame = true;

	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;
		try
		{
			long length = source.length();
			this.headerPos = skipID3v2(length);
			this.tailSize = findTail(length);
			source.seek(headerPos);
		}
		catch (Exception e)
		{
			this.headerPos = 0;
			this.tailSize = 0;
		}
	}

	/** the size of an ID3v2 tag at the start of the stream, or 0 */
	private long skipID3v2(long length) throws Exception
	{
		if (length < 10)
			return 0;
		byte[] b = new byte[10];
		source.seek(0);
		if (source.read(b, 0, 10) != 10)
			return 0;
		if (b[0] != 'I' || b[1] != 'D' || b[2] != '3')
			return 0;
		int size = ((b[6] & 0x7F) << 21) | ((b[7] & 0x7F) << 14) | ((b[8] & 0x7F) << 7) | (b[9] & 0x7F);
		long tagSize = 10 + size;
		if ((b[5] & 0x10) != 0)
			tagSize += 10; // footer
		return Math.min(tagSize, length);
	}

	/** the size of an ID3v1 tag at the end of the stream, or 0 */
	private long findTail(long length) throws Exception
	{
		if (length < headerPos + ID3V1_SIZE)
			return 0;
		byte[] b = new byte[3];
		source.seek(length - ID3V1_SIZE);
		if (source.read(b, 0, 3) != 3)
			return 0;
		if (b[0] == 'T' && b[1] == 'A' && b[2] == 'G')
			return ID3V1_SIZE;
		return 0;
	}

	/** file offset of the first audio frame */
	public long header_pos()
	{
		return headerPos;
	}

	/** bytes of tag data after the last audio frame */
	public long tail_size()
	{
		return tailSize;
	}

	/** the next frame's header, or null at the end of the stream */
	public Header readFrame()
	{
		try
		{
			long end = source.length() - tailSize;
			long pos = source.getFilePointer();
			long searchEnd = Math.min(end, pos + MAX_SYNC_SEARCH);

			while (pos + 4 <= searchEnd)
			{
				source.seek(pos);
				if (source.read(headerBytes, 0, 4) != 4)
					return null;
				int hdr = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, headerBytes, null);
				if (hdr != 0)
				{
					header.set(hdr);
					int size = header.frameBodySize();
					if (size > 0 && pos + 4 + size <= end)
					{
						if (frame_bytes.length < size)
							frame_bytes = new byte[size];
						if (readFully(frame_bytes, size))
						{
							framesize = size;
							if (firstFrame)
								header.parseVBR(frame_bytes, size);
							firstFrame = false;
							return header;
						}
						return null;
					}
					if (size > 0 && pos + 4 + size > end)
						return null;
				}
				pos++;
			}
		}
		catch (Exception e)
		{
		}
		framesize = 0;
		return null;
	}

	private boolean readFully(byte[] buf, int len)
	{
		int pos = 0;
		while (pos < len)
		{
			int n = source.read(buf, pos, len - pos);
			if (n <= 0)
				return false;
			pos += n;
		}
		return true;
	}

	/** done with the current frame */
	public void closeFrame()
	{
		framesize = 0;
	}

	/** back to the first frame */
	public void rewind()
	{
		try
		{
			source.seek(headerPos);
		}
		catch (Exception e)
		{
		}
		framesize = 0;
		firstFrame = true;
	}

	public void close()
	{
		framesize = 0;
	}
}
