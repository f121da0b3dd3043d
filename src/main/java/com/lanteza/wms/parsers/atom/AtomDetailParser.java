/*
 * Reads fields from each atom's data array at a running position pos. Each parse method first
 * calls dataOf with the length of the fixed part that method always reads, and gets null back for
 * anything shorter. Optional fields are read only when their flag or version asks for them and
 * they fit; a tfhd or trun field that is left out keeps -1. The uuid parsers begin after the
 * 16-byte GUID, which they skip without checking.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the data of single atoms of a movie fragment: mfhd, tfhd, trun and sdtp
 * (ISO/IEC 14496-12), and the uuid atoms the fragment and DVR chunk writers add (duration,
 * read-ahead, codec info, DVR chunk header, onMetadata, PlayReady sample encryption), laid out as
 * MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write them. Each returns null
 * for a missing or too short atom.
 */
public class AtomDetailParser
{
	/**
	 * The length of the uuid type that opens each uuid atom's data; its value is not compared
	 * here.
	 */
	private static final int GUID_SIZE = 16;
	/**
	 * One version byte followed by three flag bytes.
	 */
	private static final int VERSION_FLAGS_SIZE = 4;

	// tfhd flags
	private static final int TFHD_BASE_DATA_OFFSET = 0x01;
	/**
	 * Each set bit adds one field after the track id, read in ascending bit order; 0x01 adds 8
	 * bytes, and 0x02 to 0x20 add 4 each.
	 */
	private static final int TFHD_SAMPLE_DESC_INDEX = 0x02;
	private static final int TFHD_DEFAULT_DURATION = 0x08;
	private static final int TFHD_DEFAULT_SIZE = 0x10;
	private static final int TFHD_DEFAULT_FLAGS = 0x20;

	// trun flags
	private static final int TRUN_DATA_OFFSET = 0x01;
	/**
	 * 0x01 and 0x04 each add one 4-byte field before the records; 0x100 to 0x800 each add 4 bytes
	 * to every sample record.
	 */
	private static final int TRUN_FIRST_SAMPLE_FLAGS = 0x04;
	private static final int TRUN_SAMPLE_DURATION = 0x100;
	private static final int TRUN_SAMPLE_SIZE = 0x200;
	private static final int TRUN_SAMPLE_FLAGS = 0x400;
	private static final int TRUN_SAMPLE_CTS = 0x800;

	// packet types of the codec info atom
	private static final int MEDIA_TYPE_AUDIO = 8;
	private static final int MEDIA_TYPE_VIDEO = 9;

