// Stand-in for javazoom.jl.decoder.buffered.MP3HeaderData (JLayer buffered decoder extras, not served by any registry): the decoded fields of one MPEG audio frame header.
package javazoom.jl.decoder.buffered;

/**
 * The fields of an MPEG-1/2/2.5 audio frame header, filled by MP3BufferedDecoder.decodeHeader.
 * h_layer is the layer number (1..3), h_mode the channel mode (0 stereo, 1 joint stereo,
 * 2 dual channel, 3 single channel), h_version 1 for MPEG-1, 0 for MPEG-2, 2 for MPEG-2.5.
 */
public class MP3HeaderData
{
	public static final int VERSION_MPEG2 = 0;
	public static final int VERSION_MPEG1 = 1;
	public static final int VERSION_MPEG25 = 2;

	public int h_version;
	public int h_layer;
	public int h_protection_bit;
	public int h_bitrate_index;
	public int h_sample_frequency;
	public int h_padding_bit;
	public int h_mode;
	public int h_mode_extension;
	public boolean h_copyright;
	public boolean h_original;

	/** the header of the first frame synchronized on, to check later frames against (syncmode 1) */
	int syncword = 0;

	/** the bit rate of this frame in bits per second, 0 if free format or unknown */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
