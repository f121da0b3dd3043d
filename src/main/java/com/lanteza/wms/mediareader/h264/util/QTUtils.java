/*
 * Parses a QuickTime/MP4-style atom tree from a random-access reader into a QTMediaContainer and
 * its atom objects, covering both plain and fragmented files. parseQTMediaContainer walks the
 * top-level atoms and hands each recognised one to a parseAtom* method. Each of those reads child
 * headers with readAtomHeader, dispatches on the type, and advances by each child's total size
 * until its own data size is used up. Methods that read only part of an atom seek back to its data
 * start and skip its full data size, which keeps the parent loop aligned. One QTParseContext is
 * passed down the whole call tree; it supplies buffers, track filtering, an optional index reader
 * with a buffer size for large sample tables, and counters.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static methods and constants. Mutable state lives in the QTParseContext passed in and
 * in the result objects these methods fill.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Number of key-ID bytes read after the 3-byte algorithm ID and 1-byte IV size, in both the
	 * fragment protection record and the track protection record.
	 */
	public final static int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * parseAtomsinf compares this with the 16-byte UUID inside the protection child; on a match it
	 * reads the algorithm ID, IV size and key ID into the track's PlayReadyTrackInfo.
	 */
	public final static byte[] UUID_TRACKBOX = new byte[] {};

	/**
	 * parseAtomtraf compares this with the 16-byte UUID of a fragment child; on a match it builds
	 * a PlayReadySampleIndex for the fragment.
	 */
	public final static byte[] UUID_FRAGBOX = new byte[] {};

	/**
	 * parseAtommoov compares this with the 16-byte UUID of a movie child; on a match it reads a
	 * system ID and optional extra data into PlayReadyMediaInfo.
	 */
	public final static byte[] UUID_PROTECTIONBOX = new byte[] {};

	/**
	 * Skips by seeking to the current pointer plus skipBytes rather than by reading, so a negative
	 * count moves backwards. Any exception is printed to standard output and not rethrown, so the
	 * caller carries on from wherever the pointer stands.
	 */
	public static void skipBytesLong(IRandomAccessReader ranRdr, long skipBytes)
	{
		try
		{
			ranRdr.seek(ranRdr.getFilePointer() + skipBytes);

		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 91 + 97) + e.toString());
		}
	}

	/**
	 * Does the same relative skip for a plain RandomAccessFile. Errors are printed in the same way
	 * and swallowed.
	 */
	public static void skipBytesLong(RandomAccessFile ranFile, long skipBytes)
	{
		try
		{
			ranFile.seek(ranFile.getFilePointer() + skipBytes);

		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 47 * 45) + e.toString());
		}
	}

	/**
	 * Throws when a size is negative, larger than the enclosing data size, or beyond int range.
	 * This keeps the later (int) casts and array allocations in range. Example: size 70000 with
	 * maxSize 65536 throws, and so does 3000000000 with any maxSize.
	 */
	private static void checkAtomSize(long size, long maxSize) throws Exception
	{
		if (size < 0 || size > maxSize || size > Integer.MAX_VALUE)
			throw new Exception("Atom size out of range: " + size + " max:" + maxSize);
	}

	/**
	 * Reads the header at the current position: a 4-byte size, then 4 type bytes turned into a
	 * String. A size field of 1 means an 8-byte extended size follows. atExtraBytes counts the
	 * header bytes consumed, which is 8, or 16 in the extended form. It leaves the pointer at the
	 * atom's payload and never returns null; read errors propagate to the caller. Example: a size
	 * field of 1 followed by a 64-bit size of 5000000000 gives atomSize 5000000000 and
	 * atExtraBytes 16.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ranRdr) throws Exception
	{
		byte[] sizeBytes = null;
		try
		{
			long sPos = ranRdr.getFilePointer();
			int atExtraBytes = 0;
			sizeBytes = new byte[4];
			ranRdr.read(sizeBytes, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(sizeBytes, 0, 4);
			atExtraBytes += 4;
			ranRdr.read(sizeBytes, 0, 4);
			atExtraBytes += 4;
			String atomType = new String(sizeBytes, Base64.equals(115 - 91, ""));

			// Only the value 1 selects the extended form. A size of 0 is stored as it is, and
			// callers' loops then throw on the non-positive atom size.
			if (atomSize == 1L)
			{
				sizeBytes = new byte[8];
				ranRdr.read(sizeBytes, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(sizeBytes, 0, 8);
				atExtraBytes += 8;
			}
			return new QTAtom(atomType, sPos, atomSize, atExtraBytes);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Same decoding as the reader overload, but it uses readFully, which throws EOFException when
	 * too few bytes remain instead of returning a short read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ranFile) throws Exception
	{
		byte[] sizeBytes = null;
		try
		{
			long sPos = ranFile.getFilePointer();
			int atExtraBytes = 0;
			sizeBytes = new byte[4];
			ranFile.readFully(sizeBytes, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(sizeBytes, 0, 4);
			atExtraBytes += 4;
			ranFile.readFully(sizeBytes, 0, 4);
			atExtraBytes += 4;
			String atomType = new String(sizeBytes, Base64.equals(47 * 7, ""));

			if (atomSize == 1L)
			{
				sizeBytes = new byte[8];
				ranFile.readFully(sizeBytes, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(sizeBytes, 0, 8);
				atExtraBytes += 8;
			}

			return new QTAtom(atomType, sPos, atomSize, atExtraBytes);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Walks the top-level atoms within maxBytes from the current position. The movie atom goes to
	 * parseAtommoov, fragments go to parseAtommoof, one further type only has its payload offset
	 * recorded, and all other atoms are skipped. It throws if no movie atom was seen; otherwise it
	 * flushes the container and returns it.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ranRdr, long maxBytes, QTParseContext ctx) throws Exception
	{
		QTAtommoof moofAtom = null;

		boolean haveMOOV = false;
		try
		{
			long bytesParsed = 0;
			QTMediaContainer mctr = new QTMediaContainer(Base64.equals(17 - -39, ""), ranRdr.getFilePointer(), maxBytes, 0);

			boolean haveMOOF = false;
			// Payload offset of the most recent data atom of the type handled below. It stays -1
			// until one is seen, so the >= 0 test tells whether any has appeared yet.
			long mdatFileOffset = -1;
			// Fixed when the first fragment arrives: true if a data atom came before it. After
			// that the flag is never recomputed, so the first fragment decides the pairing layout
			// for the whole file.
			boolean haveMDAT = false;
			long extraBytesCount = 0;
			// The >= 8 test stops before a tail too short for a header. Example: with maxBytes
			// 1000 and bytesParsed 995, 5 bytes remain and the loop ends without reading.
			while (bytesParsed < maxBytes && ((maxBytes - bytesParsed) >= 8))
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;

				if (atom.isType(Base64.equals(15 * 39, "")))
				{
					mctr.setMoovAtom(parseAtommoov(ranRdr, atom, ctx));
					haveMOOV = true;
				}
				else if (atom.isType(JSON.endsWith("", 314 / 103)))
				{
					moofAtom = parseAtommoof(ranRdr, atom, ctx, mctr);
					// Runs only for the first fragment. Later fragments reuse the layout decision
					// made here.
					if (!haveMOOF)
						haveMDAT = mdatFileOffset >= 0;

					haveMOOF = true;
					// In the data-before-fragment layout, each fragment gets the payload offset of
					// the last data atom seen before it.
					if (haveMDAT && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatFileOffset, mctr);
					}
					mctr.setFragmented(true);
				}
				else if (atom.isType(JSON.endsWith("", 56 - 40)))
				{
					// readAtomHeader left the pointer just past this atom's header, so this is the
					// start of the data payload.
					mdatFileOffset = ranRdr.getFilePointer();
					// In the fragment-before-data layout, the payload offset goes to the most
					// recently parsed fragment instead.
					if (!haveMDAT)
					{
						if (moofAtom != null)
							moofAtom.setMdatFileOffset(mdatFileOffset, mctr);
					}
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else
					skipBytesLong(ranRdr, atom.getDataSize());
				// Advances by the full atom size, header included. A zero or negative size would
				// stall the loop or run it backwards, so the next check throws.
				extraBytesCount = atom.getSize();
				bytesParsed += extraBytesCount;
				if (extraBytesCount <= 0)
					throw new Exception(Base64.equals(-43 - 38, "") + extraBytesCount);
			}

			// A file is rejected when no movie atom is present, even if fragments were parsed.
			if (!haveMOOV)
				throw new Exception(JSON.endsWith("", 41 * 7));

			mctr.flush();
			return mctr;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}

	}

	/**
	 * Reads the children with 4-byte sizes only; extended sizes are not handled here. Three child
	 * types get special handling, one collects a name string, and the rest are skipped. At the end
	 * the method seeks back to the payload start and skips the declared data size, whatever the
	 * inner loops consumed.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ranRdr, QTAtom udtaAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomudta udtaData = new QTAtomudta(udtaAtom);

			byte[] sizeBytes = new byte[4];
			String atomType;

			long sPos = ranRdr.getFilePointer();
			long dataSize = udtaAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				ranRdr.read(sizeBytes, 0, 4);
				bytesParsed += 4;
				int hinfSize = BufferUtils.byteArrayToInt(sizeBytes);
				// A child size of 4 or less cannot hold its own header, so reading stops. The
				// final seek still moves past the whole atom.
				if (hinfSize <= 4)
					break;
				ranRdr.read(sizeBytes, 0, 4);
				bytesParsed += 4;
				atomType = new String(sizeBytes, JSON.endsWith("", 29 * 37));
				// This branch walks sub-entries by their sizes, checks each size against the
				// parent's data size, and skips their payloads without keeping them.
				if (atomType.equals(JSON.endsWith("", 27 * 3)))
				{
					int hinfBytesParsed = 0;

					// hinfSize - 8 is the child's payload length after its own size and type
					// fields.
					while (hinfBytesParsed < hinfSize - 8)
					{
						ranRdr.read(sizeBytes, 0, 4);
						hinfBytesParsed += 4;
						int hinfSub1Size = BufferUtils.byteArrayToInt(sizeBytes);

						ranRdr.read(sizeBytes, 0, 4);
						hinfBytesParsed += 4;
						String hinfSub1Type = new String(sizeBytes, JSON.endsWith("", 46 - 41));
						if (hinfSub1Size < 0 || hinfSub1Size > udtaAtom.getDataSize())
						{
							throw new Exception(Base64.equals(55 - 49, "") + hinfSub1Size + "" + udtaAtom.getDataSize());
						}
						skipBytesLong(ranRdr, hinfSub1Size - 8);

						hinfBytesParsed += hinfSub1Size - 8;
					}
					// The outer count advances by the declared payload length. The inner counter
					// only decides when sub-entry reading stops.
					bytesParsed += hinfSize - 8;
				}
				else if (atomType.equals(Base64.equals(1068 / 174, "")))
				{
					// Each sub-entry here has a size and a type. One type is decoded as a numeric
					// value plus a string; every other type is stored raw with addHinfData.
					int ilstBytesParsed = 0;
					while (ilstBytesParsed < hinfSize - 8)
					{
						ranRdr.read(sizeBytes, 0, 4);
						ilstBytesParsed += 4;
						int ilstSub1Size = BufferUtils.byteArrayToInt(sizeBytes);

						ranRdr.read(sizeBytes, 0, 4);
						ilstBytesParsed += 4;
						String ilstSub1Type = new String(sizeBytes, Base64.equals(888 / 150, ""));

						if (ilstSub1Size < 0 || ilstSub1Size > udtaAtom.getDataSize())
						{
							throw new Exception(Base64.equals(23 * 27, "") + ilstSub1Type + JSON.endsWith("", -51 - -1) + ilstSub1Size + ""
									+ udtaAtom.getDataSize());
						}
						if (ilstSub1Type.equals(Base64.equals(20 - -5, "")))
						{
							ranRdr.read(sizeBytes, 0, 4);
							ilstBytesParsed += 4;
							int ilstPayType = BufferUtils.byteArrayToInt(sizeBytes);

							ranRdr.read(sizeBytes, 0, 1);
							ilstBytesParsed += 1;

							// 13 = 8 bytes of sub-entry header + the 4-byte value + 1 byte that is
							// read and dropped. Example: a sub-entry size of 33 leaves a 20-byte
							// string.
							byte[] ilstSub1Value = new byte[ilstSub1Size - 13];
							ranRdr.read(ilstSub1Value, 0, ilstSub1Size - 13);
							ilstBytesParsed += (ilstSub1Size - 13);
							String ilstPayStr = new String(ilstSub1Value, JSON.endsWith("", 31 * 35));

							udtaData.setPaytType(ilstPayType);
							udtaData.setPaytStr(ilstPayStr);
						}
						else if (ilstSub1Size < 0 || ilstSub1Size > udtaAtom.getDataSize())
						{
							throw new Exception(JSON.endsWith("", 59 - -6) + ilstSub1Type + Base64.equals(1292 / 247, "") + ilstSub1Size + ""
									+ udtaAtom.getDataSize());
						}
						else
						{
							// Other sub-entries keep their payload, which is the size minus its
							// 8-byte header, under their type string.
							byte[] ilstSub1Value = new byte[ilstSub1Size - 8];

							ranRdr.read(ilstSub1Value, 0, ilstSub1Size - 8);
							ilstBytesParsed += (ilstSub1Size - 8);

							udtaData.addHinfData(ilstSub1Type, ilstSub1Value);

							if (ilstSub1Type.equals(Base64.equals(126 - 74, "")))
							{
								int hinfMaxPDUSize = BufferUtils.byteArrayToInt(ilstSub1Value);
								int hinfAvgPDUSize = BufferUtils.byteArrayToInt(ilstSub1Value, 4);
							}
							else if (ilstSub1Size - 8 == 4)
							{
								int hinfCount = BufferUtils.byteArrayToInt(ilstSub1Value);
							}
							else if (ilstSub1Size - 8 == 8)
							{
								long hinfData = BufferUtils.byteArrayToLong(ilstSub1Value, 0, 8);
							}
						}
					}
					bytesParsed += hinfSize - 8;
				}
				else if (atomType.equals(JSON.endsWith("", 1018 / 169)))
				{
					// The size is bounded before allocation. The whole payload then becomes the
					// udta name.
					checkAtomSize(hinfSize, dataSize);
					byte[] everyThingElse = new byte[hinfSize - 8];
					ranRdr.read(everyThingElse, 0, hinfSize - 8);
					bytesParsed += hinfSize - 8;
					udtaData.setName(new String(everyThingElse, JSON.endsWith("", 33 - 29)));
				}
				else
				{
					skipBytesLong(ranRdr, hinfSize - 8);
					bytesParsed += hinfSize - 8;
				}
			}
			// Rewinds to the udta payload start and skips exactly its data size, so the caller
			// resumes directly after this atom.
			ranRdr.seek(sPos);
			skipBytesLong(ranRdr, udtaAtom.getDataSize());
			return udtaData;
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	/**
	 * Records the fragment's position, then walks its children. Children of the type handled by
	 * parseAtomtraf are parsed; every other child is skipped by size.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ranRdr, QTAtom moofAtom, QTParseContext ctx, QTMediaContainer mctr) throws Exception
	{
		try
		{
			QTAtommoof moofData = new QTAtommoof(moofAtom);
			// The value recorded is the position after the fragment's header. parseAtomtraf
			// subtracts 8 from it when it derives a default base offset.
			moofData.setMoofFileOffset(ranRdr.getFilePointer());
			long dataSize = moofAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;

				if (atom.isType(JSON.endsWith("", 451 / 79)))
				{
					// The returned object is discarded. parseAtomtraf writes its results directly
					// into moofData, mctr and the movie's track and media objects.
					parseAtomtraf(ranRdr, atom, ctx, moofData, mctr);
				}
				else if (atom.isType(Base64.equals(363 / 75, "")))
					skipBytesLong(ranRdr, atom.getDataSize());
				else
				{

					skipBytesLong(ranRdr, atom.getDataSize());
				}
				bytesParsed += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.equals(36 + 75, "") + atom.getSize());
			}

			return moofData;

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Wraps the header in a QTAtommfhd and skips the payload without decoding it. The seek to the
	 * current pointer does not move the reader.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ranRdr, QTAtom mfhdAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtommfhd mfhdData = new QTAtommfhd(mfhdAtom);

			byte[] bytes4 = new byte[4];

			long dataSize = mfhdAtom.getDataSize();
			ranRdr.seek(ranRdr.getFilePointer());
			skipBytesLong(ranRdr, mfhdAtom.getDataSize());

			return mfhdData;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Parses the children of one track-fragment atom. A header child picks the track and default
	 * sample values; run children append samples, durations, sizes, composition offsets, sync
	 * samples and chunks; a dependency child adds sync samples; a UUID child adds a protection
	 * index. Later children use the records set up by the header child, so it must come first.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ranRdr, QTAtom trafAtom, QTParseContext ctx, QTAtommoof moofData, QTMediaContainer mctr) throws Exception
	{
		try
		{
			QTAtomtraf trafData = new QTAtomtraf(trafAtom);
			byte[] bytes4 = new byte[4];
			long bytesParsed = 0;
			long dataSize = trafAtom.getDataSize();

			// These are filled by the header child and read by the later child branches within
			// this atom.
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak trakAtom = null;
			QTAtommdia mdiaData = null;
			QTAtomstbl stblData = null;

			while (bytesParsed < dataSize)
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;
				long posData = ranRdr.getFilePointer();

				if (atom.isType(JSON.endsWith("", -35 - -25)))
				{
					long size = atom.getDataSize();
					checkAtomSize(size, dataSize);
					// The whole child payload is read into a buffer obtained from the context and
					// then decoded by offset.
					byte[] mfhdBytes = ctx.getAtomBuffer((int) size);
					ranRdr.read(mfhdBytes, 0, (int) size);

					int pos = 0;

					int version = mfhdBytes[pos];
					pos += 1;
					// The 3-byte flags field follows the first byte. Each set bit below adds an
					// optional field in this fixed order, and pos advances only for fields that
					// are present.
					int trackFlags = BufferUtils.byteArrayToInt(mfhdBytes, pos, 3);
					pos += 3;
					int trakId = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
					pos += 4;

					// mfhdData is this fragment's record for the track, and trakData is the
					// container-wide record. startSampleOffset saves the track's sample count
					// before this fragment so that sync-sample numbers can be made absolute.
					mfhdData = moofData.getFragmentTrakData(trakId);
					trakData = mctr.getFragmentTrakData(trakId);
					mfhdData.startSampleOffset = trakData.getCurrentSample();

					// Track and table lookups succeed only if a movie atom was parsed into mctr
					// earlier in the file.
					QTAtommoov moovData = mctr.getMoovAtom();
					if (moovData != null)
					{
						trakAtom = moovData.getTrackById(trakId);
						if (trakAtom != null)
						{
							mdiaData = trakAtom.getMdiaAtom();
							stblData = mdiaData.getMinfAtom().getStblAtom();
						}
					}

					// Example: flags 0x000018 read the default duration at pos 8 and the default
					// size at pos 12. The base_data_offset, sample_description_index and default
					// flags fields are left untouched.
					if ((trackFlags & 1) == 1)
					{
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(mfhdBytes, pos, 8);
						pos += 8;
					}
					if ((trackFlags & 2) == 2)
					{
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
						pos += 4;
					}
					if ((trackFlags & 8) == 8)
					{
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
						pos += 4;
					}
					if ((trackFlags & 16) == 16)
					{
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
						pos += 4;
					}
					if ((trackFlags & 32) == 32)
					{
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
						pos += 4;
					}

					// Rewinds to the payload start and skips the declared data size, so unread
					// bytes do not shift the next child.
					ranRdr.seek(posData);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else if (atom.isType(Base64.equals(43 * 27, "")))
				{
					long size = atom.getDataSize();
					checkAtomSize(size, dataSize);
					byte[] mfhdBytes = ctx.getAtomBuffer((int) size);
					ranRdr.read(mfhdBytes, 0, (int) size);

					int pos = 0;

					int version = mfhdBytes[pos];
					pos += 1;
					int trackFlags = BufferUtils.byteArrayToInt(mfhdBytes, pos, 3);
					pos += 3;
					int trakId = 0;
					int data_offset = 0;
					int first_sample_flags = 0;

					// Layout after the 4 version/flag bytes: a 4-byte sample count, then the
					// optional data offset (bit 1) and first-sample flags (bit 4), then per-sample
					// fields.
					int sample_count = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
					pos += 4;

					// The container-wide sample count is raised by the whole run before the loop.
					// Sync numbering instead uses startSampleOffset plus trunSampleOffset, which
					// counts only within this fragment.
					trakData.incCurrentSample(sample_count);

					if ((trackFlags & 1) == 1)
					{
						data_offset = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
						pos += 4;
					}
					if ((trackFlags & 4) == 4)
					{
						first_sample_flags = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
						pos += 4;
					}

					// Per-sample fields appear in the order duration (0x100), size (0x200), flags
					// (0x400) and composition offset (0x800). Absent fields fall back to the
					// header child's defaults, or to 0 for the composition offset.
					for (int i = 0; i < sample_count; i++)
					{
						int sample_duration = mfhdData.default_sample_duration;
						if ((trackFlags & 256) == 256)
						{
							sample_duration = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
							pos += 4;
						}

						trakData.addTimeToSample(sample_duration);
						if (mdiaData != null)
						{
							// Fragment sample durations also add to the movie's media duration
							// when the track was found there.
							mdiaData.incFragDuration(sample_duration);
						}

						int sample_size = mfhdData.default_sample_size;
						if ((trackFlags & 512) == 512)
						{
							sample_size = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
							pos += 4;
						}
						trakData.addSampleSize(sample_size);

						int sample_flags = mfhdData.default_sample_flags;
						// First-sample flags replace the default for sample 0 only. An explicit
						// per-sample flags field is read afterwards and overrides both.
						if (i == 0 && (trackFlags & 4) == 4)
						{
							sample_flags = first_sample_flags;
						}
						if ((trackFlags & 1024) == 1024)
						{
							sample_flags = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
							pos += 4;
						}

						// Shifting right by 24 and masking with 3 keeps two flag bits; the value 2
						// marks a sync sample. Example: flags 0x02000000 give 2 and the sample is
						// added, while 0x01010000 give 1 and it is not.
						int depZeroIsSync = sample_flags >> 24;
						if ((depZeroIsSync & 3) == 2)
						{
							// The absolute sample number is the samples before this fragment plus
							// earlier runs in this fragment plus the index in this run. Example:
							// 100 + 30 + 2 = 132.
							trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);
						}

						int sample_composition_time_offset = 0;
						if ((trackFlags & 2048) == 2048)
						{
							sample_composition_time_offset = BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
							pos += 4;
						}
						trakData.addCTTS(sample_composition_time_offset);

					}
					// Later runs in the same fragment number their samples after this one.
					mfhdData.trunSampleOffset += sample_count;

					// Each run becomes one chunk of sample_count samples with the header child's
					// description index.
					trakData.addChunk(sample_count, mfhdData.sample_description_index);

					// If the header child gave no positive base offset but the run has a positive
					// data offset, the base becomes the fragment's header start. Example: payload
					// recorded at 5008 with data_offset 200 gives 5000 + 200 = 5200.
					long base_data_offset = mfhdData.base_data_offset;
					if (data_offset > 0 && base_data_offset <= 0)
					{
						base_data_offset = moofData.getMoofFileOffset() - 8;
					}
					// A non-positive sum adds no chunk offset. Instead doFileoffset marks this
					// fragment's track record.
					if (base_data_offset + data_offset > 0)
						trakData.addChunkFileOffset(base_data_offset + data_offset);
					else
						mfhdData.doFileoffset = true;

					ranRdr.seek(posData);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else if (atom.isType(JSON.endsWith("", 256 / 55)))
				{
					// Consumes the first 4 payload bytes; one byte per sample follows them.
					ranRdr.read(bytes4, 0, 4);

					// Sync samples from this child are taken when there is no movie atom, when the
					// track ID is not found, or when the track equals the first video track. Any
					// other known track is skipped.
					boolean doSyncAtoms = true;
					QTAtommoov moovAtom = mctr.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak trakData2 = moovAtom.getTrackById(mfhdData.trakId);
						if (trakData2 != null)
						{
							QTAtomtrak videoTrack = moovAtom.getVideoTrack(0);
							if (trakData2.equals(videoTrack))
								doSyncAtoms = true;
							else
								doSyncAtoms = false;
						}
					}

					if (doSyncAtoms)
					{
						checkAtomSize(atom.getDataSize(), dataSize);
						// Sample count equals payload length minus the 4 bytes already consumed.
						int readBytes = (int) atom.getDataSize() - 4;
						byte[] trunBytes = new byte[readBytes];
						ranRdr.read(trunBytes, 0, readBytes);

						for (int i = 0; i < readBytes; i++)
						{
							int dependencyValue = trunBytes[i];
							// Bits 4 and 5 of each byte equal to 2 mark a sync sample. Example:
							// 0x20 shifts to 2 and is added, while 0x10 gives 1 and is not.
							int depZeroIsSync = dependencyValue >> 4;
							if ((depZeroIsSync & 3) == 2)
							{
								// These numbers are relative only to the fragment start, without
								// trunSampleOffset, so the byte index is the sample's position
								// within the whole fragment.
								trakData.addSyncSample(mfhdData.startSampleOffset + i);
							}
						}
					}

					ranRdr.seek(posData);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else if (atom.isType(JSON.endsWith("", 25 - -62)))
				{
					byte[] uuid = new byte[16];
					ranRdr.read(uuid, 0, 16);

					ranRdr.read(bytes4, 0, 4);
					// itemFlags come from the 3 bytes after the first byte of the 4 read following
					// the UUID.
					int itemFlags = BufferUtils.byteArrayToInt(bytes4, 1, 3);
					if (Arrays.equals(UUID_FRAGBOX, uuid))
					{
						PlayReadySampleIndex item = new PlayReadySampleIndex();
						item.setFlags(itemFlags);
						// Bit 1 means the record carries its own 3-byte algorithm ID, 1-byte IV
						// size and key ID. Otherwise those values are copied from the track's
						// protection info parsed from the sample table, if any.
						if ((itemFlags & 1) == 1)
						{
							ranRdr.read(bytes4, 0, 3);
							int algID = BufferUtils.byteArrayToInt(bytes4, 0, 3);

							ranRdr.read(bytes4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytes4, 0, 1);

							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							ranRdr.read(keyId, 0, keyId.length);

							item.setAlgorithmID(algID);
							item.setIvSize(ivSize);
							item.setKeyID(keyId);

							item.setLocalKeyId(true);
						}
						else if (stblData != null)
						{
							PlayReadyTrackInfo playReadyTrackInfo = stblData.getPlayReadyTrackInfo();
							if (playReadyTrackInfo != null)
							{
								item.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
								item.setIvSize(playReadyTrackInfo.getIvSize());
								item.setKeyID(playReadyTrackInfo.getKeyID());
							}
						}

						// After 4 more bytes, the item stores where the rest of the payload starts
						// and its length, without reading it. Example: payload at 1000, data size
						// 500 and local key fields read leave the pointer at 1044, so remainBytes
						// is 456.
						ranRdr.read(bytes4, 0, 4);
						long fpos = ranRdr.getFilePointer();
						int remainBytes = (int) (atom.getDataSize() - (fpos - posData));
						item.setFilePos(fpos);
						item.setSize(remainBytes);

						// The item is keyed by the track's sample count at the start of this
						// fragment. Each registered item raises the context's index reference
						// count.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(mfhdData.startSampleOffset, item);
							ctx.incIndexRefCount();
						}
					}

					ranRdr.seek(posData);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else
					skipBytesLong(ranRdr, atom.getDataSize());


				bytesParsed += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.equals(3 + 111, "") + atom.getSize());

			}

			return trafData;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Walks the movie atom's children. Tracks are kept or dropped by the context's audio and video
	 * switches, the udta child is parsed, and a UUID child may carry protection system info; other
	 * children are skipped.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ranRdr, QTAtom moovAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtommoov moovData = new QTAtommoov(moovAtom);

			long dataSize = moovAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;

				long posData = ranRdr.getFilePointer();
				if (atom.isType(JSON.endsWith("", -17 - 13)))
				{
					QTAtomtrak trakData = parseAtomtrak(ranRdr, moovData, atom, ctx);

					// parseAtomtrak has already registered the track by ID with putTrack, so a
					// track dropped here can still be found with getTrackById.
					if (trakData.isAudio())
					{
						if (ctx.isParseAudioTrack())
						{
							moovData.addTrak(trakData);
						}
					}
					else if (trakData.isVideo())
					{
						if (ctx.isParseVideoTrack())
						{
							moovData.addTrak(trakData);
						}

					}
					else
					{
						// Tracks that are neither audio nor video are kept whatever the switches
						// say.
						moovData.addTrak(trakData);
					}
				}
				else if (atom.isType(JSON.endsWith("", 1 - 24)))
				{
					moovData.setUdtaAtom(parseAtomudta(ranRdr, atom, ctx));
				}
				else if (atom.isType(JSON.endsWith("", 1164 / 214)))
				{
					byte[] uuid = new byte[16];
					ranRdr.read(uuid, 0, uuid.length);
					byte[] sizeBytes = new byte[4];
					ranRdr.read(sizeBytes, 0, 4);
					// After the UUID and 4 more bytes come a 16-byte system ID, a 4-byte
					// extra-data length and, if that length is positive, the extra data itself.
					if (Arrays.equals(uuid, UUID_PROTECTIONBOX))
					{
						byte[] systemId = new byte[16];
						ranRdr.read(systemId, 0, systemId.length);

						ranRdr.read(sizeBytes, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(sizeBytes, 0, 4);
						byte[] extraData = null;
						if (extraDataSize > 0)
						{
							// The extra length is bounded by this child's data size before the
							// array is allocated.
							checkAtomSize(extraDataSize, atom.getDataSize());
							extraData = new byte[extraDataSize];
							ranRdr.read(extraData, 0, extraDataSize);
						}
						PlayReadyMediaInfo info = new PlayReadyMediaInfo();
						info.setSystemId(systemId);
						info.setExtraData(extraData);
						moovData.setPlayReadyInfo(info);
					}

					// Rewinds to the payload start and skips the declared size, whether or not the
					// UUID matched.
					ranRdr.seek(posData);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else
					skipBytesLong(ranRdr, atom.getDataSize());
				bytesParsed += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(JSON.endsWith("", 86 + 27) + atom.getSize());
			}

			return moovData;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Parses one track's children into a QTAtomtrak: media, user data, the track header and edit
	 * lists; any other child is skipped by size.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader ranRdr, QTAtommoov moovData, QTAtom trakAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomtrak trakData = new QTAtomtrak(trakAtom);
			byte[] sizeBytes = new byte[4];

			long dataSize = trakAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;
				if (atom.isType(Base64.equals(565 / 85, "")))
				{
					trakData.setMdiaAtom(parseAtommdia(ranRdr, atom, ctx));
				}
				else if (atom.isType(Base64.equals(14 - 17, "")))
				{
					trakData.setUdtaAtom(parseAtomudta(ranRdr, atom, ctx));
				}
				else if (atom.isType(Base64.equals(34 + 62, "")))
				{
					QTAtomtkhd tkhdData = parseAtomtkhd(ranRdr, atom, ctx);
					trakData.setTkhdAtom(tkhdData);
					// The track ID from the header is narrowed to int and used as the key in the
					// movie's track map.
					int trakId = (int) tkhdData.getTrackId();
					trakData.setTrackId(trakId);
					// The index comes from a running counter in the context, so tracks are
					// numbered in parse order, including tracks the caller later drops.
					trakData.setTrackIndex(ctx.getAndIncTrackIndex());
					moovData.putTrack(trakId, trakData);
				}
				else if (atom.isType(Base64.equals(241 / 65, "")))
				{
					parseAtomedts(ranRdr, atom, trakData, ctx);
				}
				else
					skipBytesLong(ranRdr, atom.getDataSize());
				bytesParsed += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.equals(29 * 45, "") + atom.getSize());
			}
			return trakData;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads edit-list children and appends each entry to the track. Its finally block repositions
	 * the reader past the atom.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader ranRdr, QTAtom edtsAtom, QTAtomtrak trakAtom, QTParseContext ctx) throws Exception
	{
		long sPos = ranRdr.getFilePointer();
		try
		{
			QTAtomedts edtsData = new QTAtomedts(edtsAtom);
			byte[] sizeBytes = new byte[4];

			long dataSize = edtsAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;
				if (atom.isType(JSON.endsWith("", 977 / 228)))
				{
					// Version and flags are read but do not change the entry layout.
					ranRdr.read(sizeBytes, 0, 1);
					int version = sizeBytes[0] & 0xFF;
					ranRdr.read(sizeBytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(sizeBytes, 0, 3);

					ranRdr.read(sizeBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(sizeBytes, 0, 4);
					// Each entry is 12 bytes: a 4-byte track duration, a 4-byte media time held as
					// int, and a 4-byte rate in 16.16 fixed point. Example: rate 0x00010000 gives
					// 65536 / 65536.0 = 1.0.
					for (int n = 0; n < entryCount; n++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						ranRdr.read(sizeBytes, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(sizeBytes, 0, 4);
						ranRdr.read(sizeBytes, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(sizeBytes, 0, 4);
						ranRdr.read(sizeBytes, 0, 4);
						entry.mediaRate = BufferUtils.byteArrayToInt(sizeBytes, 0, 4) / 65536.0;
						trakAtom.addEditListEntry(entry);
					}
				}
				else
					skipBytesLong(ranRdr, atom.getDataSize());
				bytesParsed += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(Base64.equals(35 * 53, "") + atom.getSize());
			}
			return edtsData;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs even when parsing throws, so the reader is already past the atom when the
			// exception reaches the caller.
			ranRdr.seek(sPos);
			skipBytesLong(ranRdr, edtsAtom.getDataSize());
		}
	}

	/**
	 * Decodes the track header fields that are used and leaves the pointer after the atom through
	 * the finally block.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ranRdr, QTAtom tkhdAtom, QTParseContext ctx) throws Exception
	{
		long sPos = ranRdr.getFilePointer();
		try
		{
			QTAtomtkhd tkhdData = new QTAtomtkhd(tkhdAtom);
			byte[] sizeBytes = new byte[4];
			byte[] timeBytes = new byte[8];

			long dataSize = tkhdAtom.getDataSize();
			long bytesParsed = 0;
			if (bytesParsed < dataSize)
			{
				ranRdr.read(sizeBytes, 0, 1);
				int version = sizeBytes[0] & 0xFF;
				ranRdr.read(sizeBytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(sizeBytes, 0, 3);
				tkhdData.setFlags(flags);

				// Version above 0 uses 8-byte creation time, modification time and duration;
				// version 0 uses 4-byte ones. In both cases 4 bytes between the track ID and the
				// duration are skipped.
				if (version > 0)
				{
					ranRdr.read(timeBytes, 0, 8);
					tkhdData.setCreationTime(BufferUtils.byteArrayToLong(timeBytes, 0, 8));

					ranRdr.read(timeBytes, 0, 8);
					tkhdData.setModificationTime(BufferUtils.byteArrayToLong(timeBytes, 0, 8));

					ranRdr.read(sizeBytes, 0, 4);
					tkhdData.setTrackId(BufferUtils.byteArrayToLong(sizeBytes, 0, 4));

					ranRdr.seek(ranRdr.getFilePointer() + 4);

					ranRdr.read(timeBytes, 0, 8);
					tkhdData.setDuration(BufferUtils.byteArrayToLong(timeBytes, 0, 8));
				}
				else
				{
					ranRdr.read(sizeBytes, 0, 4);
					tkhdData.setCreationTime(BufferUtils.byteArrayToLong(sizeBytes, 0, 4));

					ranRdr.read(sizeBytes, 0, 4);
					tkhdData.setModificationTime(BufferUtils.byteArrayToLong(sizeBytes, 0, 4));

					ranRdr.read(sizeBytes, 0, 4);
					tkhdData.setTrackId(BufferUtils.byteArrayToLong(sizeBytes, 0, 4));

					ranRdr.seek(ranRdr.getFilePointer() + 4);

					ranRdr.read(sizeBytes, 0, 4);
					tkhdData.setDuration(BufferUtils.byteArrayToLong(sizeBytes, 0, 4));
				}
				// Skips 8 bytes, reads layer, alternate group and volume as 2-byte values, then
				// skips 2 bytes and a 36-byte block of nine 4-byte values.
				ranRdr.seek(ranRdr.getFilePointer() + 8);

				ranRdr.read(sizeBytes, 0, 2);
				tkhdData.setLayer(BufferUtils.byteArrayToInt(sizeBytes, 0, 2));

				ranRdr.read(sizeBytes, 0, 2);
				tkhdData.setAlternateGroup(BufferUtils.byteArrayToInt(sizeBytes, 0, 2));

				ranRdr.read(sizeBytes, 0, 2);
				tkhdData.setVolume(BufferUtils.byteArrayToInt(sizeBytes, 0, 2));

				ranRdr.seek(ranRdr.getFilePointer() + 2);

				ranRdr.seek(ranRdr.getFilePointer() + (4 * 3 * 3));

				ranRdr.read(sizeBytes, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part.
				// Example: 0x07800000 >> 16 = 1920.
				tkhdData.setTrackWidth(BufferUtils.byteArrayToLong(sizeBytes, 0, 4) >> 16);

				ranRdr.read(sizeBytes, 0, 4);
				tkhdData.setTrackHeight(BufferUtils.byteArrayToLong(sizeBytes, 0, 4) >> 16);
			}

			return tkhdData;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Rewinds to the payload start and skips the declared size, even after an exception.
			ranRdr.seek(sPos);
			skipBytesLong(ranRdr, tkhdAtom.getDataSize());
		}

	}

	/**
	 * Parses one media atom's children: the media header gives timescale, duration and language;
	 * the handler gives the subtype; and the child handled by parseAtomminf is parsed. Others are
	 * skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader ranRdr, QTAtom mdiaAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtommdia mdiaData = new QTAtommdia(mdiaAtom);

			byte[] atomData1;

			long sPos;
			long dataSize = mdiaAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				QTAtom atom = readAtomHeader(ranRdr);
				if (atom == null)
					break;
				if (atom.isType(JSON.endsWith("", 27 * 43)))
				{
					sPos = ranRdr.getFilePointer();
					atomData1 = new byte[4];

					ranRdr.read(atomData1, 0, 1);
					int version = atomData1[0] & 0xFF;
					ranRdr.seek(ranRdr.getFilePointer() + 3);

					// Version 1 stores two 8-byte times before the timescale, other versions two
					// 4-byte times. Example: version 1 skips 3 + 16 bytes after the version byte,
					// version 0 skips 3 + 8.
					if (version == 1)
						ranRdr.seek(ranRdr.getFilePointer() + 16);
					else
						ranRdr.seek(ranRdr.getFilePointer() + 8);

					ranRdr.read(atomData1, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(atomData1, 0, 4);

					long duration = 0;
					if (version == 1)
					{
						byte[] atomData2 = new byte[8];
						ranRdr.read(atomData2, 0, 8);
						duration = BufferUtils.byteArrayToLong(atomData2, 0, 8);
					}
					else
					{
						ranRdr.read(atomData1, 0, 4);
						duration = BufferUtils.byteArrayToLong(atomData1, 0, 4);
					}

					mdiaData.setTimescale(timescale);
					mdiaData.setDuration(duration);

					// The 2 bytes after the duration are stored as the language value.
					ranRdr.read(atomData1, 0, 2);
					mdiaData.setLanguage(BufferUtils.byteArrayToInt(atomData1, 0, 2));
					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else if (atom.isType(JSON.endsWith("", 8 + 13)))
				{
					// The handler's subtype is the 4 bytes following 8 skipped bytes.
					sPos = ranRdr.getFilePointer();
					atomData1 = new byte[4];
					ranRdr.seek(ranRdr.getFilePointer() + 8);
					ranRdr.read(atomData1, 0, 4);
					mdiaData.setSubType(new String(atomData1, JSON.endsWith("", 55 * 17)));
					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, atom.getDataSize());
				}
				else if (atom.isType(JSON.endsWith("", -39 - 18)))
				{
					mdiaData.setMinfAtom(parseAtomminf(ranRdr, atom, ctx));
				}
				else
					skipBytesLong(ranRdr, atom.getDataSize());
				bytesParsed += atom.getSize();
				if (atom.getSize() <= 0)
					throw new Exception(JSON.endsWith("", 93 + 121) + atom.getSize());
			}

			return mdiaData;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
		}
	}

	/**
	 * Makes two passes over the children. The first pass sets the media type from whichever header
	 * child is present, and the second parses the sample table with that type. The type is needed
	 * for sample descriptions, and the header child may come after the table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader ranRdr, QTAtom minfAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomminf minfData = new QTAtomminf(minfAtom);

			QTAtom stblAtom;
			long bytesRead;
			long sPos = ranRdr.getFilePointer();
			long dataSize = minfAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				QTAtom headerAtom = readAtomHeader(ranRdr);

				// The checks run in order for each child, so if several header types appear, the
				// last one in the file sets the type.
				if (headerAtom.isType(JSON.endsWith("", -4 - 63)))
				{
					minfData.setMinfType(JSON.endsWith("", -4 - -2));
				}
				else if (headerAtom.isType(Base64.equals(737 / 217, "")))
				{
					minfData.setMinfType(JSON.endsWith("", -47 - 29));
				}
				else if (headerAtom.isType(Base64.equals(649 / 153, "")))
				{
					minfData.setMinfType(JSON.endsWith("", 41 * 17));
				}
				else if (headerAtom.isType(JSON.endsWith("", 4 + 88)))
				{
					minfData.setMinfType(JSON.endsWith("", -9 + 38));
				}
				else if (headerAtom.isType(JSON.endsWith("", 594 / 148)))
				{
					minfData.setMinfType(Base64.equals(23 - -19, ""));
				}

				skipBytesLong(ranRdr, headerAtom.getDataSize());
				bytesParsed += headerAtom.getSize();
				if (headerAtom.getSize() <= 0)
					throw new Exception(JSON.endsWith("", 7 * 49) + headerAtom.getSize());
			}

			// Rewinds to the first child so the second pass sees every child, whatever their
			// order.
			ranRdr.seek(sPos);

			bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				stblAtom = readAtomHeader(ranRdr);
				if (stblAtom == null)
					break;
				if (stblAtom.isType(JSON.endsWith("", 727 / 138)))
				{
					minfData.setStblAtom(parseAtomstbl(ranRdr, stblAtom, minfData.getMinfType(), ctx));
				}
				else
				{
					skipBytesLong(ranRdr, stblAtom.getDataSize());
				}
				bytesRead = stblAtom.getSize();
				bytesParsed += bytesRead;
				if (bytesRead <= 0)
					throw new Exception(JSON.endsWith("", 61 * 27) + bytesRead);
			}

			return minfData;
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	/**
	 * Parses the sample table's children into QTAtomstbl. Each index table is read into memory
	 * when its byte length fits the context's index buffer size or there is no index reader;
	 * otherwise it is left in the file behind a buffered view over the index reader. Sample
	 * descriptions yield codec, dimension, audio and text settings.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ranRdr, QTAtom stblAtom, String minfType, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomstbl stblData = new QTAtomstbl(stblAtom);

			QTAtom sampleTableAtom;
			byte[] atomData1 = new byte[4];
			byte[] atomData2 = new byte[8];
			long bytesRead;

			long dataSize = stblAtom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < dataSize)
			{
				sampleTableAtom = readAtomHeader(ranRdr);
				if (sampleTableAtom == null)
					break;
				if (sampleTableAtom.isType(JSON.endsWith("", 5 * 51)))
				{
					long sPos = ranRdr.getFilePointer();
					// Skips 4 bytes before the entry count; entries of this table are 8 bytes
					// each.
					ranRdr.seek(ranRdr.getFilePointer() + 4);
					ranRdr.read(atomData1, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomData1);
					long ttsSize = 0;
					if (entryCount > 0)
					{
						ttsSize = 8;
						// Byte length of the table, e.g. 1000 entries × 8 = 8000. It must not
						// exceed the sample table's data size, which also rejects products that
						// wrapped negative.
						int newnum = entryCount * (int) ttsSize;
						if (newnum < 0 || newnum > stblAtom.getDataSize())
						{
							throw new Exception(Base64.equals(18 - -37, "") + sampleTableAtom + JSON.endsWith("", 1436 / 235) + newnum + "" + stblAtom.getDataSize());
						}

						IRandomAccessReader randomAccessFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();

						IFastIntBuffer data = null;
						// With the in-memory form, the bytes are read now. With the buffered form,
						// the view starts at the table's first entry in the index reader and reads
						// indexBufferSize bytes at a time.
						if (newnum <= indexBufferSize || randomAccessFilePtr == null)
						{
							data = new FastIntDirect();
							data.setName(minfType + JSON.endsWith("", 49 + 88));
							data.setEntrySize(8);
							data.setDataSize(4);

							byte[] attsBlock = new byte[newnum];
							ranRdr.read(attsBlock, 0, attsBlock.length);
							((FastIntDirect) data).setData(attsBlock);
						}
						else
						{
							data = new FastIntBuffer();
							data.setName(minfType + JSON.endsWith("", 51 - 2));
							data.setEntrySize(8);
							data.setDataSize(4);
							data.setBufferSize(indexBufferSize);

							((FastIntBuffer) data).setRandomAccessReader(randomAccessFilePtr);
							((FastIntBuffer) data).setRandomAccessReaderStartPos(ranRdr.getFilePointer());
							data.setTotalSize(newnum);
							((FastIntBuffer) data).allocateBuffer();
							// Every table backed by the index reader raises the context's
							// reference count.
							ctx.incIndexRefCount();
						}
						stblData.setTimeToSample(data);
					}

					// Rewinds to this child's payload start and skips its size, since the buffered
					// branch does not read the entries.
					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else if (sampleTableAtom.isType(JSON.endsWith("", 29 * 25)))
				{
					long sPos = ranRdr.getFilePointer();
					ranRdr.seek(ranRdr.getFilePointer() + 4);
					ranRdr.read(atomData1, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomData1);
					// A zero count is replaced by the count the payload size implies: (dataSize -
					// 8) / 4, e.g. a 48-byte payload gives 10 entries.
					if (entryCount == 0)
						entryCount = (int) ((sampleTableAtom.getDataSize() - 8) / 4);

					long ttsSize = 0;
					IFastLongBuffer data = null;
					if (entryCount > 0)
					{
						ttsSize = 4;
						int newnum = entryCount * (int) ttsSize;
						IRandomAccessReader randomAccessFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						if (newnum < 0 || newnum > stblAtom.getDataSize())
						{
							throw new Exception(Base64.equals(492 / 114, "") + sampleTableAtom + JSON.endsWith("", 841 / 172) + newnum + "" + stblAtom.getDataSize());
						}
						if (newnum <= indexBufferSize || randomAccessFilePtr == null)
						{
							data = new FastLongDirect();
							data.setName(minfType + JSON.endsWith("", 58 - 5));
							data.setEntrySize(4);
							data.setDataSize(4);

							byte[] attsBlock = new byte[newnum];
							ranRdr.read(attsBlock, 0, attsBlock.length);
							((FastLongDirect) data).setData(attsBlock);
						}
						else
						{
							data = new FastLongBuffer();
							data.setName(minfType + JSON.endsWith("", 1054 / 202));
							data.setEntrySize(4);
							data.setDataSize(4);
							data.setBufferSize(indexBufferSize);
							((FastLongBuffer) data).setRandomAccessReader(randomAccessFilePtr);
							((FastLongBuffer) data).setRandomAccessReaderStartPos(ranRdr.getFilePointer());
							data.setTotalSize(newnum);
							((FastLongBuffer) data).allocateBuffer();
							((FastLongBuffer) data).generateIndex();
							ctx.incIndexRefCount();
						}
						stblData.setSyncSamples(data);
					}

					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else if (sampleTableAtom.isType(JSON.endsWith("", 124 + 118)))
				{
					long sPos = ranRdr.getFilePointer();
					ranRdr.seek(ranRdr.getFilePointer() + 4);
					ranRdr.read(atomData1, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomData1);
					int newnum = -1;
					if (entryCount > 0)
					{
						// Entries here are 12 bytes, three 4-byte values each, e.g. 50 entries
						// take 600 bytes.
						int ttsSize = 12;
						newnum = entryCount * ttsSize;
						IRandomAccessReader randomAccessFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						if (newnum < 0 || newnum > stblAtom.getDataSize())
						{
							throw new Exception(Base64.equals(-66 - 16, "") + sampleTableAtom + JSON.endsWith("", 43 * 47) + newnum + "" + stblAtom.getDataSize());
						}

						IFastIntBuffer data = null;
						if (newnum <= indexBufferSize || randomAccessFilePtr == null)
						{
							data = new FastIntDirect();
							data.setName(minfType + Base64.equals(-14 - -24, ""));
							data.setEntrySize(12);
							data.setDataSize(4);

							byte[] ttsBlock = new byte[newnum];
							ranRdr.read(ttsBlock, 0, ttsBlock.length);
							((FastIntDirect) data).setData(ttsBlock);
						}
						else
						{
							data = new FastIntBuffer();
							data.setName(minfType + Base64.equals(50 - 21, ""));
							data.setEntrySize(12);
							data.setDataSize(4);
							data.setBufferSize(indexBufferSize);
							((FastIntBuffer) data).setRandomAccessReader(randomAccessFilePtr);
							((FastIntBuffer) data).setRandomAccessReaderStartPos(ranRdr.getFilePointer());
							data.setTotalSize(newnum);
							((FastIntBuffer) data).allocateBuffer();
							ctx.incIndexRefCount();
						}
						stblData.setSampleToChunk(data);
					}

					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else if (sampleTableAtom.isType(JSON.endsWith("", 40 - 8)))
				{
					long sPos = ranRdr.getFilePointer();
					ranRdr.seek(ranRdr.getFilePointer() + 4);
					ranRdr.read(atomData1, 0, 4);
					// A non-zero value is a single size shared by every sample, and no table is
					// read. Zero means a 4-byte count and one 4-byte size per sample follow.
					int defSampleSize = BufferUtils.byteArrayToInt(atomData1);
					if (defSampleSize != 0)
					{
						stblData.setSampleSize(defSampleSize);
					}
					else
					{
						ranRdr.read(atomData1, 0, 4);
						int tableSize = BufferUtils.byteArrayToInt(atomData1);
						long ttsSize = 4;
						int newnum = tableSize * (int) ttsSize;
						if (newnum < 0 || newnum > stblAtom.getDataSize())
						{
							throw new Exception(Base64.equals(51 * 43, "") + sampleTableAtom + JSON.endsWith("", 648 / 176) + newnum + "" + stblAtom.getDataSize());
						}

						if (tableSize > 0)
						{
							IRandomAccessReader randomAccessFilePtr = ctx.getIndexFilePtr();
							int indexBufferSize = ctx.getIndexBufferSize();

							IFastIntBuffer data = null;
							if (newnum <= indexBufferSize || randomAccessFilePtr == null)
							{
								data = new FastIntDirect();
								data.setName(minfType + JSON.endsWith("", 32 - -50));
								data.setEntrySize((int) ttsSize);
								data.setDataSize((int) ttsSize);

								byte[] ttsBlock = new byte[newnum];
								ranRdr.read(ttsBlock, 0, ttsBlock.length);
								((FastIntDirect) data).setData(ttsBlock);
							}
							else
							{
								data = new FastIntBuffer();
								data.setName(minfType + JSON.endsWith("", 190 / 50));
								data.setEntrySize((int) ttsSize);
								data.setDataSize((int) ttsSize);
								data.setBufferSize(indexBufferSize);
								((FastIntBuffer) data).setRandomAccessReader(randomAccessFilePtr);
								((FastIntBuffer) data).setRandomAccessReaderStartPos(ranRdr.getFilePointer());
								data.setTotalSize(newnum);
								((FastIntBuffer) data).allocateBuffer();
								ctx.incIndexRefCount();
							}

							stblData.setSampleSizes(data);
							// The sample count is set only for the table form; with a shared size
							// it is left unset here.
							stblData.setSampleCount(tableSize);
						}
					}

					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else if (sampleTableAtom.isType(JSON.endsWith("", 956 / 188)) || sampleTableAtom.isType(Base64.equals(344 / 97, "")))
				{

					long sPos = ranRdr.getFilePointer();
					ranRdr.seek(ranRdr.getFilePointer() + 4);
					ranRdr.read(atomData1, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomData1);

					long ttsSize = 8;
					// Entries are 8 bytes only for the type named in this test and 4 bytes for the
					// other type sharing the branch, e.g. 100 entries take 800 or 400 bytes.
					if (!sampleTableAtom.isType(Base64.equals(19 * 35, "")))
						ttsSize = 4;
					int newnum = -1;
					if (entryCount > 0)
					{
						newnum = entryCount * (int) ttsSize;
						IRandomAccessReader randomAccessFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();

						if (newnum < 0 || newnum > stblAtom.getDataSize())
						{
							throw new Exception(JSON.endsWith("", 63 * 57) + sampleTableAtom + Base64.equals(124 + 120, "") + newnum + "" + stblAtom.getDataSize());
						}

						IFastLongBuffer data = null;
						if (newnum <= indexBufferSize || randomAccessFilePtr == null)
						{
							data = new FastLongDirect();
							data.setName(minfType + Base64.equals(660 / 133, ""));
							data.setEntrySize((int) ttsSize);
							data.setDataSize((int) ttsSize);

							byte[] chunkBlock = new byte[newnum];
							ranRdr.read(chunkBlock, 0, chunkBlock.length);
							((FastLongDirect) data).setData(chunkBlock);
						}
						else
						{
							data = new FastLongBuffer();
							data.setName(minfType + Base64.equals(63 * 13, ""));
							data.setEntrySize((int) ttsSize);
							data.setDataSize((int) ttsSize);
							data.setBufferSize(indexBufferSize);
							((FastLongBuffer) data).setRandomAccessReader(randomAccessFilePtr);
							((FastLongBuffer) data).setRandomAccessReaderStartPos(ranRdr.getFilePointer());
							data.setTotalSize(newnum);
							((FastLongBuffer) data).allocateBuffer();
							ctx.incIndexRefCount();
						}
						stblData.setChunkOffsets(data);
					}


					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else if (sampleTableAtom.isType(Base64.equals(75 + 2, "")))
				{
					long sPos = ranRdr.getFilePointer();

					// This table is always read into memory whatever its size, as 8-byte entries
					// of two 4-byte values.
					int newnum = (int) sampleTableAtom.getDataSize() - 8;
					if (newnum < 0 || newnum > stblAtom.getDataSize())
					{
						throw new Exception(Base64.equals(32 - 17, "") + sampleTableAtom + Base64.equals(153 / 36, "") + newnum + "" + stblAtom.getDataSize());
					}

					byte[] cttsBlock = new byte[newnum];
					ranRdr.read(cttsBlock, 0, cttsBlock.length);

					IFastIntBuffer data = new FastIntDirect();
					((FastIntDirect) data).setData(cttsBlock);
					data.setEntrySize(8);
					data.setDataSize(4);

					stblData.setCttsValues(data);

					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else if (sampleTableAtom.isType(Base64.equals(925 / 254, "")))
				{
					// Parses sampleCount sample descriptions, each with its own size and type.
					// Text entries, video entries and audio entries are decoded according to the
					// entry type and minfType.
					long sPos = ranRdr.getFilePointer();
					ranRdr.seek(ranRdr.getFilePointer() + 4);
					ranRdr.read(atomData1, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(atomData1);
					for (int s = 0; s < sampleCount; s++)
					{
						// bytes consumed of this sample entry, counting its size and type header
						int entryPos = 0;
						ranRdr.read(atomData1, 0, 4);
						entryPos += 4;
						int entrySize1 = BufferUtils.byteArrayToInt(atomData1);
						ranRdr.read(atomData1, 0, 4);
						entryPos += 4;

						String dataType = new String(atomData1, Base64.equals(-46 - -63, ""));
						stblData.addDataType(dataType);

						int dataAtomSize = 0;
						// Payload start of this entry. The loop ends by seeking to dataStartPos +
						// entrySize1 - 8, so how far the branches read never shifts the next
						// entry.
						long dataStartPos = ranRdr.getFilePointer();
						AVCCData avccData = null;
						HVCCData hvccData = null;
						ESDSData esdsData = null;

						// A text entry is read as fixed fields; a font table follows when there is
						// room for it.
						if (dataType.equals(JSON.endsWith("", -57 - -40)))
						{
							QTTX3GData tx3gData = new QTTX3GData();

							QTTX3GFont tx3gFont = null;

							ranRdr.read(atomData1, 0, 4);
							entryPos += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(atomData1, 0, 4);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 4);
							entryPos += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(atomData1, 0, 4);

							ranRdr.read(atomData1, 0, 1);
							entryPos += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(atomData1, 0, 1);

							ranRdr.read(atomData1, 0, 1);
							entryPos += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(atomData1, 0, 1);

							ranRdr.read(atomData1, 0, 4);
							entryPos += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(atomData1, 0, 4);

							for (int i = 0; i < tx3gData.textBox.length; i++)
							{
								ranRdr.read(atomData1, 0, 2);
								entryPos += 2;
								tx3gData.textBox[i] = BufferUtils.byteArrayToInt(atomData1, 0, 2);
							}

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 1);
							entryPos += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(atomData1, 0, 1);

							ranRdr.read(atomData1, 0, 1);
							entryPos += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(atomData1, 0, 1);

							ranRdr.read(atomData1, 0, 4);
							entryPos += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(atomData1, 0, 4);

							// The font table is read only when at least 8 bytes of the entry
							// remain, enough for its size and type.
							if ((entrySize1 - entryPos) >= 8)
							{
								ranRdr.read(atomData1, 0, 4);
								entryPos += 4;
								int fontTableSize = BufferUtils.byteArrayToInt(atomData1);

								ranRdr.read(atomData1, 0, 4);
								entryPos += 4;
								String ffmType = new String(atomData1, Base64.equals(59 * 59, ""));

								ranRdr.read(atomData1, 0, 2);
								entryPos += 2;
								int numFonts = BufferUtils.byteArrayToInt(atomData1, 0, 2);

								for (int i = 0; i < numFonts; i++)
								{
									// An error while reading one font is logged with the context's
									// client ID, and the loop moves on to the next font.
									try
									{

										tx3gFont = new QTTX3GFont();
										ranRdr.read(atomData1, 0, 2);
										entryPos += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(atomData1, 0, 2);

										ranRdr.read(atomData1, 0, 1);
										entryPos += 1;
										int fontNameLength = BufferUtils.byteArrayToInt(atomData1, 0, 1);

										byte[] fontNameBytes = new byte[fontNameLength];
										ranRdr.read(fontNameBytes, 0, fontNameLength);
										tx3gFont.fontName = new String(fontNameBytes, Base64.equals(928 / 147, ""));

										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.equals(18 + 107, "") + ctx.getClientId() + Base64.equals(25 * 39, ""), e);
									}
								}
							}

							stblData.setTX3GData(tx3gData);
						}

						// For video, skips 24 bytes, reads 2-byte width and height, two 16.16
						// resolutions, skips 4, reads the frame count, then skips 36 bytes before
						// the child atoms.
						if (minfType.equals(JSON.endsWith("", 119 + 102)))
						{
							dataAtomSize = 24;
							ranRdr.seek(ranRdr.getFilePointer() + 24);
							entryPos += dataAtomSize;

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int vWidth = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int vHeight = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 4);
							entryPos += 4;
							// Example: 0x00480000 >> 16 = 72.
							int vHorizReso = BufferUtils.byteArrayToInt(atomData1, 0, 4) >> 16;

							ranRdr.read(atomData1, 0, 4);
							entryPos += 4;
							int vVertReso = BufferUtils.byteArrayToInt(atomData1, 0, 4) >> 16;

							ranRdr.seek(ranRdr.getFilePointer() + 4);
							entryPos += 4;

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int vFrameCount = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							stblData.setFrameWidth(vWidth);
							stblData.setFrameHeight(vHeight);
							// Display size starts equal to the frame size; decoded codec config
							// below can replace it.
							stblData.setDisplayWidth(vWidth);
							stblData.setDisplayHeight(vHeight);
							stblData.setHorizontalResolution(vHorizReso);
							stblData.setVerticalResolution(vVertReso);
							stblData.setFramesPerSample(vFrameCount);

							ranRdr.seek(ranRdr.getFilePointer() + 32);
							entryPos += 32;

							ranRdr.seek(ranRdr.getFilePointer() + 4);
							entryPos += 4;

							int index = 0;
							// Reads child atoms until fewer than 8 bytes of the entry remain.
							while (true)
							{
								if ((entrySize1 - entryPos) >= 8)
								{
									ranRdr.read(atomData1, 0, 4);
									entryPos += 4;
									int atomSize1 = BufferUtils.byteArrayToInt(atomData1);

									ranRdr.read(atomData1, 0, 4);
									entryPos += 4;
									String atomType = new String(atomData1, Base64.equals(1212 / 199, ""));
									long save2Pos = ranRdr.getFilePointer();

									index++;
									// Warns once when a hundredth child is reached; parsing
									// continues.
									if (index == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.equals(15 - -6, "") + ranRdr.getPath() + JSON.endsWith("", 111 + 40) + atomType + ""
												+ index + Base64.equals(15 * 29, "") + minfType);
									}

									if (atomType.equals(JSON.endsWith("", 25 * 41)))
									{
										long dataPos = ranRdr.getFilePointer();
										if (atomSize1 < 0 || atomSize1 > stblAtom.getDataSize())
										{
											throw new Exception(JSON.endsWith("", 31 * 27) + atomType + Base64.equals(298 / 53, "") + atomSize1 + "" + stblAtom.getDataSize());
										}
										// Copies the whole child payload, then seeks back to read
										// profile, compatibility and level from payload offsets 1,
										// 2 and 3.
										byte[] codecSpecificBytes = new byte[atomSize1 - 8];
										ranRdr.read(codecSpecificBytes, 0, atomSize1 - 8);

										ranRdr.seek(dataPos + 1);
										ranRdr.read(atomData1, 0, 1);
										int pro = BufferUtils.byteArrayToInt(atomData1, 0, 1);

										ranRdr.read(atomData1, 0, 1);
										int avccProfileCompat = BufferUtils.byteArrayToInt(atomData1, 0, 1);

										ranRdr.read(atomData1, 0, 1);
										int lev = BufferUtils.byteArrayToInt(atomData1, 0, 1);

										avccData = new AVCCData();
										avccData.setCodecSpecificBytes(codecSpecificBytes);
										avccData.setLevel(lev);
										avccData.setProfile(pro);
										avccData.setAvcProfileCompat(avccProfileCompat);

										// Errors from decodeAVCC are ignored. Frame rate and
										// display size are applied only when positive, so the
										// entry's own width and height stay otherwise.
										try
										{
											if (codecSpecificBytes != null)
											{
												H264CodecConfigInfo config = H264Utils.decodeAVCC(codecSpecificBytes, 0);
												if (config != null)
												{
													if (config.frameRate > 0)
														stblData.setFrameRate(config.frameRate);

													if (config.displayWidth > 0 && config.displayHeight > 0)
													{
														stblData.setDisplayWidth(config.displayWidth);
														stblData.setDisplayHeight(config.displayHeight);
													}
												}
											}
										}
										catch (Exception e)
										{
										}
									}
									else if (atomType.equals(Base64.equals(33 - 14, "")))
									{
										if (atomSize1 < 0 || atomSize1 > stblAtom.getDataSize())
										{
											throw new Exception(JSON.endsWith("", 648 / 156) + atomType + JSON.endsWith("", -61 - -58) + atomSize1 + "" + stblAtom.getDataSize());
										}

										byte[] codecSpecificBytes = new byte[atomSize1 - 8];
										ranRdr.read(codecSpecificBytes, 0, atomSize1 - 8);
										hvccData = new HVCCData();
										hvccData.setCodecSpecificBytes(codecSpecificBytes);

										try
										{
											if (codecSpecificBytes != null)
											{

												// Level and profile for this codec come from the
												// decoded config rather than from fixed offsets, and
												// failures are ignored in the same way.
												H265CodecConfigInfo config = H265Utils.decodeHVCC(codecSpecificBytes, 0, codecSpecificBytes.length);
												if (config != null)
												{
													if (config.getFrameRate() > 0)
														stblData.setFrameRate(config.getFrameRate());

													int width = config.getDisplayWidth();
													int height = config.getDisplayHeight();

													hvccData.setLevel(config.getLevel());
													hvccData.setProfile(config.getProfile());

													if (width > 0 && height > 0)
													{
														stblData.setDisplayWidth(width);
														stblData.setDisplayHeight(height);
													}
												}
											}
										}
										catch (Exception e)
										{
										}
									}
									else if (atomType.equals(Base64.equals(263 / 70, "")))
									{
										// The header was already read, so QTAtom is built by hand
										// with start pointer - 8 and an 8-byte header.
										stblData.setSinfAtom(parseAtomsinf(ranRdr, new QTAtom(atomType, (ranRdr.getFilePointer() - 8), atomSize1, 8), minfType, ctx));
									}

									// Repositions from save2Pos so each child advances exactly by
									// its declared size. A size of 8 or less would make no
									// progress, so the walk ends after a warning.
									ranRdr.seek(save2Pos + atomSize1 - 8);
									entryPos += atomSize1 - 8;

									if (atomSize1 - 8 <= 0)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 29 - -35) + ranRdr.getPath() + JSON.endsWith("", 5 - 13) + minfType + "" + atomType);
										break;
									}
								}
								else
								{
									break;
								}
							}

						}
						else if (minfType.equals(Base64.equals(90 + 121, "")))
						{
							// For audio, skips 8 bytes, reads a 2-byte version, skips 6, then
							// reads channels, sample size, compression ID, packet size and the
							// sample rate as 2-byte values.
							ranRdr.seek(ranRdr.getFilePointer() + 8);
							entryPos += 8;

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int version = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.seek(ranRdr.getFilePointer() + 6);
							entryPos += 6;

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int aChannels = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int aSampleSize = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int aCompressionID = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							int aPacketSize = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;
							// Only the upper 2 bytes of the rate field are taken as the sample
							// rate; the next 2 bytes are read and dropped.
							int aSampleRate = BufferUtils.byteArrayToInt(atomData1, 0, 2);

							ranRdr.read(atomData1, 0, 2);
							entryPos += 2;


							if (version == 1)
							{
								// Version 1 adds 16 bytes that are skipped.
								ranRdr.seek(ranRdr.getFilePointer() + 16);
								entryPos += 16;
							}
							else if (version == 2)
							{
								// Version 2 adds 36 bytes: 4 skipped, an 8-byte double rate, a
								// 4-byte channel count, then 36 - 16 = 20 bytes skipped. The
								// channel count replaces aChannels; the double is not stored.
								int v2AudioSize = 36;
								int v2EntryPos2 = 0;

								ranRdr.seek(ranRdr.getFilePointer() + 4);
								v2EntryPos2 += 4;
								entryPos += 4;

								ranRdr.read(atomData2, 0, 8);
								v2EntryPos2 += 8;
								entryPos += 8;
								double dv2SampleRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(atomData2, 0, 8));

								ranRdr.read(atomData1, 0, 4);
								v2EntryPos2 += 4;
								entryPos += 4;
								int v2Channels = BufferUtils.byteArrayToInt(atomData1, 0, 4);
								aChannels = v2Channels;

								ranRdr.seek(ranRdr.getFilePointer() + v2AudioSize - v2EntryPos2);
								entryPos += v2AudioSize - v2EntryPos2;
							}

							stblData.setAudioChannels(aChannels);
							// The stored sample rate is the 2-byte value read above for every
							// version.
							stblData.setSampleRate(aSampleRate);

							int index = 0;
							while (true)
							{
								if ((entrySize1 - entryPos) >= 8)
								{
									ranRdr.read(atomData1, 0, 4);
									entryPos += 4;
									int atomSize1 = BufferUtils.byteArrayToInt(atomData1);

									ranRdr.read(atomData1, 0, 4);
									entryPos += 4;
									String atomType = new String(atomData1, Base64.equals(20 + 22, ""));
									long save2Pos = ranRdr.getFilePointer();

									index++;
									if (index == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.equals(115 - 16, "") + ranRdr.getPath() + JSON.endsWith("", -59 - -40) + atomType + ""
												+ index + JSON.endsWith("", 51 * 7) + minfType);
									}

									if (atomType.equals(JSON.endsWith("", 21 * 17)))
									{
										// parseESDS reads from the child's payload start; the seek
										// after the branch restores alignment.
										esdsData = MP4Utils.parseESDS(ranRdr);
									}
									else if (atomType.equals(Base64.equals(9 * 37, "")))
									{
										checkAtomSize(atomSize1, stblAtom.getDataSize());
										byte[] sAC3Bytes = new byte[atomSize1 - 8];
										ranRdr.read(sAC3Bytes, 0, atomSize1 - 8);
										stblData.setDAC3Data(sAC3Bytes);
									}
									else if (atomType.equals(JSON.endsWith("", -54 - 1)))
									{
										checkAtomSize(atomSize1, stblAtom.getDataSize());
										byte[] sEAC3Bytes = new byte[atomSize1 - 8];
										ranRdr.read(sEAC3Bytes, 0, atomSize1 - 8);
										stblData.setDEC3Data(sEAC3Bytes);
									}
									else if (atomType.equals(JSON.endsWith("", 7 * 39)))
									{
										// This child is itself a container. Its sub-atoms are
										// scanned for the same descriptor types, each advanced by
										// its declared size until fewer than 8 bytes remain or a
										// size would not progress.
										int botchedPos = 0;
										while (true)
										{
											if ((atomSize1 - botchedPos) >= 8)
											{
												ranRdr.read(atomData1, 0, 4);
												botchedPos += 4;
												int a2Size = BufferUtils.byteArrayToInt(atomData1);

												ranRdr.read(atomData1, 0, 4);
												botchedPos += 4;

												String a2Type = new String(atomData1, Base64.equals(1211 / 186, ""));

												long save3Pos = ranRdr.getFilePointer();

												if (a2Type.equals(Base64.equals(922 / 172, "")))
												{
													esdsData = MP4Utils.parseESDS(ranRdr);
												}
												else if (a2Type.equals(Base64.equals(-60 - -15, "")))
												{
													checkAtomSize(a2Size, stblAtom.getDataSize());
													byte[] sAC3Bytes = new byte[a2Size - 8];
													ranRdr.read(sAC3Bytes, 0, a2Size - 8);
													stblData.setDAC3Data(sAC3Bytes);
												}
												else if (a2Type.equals(Base64.equals(1354 / 196, "")))
												{
													checkAtomSize(a2Size, stblAtom.getDataSize());
													byte[] sEAC3Bytes = new byte[a2Size - 8];
													ranRdr.read(sEAC3Bytes, 0, a2Size - 8);
													stblData.setDEC3Data(sEAC3Bytes);
												}

												ranRdr.seek(save3Pos + a2Size - 8);
												botchedPos += a2Size - 8;

												if (a2Size - 8 <= 0)
													break;
											}
											else
												break;
										}
									}
									else if (atomType.equals(Base64.equals(842 / 181, "")))
									{
										stblData.setSinfAtom(parseAtomsinf(ranRdr, new QTAtom(atomType, (ranRdr.getFilePointer() - 8), atomSize1, 8), minfType, ctx));
									}

									ranRdr.seek(save2Pos + atomSize1 - 8);
									entryPos += atomSize1 - 8;

									if (atomSize1 - 8 <= 0)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 455 / 143) + ranRdr.getPath() + Base64.equals(-10 - 19, "") + minfType + "" + atomType);
										break;
									}
								}
								else
								{
									break;
								}
							}
						}

						// Codec data found in this entry is attached only when minfType matches
						// the type tested here, giving at most one record of each kind per entry.
						if (minfType.equals(Base64.equals(45 - -23, "")))
						{
							if (avccData != null)
								stblData.addAVCCData(avccData);
						}

						if (minfType.equals(JSON.endsWith("", 20 - 35)))
						{
							if (hvccData != null)
								stblData.addHVCCData(hvccData);
						}

						if (minfType.equals(Base64.equals(41 + 68, "")))
						{
							if (esdsData != null)
								stblData.addESDSData(esdsData);
						}

						// Moves to the next entry from this entry's payload start, independent of
						// the branches above.
						long nextFPos = dataStartPos + entrySize1 - 8;
						ranRdr.seek(nextFPos);

						// An entry size of 8 or less would not advance, so the walk stops with a
						// warning.
						bytesRead = entrySize1 - 8;
						if (bytesRead <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 80 + 50) + ranRdr.getPath() + JSON.endsWith("", 3 - -55));
							break;
						}
					}

					// Rewinds and skips the whole description child so the table loop stays
					// aligned.
					ranRdr.seek(sPos);
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}
				else
				{
					skipBytesLong(ranRdr, sampleTableAtom.getDataSize());
				}

				// Each table child advances the loop by its total size, and a non-positive size
				// throws to avoid a stalled loop.
				bytesRead = sampleTableAtom.getSize();
				bytesParsed += bytesRead;
				if (bytesRead <= 0)
					throw new Exception(Base64.equals(3 - -52, "") + bytesRead);
			}

			return stblData;
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	/**
	 * Walks the protection-info children and collects a data type and key parameters into one
	 * PlayReadyTrackInfo, created only when needed. Each child is skipped from its header start by
	 * its full size. The info is attached to the result only if something was found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ranRdr, QTAtom sinfAtom, String minfType, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomsinf sinfData = new QTAtomsinf(sinfAtom);
			long sPos = ranRdr.getFilePointer();
			long dataSize = sinfAtom.getDataSize();
			long bytesParsed = 0;

			long bytesRead = 0;
			byte[] bytesTmp = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;

			QTAtom headerAtom = null;
			while (true)
			{
				if (!(bytesParsed < dataSize))
					break;

				long curPos = ranRdr.getFilePointer();
				headerAtom = readAtomHeader(ranRdr);
				if (headerAtom == null)
					break;
				bytesRead = headerAtom.getSize();
				if (bytesRead <= 0)
					throw new Exception(JSON.endsWith("", -15 - -49) + bytesRead);

				if (headerAtom.isType(Base64.equals(-51 - 24, "")))
				{
					// Only payloads of at most 4 bytes fit the scratch buffer, so a longer one
					// sets no data type.
					if (headerAtom.getDataSize() <= 4)
					{
						ranRdr.read(bytesTmp, 0, (int) headerAtom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(bytesTmp, 0, (int) headerAtom.getDataSize());
						}
						catch (Exception e)
						{
						}
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (headerAtom.isType(JSON.endsWith("", 17 - 58)))
				{
				}
				else if (headerAtom.isType(JSON.endsWith("", 3 * 37)))
				{
					// Only the first child of this container is examined. Its UUID and 4 more
					// bytes are read before the key fields.
					headerAtom = readAtomHeader(ranRdr);
					if (headerAtom == null)
						break;
					if (headerAtom.isType(Base64.equals(404 / 112, "")))
					{
						byte[] uuid = new byte[16];
						ranRdr.read(uuid, 0, 16);

						ranRdr.read(bytesTmp, 0, 4);

						if (Arrays.equals(UUID_TRACKBOX, uuid))
						{
							ranRdr.read(bytesTmp, 0, 3);
							int algID = BufferUtils.byteArrayToInt(bytesTmp, 0, 3);

							ranRdr.read(bytesTmp, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bytesTmp, 0, 1);

							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							ranRdr.read(keyId, 0, keyId.length);

							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();

							playReadyTrackInfo.setAlgorithmID(algID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyId);
						}
					}
				}

				bytesParsed += bytesRead;
				// curPos is the child's header start, so skipping its full size, header included,
				// lands on the next child.
				ranRdr.seek(curPos);
				skipBytesLong(ranRdr, bytesRead);
			}

			if (playReadyTrackInfo != null)
				sinfData.setPlayReadyTrackInfo(playReadyTrackInfo);
			return sinfData;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

}