	private static byte[] dataOf(IAtom atom, int minLen)
	{
		// A null atom, null data and data shorter than minLen all give null, and each parser
		// passes that null on.
		if (atom == null)
			return null;
		byte[] data = atom.getData();
		if (data == null || data.length < minLen)
			return null;
		return data;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Needs 8 bytes: the version and flags, then the 4-byte value after them.
		byte[] data = dataOf(atom, VERSION_FLAGS_SIZE + 4);
		if (data == null)
			return null;
		return new MfhdData(BufferUtils.byteArrayToInt(data, VERSION_FLAGS_SIZE, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = dataOf(atom, VERSION_FLAGS_SIZE + 4);
		if (data == null)
			return null;
		int version = data[0] & 0xff;
		// The flags are the three bytes after the version byte.
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = VERSION_FLAGS_SIZE;
		// The track id is always present, at bytes 4 to 7.
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultDuration = -1;
		int defaultSize = -1;
		int defaultFlags = -1;
		// A field whose flag is set but which does not fit stays -1, and pos does not move.
		// Example: flags 0x18 with 16 bytes read the duration from bytes 8 to 11 and the size from
		// bytes 12 to 15; the offset and the index stay -1.
		if ((flags & TFHD_BASE_DATA_OFFSET) != 0 && pos + 8 <= data.length)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & TFHD_SAMPLE_DESC_INDEX) != 0 && pos + 4 <= data.length)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_DURATION) != 0 && pos + 4 <= data.length)
		{
			defaultDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SIZE) != 0 && pos + 4 <= data.length)
		{
			defaultSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_FLAGS) != 0 && pos + 4 <= data.length)
		{
			defaultFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultDuration, defaultSize, defaultFlags);
	}

	/** the sample records of a trun; values the trun does not carry are 0 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = dataOf(atom, VERSION_FLAGS_SIZE + 4);
		if (data == null)
			return null;
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = VERSION_FLAGS_SIZE;
		// sampleCount comes from the data; the loop below stops early when the records run out.
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & TRUN_DATA_OFFSET) != 0 && pos + 4 <= data.length)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TRUN_FIRST_SAMPLE_FLAGS) != 0 && pos + 4 <= data.length)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		// Bytes per sample record, 4 for each per-sample field present: flags 0x301 give 8
		// (duration and size).
		int recordSize = 0;
		if ((flags & TRUN_SAMPLE_DURATION) != 0)
			recordSize += 4;
		if ((flags & TRUN_SAMPLE_SIZE) != 0)
			recordSize += 4;
		if ((flags & TRUN_SAMPLE_FLAGS) != 0)
			recordSize += 4;
		if ((flags & TRUN_SAMPLE_CTS) != 0)
			recordSize += 4;

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Stops at sampleCount or when a full record no longer fits, so there can be fewer records
		// than sampleCount. With recordSize 0 it makes sampleCount records whose values are 0,
		// apart from the first sample's flags.
		for (int i = 0; i < sampleCount && pos + recordSize <= data.length; i++)
		{
			int duration = 0;
			int size = 0;
			// The first sample takes the first-sample flags when present; per-sample flags, when
			// carried, overwrite them below.
			int sampleFlags = (i == 0 && firstSampleFlags != -1) ? firstSampleFlags : 0;
			int ctts = 0;
			if ((flags & TRUN_SAMPLE_DURATION) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_SIZE) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_FLAGS) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_CTS) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	/** the per sample dependency bytes of an sdtp */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = dataOf(atom, VERSION_FLAGS_SIZE);
		if (data == null)
			return null;
		// Everything after the 4-byte header is one byte per sample, so a header-only atom gives
		// an empty array.
		byte[] samples = new byte[data.length - VERSION_FLAGS_SIZE];
		System.arraycopy(data, VERSION_FLAGS_SIZE, samples, 0, samples.length);
		// data[0] is the version byte.
		return new SdtpData(data[0] & 0xff, samples);
	}

	/** guid, version/flags, start time (8), duration (8) */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// The fields start at byte 20, after the GUID and the version and flags; 36 bytes are
		// needed.
		byte[] data = dataOf(atom, pos + 16);
		if (data == null)
			return null;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		// The constructor takes the duration before the start time, the reverse of the order in
		// the data.
		return new UUIDDurationData(duration, startTime);
	}

	/** guid, version/flags, count (1), count times start time (8) and duration (8) */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// Needs 21 bytes, up to and including the count byte.
		byte[] data = dataOf(atom, pos + 1);
		if (data == null)
			return null;
		int count = data[pos] & 0xff;
		pos += 1;
		// The count byte is capped by how many 16-byte entries fit: a count of 3 with 40 bytes
		// after it keeps 2.
		count = Math.min(count, (data.length - pos) / 16);
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * guid, version/flags, media type (2: 8 audio, 9 video), codec (4), codec info size (2),
	 * serialized codec info
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// Needs 28 bytes: the GUID, version and flags, then type (2), codec (4) and info size (2).
		byte[] data = dataOf(atom, pos + 8);
		if (data == null)
			return null;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int infoSize = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;

		IMediaCodecInfo codecInfo = null;
		// Codec info is built only for a non-zero size that fits and a type of 8 or 9; otherwise
		// codecInfo stays null, and type and codec are still returned.
		if (infoSize > 0 && pos + infoSize <= data.length)
		{
			if (type == MEDIA_TYPE_VIDEO)
			{
				MediaCodecInfoVideo video = new MediaCodecInfoVideo();
				video.deserialize(data, pos, infoSize);
				codecInfo = video;
			}
			else if (type == MEDIA_TYPE_AUDIO)
			{
				MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
				audio.deserialize(data, pos, infoSize);
				codecInfo = audio;
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * guid, version/flags, DVR start (8), UTC start (8), packet start (8), packet start in 90kHz
	 * (8, from version 2), duration (4), bit rate (4), then from version 3 the length (4) and bytes
	 * of the serialized encryption infos
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		// pos stays at the end of the GUID, because the version byte is read here.
		int pos = GUID_SIZE;
		// Needs 52 bytes: GUID 16, version and flags 4, three 8-byte times, then duration and bit
		// rate.
		byte[] data = dataOf(atom, pos + VERSION_FLAGS_SIZE + 24 + 8);
		if (data == null)
			return null;
		int version = data[pos] & 0xff;
		pos += VERSION_FLAGS_SIZE;

		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = 0;
		// The 90 kHz start is read only from version 2 on, and only when it fits together with the
		// 8 bytes of duration and bit rate after it; otherwise it stays 0 and pos does not move.
		if (version >= 2 && pos + 8 + 8 <= data.length)
		{
			packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// From version 3 on a 4-byte length follows; a zero length, or one longer than the bytes
		// left, leaves encrypts null.
		if (version >= 3 && pos + 4 <= data.length)
		{
			int encLength = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encLength > 0 && pos + encLength <= data.length)
			{
				// Copied out so that deserialize sees only the encryption bytes.
				byte[] encBytes = new byte[encLength];
				System.arraycopy(data, pos, encBytes, 0, encLength);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/** guid, version/flags, length (4), the onMetadata packet bytes */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		byte[] data = dataOf(atom, pos + 4);
		if (data == null)
			return null;
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The length is clamped to between 0 and the bytes present: 100 with 60 bytes left copies
		// 60, and a negative length copies none.
		len = Math.max(0, Math.min(len, data.length - pos));
		byte[] metadata = new byte[len];
		System.arraycopy(data, pos, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}

	/**
	 * guid, version (1), flags (3: 1 key id present, 2 sub samples), with a key id: algorithm id
	 * (3), IV size (1), key id (16); sample count (4), then the per sample records
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		int pos = GUID_SIZE;
		// Needs 24 bytes: the GUID, the version and flags, and the sample count.
		byte[] data = dataOf(atom, pos + VERSION_FLAGS_SIZE + 4);
		if (data == null)
			return null;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSION_FLAGS_SIZE;
		int algorithmId = 0;
		// With flag 0x01 and 20 bytes to spare, the algorithm id is the first 3 bytes, and pos
		// then moves past the IV size byte and the 16-byte key id as well.
		if ((flags & 0x01) != 0 && pos + 20 <= data.length)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 20;
		}
		// Gives null when no sample count fits after the optional key id block.
		if (pos + 4 > data.length)
			return null;
		int recordCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// All remaining bytes are taken as the records, left undecoded; their count and length go
		// into the result with them.
		byte[] records = new byte[data.length - pos];
		System.arraycopy(data, pos, records, 0, records.length);
		return new UUIDPlayReadyData(version, recordCount, flags, algorithmId, records.length, records);
	}
}
