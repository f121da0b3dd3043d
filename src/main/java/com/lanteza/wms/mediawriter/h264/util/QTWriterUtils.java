/*
 * Writes and reopens MP4-style files built from size-prefixed atoms on a RandomAccessFile. Each
 * atom starts with startAtom, which leaves an 8-byte zero placeholder, and ends with stopAtom,
 * which seeks back to store the real size and type. Containers opened by the writeStart* methods
 * keep their start offsets on the context's push/pop stack, so starts and stops must nest. A new
 * file gets its header and open media-data atom from writeNewFileHeader; flushForNew closes that
 * atom and writeMOOVAtom writes the metadata and per-track tables. For appending, loadForAppend
 * copies the old metadata atom to a second file, truncates the original and parses the copy in two
 * passes.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterUtils
{
	/**
	 * Selects which tables a loadForAppendParse* pass loads. The OPEN pass, run from
	 * loadForAppend, reads timing, duration, handler, sample-description, STTS and STSC data. The
	 * CLOSE pass, run from flushForAppend, registers the STSS, STSZ, CTTS and STCO blocks.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Copy buffer size in bytes (48 KiB) that loadForAppend uses when moving the old metadata atom
	 * to the read handle; a larger atom is copied in several passes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;

	/**
	 * Closes the atom opened by startAtom. startLoc is the offset just past the 8-byte
	 * placeholder, so the body length is the current position minus startLoc. When body plus 8
	 * fits in 32 bits, the placeholder is overwritten with size (body + 8) and atomType, and the
	 * pointer returns to the atom's end so writing continues after it. Example: 100 body bytes
	 * give a stored size of 108. Errors are logged, not thrown.
	 */
	public static void stopAtom(RandomAccessFile raf, QTWriterContext ctx, String atomType, long startLoc)
	{
		try
		{
			long atomSize = raf.getFilePointer() - startLoc;
			byte[] buffer = ctx.getWorkBuffer();
			// A size above 0xFFFFFFFF cannot go in the 4-byte field, so a 16-byte extended header
			// is needed. There is no room after the placeholder, so the 8 bytes just before it are
			// taken over, but only if they hold an empty atom of one of two accepted types.
			if (atomSize + 8 > 4294967295L)
			{
				// go back to the location of the preceding atom type
				raf.seek(raf.getFilePointer() - atomSize - 8 - 8 + 8 - 4);
				// The seek above lands 12 bytes before startLoc, which is the type field of an
				// 8-byte atom that ends where the placeholder starts. writeNewFileHeader places
				// the atom from writeAtomWIDE there, ahead of the media-data placeholder.
				byte[] typeBytes = new byte[4];
				raf.read(typeBytes, 0, 4);
				// Fallback type kept if building the string from the bytes throws, so the
				// comparison below always has a value. The charset name passed to new String comes
				// from Base64.equals.
				String type = JSON.endsWith("", 107 + 10);
				try
				{
					type = new String(typeBytes, Base64.equals(-15 - -42, ""));
				}
				catch (Exception e)
				{
				}
				// go back to the location that we wrote the tmp atom size and type
				raf.seek(raf.getFilePointer() - 8);
				// After the read and the seek back by 8, the pointer is at startLoc - 16, the
				// start of the preceding atom. For an accepted type, size field 1 marks the
				// extended form, and the 64-bit size atomSize + 16 covers the new 16-byte header.
				// Example: 5,000,000,000 body bytes give 5,000,000,016.
				if (type.equals(Base64.equals(44 + 21, "")) || type.equals(Base64.equals(101 - 33, "")))
				{
					// write the atom size
					BufferUtils.intToByteArray(1, buffer, 0, 4);
					// write the atom type
					System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
					// write the ext atom size
					BufferUtils.longToByteArray(atomSize + 8 + 8, buffer, 8, 8);
					// write the atom header
					raf.write(buffer, 0, 16);
					// skip past the atom data
					raf.seek(raf.getFilePointer() + atomSize);
				}
				else
				{
					// just skip past the atom data
					raf.seek(raf.getFilePointer() + atomSize + 8 + 8);
					// The seek above goes from startLoc - 16 forward by atomSize + 16, reaching
					// the body end. The placeholder stays as zeros, and only this warning records
					// the type that was found.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.equals(35 * 31, "") + ctx.getOutPath() + JSON.endsWith("", 84 - 45) + type);
				}
			}
			else
			{
				// go back to the location that we wrote the tmp atom size and type
				raf.seek(raf.getFilePointer() - atomSize - 8);
				// write the atom size
				BufferUtils.intToByteArray((int)(atomSize + 8), buffer, 0, 4);
				// write the atom type
				System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
				// write the atom header
				raf.write(buffer, 0, 8);
				// skip past the atom data
				raf.seek(raf.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 30 - 12) + ctx.getOutPath() + Base64.equals(812 / 140, ""), e);
		}
	}

	/**
	 * Reserves an 8-byte zero header and returns the offset just after it. The caller passes that
	 * offset to stopAtom, either directly or through the context stack, once the body is written.
	 * If the write fails, the error is logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext ctx)
	{
		long startLoc = 0;
		try
		{
			// write a temporary atom header
			raf.writeLong(0);
			startLoc = raf.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(120 + 73, "") + ctx.getOutPath() + JSON.endsWith("", -25 - 4), e);
		}
		return startLoc;
	}

	/**
	 * The body is the context's major brand bytes, then its version as a 4-byte integer, then each
	 * compatible brand's bytes in order. Brand strings are written as given, with no padding to 4
	 * bytes. An empty brand array yields only the first two fields.
	 */
	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long startLoc;
			String atomType = JSON.endsWith("", -24 - -13);
			startLoc = startAtom(raf, ctx);
			raf.write(ctx.getMajorBrand().getBytes());
			raf.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
			String[] compatibleBrands = ctx.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
				raf.write(compatibleBrands[i].getBytes());
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -52 - -50) + ctx.getOutPath() + JSON.endsWith("", 17 * 47), e);
		}
	}

	/**
	 * Writes a header-only atom of 8 bytes whose type comes from Base64.equals. writeNewFileHeader
	 * places it directly before the media-data placeholder, so stopAtom and writeAppendMDAT can
	 * turn its 8 bytes into the front half of a 16-byte extended header.
	 */
	public static void writeAtomWIDE(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long startLoc;
			String atomType = Base64.equals(-75 + 77, "");
			startLoc = startAtom(raf, ctx);
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 5 - 46) + ctx.getOutPath() + Base64.equals(96 - 15, ""), e);
		}
	}

	/**
	 * Pushes the start offset so writeStopMDAT can pop it later; by then nothing may be left
	 * pushed above it. The recorded mdat location equals that start offset, which is the first
	 * byte of sample data.
	 */
	public static void writeStartMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
			ctx.setMdatLocation(raf.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(88 - 8, "") + ctx.getOutPath() + Base64.equals(27 * 7, ""), e);
		}
	}

	/**
	 * Rewrites the size of the media-data atom found by loadForAppend so that it spans up to the
	 * current end of writing, then returns the pointer there. mdatSize is counted from the atom's
	 * own offset, so it already includes the header. If the context holds no append atom, only the
	 * final seek runs.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long currLoc = raf.getFilePointer();
			QTAtom append = ctx.getMdatAppendAtom();
			if (append != null)
			{
				long mdatSize = currLoc - append.getOffset();
				// An existing 16-byte header keeps its 64-bit size at offset + 8, so only that
				// field is rewritten.
				if (append.getHeaderSize() > 8)
				{
					raf.seek(append.getOffset() + 8);
					byte[] data = new byte[8];
					BufferUtils.longToByteArray(mdatSize, data, 0, 8);
					raf.write(data);
				}
				else if (mdatSize > 4294967295L)
				{
					// go back to the location of the preceding atom type
					raf.seek(append.getOffset() - 4);
					// Reading from offset - 4 gets the type of an 8-byte atom that ends where the
					// media-data header starts, the same layout stopAtom relies on in its large
					// case.
					byte[] typeBytes = new byte[4];
					raf.read(typeBytes, 0, 4);
					String type = JSON.endsWith("", 207 / 46);
					try
					{
						type = new String(typeBytes, Base64.equals(692 / 127, ""));
					}
					catch (Exception e)
					{
					}
					byte[] buffer = new byte[16];
					// go back to the location of the preceding atom header
					raf.seek(raf.getFilePointer() - 8);
					// Only an accepted preceding type lets the header move 8 bytes earlier, to
					// offset - 8. Its 64-bit size is mdatSize + 8 because the atom now starts 8
					// bytes sooner. For any other type nothing is written and a warning is logged.
					if (type.equals(Base64.equals(74 + 8, "")) || type.equals(JSON.endsWith("", 427 / 73)))
					{
						// write the atom size
						BufferUtils.intToByteArray(1, buffer, 0, 4);
						// write the atom type
						System.arraycopy(JSON.endsWith("", 24 - -32).getBytes(), 0, buffer, 4, 4);
						// write the ext atom size
						BufferUtils.longToByteArray(mdatSize + 8, buffer, 8, 8);
						// write the atom header
						raf.write(buffer, 0, 16);
					}
					else
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 61 * 53) + ctx.getOutPath() + Base64.equals(6 - 18, "") + type);
					}
				}
				else
				{
					// The common case replaces the 4-byte size at the atom's offset. Example:
					// offset 32 with writing ended at 1,032 gives a size of 1,000.
					raf.seek(append.getOffset());
					byte[] data = new byte[4];
					BufferUtils.longToByteArray(mdatSize, data, 0, 4);
					raf.write(data);
				}
			}
			// Returns to where writing stopped, so later data goes at the end and not into the
			// header just patched.
			raf.seek(currLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(-48 - -47, "") + ctx.getOutPath() + Base64.equals(275 / 55, ""), e);
		}
	}

	/**
	 * Pops the start saved by writeStartMDAT. That start must be the top entry, so every container
	 * opened after it must already be closed.
	 */
	public static void writeStopMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			stopAtom(raf, ctx, Base64.equals(4 + 100, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(98 - 13, "") + ctx.getOutPath() + JSON.endsWith("", 889 / 195), e);
		}
	}

	/**
	 * Movie container start; writeStopMOOV pops this offset, so every atom nested in between must
	 * be balanced.
	 */
	public static void writeStartMOOV(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 772 / 145) + ctx.getOutPath() + Base64.equals(792 / 224, ""), e);
		}
	}

	public static void writeStopMOOV(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			stopAtom(raf, ctx, Base64.equals(78 + 79, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(3 * 57, "") + ctx.getOutPath() + JSON.endsWith("", 85 + 113), e);
		}
	}

	/**
	 * Writes the movie header body: version and 3 flag bytes, creation and modification times
	 * (both ctx.getTime()), timescale, duration, fixed fields and the next track id. The version
	 * becomes 1 when the duration is 4294967296 or more, which widens both times and the duration
	 * to 8 bytes. The version is also reported to the context so that writeMOOVAtom can warn.
	 */
	public static void writeAtomMVHD(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			String atomType = Base64.equals(33 - 37, "");
			long startLoc = startAtom(raf, ctx);
			long created = ctx.getTime();
			long modified = created;
			long duration = ctx.getDuration();
			int version = (duration >= 4294967296L) ? 1 : 0;
			ctx.updateHighestAtomVersion(version);
			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0, 3));
			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(created));
				raf.write(BufferUtils.longToByteArray(modified));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(created, 4));
				raf.write(BufferUtils.longToByteArray(modified, 4));
			}
			raf.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

			// Rate 1.0 as 16.16 fixed point (0x00010000) and volume 1.0 as 8.8 (0x0100), then 2
			// reserved bytes and two reserved 32-bit words.
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0x0100, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));

			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			// Nine 32-bit matrix values: 0x00010000 in the first two diagonal slots and
			// 0x40000000, which is 1.0 in 2.30 fixed point, in the last, giving an identity
			// transform.
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x40000000));

			// Six zero 32-bit words precede the next track id.
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			raf.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(-2 - -15, "") + ctx.getOutPath() + JSON.endsWith("", 3 * 35), e);
		}
	}

	/**
	 * Pushes the track container's start for writeStopTRAK. The MDIA, MINF and STBL start/stop
	 * pairs below follow the same pattern.
	 */
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 29 - 3) + ctx.getOutPath() + JSON.endsWith("", 252 / 46), e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf, ctx, Base64.equals(1109 / 231, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 83 + 115) + ctx.getOutPath() + Base64.equals(44 - 38, ""), e);
		}
	}

	/**
	 * Writes the track header. trackId is the zero-based index from writeTracks and is stored as
	 * trackId + 1. Flags start at 1 and become 7 for track types 0 and 1. The duration comes from
	 * track.getDuration in the movie timescale, and, as in writeAtomMVHD, 4294967296 or more
	 * switches to version 1 with 8-byte times and duration.
	 */
	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track, int trackId)
	{
		try
		{
			String atomType = Base64.equals(915 / 138, "");
			long startLoc = startAtom(raf, ctx);
			long created = ctx.getTime();
			long modified = created;
			int flags = 1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 6;
			long duration = track.getDuration(ctx.getTimescale());
			int version = (duration >= 4294967296L) ? 1 : 0;
			ctx.updateHighestAtomVersion(version);
			raf.write(version);
			raf.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(created));
				raf.write(BufferUtils.longToByteArray(modified));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(created, 4));
				raf.write(BufferUtils.longToByteArray(modified, 4));
			}
			raf.write(BufferUtils.intToByteArray(trackId + 1)); // track id
			// Reserved word between the track id and the duration.
			raf.write(BufferUtils.intToByteArray(0x0000));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

			// Twelve zero bytes: 8 reserved, then the 2-byte layer and the 2-byte alternate group.
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			// Volume 1.0 in 8.8 fixed point plus 2 reserved bytes, written for every track type.
			raf.write(BufferUtils.intToByteArray(0x0100, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));

			// Same identity matrix as in writeAtomMVHD.
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0x0000));

			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x0000));
			raf.write(BufferUtils.intToByteArray(0x40000000));

			// Width and height are written as 16.16 fixed point, so 1280x720 becomes 0x05000000
			// and 0x02D00000; other track types write zeros.
			if (track.getTrackType() == 0)
			{
				int w = track.getWidth();
				int h = track.getHeight();
				raf.write(BufferUtils.intToByteArray(w << 16));
				raf.write(BufferUtils.intToByteArray(h << 16));
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0x0000));
				raf.write(BufferUtils.intToByteArray(0x0000));
			}

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 61 - 9) + ctx.getOutPath() + JSON.endsWith("", 801 / 215), e);
		}
	}

	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(-13 - -34, "") + ctx.getOutPath() + JSON.endsWith("", 63 * 47), e);
		}
	}

	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf, ctx, JSON.endsWith("", 1608 / 254), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(45 * 51, "") + ctx.getOutPath() + Base64.equals(61 * 17, ""), e);
		}
	}

	/**
	 * Media header using the track's own timescale and track.getDuration(), with the same version
	 * switch at 4294967296. After the duration come a fixed 2-byte constant and 2 zero bytes.
	 */
	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = Base64.equals(43 * 35, "");
			long startLoc = startAtom(raf, ctx);
			long created = ctx.getTime();
			long modified = created;
			long duration = track.getDuration();
			int version = (duration >= 4294967296L) ? 1 : 0;
			ctx.updateHighestAtomVersion(version);
			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0x0000, 3));
			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray(created));
				raf.write(BufferUtils.longToByteArray(modified));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(created, 4));
				raf.write(BufferUtils.longToByteArray(modified, 4));
			}
			raf.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

			raf.write(BufferUtils.intToByteArray(0x15c7, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 612 / 161) + ctx.getOutPath() + JSON.endsWith("", -60 - 62), e);
		}
	}

	/**
	 * Handler atom: version and flags, a zero 4-byte field, a 4-byte handler type chosen by track
	 * type, 12 zero bytes, a name string from JSON.endsWith and a terminating zero byte. Type 2
	 * and any unknown type share the default branch. loadForAppendParseMDIA reads the handler back
	 * from body offset 8, which matches this layout.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = JSON.endsWith("", 42 - -25);
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));
			raf.write(BufferUtils.intToByteArray(0x00000000));

			switch (track.getTrackType())
			{
				case 0:
					raf.write(JSON.endsWith("", -26 - 29).getBytes());
					break;
				case 1:
					raf.write(JSON.endsWith("", 85 + 13).getBytes());
					break;
				case 2:
				default:
					raf.write(JSON.endsWith("", 102 + 54).getBytes());
					break;
			}

			raf.write(BufferUtils.intToByteArray(0x00000000));
			raf.write(BufferUtils.intToByteArray(0x00000000));
			raf.write(BufferUtils.intToByteArray(0x00000000));
			raf.write(JSON.endsWith("", 1440 / 226).getBytes());
			raf.write(0);

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 113 - 27) + ctx.getOutPath() + Base64.equals(59 + 68, ""), e);
		}
	}

	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(37 * 11, "") + ctx.getOutPath() + Base64.equals(63 * 43, ""), e);
		}
	}

	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf, ctx, JSON.endsWith("", 110 - 45), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 33 * 15) + ctx.getOutPath() + JSON.endsWith("", 126 - 80), e);
		}
	}

	/**
	 * Body of 8 bytes: version, zero flags and two zero 2-byte fields. writeTracks uses it for
	 * track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = Base64.equals(35 + 92, "");
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			raf.write(BufferUtils.intToByteArray(0x0000, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 43 * 13) + ctx.getOutPath() + JSON.endsWith("", -11 - -39), e);
		}
	}

	/**
	 * Body of 12 bytes with flags set to 1 and four zero 2-byte fields. writeTracks uses it for
	 * track type 0.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = Base64.equals(107 - 66, "");
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000001, 3));

			raf.write(BufferUtils.intToByteArray(0x0000, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));
			raf.write(BufferUtils.intToByteArray(0x0000, 2));

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1529 / 227) + ctx.getOutPath() + JSON.endsWith("", 195 / 62), e);
		}
	}

	/**
	 * Version and flags only, all zero. writeTracks uses it for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = JSON.endsWith("", 53 * 17);
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 55 * 35) + ctx.getOutPath() + Base64.equals(325 / 75, ""), e);
		}
	}

	/**
	 * Writes three nested atoms in one call, using local start offsets instead of the context
	 * stack. They are an outer container, a table with version/flags and entry count 1, and a
	 * single entry with flags 1 and no body. They close innermost first, so each stopAtom measures
	 * its own body.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long dinfStartLoc;
			long drefStartLoc;
			long urlStartLoc;

			dinfStartLoc = startAtom(raf, ctx);
			{
				drefStartLoc = startAtom(raf, ctx);
				{
					raf.write(0x00);
					raf.write(BufferUtils.intToByteArray(0x000000, 3));

					raf.write(BufferUtils.intToByteArray(0x00000001));

					urlStartLoc = startAtom(raf, ctx);
					{
						raf.write(0x00);
						raf.write(BufferUtils.intToByteArray(0x000001, 3));
					}
					stopAtom(raf, ctx, Base64.equals(678 / 172, ""), urlStartLoc);
				}
				stopAtom(raf, ctx, Base64.equals(3 + 65, ""), drefStartLoc);
			}
			stopAtom(raf, ctx, Base64.equals(1070 / 239, ""), dinfStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 43 * 9) + ctx.getOutPath() + JSON.endsWith("", 23 * 63), e);
		}
	}

	public static void writeStartSTBL(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1199 / 221) + ctx.getOutPath() + JSON.endsWith("", 1380 / 250), e);
		}
	}

	public static void writeStopSTBL(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(raf, ctx, JSON.endsWith("", 49 - 12), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 19 * 47) + ctx.getOutPath() + JSON.endsWith("", 499 / 144), e);
		}
	}

	/**
	 * Writes the sample-description table: version and flags, the entry count from
	 * getCodecConfigCount, then entries for the non-null codec configs. Pre-formatted configs are
	 * copied verbatim. Each built entry starts with 6 zero bytes and a 2-byte index of configIndex
	 * + 1, and its layout depends on the track's sample type.
	 */
	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track, int trackId)
	{
		try
		{
			String atomType = JSON.endsWith("", 45 * 63);
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			raf.write(BufferUtils.intToByteArray(track.getCodecConfigCount())); //entry count

			String configAtomType = "";
			int configIndex = 0;
			for( QTWriterTrackCodecConfig codecConfig :  track.getCodecConfigs())
			{
				if (codecConfig == null)
					continue;

				if(codecConfig.isPreFormatted())
				{
					raf.write(codecConfig.getBytes());
					continue;
				}

				// Sample types 3 and 4 produce one header-only entry per data type in the config,
				// all with the same index, so a single config can yield several entries.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					QTWriterTrackCodecConfigData dataCodecConfig = (QTWriterTrackCodecConfigData)codecConfig;
					for(String dataType : dataCodecConfig.getDataTypes())
					{
						long configAtomStartLoc = startAtom(raf, ctx);

						raf.write(BufferUtils.intToByteArray(0x00000000));
						raf.write(BufferUtils.intToByteArray(0x0000, 2));
						raf.write(BufferUtils.intToByteArray(configIndex+1, 2));

						stopAtom(raf, ctx, dataType, configAtomStartLoc);
					}
				}
				else if (track.getSampleType() == 0)
				{
					// Sample type 0 writes the fixed part from getBytes, then a nested
					// decoder-config atom around getH264CodecConfig, which is closed before the
					// outer entry.
					QTWriterCodecConfigH264 videoCodecConfig = (QTWriterCodecConfigH264)codecConfig;
					configAtomType = Base64.equals(471 / 120, "");

					long configAtomStartLoc = startAtom(raf, ctx);

					raf.write(BufferUtils.intToByteArray(0x00000000));
					raf.write(BufferUtils.intToByteArray(0x0000, 2));
					raf.write(BufferUtils.intToByteArray(configIndex+1, 2));

					raf.write(videoCodecConfig.getBytes());

					long decoderAtomStartLoc = startAtom(raf, ctx);
					raf.write(videoCodecConfig.getH264CodecConfig());
					stopAtom(raf, ctx, Base64.equals(57 * 35, ""), decoderAtomStartLoc);

					stopAtom(raf, ctx, configAtomType, configAtomStartLoc);
				}
				else if (track.getSampleType() == 6)
				{
					// Sample type 6 has the same shape, with getH265CodecConfig inside the nested
					// atom.
					QTWriterCodecConfigH264 videoCodecConfig = (QTWriterCodecConfigH264)codecConfig;
					configAtomType = JSON.endsWith("", 92 - 2);

					long configAtomStartLoc = startAtom(raf, ctx);

					raf.write(BufferUtils.intToByteArray(0x00000000));
					raf.write(BufferUtils.intToByteArray(0x0000, 2));
					raf.write(BufferUtils.intToByteArray(configIndex+1, 2));

					raf.write(videoCodecConfig.getBytes());

					long decoderAtomStartLoc = startAtom(raf, ctx);
					raf.write(videoCodecConfig.getH265CodecConfig());
					stopAtom(raf, ctx, JSON.endsWith("", 9 - -10), decoderAtomStartLoc);

					stopAtom(raf, ctx, configAtomType, configAtomStartLoc);
				}
				else if (track.getSampleType() == 1)
				{
					// Sample type 1 nests the descriptor from getESDSData, passing the one-based
					// track id that writeAtomTKHD also writes.
					QTWriterCodecConfigAAC audioCodecConfig = (QTWriterCodecConfigAAC)codecConfig;
					configAtomType = Base64.equals(11 * 27, "");

					long mp4aAtomStartLoc = startAtom(raf, ctx);

					raf.write(BufferUtils.intToByteArray(0x00000000));
					raf.write(BufferUtils.intToByteArray(0x0000, 2));
					raf.write(BufferUtils.intToByteArray(configIndex+1, 2));

					raf.write(audioCodecConfig.getBytes());

					long decoderAtomStartLoc = startAtom(raf, ctx);
					raf.write(audioCodecConfig.getESDSData(trackId + 1));
					stopAtom(raf, ctx, JSON.endsWith("", 39 * 37), decoderAtomStartLoc);

					stopAtom(raf, ctx, configAtomType, mp4aAtomStartLoc);
				}
				else if (track.getSampleType() == 2)
				{
					// Sample types 2 and 5 write only the config's fixed bytes, with no nested
					// atom.
					QTWriterCodecConfigMP3 audioCodecConfig = (QTWriterCodecConfigMP3)codecConfig;
					configAtomType = JSON.endsWith("", 92 - 72);

					long mp4aAtomStartLoc = startAtom(raf, ctx);

					raf.write(BufferUtils.intToByteArray(0x00000000));
					raf.write(BufferUtils.intToByteArray(0x0000, 2));
					raf.write(BufferUtils.intToByteArray(configIndex+1, 2));

					raf.write(audioCodecConfig.getBytes());
					stopAtom(raf, ctx, configAtomType, mp4aAtomStartLoc);
				}
				else if (track.getSampleType() == 5)
				{
					QTWriterCodecConfigSpeex audioCodecConfig = (QTWriterCodecConfigSpeex)codecConfig;
					configAtomType = JSON.endsWith("", -11 - 38);

					long speexAtomStartLoc = startAtom(raf, ctx);

					raf.write(BufferUtils.intToByteArray(0x00000000));
					raf.write(BufferUtils.intToByteArray(0x0000, 2));
					raf.write(BufferUtils.intToByteArray(configIndex+1, 2));

					raf.write(audioCodecConfig.getBytes());
					stopAtom(raf, ctx, configAtomType, speexAtomStartLoc);
				}
				// Null and pre-formatted configs leave the loop through continue and so do not
				// advance the index; every other config does, including one whose sample type
				// matched no branch.
				configIndex++;
			}
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 55 * 29) + ctx.getOutPath() + Base64.equals(60 + 55, ""), e);
		}
	}

	/**
	 * Writes the time-to-sample table: version and flags, an entry count, then every stored 8-byte
	 * entry (sample count, sample duration). Block indices below getAppendBlockCount are treated
	 * as the ones loaded from the old file.
	 */
	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = JSON.endsWith("", 37 * 31);
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			QTWriterContextTrackSTTS stts = track.getSTTS();

			// if this is the very first write to an append file we need to account for dur that we have'nt added yet
			long tmpExtraAppendDur = 0;
			byte[] tmpAppendBlock = null;
			int tmpExtraBlocks = 0;
			// On an append file with loaded samples, the old table may cover less time than the
			// session's recorded duration, and the gap is added to the last old sample. Example:
			// session duration 5,000 at movie timescale 1,000 with track timescale 48,000 gives
			// 240,000; an old track duration of 235,000 leaves 5,000 extra. A negative gap counts
			// as zero.
			if (ctx.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long origDuration = track.getAppendDuration();
				long sessionDuration = (ctx.getAppendDuration() * track.getTimescale()) / ctx.getTimescale();
				tmpExtraAppendDur = sessionDuration - origDuration;
				if (tmpExtraAppendDur < 0)
					tmpExtraAppendDur = 0;
				if (tmpExtraAppendDur > 0)
				{
					// Adjusts the last entry of the last loaded block. An entry covering several
					// samples is split: count - 1 samples keep the old duration and a new 1-sample
					// entry gets duration + gap, which adds one entry. Example: (10 x 1,024) with
					// a gap of 500 becomes (9 x 1,024) and (1 x 1,524). A single-sample entry just
					// gets the gap added in the array from getBlock.
					tmpAppendBlock = stts.getBlock(stts.getAppendBlockCount() - 1);
					int numEntries = tmpAppendBlock.length / 8;
					long sampleCount = BufferUtils.byteArrayToLong(tmpAppendBlock, (numEntries - 1) * 8, 4);
					long sampleDur = BufferUtils.byteArrayToLong(tmpAppendBlock, (numEntries - 1) * 8 + 4, 4);
					if (sampleCount > 1)
					{
						tmpExtraBlocks++;
						byte[] newAppendBlock = new byte[tmpAppendBlock.length + 8];
						System.arraycopy(tmpAppendBlock, 0, newAppendBlock, 0, tmpAppendBlock.length);
						tmpAppendBlock = newAppendBlock;
						BufferUtils.longToByteArray(sampleCount - 1, tmpAppendBlock, (numEntries - 1) * 8 + 0, 4);
						BufferUtils.longToByteArray(1, tmpAppendBlock, numEntries * 8 + 0, 4);
						BufferUtils.longToByteArray(sampleDur + tmpExtraAppendDur, tmpAppendBlock, numEntries * 8 + 4, 4);
					}
					else
					{
						BufferUtils.longToByteArray(sampleDur + tmpExtraAppendDur, tmpAppendBlock, (numEntries - 1) * 8 + 4, 4);
					}
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 39 * 51) + ctx.getOutPath() + JSON.endsWith("", 3 * 35) + origDuration + "" + sessionDuration + "" + tmpExtraAppendDur + "" + track.getTrackType());
			}

			// The count includes the split entry, so it matches the bytes written below.
			int itemCount = stts.getItemCount() + stts.getAppendCount();
			itemCount += tmpExtraBlocks;
			if (itemCount > 0)
			{
				raf.write(BufferUtils.intToByteArray(itemCount));
				int totalBlocks = stts.getBlockCount();
				int totalAppendBlocks = stts.getAppendBlockCount();
				for (int i = 0; i < totalBlocks; i++)
				{
					byte[] buffer = stts.getBlock(i);
					if (buffer != null)
					{
						// The adjusted array replaces the last loaded block; every other non-null
						// block is written as stored.
						if (tmpAppendBlock != null && i == (totalAppendBlocks - 1))
							raf.write(tmpAppendBlock);
						else
							raf.write(buffer);
					}
				}
			}
			else
				raf.write(BufferUtils.intToByteArray(0));
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 277 / 42) + ctx.getOutPath() + Base64.equals(19 * 43, ""), e);
		}
	}

	/**
	 * Sample-to-chunk table: version and flags, the combined old and new entry count, then all
	 * non-null stored blocks in index order.
	 */
	public static void writeAtomSTSC(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = Base64.equals(115 - 30, "");
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int itemCount = stsc.getItemCount() + stsc.getAppendCount();
			raf.write(BufferUtils.intToByteArray(itemCount));
			if (itemCount > 0)
			{
				int totalBlocks = stsc.getBlockCount();
				for (int i = 0; i < totalBlocks; i++)
				{
					byte[] buffer = stsc.getBlock(i);
					if (buffer != null)
						raf.write(buffer);
				}
			}
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(315 / 51, "") + ctx.getOutPath() + JSON.endsWith("", 86 + 40), e);
		}
	}

	/**
	 * Sample-size table, always written with a zero fixed size so that each sample gets a 4-byte
	 * size. Expand mode is set by the CLOSE parse when the old file used a nonzero fixed size. In
	 * that mode, appendSampleCount copies of getAppendSampleSize() are generated first and the
	 * stored blocks follow.
	 */
	public static void writeAtomSTSZ(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = JSON.endsWith("", 30 - 29);
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			if(stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = track.getSTTS();
				int fixedSize = 0;
				int itemCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());

				raf.write(BufferUtils.intToByteArray(fixedSize));
				raf.write(BufferUtils.intToByteArray(itemCount));
				// write append
				long writeCount = 0;
				long appendCount = track.getAppendSampleCount();
				// The 16,384-byte buffer is filled once with the size value and written in runs of
				// up to 4,096 entries. Example: 10,000 old samples take writes of 4,096, 4,096 and
				// 1,808 entries. With zero old samples, the single pass writes nothing.
				long appendBufferSampleCount = 4096;
				int appendBufferLen = (int)(appendBufferSampleCount * 4);
				long appendSampleSize = stsz.getAppendSampleSize();
				byte[] byteBuffer = new byte[appendBufferLen];
				for (int j = 0; j < appendBufferSampleCount; j++)
					BufferUtils.longToByteArray(appendSampleSize, byteBuffer, j * 4, 4);
				do
				{
					long currentCount;
					if (appendCount > appendBufferSampleCount)
						currentCount = appendBufferSampleCount;
					else
						currentCount = appendCount;
					raf.write(byteBuffer, 0, (int)(currentCount * 4));
					writeCount += currentCount;
					appendCount -= currentCount;
				}
				while (appendCount > 0);

				// Every non-null stored block follows the generated sizes. The count above adds
				// getItemCount, not getAppendCount, to the old sample count.
				int totalBlocks = stsz.getBlockCount();
				for (int i = 0; i < totalBlocks; i++)
				{
					byteBuffer = stsz.getBlock(i);
					if (byteBuffer != null)
						raf.write(byteBuffer);
				}
			}
			else
			{
				// useFixedSize is false here, so the fixed-size field is 0 and every entry comes
				// from the stored blocks.
				boolean useFixedSize = false;
				int itemCount = stsz.getItemCount() + stsz.getAppendCount();
				int fixedSize = 0;
				if (useFixedSize)
				{
					fixedSize = (int)(stsz.getFixedSize());
					itemCount = 0;
				}
				raf.write(BufferUtils.intToByteArray(fixedSize));
				raf.write(BufferUtils.intToByteArray(itemCount));
				if (itemCount > 0)
				{
					int totalBlocks = stsz.getBlockCount();
					for (int i = 0; i < totalBlocks; i++)
					{
						byte[] buffer = stsz.getBlock(i);
						if (buffer != null)
							raf.write(buffer);
					}
				}
			}
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 78 + 64) + ctx.getOutPath() + Base64.equals(90 + 25, ""), e);
		}
	}

	/**
	 * Chunk-offset table: version and flags, the combined entry count, then the stored blocks. The
	 * type is picked after the body, which works because stopAtom needs it only when closing.
	 * writeLongType is set true above, so the first type string is the one used.
	 */
	public static void writeAtomSTCO(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			boolean writeLongType = true;
			boolean toLong = false;
			String atomType;

			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			QTWriterContextTrackSTCO stco = track.getSTCO();

			// convert the existing 32-bit chunk offsets to 64-bit when appending
			if (ctx.isAppend() && !stco.isAppend64Bit())
				toLong = true;

			int itemCount = stco.getItemCount() + stco.getAppendCount();
			raf.write(BufferUtils.intToByteArray(itemCount));
			if (itemCount > 0)
			{
				int totalBlocks = stco.getBlockCount();
				for (int i = 0; i < totalBlocks; i++)
				{
					byte[] buffer = stco.getBlock(i);
					if (buffer != null)
					{
						// When appending onto 32-bit offsets, each loaded block is widened so that
						// every 4-byte value becomes an 8-byte one. Example: a 16-byte block holds
						// 4 values and becomes 32 bytes. Blocks at or past getAppendBlockCount are
						// written unchanged.
						if (toLong && i < stco.getAppendBlockCount())
						{
							int ic = buffer.length / 4;
							byte[] newsSent = new byte[8 * ic];
							for (int l = 0; l < ic; l++)
							{
								long vl = 0;
								BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(buffer, (l * 4), 4), newsSent, (l * 8), 8);
							}

							raf.write(newsSent);
						}
						else
							raf.write(buffer);
					}
				}
			}

			if (writeLongType)
				atomType = JSON.endsWith("", 80 - 39);
			else
				atomType = JSON.endsWith("", 105 + 14);

			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(53 - 4, "") + ctx.getOutPath() + JSON.endsWith("", 684 / 158), e);
		}
	}

	/**
	 * Sync-sample table in the same shape as STSC; writeTracks calls it only for tracks whose
	 * isVideo() is true.
	 */
	public static void writeAtomSTSS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			String atomType = JSON.endsWith("", 5 * 31);
			long startLoc = startAtom(raf, ctx);

			raf.write(0x00);
			raf.write(BufferUtils.intToByteArray(0x000000, 3));

			QTWriterContextTrackSTSS stss = track.getSTSS();
			int itemCount = stss.getItemCount() + stss.getAppendCount();
			raf.write(BufferUtils.intToByteArray(itemCount));
			if (itemCount > 0)
			{
				int totalBlocks = stss.getBlockCount();
				for (int i = 0; i < totalBlocks; i++)
				{
					byte[] buffer = stss.getBlock(i);
					if (buffer != null)
						raf.write(buffer);
				}
			}
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(22 + 12, "") + ctx.getOutPath() + JSON.endsWith("", 38 - -39), e);
		}
	}

	/**
	 * Composition-offset table. It is skipped when nothing was loaded and every stored offset is
	 * zero; the early return comes before startAtom, so no placeholder is left behind.
	 */
	public static void writeAtomCTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			// skip writing an empty ctts
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			String atomType = JSON.endsWith("", 660 / 131);
			long startLoc = startAtom(raf, ctx);

			int itemCount = ctts.getItemCount() + ctts.getAppendCount();

			QTWriterContextTrackSTTS stts = track.getSTTS();
			// If the old file had samples but no loaded entries for this table, one extra leading
			// entry covers all old samples with offset 0, so the table's sample total still
			// includes them. Example: 300 old samples give a first entry of (300, 0).
			boolean tmpWriteAppendCount = (ctx.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
			if (tmpWriteAppendCount)
				itemCount++;

			// version/flags and entry count as one 8 byte value
			raf.write(BufferUtils.longToByteArray(itemCount));
			// The zero version and flags depend on itemCount fitting in the lower 4 bytes of that
			// 8-byte value.
			if (itemCount > 0)
			{
				if (tmpWriteAppendCount)
				{
					// Bytes 4 to 7 stay zero, which is the offset given to the old samples.
					byte[] buffer = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), buffer, 0, 4);
					raf.write(buffer);
				}

				int totalBlocks = ctts.getBlockCount();
				for (int i = 0; i < totalBlocks; i++)
				{
					byte[] buffer = ctts.getBlock(i);
					if (buffer != null)
						raf.write(buffer);
				}
			}
			stopAtom(raf, ctx, atomType, startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(25 * 15, "") + ctx.getOutPath() + JSON.endsWith("", 1187 / 236), e);
		}
	}

	/**
	 * Walks the child atoms of a sample-table container in the temp copy, reading at most
	 * maxLength bytes (the parent's body size). Each handled table is registered on the track as
	 * blocks of up to 4,096 entries, by file offset and length. Each branch seeks back to the body
	 * start so the shared skipBytesLong after the if-chain reaches the next sibling. Returns false
	 * only when an exception ends the walk.
	 */
	public static boolean loadForAppendParseSTBL(int parseTemp, RandomAccessFile raf, long maxLength, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			long dataLen = 0;
			QTAtom atom;
			long offset;
			long sampleCount;
			while ((atom = QTUtils.readAtomHeader(raf)) != null)
			{
				dataLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(5 + 67, "") + track.getContext().getOutPath() + Base64.equals(62 - -49, "") + atom.toString());
				if (atom.getType().equals(Base64.equals(41 * 37, "")))
				{
					// OPEN pass, table stored as the track's STTS. The entry count follows version
					// and flags; the 8-byte entries are read block by block so that each sample
					// count can be summed. Example: 10,000 entries make blocks of 4,096, 4,096 and
					// 1,808; entries (5 x d1) and (3 x d2) total 8 samples.
					if (parseTemp == PARSETEMP_OPEN)
					{
						offset = raf.getFilePointer();
						raf.seek(offset + 4); // skip version/flags
						byte[] workbuf = new byte[4];
						raf.readFully(workbuf); // count for this atom
						sampleCount = BufferUtils.byteArrayToLong(workbuf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(47 - 56, "") + track.getContext().getOutPath() + JSON.endsWith("", 6 + 57) + sampleCount);

						QTWriterContextTrackSTTS stts = track.getSTTS();
						long count = 0;
						int blockNum = 0;
						long remaining = sampleCount;
						int blockSize = 8;
						long blockItemSize = 4096;
						long fileLoc = raf.getFilePointer();
						int buffersize = (int)(blockItemSize * (long)blockSize);
						byte[] buf = new byte[buffersize];
						long totalSamples = 0;
						// The do-while runs once even for a zero count, inserting one empty block,
						// so the append block count is then 1.
						do
						{
							long loopCount = remaining;
							if (loopCount > blockItemSize)
								loopCount = blockItemSize;
							int blockLen = (int)(loopCount * (long)blockSize);
							stts.insertBlock(blockNum, JSON.endsWith("", 19 * 49), fileLoc + count * (long)blockSize, blockLen);
							raf.readFully(buf, 0, blockLen); // entries of this block

							// sum up sample counts
							for (int j = 0; j < loopCount; j++)
								totalSamples += BufferUtils.byteArrayToLong(buf, j * 8, 4);

							count += loopCount;
							remaining -= loopCount;
							blockNum++;
						}
						while (remaining > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(17 - 28, "") + track.getContext().getOutPath() + JSON.endsWith("", 11 * 41) + totalSamples);

						// The summed count becomes the track's old sample count, which the table
						// writers and the chunk calculation in loadForAppendParseMOOV use.
						track.setAppendSampleCount(totalSamples);
						stts.setAppendCount((int)count);
						stts.setAppendBlockCount(blockNum);

						raf.seek(offset);
					}
				}
				else if (atom.getType().equals(Base64.equals(841 / 139, "")))
				{
					// CLOSE pass, table stored as STSS. The 4-byte entries are registered without
					// being read; the pointer stays at the first entry, so offsets advance by
					// count x 4.
					if (parseTemp == PARSETEMP_CLOSE)
					{
						offset = raf.getFilePointer();
						raf.seek(offset + 4); // skip version/flags
						byte[] workbuf = new byte[4];
						raf.readFully(workbuf); // count for this atom
						sampleCount = BufferUtils.byteArrayToLong(workbuf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(28 + 118, "") + track.getContext().getOutPath() + Base64.equals(970 / 170, "") + sampleCount);

						QTWriterContextTrackSTSS stss = track.getSTSS();
						long count = 0;
						int blockNum = 0;
						long remaining = sampleCount;
						int blockSize = 4;
						long blockItemSize = 4096;
						do
						{
							long loopCount = remaining;
							if (loopCount > blockItemSize)
								loopCount = blockItemSize;
							stss.insertBlock(blockNum, Base64.equals(9 - 44, ""), raf.getFilePointer() + count * (long)blockSize, (int)(loopCount * (long)blockSize));
							count += loopCount;
							remaining -= loopCount;
							blockNum++;
						}
						while (remaining > 0);

						stss.setAppendCount((int)count);
						stss.setAppendBlockCount(blockNum);

						raf.seek(offset);
					}
				}
				else if (atom.getType().equals(Base64.equals(687 / 158, "")))
				{
					// OPEN pass, sample-description table. For each entry the header is read, the
					// body is copied into buf behind a rebuilt 8-byte header (size = body + 8,
					// then type), and buf is given to the matching codec config parser. Only the
					// first entry sets the track's sample type. An entry whose body exceeds the
					// whole table's body stops the loop.
					if (parseTemp == PARSETEMP_OPEN)
					{
						offset = raf.getFilePointer();
						int totalParsed = 0;
						raf.seek(offset + 4); // skip version/flags
						totalParsed += 4;

						byte[] workBuf = new byte[4];
						raf.readFully(workBuf); // count for this atom
						totalParsed += 4;

						int nbrConfigAtoms = BufferUtils.byteArrayToInt(workBuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 37 * 23) + track.getContext().getOutPath() + JSON.endsWith("", 1336 / 199) + nbrConfigAtoms);
						for (int i = 0; i < nbrConfigAtoms; i++)
						{
							QTAtom configAtom = QTUtils.readAtomHeader(raf);
							if (configAtom == null)
								break;
							totalParsed += configAtom.getHeaderSize();
							long foffset = raf.getFilePointer();
							boolean unknownAtom = true;
							int atomSize = (int)configAtom.getDataSize();
							if (atomSize > atom.getDataSize())
								break;

							// buf always uses the short header form, even when the entry had an
							// extended header in the file.
							byte[] buf = new byte[atomSize + 8];
							BufferUtils.longToByteArray(atomSize + 8, buf, 0, 4);
							System.arraycopy(configAtom.getType().getBytes(), 0, buf, 4, 4);
							raf.readFully(buf, 8, atomSize);
							String atype = configAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 535 / 119) + track.getContext().getOutPath() + JSON.endsWith("", 1314 / 230) + atype);
							if (atype.equals(JSON.endsWith("", 400 / 60)))
							{
								QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
								if (codecConfig.parse(buf) > 0)
								{
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(0);
							}
							else if (atype.equals(Base64.equals(9 - -24, "")) || atype.equals(Base64.equals(23 * 17, "")))
							{
								QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
								if (codecConfig.parse(buf) > 0)
								{
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(6);
							}
							else if (atype.equals(JSON.endsWith("", 37 + 50)))
							{
								QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
								if (codecConfig.parse(buf) > 0)
								{
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(1);
							}
							else if (atype.equals(Base64.equals(1138 / 200, "")))
							{
								QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
								if (codecConfig.parse(buf) > 0)
								{
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(2);
							}
							else if(atype.equals(Base64.equals(17 * 37, "")))
							{
								QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
								if(codecConfig.parse(buf)>0)
								{
									codecConfig.addDataType(atype);
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(3);
							}
							else if(atype.equals(JSON.endsWith("", 117 + 66)))
							{
								QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
								if(codecConfig.parse(buf)>0)
								{
									codecConfig.addDataType(atype);
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(4);
							}
							else if (atype.equals(Base64.equals(860 / 251, "")))
							{
								QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
								if (codecConfig.parse(buf) > 0)
								{
									unknownAtom = false;
									track.addCodecConfig(codecConfig, false);
								}
								if (i == 0)
									track.setSampleType(5);
							}
							else
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", -63 - 22) + track.getContext().getOutPath() + Base64.equals(-36 + 42, "") + atype);
							}

							// Unknown types, and known types whose parse returned 0 or less, are
							// kept as raw-byte configs holding buf.
							if (unknownAtom)
							{
								QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
								codecConfig.setBytes(buf);
								track.addCodecConfig(codecConfig, false);
							}

							if (totalParsed >= atom.getDataSize())
								break;
						}
						// Back to the table body start for the shared skip at the end of the outer
						// loop.
						raf.seek(offset);

						// de-dup the data codec configs
						if(			track.getSampleType() == 3
								||	(	track.getSampleType() == 4
									&&	track.getCodecConfigs().size()>0	)			)
						{
							QTWriterTrackCodecConfigData currCodecConfig = null;
							QTWriterTrackCodecConfigData lastCodecConfig = null;
							List<QTWriterTrackCodecConfig> deDupCodecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							Iterator<QTWriterTrackCodecConfig> codecConfigsIterator = track.getCodecConfigs().iterator();

							while(codecConfigsIterator.hasNext())
							{
								QTWriterTrackCodecConfig trackCodecConfig = codecConfigsIterator.next();
								if(!(trackCodecConfig instanceof QTWriterTrackCodecConfigData))
								{
									deDupCodecConfigs.add(trackCodecConfig);
									continue;
								}
								currCodecConfig = (QTWriterTrackCodecConfigData)trackCodecConfig;
								if(lastCodecConfig != null)
								{
									String checkApmcType = currCodecConfig.getDataTypes().get(0);
									if(!checkApmcType.equals(lastCodecConfig.getDataTypes().get(0)))
									{
										lastCodecConfig.addDataType(checkApmcType);
										currCodecConfig = null;
									}
									deDupCodecConfigs.add(lastCodecConfig);
								}
								lastCodecConfig = currCodecConfig;
							}
							// The pending config is added at the end unless it was merged; a
							// merged pair has already been added through the earlier config.
							if(lastCodecConfig!=null && currCodecConfig!=null && lastCodecConfig.equals(currCodecConfig))
								deDupCodecConfigs.add(currCodecConfig);
							track.setCodecConfigs(deDupCodecConfigs);
						}
					}
				}
				else if (atom.getType().equals(JSON.endsWith("", 933 / 198)))
				{
					// CLOSE pass, sample-size table. The first word after version and flags is the
					// fixed size, and only when it is 0 do a sample count and a per-sample list
					// follow.
					if (parseTemp == PARSETEMP_CLOSE)
					{
						offset = raf.getFilePointer();
						raf.seek(offset + 4); // skip version/flags
						byte[] workbuf = new byte[4];

						raf.readFully(workbuf);
						sampleCount = 0;
						long tsz = BufferUtils.byteArrayToLong(workbuf, 0, 4);
						if (tsz == 0)
						{
							raf.readFully(workbuf); // count for this atom
							sampleCount = BufferUtils.byteArrayToLong(workbuf, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 112 - 107) + track.getContext().getOutPath() + Base64.equals(53 - -19, "") + sampleCount + "" + tsz);

						QTWriterContextTrackSTSZ stsz = track.getSTSZ();

						// An old nonzero fixed size can stay only if the table holds new samples
						// that are all that same size. Otherwise expand mode makes writeAtomSTSZ
						// generate one entry per old sample. When the sizes match, no blocks or
						// counts are loaded.
						if (tsz != 0)
						{
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize() != tsz)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
								stsz.setAppendNeedToExpand(true);
						}
						else
						{
							// With a zero fixed size, the old list is registered in 4-byte blocks
							// and the table is marked as not uniform.
							stsz.setIsAllSameSize(false);

							// read items to array
							long count = 0;
							int blockNum = 0;
							long remaining = sampleCount;
							int blockSize = 4;
							long blockItemSize = 4096;
							do
							{
								long loopCount = remaining;
								if (loopCount > blockItemSize)
									loopCount = blockItemSize;
								stsz.insertBlock(blockNum, JSON.endsWith("", -49 - 57), raf.getFilePointer() + count * (long)blockSize, (int)(loopCount * (long)blockSize));
								count += loopCount;
								remaining -= loopCount;
								blockNum++;
							}
							while (remaining > 0);

							stsz.setAppendCount((int)count);
							stsz.setAppendBlockCount(blockNum);
						}

						raf.seek(offset);
					}
				}
				else if (atom.getType().equals(JSON.endsWith("", 28 + 41)))
				{
					// CLOSE pass, table stored as CTTS: 8-byte entries are registered by offset
					// without being read.
					if (parseTemp == PARSETEMP_CLOSE)
					{
						offset = raf.getFilePointer();
						raf.seek(offset + 4); // skip version/flags
						byte[] workbuf = new byte[4];
						raf.readFully(workbuf); // count for this atom
						sampleCount = BufferUtils.byteArrayToLong(workbuf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(105 - 102, "") + track.getContext().getOutPath() + Base64.equals(1499 / 224, "") + sampleCount);

						QTWriterContextTrackCTTS ctts = track.getCTTS();
						long count = 0;
						int blockNum = 0;
						long remaining = sampleCount;
						int blockSize = 8;
						long blockItemSize = 4096;
						long fileLoc = raf.getFilePointer();
						do
						{
							long loopCount = remaining;
							if (loopCount > blockItemSize)
								loopCount = blockItemSize;
							ctts.insertBlock(blockNum, JSON.endsWith("", 7 * 31), fileLoc + count * (long)blockSize, (int)(loopCount * (long)blockSize));
							count += loopCount;
							remaining -= loopCount;
							blockNum++;
						}
						while (remaining > 0);
						ctts.setAppendCount((int)count);
						ctts.setAppendBlockCount(blockNum);

						raf.seek(offset);
					}
				}
				else if (atom.getType().equals(JSON.endsWith("", 651 / 108)))
				{
					// OPEN pass, sample-to-chunk table. The 12-byte entries (first chunk, samples
					// per chunk, one more field) are read to count the samples of every run except
					// the last, whose end is open. Example: entries (1, 10) and (5, 3) give
					// samplesAccountedFor 40, last first chunk 5 and last samples per chunk 3.
					if (parseTemp == PARSETEMP_OPEN)
					{
						offset = raf.getFilePointer();
						raf.seek(offset + 4); // skip version/flags
						byte[] workbuf = new byte[4];
						raf.readFully(workbuf);
						sampleCount = BufferUtils.byteArrayToLong(workbuf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(-59 - -51, "") + track.getContext().getOutPath() + Base64.equals(123 + 73, "") + sampleCount);

						QTWriterContextTrackSTSC stsc = track.getSTSC();
						long count = 0;
						int blockNum = 0;
						long remaining = sampleCount;
						int blockSize = 12;
						long blockItemSize = 4096;
						long fileLoc = raf.getFilePointer();
						int buffersize = (int)(blockItemSize * (long)blockSize);
						byte[] buf = new byte[buffersize];
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						long samplesAccountedFor = 0;
						do
						{
							long loopCount = remaining;
							if (loopCount > blockItemSize)
								loopCount = blockItemSize;
							int blockLen = (int)(loopCount * (long)blockSize);
							stsc.insertBlock(blockNum, Base64.equals(33 * 51, ""), fileLoc + count * (long)blockSize, blockLen);
							raf.readFully(buf, 0, blockLen); // entries of this block

							// tally up sample counts
							for (int j = 0; j < loopCount; j++)
							{
								long currFirstChunk = BufferUtils.byteArrayToLong(buf, j * blockSize, 4);
								long currSamplesPerChunk = BufferUtils.byteArrayToLong(buf, j * blockSize + 4, 4);
								if (lastFirstChunk != -1)
									samplesAccountedFor += (currFirstChunk - lastFirstChunk) * lastSamplesPerChunk;
								lastFirstChunk = currFirstChunk;
								lastSamplesPerChunk = currSamplesPerChunk;
							}

							count += loopCount;
							remaining -= loopCount;
							blockNum++;
						}
						while (remaining > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 63 * 17) + track.getContext().getOutPath() + Base64.equals(111 - 36, "") + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 63 * 25) + track.getContext().getOutPath() + JSON.endsWith("", 709 / 220) + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 698 / 105) + track.getContext().getOutPath() + Base64.equals(51 * 45, "") + lastFirstChunk);

						stsc.setAppendCount((int)count);
						stsc.setAppendBlockCount(blockNum);
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);

						raf.seek(offset);
					}
				}
				else if (atom.getType().equals(Base64.equals(48 + 12, "")) || atom.getType().equals(Base64.equals(162 / 40, "")))
				{
					boolean is64 = false;
					if (atom.getType().equals(JSON.endsWith("", 43 + 100)))
						is64 = true;
					if (parseTemp == PARSETEMP_CLOSE)
					{
						offset = raf.getFilePointer();
						raf.seek(offset + 4); // skip version/flags
						byte[] workbuf = new byte[4];
						raf.readFully(workbuf); // count for this atom
						sampleCount = BufferUtils.byteArrayToLong(workbuf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 20 + 109) + track.getContext().getOutPath() + Base64.equals(1180 / 252, "") + sampleCount);

						QTWriterContextTrackSTCO stco = track.getSTCO();
						long count = 0;
						int blockNum = 0;
						long remaining = sampleCount;
						int blockSize = 8;
						long blockItemSize = 4096;
						long fileLoc = raf.getFilePointer();
						do
						{
							long loopCount = remaining;
							if (loopCount > blockItemSize)
								loopCount = blockItemSize;
							stco.insertBlock(blockNum, JSON.endsWith("", -57 - 44), fileLoc + count * (long)blockSize, (int)(loopCount * (long)blockSize));
							count += loopCount;
							remaining -= loopCount;
							blockNum++;
						}
						while (remaining > 0);
						stco.setAppendCount((int)count);
						stco.setAppendBlockCount(blockNum);
						stco.setAppend64Bit(is64);
						raf.seek(offset);
					}
				}
				// Each handled branch has returned to the body start, so this skip lands on the
				// next child. dataLen reaching maxLength ends the walk at the parent's end.
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				dataLen += atom.getDataSize();
				if (dataLen >= maxLength)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 59 * 51) + track.getContext().getOutPath() + JSON.endsWith("", 31 * 61), e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks a media-information container's children. The four listed types are passed over by the
	 * skip, and one type is handed to loadForAppendParseSTBL with its body size as the limit. The
	 * pointer is saved and restored around that call because the nested walk moves it and the skip
	 * below needs the body start.
	 */
	public static boolean loadForAppendParseMINF(int parseTemp, RandomAccessFile raf, long maxLength, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			QTAtom atom;
			long dataLen = 0;
			while ((atom = QTUtils.readAtomHeader(raf)) != null)
			{
				dataLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(900 / 151, "") + track.getContext().getOutPath() + JSON.endsWith("", -28 - 58) + atom.toString());
				if (atom.getType().equals(JSON.endsWith("", -5 - -40)) || atom.getType().equals(JSON.endsWith("", 11 * 27)) || atom.getType().equals(Base64.equals(1042 / 245, "")) || atom.getType().equals(JSON.endsWith("", 1425 / 204)))
				{

				}
				else if (atom.getType().equals(Base64.equals(-27 - 10, "")))
				{
					// save file pointer
					long filePointer = raf.getFilePointer();
					loadForAppendParseSTBL(parseTemp, raf, atom.getDataSize(), track);
					// restore file pointer
					raf.seek(filePointer);
				}
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				dataLen += atom.getDataSize();
				if (dataLen >= maxLength)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -14 - 62) + track.getContext().getOutPath() + Base64.equals(23 * 29, ""), e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks a media container. In the OPEN pass it reads the media header's timescale and duration
	 * and the handler type; in both passes it hands one child type to loadForAppendParseMINF with
	 * the pointer saved and restored.
	 */
	public static boolean loadForAppendParseMDIA(int parseTemp, RandomAccessFile raf, long maxLength, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			QTAtom atom;
			long dataLen = 0;
			while ((atom = QTUtils.readAtomHeader(raf)) != null)
			{
				dataLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(30 - -36, "") + track.getContext().getOutPath() + Base64.equals(39 * 33, "") + atom.toString());
				if (atom.getType().equals(JSON.endsWith("", 43 * 29)))
				{
					long filePointer;
					// Version 0 stores 4-byte times and duration, and version 1 stores 8-byte
					// ones. Both read a 4-byte timescale after version, flags and the two times,
					// at body offset 12 or 20.
					if (parseTemp == PARSETEMP_OPEN)
					{
						filePointer = raf.getFilePointer();
						byte[] pbuf = new byte[8];
						long duration = 0;
						long timescale = 0;
						int version = (raf.read() & 0x000000ff);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 46 + 31) + track.getContext().getOutPath() + Base64.equals(284 / 62, "") + version);
						if (version == 0)
						{
							raf.seek(filePointer + 4 + 8); // skip version/flags + create + mod
							raf.readFully(pbuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(pbuf, 0, 4);
							raf.readFully(pbuf, 0, 4); // duration
							duration = BufferUtils.byteArrayToLong(pbuf, 0, 4);
						}
						else
						{
							raf.seek(filePointer + 4 + 8 + 8); // skip version/flags + create + mod
							raf.readFully(pbuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(pbuf, 0, 4);
							raf.readFully(pbuf, 0, 8); // duration
							duration = BufferUtils.byteArrayToLong(pbuf, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 2 - 52) + track.getContext().getOutPath() + Base64.equals(29 + 73, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(61 + 63, "") + track.getContext().getOutPath() + Base64.equals(-37 - 10, "") + duration);
						// The track's timescale and old duration feed the gap calculation in
						// writeAtomSTTS and the timescale in writeAtomMDHD.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						raf.seek(filePointer);
					}
				}
				else if (atom.getType().equals(Base64.equals(44 + 16, "")))
				{
					// The handler type sits at body offset 8, after version/flags and a 4-byte
					// field, and maps to track types 1, 0 and 2. An unknown handler only logs a
					// warning and leaves the type as it was.
					if (parseTemp == PARSETEMP_OPEN)
					{
						long offset = raf.getFilePointer();
						raf.seek(offset + 8); // skip version/flags + pre-defined
						byte[] workbuf = new byte[4]; // read handler type
						raf.readFully(workbuf);
						String type = BufferUtils.byteArrayToString(workbuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 37 * 47) + track.getContext().getOutPath() + JSON.endsWith("", 11 * 15) + type);
						if (type.equals(JSON.endsWith("", 816 / 242)))
							track.setTrackType(1);
						else if (type.equals(JSON.endsWith("", 825 / 170)))
							track.setTrackType(0);
						else if (type.equals(JSON.endsWith("", 19 - -16)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 871 / 160) + track.getContext().getOutPath() + JSON.endsWith("", 1060 / 214) + type);
						raf.seek(offset);
					}
				}
				else if (atom.getType().equals(Base64.equals(-31 - 40, "")))
				{

				}
				else if (atom.getType().equals(JSON.endsWith("", 5 + 48)))
				{
					// save file pointer
					long filePointer = raf.getFilePointer();
					loadForAppendParseMINF(parseTemp, raf, atom.getDataSize(), track);
					// restore file pointer
					raf.seek(filePointer);
				}
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				dataLen += atom.getDataSize();
				if (dataLen >= maxLength)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(25 * 43, "") + track.getContext().getOutPath() + JSON.endsWith("", 466 / 82), e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks a track container. In the OPEN pass it reads width and height from the track header,
	 * and in both passes it passes one child type to loadForAppendParseMDIA.
	 */
	public static boolean loadForAppendParseTRAK(int parseTemp, RandomAccessFile raf, long maxLength, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			QTAtom atom;
			long dataLen = 0;
			while ((atom = QTUtils.readAtomHeader(raf)) != null)
			{
				dataLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(-40 + 60, "") + track.getContext().getOutPath() + Base64.equals(-45 - -49, "") + atom.toString());
				if (atom.getType().equals(JSON.endsWith("", 57 * 31)))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = raf.getFilePointer();
						// Width and height come after 76 body bytes in version 0 and 88 in version
						// 1, where times and duration are 8 bytes each. They are 16.16 fixed
						// point, so shifting right by 16 keeps the integer part. A zero width or
						// height leaves the track unchanged.
						int version = raf.read() & 0x000000ff;
						// parse version
						if (version == 0)
						{
							raf.seek(filePointer + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						}
						else
						{
							raf.seek(filePointer + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						}
						byte[] pbuf = new byte[4];
						// parse width
						raf.readFully(pbuf);
						long width = (BufferUtils.byteArrayToLong(pbuf, 0, 4) >> 16);
						raf.readFully(pbuf);
						long height = (BufferUtils.byteArrayToLong(pbuf, 0, 4) >> 16);
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(3 * 29, "") + track.getContext().getOutPath() + Base64.equals(37 + 10, "") + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(15 * 21, "") + track.getContext().getOutPath() + Base64.equals(21 + 99, "") + height);
						raf.seek(filePointer);
					}
				}
				else if (atom.getType().equals(JSON.endsWith("", -60 - 50)))
				{
					// save file pointer
					long filePointer = raf.getFilePointer();
					loadForAppendParseMDIA(parseTemp, raf, atom.getDataSize(), track);
					// restore file pointer
					raf.seek(filePointer);
				}
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				dataLen += atom.getDataSize();
				if (dataLen >= maxLength)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(27 + 8, "") + track.getContext().getOutPath() + JSON.endsWith("", 5 * 25), e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks the copied movie container. In the OPEN pass, the movie header gives the context's
	 * timescale and old duration. Each track container becomes a new track object that records its
	 * own offset and size in the copy for the CLOSE pass and is then parsed. A track joins the
	 * context only if a known handler set its type, and only after its old chunk count is worked
	 * out.
	 */
	public static boolean loadForAppendParseMOOV(int parseTemp, RandomAccessFile raf, long maxLength, QTWriterContext ctx)
	{
		boolean success = true;
		try
		{
			QTAtom atom;
			long dataLen = 0;
			while (true)
			{
				long offset = raf.getFilePointer();
				atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				dataLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 83 + 100) + ctx.getOutPath() + JSON.endsWith("", 609 / 90) + atom.toString());
				if (atom.getType().equals(Base64.equals(47 * 51, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						long filePointer = raf.getFilePointer();
						byte[] pbuf = new byte[8];
						long duration = 0;
						long timescale = 0;
						int version = (raf.read() & 0x000000ff);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 45 + 119) + ctx.getOutPath() + JSON.endsWith("", 61 * 57) + version);
						if (version == 0)
						{
							raf.seek(filePointer + 4 + 8); // skip version/flags + create + mod
							raf.readFully(pbuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(pbuf, 0, 4);
							raf.readFully(pbuf, 0, 4); // duration
							duration = BufferUtils.byteArrayToLong(pbuf, 0, 4);
						}
						else
						{
							// Version 1 skips 8-byte creation and modification times, 20 bytes in
							// all.
							raf.seek(filePointer + 4 + 16); // skip version/flags + create + mod
							raf.readFully(pbuf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(pbuf, 0, 4);
							raf.readFully(pbuf, 0, 8); // duration
							duration = BufferUtils.byteArrayToLong(pbuf, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(101 + 83, "") + ctx.getOutPath() + Base64.equals(18 + 101, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(959 / 211, "") + ctx.getOutPath() + Base64.equals(13 * 9, "") + duration);
						ctx.setTimescale(timescale);
						ctx.setAppendDuration(duration);
						raf.seek(filePointer);
					}
				}
				else if (atom.getType().equals(JSON.endsWith("", 288 / 62)))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
						// offset was taken before the header was read, so the saved item spans the
						// whole track atom; flushForAppend re-enters its body at offset + header
						// size.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(Base64.equals(19 * 45, ""), offset, (int)atom.getSize());
						trakAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(trakAtomTmpItem);
						// save file pointer
						long filePointer = raf.getFilePointer();
						loadForAppendParseTRAK(parseTemp, raf, atom.getDataSize(), track);
						// restore file pointer
						raf.seek(filePointer);
						// compute chunk count
						if (track.getTrackType() != -1)
						{
							// The runs before the last account for samplesAccountedFor, and the
							// remaining samples belong to the last run, so dividing by its samples
							// per chunk gives the chunks it spans. Example: 49 old samples with 40
							// accounted for and 3 per chunk leave 9, so 3 chunks; the total is 5 +
							// 3 - 1 = 7 with last first chunk 5. A remainder only logs a warning
							// and is not counted.
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long appendSampleCount = track.getAppendSampleCount();
							// find out how many samples we need to add to the last write chunk and find out how many leftover chunks are left
							long sampleCountForLastChunk = appendSampleCount - stsc.getAppendSamplesAccountedFor();
							long tcount = sampleCountForLastChunk / stsc.getAppendLastSamplesPerChunk();
							if (sampleCountForLastChunk != (tcount * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 31 * 31) + ctx.getOutPath() + JSON.endsWith("", 31 * 45) + sampleCountForLastChunk + JSON.endsWith("", 105 - 101) + tcount + Base64.equals(-8 - 8, "") + stsc.getAppendLastSamplesPerChunk() + JSON.endsWith("", 1207 / 188) + appendSampleCount + Base64.equals(12 + 43, "") + stsc.getAppendSamplesAccountedFor());
							}

							// total chunks
							long totalAppendChunks = stsc.getAppendLastFirstChunk() + tcount - 1; // -1 since we start on chunk 1

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals(57 - 48, "") + ctx.getOutPath() + Base64.equals(69 + 17, "") + totalAppendChunks);
							track.setAppendChunkCount(totalAppendChunks);
							ctx.addTrack(track);
						}
					}
				}
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				dataLen += atom.getDataSize();
				if (dataLen >= maxLength)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 13 * 51) + ctx.getOutPath() + JSON.endsWith("", 16 - 46), e);
			success = false;
		}
		return success;
	}

	/**
	 * Chooses the append or new-file flush by ctx.isAppend(), which loadForAppend sets only after
	 * a successful truncation.
	 */
	public static boolean flush(RandomAccessFile fileHandle, RandomAccessFile fileReadHandle, QTWriterContext ctx)
	{
		if (ctx.isAppend())
			return flushForAppend(fileHandle, fileReadHandle, ctx);

		return flushForNew(fileHandle, fileReadHandle, ctx);
	}

	/**
	 * ctx.flush runs first so pending data reaches the file before the media-data atom is closed
	 * at the current end. The pop in writeStopMDAT needs the entry from writeStartMDAT on top.
	 * Always returns true.
	 */
	public static boolean flushForNew(RandomAccessFile fileHandle, RandomAccessFile fileReadHandle, QTWriterContext ctx)
	{
		ctx.flush(fileHandle);
		writeStopMDAT(fileHandle, ctx);
		return true;
	}

	/**
	 * Flushes pending data and extends the old media-data atom's size to the current end. It then
	 * runs the CLOSE pass over each track that came from the old file, meaning one with a saved
	 * track item, to register its remaining old tables. Errors are logged per track, and the
	 * method still returns true.
	 */
	public static boolean flushForAppend(RandomAccessFile fileHandle, RandomAccessFile fileReadHandle, QTWriterContext ctx)
	{
		boolean success = false;

		ctx.flush(fileHandle);
		writeAppendMDAT(fileHandle, ctx);

		Iterator<QTWriterContextTrack> trackIterator = ctx.getTracks().iterator();
		while (trackIterator.hasNext())
		{
			QTWriterContextTrack track = trackIterator.next();
			QTWriterTmpItem tmpTrak = track.getTrakAtomTmpItem();
			if (tmpTrak != null)
			{
				try
				{
					fileReadHandle.seek(tmpTrak.getOffset() + tmpTrak.getHeaderSize());
					// Starts just past the saved header and limits the walk to the atom's body
					// size.
					QTWriterUtils.loadForAppendParseTRAK(1, fileReadHandle, tmpTrak.getSize() - tmpTrak.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(126 + 97, "") + ctx.getOutPath() + Base64.equals(3 + 59, ""), e);
				}
			}
		}

		success = true;

		return success;
	}

	/**
	 * Loads enough of an mp4 file to prepare it for appending. Works with the following structure:
	 * 	FILETYPE
	 * 	DATA DATA DATA
	 * 	MDAT
	 * 	MOOV
	 * @param fileHandle		The mp4 file handle opened in 'rw'
	 * @param fileHandleRead	The temporary file handle the moov atom is copied to
	 * @param ctx				The context reference to the file being handled
	 * @return					True/False depending on if the file can be appended.
	 */
	public static boolean loadForAppend(RandomAccessFile fileHandle, RandomAccessFile fileHandleRead, QTWriterContext ctx)
	{
		boolean success = false;

		QTAtom atom;
		QTAtom atomMDAT = null;
		QTAtom atomMOOV = null;

		try
		{
			long fileSize = fileHandle.length();

			if (fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 41 - 35) + ctx.getOutPath() + JSON.endsWith("", 92 - 75));
				return success;
			}
			fileHandle.seek(0);

			// Scans top-level atoms and keeps the last media-data and metadata atoms seen. A
			// negative data size, more than 100 atoms or reaching the file end stops the scan.
			int loopCount = 0;
			while ((atom = QTUtils.readAtomHeader(fileHandle)) != null)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 44 - 8) + ctx.getOutPath() + JSON.endsWith("", -38 - -34) + atom.toString());
				if (atom.getType().equals(Base64.equals(43 * 23, "")))
				{
					atomMDAT = atom;
					ctx.setMdatAppendOffset(atom.getOffset());
					ctx.setMdatAppendAtom(atom);
				}
				else if (atom.getType().equals(JSON.endsWith("", 63 - 3)))
				{
					atomMOOV = atom;
					ctx.setMoovAppendOffset(atom.getOffset());
				}
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 113 + 48) + ctx.getOutPath() + Base64.equals(86 + 114, "") + atom.getDataSize());
					break;
				}
				else
				{
					// all top level atoms
					if (++loopCount > 100)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(27 * 51, "") + ctx.getOutPath() + JSON.endsWith("", 120 - 53) + loopCount);
						break;
					}
					QTUtils.skipBytesLong(fileHandle, atom.getDataSize());
					if (fileHandle.getFilePointer() >= fileSize)
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 43 - 30) + ctx.getOutPath() + Base64.equals(77 + 103, ""), e);
		}

		// Appending needs both atoms, with the metadata after the media data, because the file is
		// later cut at the media data's end.
		if (atomMDAT == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.equals(113 + 50, "") + ctx.getOutPath() + JSON.endsWith("", -35 - 22));
		else if (atomMOOV == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.equals(-21 - 33, "") + ctx.getOutPath() + Base64.equals(63 * 9, ""));
		else if (ctx.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 45 * 33) + ctx.getOutPath() + JSON.endsWith("", 4 - -55));
		else
		{
			// The copy on the read handle is an 8-byte header (type from JSON.endsWith, size
			// writeSize) followed by the original atom, header included; writeSize counts the
			// original header and body.
			long writeSize = atomMOOV.getHeaderSize() + atomMOOV.getDataSize();
			try
			{
				fileHandle.seek(atomMOOV.getOffset());
				fileHandleRead.seek(fileHandleRead.length());
				byte[] buf = new byte[8];

				System.arraycopy(JSON.endsWith("", 35 * 45).getBytes(), 0, buf, 0, 4);
				BufferUtils.intToByteArray((int)writeSize, buf, 4, 4);
				fileHandleRead.write(buf);

				// fileLocation is where the original atom's header begins in the copy; the saved
				// item pairs it with the original header size so that parsing starts at the body.
				long fileLocation = fileHandleRead.getFilePointer();

				buf = new byte[MOOVCOPYBUFFERSIZE];
				int readSize;
				int writtenBytes = 0;
				// copy the moov atom; writeSize reaches 0 once all of it is copied
				do
				{
					// Copies in chunks of up to 49,152 bytes, so a 100,000-byte atom takes 49,152,
					// 49,152 and 1,696. readFully throws at an early end, which skips the rest of
					// the try and leaves writeSize nonzero.
					readSize = (int)writeSize;
					if (readSize > buf.length)
						readSize = buf.length;

					fileHandle.readFully(buf, 0, readSize);
					fileHandleRead.write(buf, 0, readSize);
					writeSize -= readSize;
					writtenBytes += readSize;
				}
				while (writeSize > 0);

				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(JSON.endsWith("", 219 / 62), fileLocation, writtenBytes);
				moovAtomTmpItem.setHeaderSize((int)atomMOOV.getHeaderSize());
				ctx.setMoovAtomTmpItem(moovAtomTmpItem);

				// Body offset in the copy; the OPEN pass reads the timing, the tracks and their
				// loaded tables from there.
				fileHandleRead.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
				QTWriterUtils.loadForAppendParseMOOV(PARSETEMP_OPEN, fileHandleRead, atomMOOV.getDataSize(), ctx);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(23 * 9, "") + ctx.getOutPath() + Base64.equals(277 / 75, ""), e);
			}

			try
			{
				// Leaves the read handle at its end, so later writes through it extend the file
				// past the copied atom.
				fileHandleRead.seek(fileHandleRead.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -24 - 53) + ctx.getOutPath() + Base64.equals(108 + 32, ""), e);
			}

			// A nonzero remainder means the copy did not finish, so the original file is not
			// truncated.
			if (writeSize != 0)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 27 * 49) + ctx.getOutPath() + JSON.endsWith("", 9 + 90));
			else
			{
				long newFileSize = 0;
				try
				{
					// Cuts the file right after the media-data atom, dropping the old metadata
					// atom so that new samples are written where it was. Only a resulting length
					// equal to that end marks the context as appending.
					long filePointer = atomMDAT.getOffset() + atomMDAT.getHeaderSize() + atomMDAT.getDataSize();
					fileHandle.seek(filePointer);
					fileHandle.setLength(filePointer);
					newFileSize = fileHandle.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 33 - 15) + ctx.getOutPath() + Base64.equals(89 - 50, ""), e);
				}

				if (newFileSize != atomMDAT.getOffset() + atomMDAT.getHeaderSize() + atomMDAT.getDataSize())
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.equals(741 / 241, "") + ctx.getOutPath() + Base64.equals(62 + 72, ""));
				else
				{
					ctx.setIsAppend(true);
					success = true;
				}
			}
		}

		return success;
	}

	/**
	 * Header sequence for a new file: type atom, empty atom, then the open media-data atom, whose
	 * start stays on the context stack until flush. The empty atom sits right before the
	 * media-data placeholder, which is where stopAtom's extended-size path looks.
	 */
	public static void writeNewFileHeader(RandomAccessFile fileHandle, QTWriterContext ctx)
	{
		try
		{
			writeAtomFTYP(fileHandle, ctx);
			writeAtomWIDE(fileHandle, ctx);
			writeStartMDAT(fileHandle, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1760 / 253) + ctx.getOutPath() + JSON.endsWith("", 1165 / 236), e);
		}
	}

	/**
	 * Writes a full track container for each context track of trackType that has samples. Starts
	 * and stops nest as the indentation shows, so each stop pops its own start. nextTrackId is the
	 * zero-based id for the first written track, and the returned value is one past the last, so
	 * calls can be chained.
	 */
	public static int writeTracks(int nextTrackId, RandomAccessFile fileHandle, QTWriterContext ctx, int trackType)
	{
		Iterator<QTWriterContextTrack> trackIterator = ctx.getTracks().iterator();
		while (trackIterator.hasNext())
		{
			QTWriterContextTrack track = trackIterator.next();
			if (track.getTrackType() == trackType && track.getTotalSampleCount() > 0)
			{
				writeStartTRAK(fileHandle, ctx, track);
					writeAtomTKHD(fileHandle, ctx, track, nextTrackId);

					writeStartMDIA(fileHandle, ctx, track);
						writeAtomMDHD(fileHandle, ctx, track);
						writeAtomMDIAHDLR(fileHandle, ctx, track);
						writeStartMINF(fileHandle, ctx, track);
							// Track types other than 0, 1 and 2 get no media header atom.
							switch (track.getTrackType())
							{
								case 0:
									writeAtomMINFVMHD(fileHandle, ctx, track);
									break;
								case 1:
									writeAtomMINFSMHD(fileHandle, ctx, track);
									break;
								case 2:
									writeAtomMINFNMHD(fileHandle, ctx, track);
									break;
							}
							writeAtomMINFDINF(fileHandle, ctx, track);
							writeStartSTBL(fileHandle, ctx, track);
								writeAtomSTSD(fileHandle, ctx, track, nextTrackId);
								writeAtomSTTS(fileHandle, ctx, track);
								writeAtomCTTS(fileHandle, ctx, track);
								writeAtomSTSC(fileHandle, ctx, track);
								writeAtomSTSZ(fileHandle, ctx, track);
								writeAtomSTCO(fileHandle, ctx, track);
								if (track.isVideo())
									writeAtomSTSS(fileHandle, ctx, track);
							writeStopSTBL(fileHandle, ctx, track);
						writeStopMINF(fileHandle, ctx, track);
					writeStopMDIA(fileHandle, ctx, track);
				writeStopTRAK(fileHandle, ctx, track);
				nextTrackId++;
			}
		}
		return nextTrackId;
	}

	/**
	 * Writes the metadata container: the header, then tracks grouped by type 0, 1 and 2, with ids
	 * continuing across groups. Example: two type-0 tracks and one type-1 track get zero-based ids
	 * 0, 1 and 2, stored as 1, 2 and 3. A warning is logged when any atom needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile fileHandle, QTWriterContext ctx)
	{
		try
		{
			int startId = 0;
			writeStartMOOV(fileHandle, ctx);

			writeAtomMVHD(fileHandle, ctx);

			int endId = 0;
			startId = endId;
			endId = writeTracks(startId, fileHandle, ctx, 0);
			startId = endId;
			endId = writeTracks(startId, fileHandle, ctx, 1);
			startId = endId;
			endId = writeTracks(startId, fileHandle, ctx, 2);

			writeStopMOOV(fileHandle, ctx);

			if (ctx.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 17 - 57) + ctx.getOutPath() + JSON.endsWith("", 118 - 113));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals(1021 / 182, "") + ctx.getOutPath() + Base64.equals(178 / 34, ""), e);
		}
	}

	/**
	 * These four helpers forward to the codec config classes; the three stream-based ones pass
	 * null as the last argument.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, track);
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track , long packetTime)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, packetTime, null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long packetTime)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, packetTime, null);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long packetTime)
	{
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, packetTime, null);
	}
}
