// Stand-in for javazoom.jl.decoder.Header (JLayer, whose served jar lacks the members used here): one MPEG audio frame header read by Bitstream, with the Xing/Info/VBRI VBR header of the first frame.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The header of the frame last read by Bitstream.readFrame().
 */
public class Header
{
	private final MP3HeaderData data = new MP3HeaderData();
	private int header = 0;

	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	void set(int header)
	{
		this.header = header;
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		this.vbr = false;
		this.vbrFrames = 0;
		this.vbrBytes = 0;
	}

	/**
	 * Looks for a Xing/Info or VBRI header in the body of this (first) frame; body holds the
	 * frame bytes that follow the 4 header bytes.
	 */
	void parseVBR(byte[] body, int bodyLen)
	{
		// Xing/Info: after the side information
		int sideInfo;
		if (data.h_version == MP3HeaderData.VERSION_MPEG1)
			sideInfo = (data.h_mode == 3) ? 17 : 32;
		else
			sideInfo = (data.h_mode == 3) ? 9 : 17;
		if (data.h_protection_bit == 0)
			sideInfo += 2;

		if (data.h_layer == 3 && sideInfo + 8 <= bodyLen)
		{
			int pos = sideInfo;
			if ((body[pos] == 'X' && body[pos + 1] == 'i' && body[pos + 2] == 'n' && body[pos + 3] == 'g')
					|| (body[pos] == 'I' && body[pos + 1] == 'n' && body[pos + 2] == 'f' && body[pos + 3] == 'o'))
			{
				int flags = readInt(body, pos + 4);
				pos += 8;
				vbr = true;
				if ((flags & 0x01) != 0 && pos + 4 <= bodyLen)
				{
					vbrFrames = readInt(body, pos);
					pos += 4;
				}
				if ((flags & 0x02) != 0 && pos + 4 <= bodyLen)
					vbrBytes = readInt(body, pos);
				return;
			}
		}

		// VBRI: 32 bytes after the header
		int pos = 32;
		if (pos + 18 <= bodyLen && body[pos] == 'V' && body[pos + 1] == 'B' && body[pos + 2] == 'R' && body[pos + 3] == 'I')
		{
			vbr = true;
			vbrBytes = readInt(body, pos + 10);
			vbrFrames = readInt(body, pos + 14);
		}
	}

	private static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	/** bit rate in bits per second: the average one for a VBR stream whose VBR header gives it */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
		{
			int spf = samples_per_frame();
			if (spf > 0)
				return (int)(((long)vbrBytes * 8L * frequency()) / ((long)vbrFrames * spf));
		}
		return data.bitrate_instant();
	}

	/** sampling frequency in Hz */
	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/** the four header bytes */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(header >>> 24);
		syncHeader[1] = (byte)(header >>> 16);
		syncHeader[2] = (byte)(header >>> 8);
		syncHeader[3] = (byte)header;
	}

	/** layer number 1..3 */
	public int layer()
	{
		return data.h_layer;
	}

	/**
	 * The number of frames in a stream of streamsize bytes: from the VBR header if there is one,
	 * otherwise streamsize over the (unpadded) frame size.
	 */
	public long max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameSize = MP3BufferedDecoder.calculateFrameSize(data) + 4 - data.h_padding_bit;
		if (frameSize <= 0)
			return 0;
		return streamsize / frameSize;
	}

	/** channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel */
	public int mode()
	{
		return data.h_mode;
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	/** true if the first frame carries a Xing/Info or VBRI header */
	public boolean vbr()
	{
		return vbr;
	}

	int frameBodySize()
	{
		return MP3BufferedDecoder.calculateFrameSize(data);
	}
}
