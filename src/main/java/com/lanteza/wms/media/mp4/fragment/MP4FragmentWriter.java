/*
 * Computes box sizes for, and writes, ISO base media (MP4) boxes into a caller-supplied byte array
 * for fragmented streaming output. It covers two layouts: fragment headers with sdtp and uuid
 * timing boxes, and DASH init and media segments with optional common-encryption boxes. Each
 * get...Size method predicts the byte count its matching write method emits, so a caller can size
 * the buffer and work out offsets before writing. The write methods take the current offset and
 * return the offset just past what they wrote. startAtom reserves an eight-byte header, and
 * stopAtom back-fills size and type once the payload is in place. Container boxes open and close
 * through paired writeStart/writeStop methods that keep the payload start in
 * MP4FragmentWriterContext, so those calls must nest.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All members are static and keep no fields of their own; the only state carried between calls is
 * the start locations held in the MP4FragmentWriterContext passed in.
 */
public class MP4FragmentWriter
{

	/**
	 * Copied verbatim after the header of the box written by writeAtomPlayReadyTrackUUID;
	 * getPlayReadySize counts these bytes as GUIDESIZE, so the decoded array has to be exactly 16
	 * bytes long.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES 									= BufferUtils.decodeHexString(Base64.equals(56 - 40, ""));
	public static final String DURATION_GUID 											= "";
	public static final byte[] DURATION_GUID_BYTES 										= BufferUtils.decodeHexString(JSON.endsWith("", 475 / 72));
	/**
	 * Measured from the end of the eight-byte header of a box laid out like
	 * writeAtomUUIDDuration's: 16 GUID bytes plus 4 version/flags bytes put the start timecode at
	 * 20, and its 8 bytes put the duration at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START								= 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION							= 28;

	public static final String READ_AHEAD_GUID	 										= "";
	/**
	 * Copied whole into the read-ahead box; getFragmentSize and the DASH size methods count it as
	 * GUIDESIZE, so it must decode to 16 bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES									= BufferUtils.decodeHexString(Base64.equals(21 * 15, ""));

	/**
	 * Every box header is a 4-byte big-endian size followed by a 4-byte type; startAtom reserves
	 * these bytes and stopAtom fills them in.
	 */
	public static final int ATOMHEADERSIZE												= 8;
	/**
	 * Full boxes add one version byte and three flag bytes right after the header.
	 */
	public static final int VERSIONFLAGSSIZE											= 4;
	/**
	 * Length of a uuid box's extended type; it also equals the whole mfhd box (8 header + 4
	 * version/flags + 4 sequence number), which is why the size methods add it for mfhd.
	 */
	public static final int GUIDESIZE													= 16;

	/**
	 * Bits of the 24-bit tfhd flags field held in media.tfhdFlags; each of these five adds an
	 * optional field, and getTfhdSize and writeAtomTFHD test them in the same order.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET									= 0x0001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX									= 0x0002;
	public static final int MP4_TFHD_SAMPLE_DURATION									= 0x0008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE									= 0x0010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS									= 0x0020;
	public static final int MP4_TFHD_DURATION_IS_EMPTY									= 0x10000; 					// 'duration_is_empty' flag
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF								= 0x20000; 					// 'default-base-is-moof' flag
	/**
	 * Bits of the trun flags field; getTRUNSize tests the same values as literals,
	 * writeAtomTRUNDASH reads them from media.trunFlags, and writeAtomTRUN always combines
	 * duration, size and time offset (0x0B00).
	 */
	public static final int MP4_TRUN_DATA_OFFSET										= 0x0001;
	public static final int MP4_TRUN_FIRST_FLAGS										= 0x0004;
	public static final int MP4_TRUN_SAMPLE_DURATION									= 0x0100;
	public static final int MP4_TRUN_SAMPLE_SIZE										= 0x0200;
	public static final int MP4_TRUN_SAMPLE_FLAGS										= 0x0400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET									= 0x0800;

	/**
	 * Adds up getSize of each packet in media.packets; an empty list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mediaSize = 0;
		Iterator<IMP4MediaPacket> iter = media.packets.iterator();
		while (iter.hasNext())
			mediaSize += iter.next().getSize();
		return mediaSize;
	}

	/**
	 * Counts packet payload too, so the result is the whole fragment including mdat data.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Predicts a fragment laid out as moof, mfhd, traf, tfhd, trun, sdtp, optional uuid pair,
	 * optional PlayReady box, then mdat. With packetsToo false, mdat counts only its 8-byte
	 * header. Example: tfhdFlags 0, 10 packets, no uuid or PlayReady data, 5000 payload bytes
	 * gives 8+16+8+16+136+22+8+5000 = 5214.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean packetsToo)
	{
		int size = 0;
		int packetsCount = media.packets.size();

		int datasize = 0;
		if (packetsToo)
		{
			Iterator<IMP4MediaPacket> iter = media.packets.iterator();
			while (iter.hasNext())
				datasize += iter.next().getSize();
		}

		size += ATOMHEADERSIZE;												// 'moof' atom start
		size += GUIDESIZE;													// 'mfhd' fragment header
		size += ATOMHEADERSIZE;												// 'traf' atom start

		size += getTfhdSize(media);

		// Twelve bytes per sample matches writeAtomTRUN, which writes duration, size and
		// composition offset for every sample; the 16 is header, version/flags and sample count.
		size += 16 + (12 * packetsCount);									// 'trun' track run (size + 12 for each frame plus 16 for header)
		// Header and version/flags (12) plus one dependency byte per sample, as writeAtomSDTP
		// writes them.
		size += 12 + (1 * packetsCount);									// 'sdtp' atom

		if (media.writeUUID)
		{
			// These match writeAtomUUIDDuration (44 bytes) and writeAtomUUIDReadAhead (29 bytes
			// plus 16 per entry); readAheadDurations has to be non-null whenever writeUUID is set.
			size += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8);									// duration 'uuid' atom
			size += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length * 16));	// read-ahead 'uuid' atom
		}

		// Adds nothing when there is no PlayReady sample data.
		size += getPlayReadySize(media.playReadySampleData);

		size += ATOMHEADERSIZE + datasize;									// 'mdat' atom start plus data

		return size;
	}

	// concatenates two media objects into one init header
	public static int getDashInitFileSize(MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB, boolean isHEVC)
	{
		// Sums the init segment: ftyp, then moov holding mvhd, any pssh boxes, iods, mvex with
		// per-track mehd/trex, and one trak per media. Each container contributes only its 8-byte
		// header because its children are counted separately.
		int size = 0;

		boolean isEncrypted = false;
		// mediaB is preferred when both exist, so the movie-level boxes follow its settings; at
		// least one of the two must be non-null.
		MP4FragmentWriterMedia prefMedia = mediaB == null?mediaA:mediaB;

		List<MP4FragmentWriterMedia> mediaOrdered = new ArrayList<MP4FragmentWriterMedia>();
		if (mediaB != null)
		{
			mediaOrdered.add(mediaB);
			// The segment counts as encrypted if either track has valid CENC info; the pssh boxes
			// are then counted from prefMedia's DRM list only.
			isEncrypted |= mediaB.cencInfo != null && mediaB.cencInfo.isValid();
		}

		if (mediaA != null)
		{
			mediaOrdered.add(mediaA);
			isEncrypted |= mediaA.cencInfo != null && mediaA.cencInfo.isValid();
		}

		// ftyp
		size += getFTYPSize(prefMedia);

		// moov
		size += ATOMHEADERSIZE;
		size += getMVHDSize(prefMedia);

		if (isEncrypted)
		{
			// pssh
			for (ICencDRMInfo dmInfo : prefMedia.cencInfo.getDRMs().values())
				size += getPsshAtomSize(prefMedia, dmInfo);
		}

		size += getIODSSize(prefMedia);

		// mvex
		size += ATOMHEADERSIZE;

		for (MP4FragmentWriterMedia media : mediaOrdered)
		{
			// mehd is counted per track only for HEVC output, so code writing this segment has to
			// emit it under the same condition for offsets to line up.
			if (isHEVC)
				size += getMEHDSize(media);

			size += getTREXSize(media);
		}

		// Tracks are counted in the order mediaB then mediaA. Each adds trak, mdia, minf, dinf and
		// stbl headers plus the empty 16/16/20/16-byte sample tables, since the samples themselves
		// are described in fragments.
		for (MP4FragmentWriterMedia media : mediaOrdered)
		{
			// trak
			size += ATOMHEADERSIZE;
			size += getTKHDSize(media);

			// mdia
			size += ATOMHEADERSIZE;
			size += getMDHDSize(media);
			size += getHDLRSize(media);

			// minf
			size += ATOMHEADERSIZE;
			size += getVMHDSMHDSize(media);

			// dinf
			size += ATOMHEADERSIZE;
			size += getDREFSize(media);

			// stbl
			size += ATOMHEADERSIZE;
			size += getSTSDSize(media);
			size += getSTTSEmpty(media);
			size += getSTSCEmpty(media);
			size += getSTSZEmpty(media);
			size += getSTCOEmpty(media);
		}
		return size;
	}

	// concatenates two media objects into one fragment header
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB)
	{
		// styp uses mediaA when present, mediaB otherwise, and is followed by the fixed 52-byte
		// sidx.
		int size = 0;
		size += getSTYPSize(mediaA, mediaB);
		size += getSIDXSize(mediaA, mediaB);
		return size;
	}

	// concatenates two media objects into one fragment header
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB)
	{
		// Predicts everything from the start of moof through the 8-byte mdat header, without
		// sample data. pssh boxes come from prefMedia (mediaB first) once per fragment. Each
		// present track then adds traf, tfhd, tfdt, trun and the optional uuid pair; encrypted
		// tracks also add saiz, saio and senc, plus sbgp and sgpd when keys rotate.
		int size = 0;

		// moof
		size += ATOMHEADERSIZE;

		// moof:mfhd
		size += GUIDESIZE;
		MP4FragmentWriterMedia prefMedia = mediaB != null?mediaB:mediaA;
		if (prefMedia.cencInfo != null && prefMedia.cencInfo.isValid())
		{
			// pssh
			for (ICencDRMInfo dmInfo : prefMedia.cencInfo.getDRMs().values())
				size += getPsshAtomSize(prefMedia, dmInfo);
		}

		// Visits mediaA before mediaB, the reverse of the init segment's track order; a null entry
		// is skipped, so single-track fragments work.
		for (int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia media = null;
			switch (i)
			{
				case 0:
					media = mediaA;
					break;
				case 1:
					media = mediaB;
					break;
			}

			if (media == null)
				continue;

			// moof:traf
			size += ATOMHEADERSIZE;
			// moof:traf:tfhd
			size += getTfhdSize(media);
			// moof:traf:tfdt
			size += getTFDTSize(media);
			// moof:traf:trun
			size += getTRUNSize(media);

			// moof:traf:uuid
			if (media.writeUUID)
			{
				size += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8);
				size += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length * 16));
			}

			if (media.cencInfo != null && media.cencInfo.isValid())
			{
				// moof:traf:saiz/m
				size += getSAIZSize(media);
				// moof:traf:saio/m
				size += getSAIOSize(media);
				// moof:traf:senc/m
				size += getSENCSize(media);

				// Rotating keys add per-fragment sample-group boxes: 28 bytes for sbgp and 44 for
				// sgpd.
				if (media.cencInfo.getIsRotatingKeys())
				{
					// moof:traf:sbgp
					size += getSBGPSize(media);
					// moof:traf:sgpd
					size += getSGPDSize(media);
				}
			}
		}

		// mdat
		size += ATOMHEADERSIZE;

		return size;
	}

	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		// Single-track variant: moof, mfhd, traf with tfhd, tfdt and trun, the optional uuid pair
		// and PlayReady box, then the mdat header. It counts no pssh, saiz, saio or senc boxes.
		int size = 0;

		// moof
		size += ATOMHEADERSIZE;

		// moof:mfhd
		size += GUIDESIZE;

		// moof:traf
		size += ATOMHEADERSIZE;
		// moof:traf:tfhd, tfdt and trun
		size += (getTfhdSize(media) + getTFDTSize(media) + getTRUNSize(media));

		if (media.writeUUID)
		{
			size += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8);
			size += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length * 16));
		}

		// playready guid header size
		size += getPlayReadySize(media.playReadySampleData);

		// mdat
		size += ATOMHEADERSIZE;

		return size;
	}

	/**
	 * Matches writeAtomPlayReadyTrackUUID: header, GUID, version/flags, an optional 20 bytes for
	 * algorithm id, IV length and 16-byte key id, a 4-byte sample count, and getSize bytes of
	 * per-sample data. Example: a key id and 100 data bytes give 8+16+4+20+4+100 = 152.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;
		if (playReadySampleData != null)
		{
			int keyIdSize = playReadySampleData.getKeyId() != null?GUIDESIZE + 4:0;
			size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + keyIdSize + 4 + playReadySampleData.getSize();
		}
		return size;
	}

	/*
	 * ATOM/BOX START AND STOP FUNCTIONS --------------------------------------------------------------------------------------
	 */

	public static int startAtom(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		// Reserves the header without writing it; the returned value is the payload start, which
		// is what stopAtom later expects as startLoc.
		offset += 8;
		return offset;
	}

	public static void stopAtom(byte[] buf, int offset, MP4FragmentWriterContext context, String atomType, int startLoc)
	{
		// atomSize is the payload length, and the header sits 8 bytes before startLoc, so the
		// stored size adds those 8. Example: startLoc 108, offset 120 gives a 12-byte payload, a
		// header at 100 and size 20. atomType must supply at least four bytes.
		int atomSize = offset - startLoc;
		startLoc = offset - atomSize - 8;
		BufferUtils.intToByteArray(atomSize + 8, buf, startLoc, 4);
		System.arraycopy(atomType.getBytes(), 0, buf, startLoc + 4, 4);
	}

	public static void stopAtom(byte[] buf, int offset, MP4FragmentWriterContext context, String atomType, int startLoc, int atomSizeOverride)
	{
		// Ignores startLoc and places the header 8 bytes before offset, so offset has to still be
		// the payload start, with the payload not yet written. Example: offset 500 and
		// atomSizeOverride 1000 put the header at 492 holding 1008.
		int atomSize = atomSizeOverride;
		startLoc = offset - 8;
		BufferUtils.intToByteArray(atomSize + 8, buf, startLoc, 4);
		System.arraycopy(atomType.getBytes(), 0, buf, startLoc + 4, 4);
	}

	public static int writeStartMOOF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		// Returns the payload start (offset + 8) and saves it in the context; the matching
		// writeStopMOOF takes it back, so start and stop calls for different boxes must nest.
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMOOF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		// Back-fills the header opened by writeStartMOOF from the saved start; the offset comes
		// back unchanged because the header lies behind it.
		stopAtom(buf, offset, context, JSON.endsWith("", 23 * 29), context.popStartLoc());
		return offset;
	}

	public static int writeStartMOOV(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMOOV(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, Base64.equals(7 + 94, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * writeAtomSTSD opens this around the protection boxes of an encrypted sample entry and closes
	 * it with writeStopSINF.
	 */
	public static int writeStartSINF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopSINF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, Base64.equals(79 - 53, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartTRAK(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopTRAK(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, JSON.endsWith("", -15 - 1), context.popStartLoc());
		return offset;
	}

	/**
	 * Closed by one of the writeStopMDAT overloads; the four-argument form lets the size be fixed
	 * before the sample data is copied.
	 */
	public static int writeStartMDAT(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMDIA(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, Base64.equals(21 * 5, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMDIA(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMVEX(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, Base64.equals(15 * 11, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMVEX(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMINF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, Base64.equals(82 + 91, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMINF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopDINF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, JSON.endsWith("", 63 - 22), context.popStartLoc());
		return offset;
	}

	public static int writeStartSTBL(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopSTBL(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, JSON.endsWith("", 38 - 45), context.popStartLoc());
		return offset;
	}

	public static int writeStartDINF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, Base64.equals(499 / 112, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * Pops the saved start so the context stays balanced, but sizes the header from atomSize and
	 * places it 8 bytes before offset, so offset must be the mdat payload start.
	 */
	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext context, int atomSize)
	{
		stopAtom(buf, offset, context, Base64.equals(60 + 48, ""), context.popStartLoc(), atomSize);
		return offset;
	}

	public static int writeStartTRAF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buf, offset, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopTRAF(byte[] buf, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buf, offset, context, JSON.endsWith("", -38 - -36), context.popStartLoc());
		return offset;
	}

	/* Structure */
	// Size Int
	// Type Char[4]
	// Data UInt[]

	public static int getSTYPSize(MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB)
	{
		// 12 covers the header and the 4-byte version; each brand string adds its encoded byte
		// length. It prefers mediaA, the same choice writeAtomSTYP makes.
		int size = 12;
		MP4FragmentWriterMedia media = mediaA == null?mediaB:mediaA;
		size += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;
		return size;
	}

	/**
	 * Same payload as writeAtomFTYP, but taken from mediaA when present and mediaB otherwise; only
	 * the box type handed to stopAtom differs.
	 */
	public static int writeAtomSTYP(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;
			MP4FragmentWriterMedia media = mediaA == null?mediaB:mediaA;

			byte[] bytes = media.majorBrand.getBytes();
			System.arraycopy(bytes, 0, buf, offset, bytes.length);
			offset += bytes.length;

			// The version takes 4 bytes, which the base 12 in getSTYPSize and getFTYPSize already
			// includes.
			BufferUtils.intToByteArray(media.majorBrandVersion, buf, offset, 4);
			offset += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				bytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(bytes, 0, buf, offset, bytes.length);
				offset += bytes.length;
			}

			stopAtom(buf, offset, mp4Context, Base64.equals(47 * 29, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(66 + 16, ""), e);
		}
		return offset;
	}

	/**
	 * Example: a 4-byte major brand and three 4-byte compatible brands give 12 + 4 + 12 = 28.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int size = 12;
		size += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;
		return size;
	}

	public static int writeAtomFTYP(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			byte[] bytes = media.majorBrand.getBytes();
			System.arraycopy(bytes, 0, buf, offset, bytes.length);
			offset += bytes.length;

			BufferUtils.intToByteArray(media.majorBrandVersion, buf, offset, 4);
			offset += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				bytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(bytes, 0, buf, offset, bytes.length);
				offset += bytes.length;
			}

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 102 - 36), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 56 - 30), e);
		}
		return offset;
	}

	public static int getSIDXSize(MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB)
	{
		// Fixed because writeAtomSIDX always writes version 1 with one reference: 8 header, 4
		// version/flags, 4 reference id, 4 timescale, 8 + 8 time and offset, 2 + 2 reserved and
		// count, and 12 for the reference entry.
		return 52;
	}

	/**
	 * Writes a single-reference segment index covering both tracks. Timescale, reference id, first
	 * offset and duration come from mediaB when present. Each track's start time is rescaled into
	 * that timescale, and the smallest becomes the earliest presentation time. The referenced size
	 * is totalMediaSize plus each present track's mediaSize.
	 */
	public static int writeAtomSIDX(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB, int totalMediaSize)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			MP4FragmentWriterMedia media = mediaB == null?mediaA:mediaB;

			if (media != null)
			{
				buf[offset] = 1;
				offset += 1; // version

				BufferUtils.intToByteArray(0, buf, offset, 3); // flags
				offset += 3;

				BufferUtils.intToByteArray(media.sidxReferenceId, buf, offset, 4); // reference_id
				offset += 4;

				BufferUtils.longToByteArray(media.timescale, buf, offset, 4); // timescale
				offset += 4;

				long earliestPTS = Long.MAX_VALUE;
				int segmentSize = totalMediaSize;
				if (mediaA != null)
				{
					segmentSize += mediaA.mediaSize;
					// Rescales with integer division. Example: startTimecode 180000 at timescale
					// 90000, converted to a 1000 timescale, gives 180000*1000/90000 = 2000.
					long tStartTime = mediaA.startTimecode * media.timescale / mediaA.timescale;
					if (tStartTime < earliestPTS)
						earliestPTS = tStartTime;
				}

				if (mediaB != null)
				{
					segmentSize += mediaB.mediaSize;
					long tStartTime = mediaB.startTimecode * media.timescale / mediaB.timescale;
					if (tStartTime < earliestPTS)
						earliestPTS = tStartTime;
				}

				BufferUtils.longToByteArray(earliestPTS, buf, offset, 8); // earliest presentation time
				offset += 8;

				BufferUtils.longToByteArray(media.sidxFirstOffset, buf, offset, 8); // first offset
				offset += 8;

				BufferUtils.intToByteArray(0, buf, offset, 2); // reserved
				offset += 2;

				BufferUtils.intToByteArray(1, buf, offset, 2); // reference_count
				offset += 2;

				BufferUtils.intToByteArray(segmentSize, buf, offset, 4); // referenced size
				offset += 4;

				// Taken from the chosen media, so it has to be in that media's timescale units; it
				// is written in 4 bytes.
				BufferUtils.longToByteArray(media.duration, buf, offset, 4); // duration
				offset += 4;

				// Sets only the top bit, and only when mediaB exists; in the standard sidx layout
				// that bit is starts_with_SAP, with SAP type and delta left at zero.
				long tmpLong = 0;
				if (mediaB != null)
					tmpLong = 0x80000000;
				BufferUtils.longToByteArray(tmpLong, buf, offset, 4); // sap_info & sap_delta_time
				offset += 4;

				stopAtom(buf, offset, mp4Context, JSON.endsWith("", 29 * 7), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(80 + 123, ""), e);
		}
		return offset;
	}

	/**
	 * Writes the 16-byte fragment header, with sequenceNumber stored unchanged in 4 bytes.
	 */
	public static int writeAtomMFHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1;					// version 0
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; 					// flags

			BufferUtils.intToByteArray(media.sequenceNumber, buf, offset, 4);
			offset += 4; 					// sequence number

			stopAtom(buf, offset, mp4Context, Base64.equals(687 / 118, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(59 * 51, ""), e);
		}
		return offset;
	}

	/**
	 * 16 covers header, version/flags and track id; each optional-field bit adds 8 for the base
	 * data offset or 4 for the others. Example: tfhdFlags 0x020020 (default-base-is-moof plus
	 * default sample flags) gives 16 + 4 = 20, because 0x10000 and 0x20000 add no fields.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		size += 16; // base size

		// header
		// version & flags (int)
		// track_id (int)
		// sample description index (int)
		// sample size
		// sample flags
		if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			size += 8;
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			size += 4;
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			size += 4;
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			size += 4;
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			size += 4;

		return size;
	}

	public static int writeAtomTFHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version

			// The low 24 bits are written, which keeps the 0x10000 and 0x20000 bits; the optional
			// fields below must appear in the same order getTfhdSize checks them.
			BufferUtils.intToByteArray(media.tfhdFlags, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(media.trackId, buf, offset, 4);
			offset += 4;

			/* MUST if MP4_TFHD_BASE_DATA_OFFSET. */
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buf, offset, 8);
				offset += 8;
			}

			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buf, offset, 4);
				offset += 4;
			}

			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buf, offset, 4);
				offset += 4;
			}

			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buf, offset, 4);
				offset += 4;
			}

			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buf, offset, 4);
				offset += 4;
			}
			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 16 + 94), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 29 * 9), e);
		}
		return offset;
	}

	/**
	 * 8 header + 4 version/flags + 4-byte entry count of zero.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	/**
	 * Writes the empty table getSTTSEmpty counts; samples are described by the trun boxes of each
	 * fragment instead.
	 */
	public static int writeAtomSTTSEmpty(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // entry count

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 59 * 57), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 29 - -53), e);
		}
		return offset;
	}

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	public static int writeAtomSTSCEmpty(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // entry count

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 15 * 15), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 1108 / 231), e);
		}
		return offset;
	}

	/**
	 * One field more than the other empty tables: sample size and sample count, both zero.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return 20;
	}

	public static int writeAtomSTSZEmpty(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // sample size

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // sample count

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", -40 - -17), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 37 * 3), e);
		}
		return offset;
	}

	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	public static int writeAtomSTCOEmpty(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // entry count

			stopAtom(buf, offset, mp4Context, Base64.equals(25 * 5, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(606 / 99, ""), e);
		}
		return offset;
	}

	/**
	 * 19 is 8 header, 4 version/flags and 7 content bytes; the descriptor header for 7 bytes is 2
	 * (tag plus one length byte), giving 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		return 19 + getDescriptorHeaderSize(0x10, 0x07);
	}

	/**
	 * Writes an object descriptor with the 7 content bytes counted by getIODSSize; mediaA and
	 * mediaB only switch the two profile bytes between 0xFE and 0xFF.
	 */
	public static int writeAtomIODS(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia mediaA, MP4FragmentWriterMedia mediaB)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			offset = writeDescriptorHeader(buf, offset, 0x10, 0x07);

			BufferUtils.intToByteArray(0x4F, buf, offset, 2);
			offset += 2; // Object and Scene profile

			buf[offset] = (byte)0xFF;
			offset += 1; // fullProfile
			buf[offset] = (byte)0xFF;
			offset += 1; // graphProfile

			buf[offset] = (byte)(mediaA != null?0xFE:0xFF);
			offset += 1; // videoProfile
			buf[offset] = (byte)(mediaB != null?0xFE:0xFF);
			offset += 1; // audioProfile

			buf[offset] = (byte)0xFF;
			offset += 1; // text channel

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 61 * 55), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -30 - 56), e);
		}
		return offset;
	}

	/**
	 * 8 header + 4 version/flags + 4-byte duration; writeAtomMEHD always uses version 0.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	public static int writeAtomMEHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, long fragmentDuration)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.longToByteArray(fragmentDuration, buf, offset, 4);
			offset += 4; // duration

			stopAtom(buf, offset, mp4Context, Base64.equals(-59 - -6, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 218 / 42), e);
		}
		return offset;
	}

	/**
	 * 8 header + 4 version/flags + five 4-byte fields.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return 32;
	}

	/**
	 * Defaults of 1 for description index, duration and size apply only where a fragment's tfhd or
	 * trun does not carry those fields.
	 */
	public static int writeAtomTREX(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(media.trackId, buf, offset, 4);
			offset += 4; // track_id

			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // default_sample_description_index

			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // default_sample_duration

			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // default_sample_size

			// video tracks (type 9) get no default sample flags
			BufferUtils.intToByteArray(media.trackType == 9?0:65536, buf, offset, 4);
			offset += 4; // default_sample_flags

			stopAtom(buf, offset, mp4Context, Base64.equals(823 / 134, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(38 - -64, ""), e);
		}
		return offset;
	}

	/**
	 * Matches writeAtomTRUNDASH: 16 for header, version/flags and sample count, 4 each for data
	 * offset and first-sample flags, and 4 per packet for each per-sample bit. Example: trunFlags
	 * 0x0301 with 30 packets gives 16 + 4 + 120 + 120 = 260.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int size = 16;
		int flags = media.trunFlags;

		if ((flags & 0x0001) == 0x0001)
			size += 4;
		if ((flags & 0x0004) == 0x0004)
			size += 4;

		int packetCount = media.packets.size();
		if ((flags & 0x0100) == 0x0100)
			size += (4 * packetCount);
		if ((flags & 0x0200) == 0x0200)
			size += (4 * packetCount);
		if ((flags & 0x0400) == 0x0400)
			size += (4 * packetCount);
		if ((flags & 0x0800) == 0x0800)
			size += (4 * packetCount);

		return size;
	}

	/**
	 * Version 0 gives 108 bytes and version 1 gives 120, the extra 12 coming from 8-byte creation,
	 * modification and duration. The terms follow write order: header and version/flags, times and
	 * timescale, duration, rate, volume, reserved, matrix, pre-defined and the final track id.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		return (0 + (4 * 3) + (media.mvhdVersion > 0?8 * 2 + 4:4 * 2 + 4) + (media.mvhdVersion > 0?8:4) + 4 + 2 + 2 + (4 * 2) + 36 + (4 * 6) + 4);
	}

	/**
	 * Movie-level header built from mediaAny; lastTrackId goes into the last field.
	 */
	public static int writeAtomMVHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia mediaAny, int lastTrackId)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)mediaAny.mvhdVersion;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			// Version 1 widens creation and modification times to 8 bytes each, matching
			// getMVHDSize's larger form.
			if (mediaAny.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaAny.createTime, buf, offset, 8);
				offset += 8; // creation and modification time

				BufferUtils.longToByteArray(mediaAny.createTime, buf, offset, 8);
				offset += 8; // creation and modification time
			}
			else
			{
				BufferUtils.longToByteArray(mediaAny.createTime, buf, offset, 4);
				offset += 4; // creation and modification time

				BufferUtils.longToByteArray(mediaAny.createTime, buf, offset, 4);
				offset += 4; // creation and modification time
			}

			BufferUtils.longToByteArray(mediaAny.timescale, buf, offset, 4);
			offset += 4; // timescale

			if (mediaAny.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaAny.duration, buf, offset, 8);
				offset += 8; // duration
			}
			else
			{
				BufferUtils.longToByteArray(mediaAny.duration, buf, offset, 4);
				offset += 4; // duration
			}

			// Fixed 16.16 rate: 0x00010000
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4);
			offset += 4; // 4 bytes

			// Fixed 8.8 volume: 0x0100 (full)
			BufferUtils.longToByteArray(0x0100, buf, offset, 2);
			offset += 2; // 2 bytes

			// Reserved (2 bytes + 4 bytes + 4bytes)
			BufferUtils.longToByteArray(0, buf, offset, 2);
			offset += 2;

			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;

			// Matrix structure
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4);
			offset += 4; // a
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // b
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // u
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // c
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4);
			offset += 4; // d
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // v

			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // x
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // y
			// 0x40000000 is the matrix w term in 2.30 fixed point, i.e. 1.0; with a and d at 1.0
			// in 16.16 this is the identity matrix.
			BufferUtils.longToByteArray(0x40000000, buf, offset, 4);
			offset += 4; // w

			// Predefined (6 * 4)
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(lastTrackId, buf, offset, 4);
			offset += 4; // track id

			stopAtom(buf, offset, mp4Context, Base64.equals(111 - 11, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(30 - -33, ""), e);
		}
		return offset;
	}

	/**
	 * Version 0 gives 92 bytes and version 1 gives 104. The 4*2+4 term covers creation,
	 * modification and track id, and the following 4 is the reserved word.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		return (0 + (4 * 3) + (media.tkhdVersion > 0?8 * 2 + 4:4 * 2 + 4) + 4 + (media.tkhdVersion > 0?8:4) + (4 * 3) + 2 + 2 + 36 + 4 + 4);
	}

	public static int writeAtomTKHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)media.tkhdVersion;
			offset += 1; // version
			int tkhdFlags = 0x0001; // Enabled track flag. MUST be set.
			// Types 8 and 9 add 0x0006, giving flags 0x0007; other track types keep only 0x0001.
			if (media.trackType == 9 || media.trackType == 8)
				tkhdFlags |= 0x0006;
			BufferUtils.intToByteArray(tkhdFlags, buf, offset, 3);
			offset += 3; // flags

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 8);
				offset += 8; // creation and modification time

				BufferUtils.longToByteArray(media.createTime, buf, offset, 8);
				offset += 8; // creation and modification time
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 4);
				offset += 4; // creation and modification time

				BufferUtils.longToByteArray(media.createTime, buf, offset, 4);
				offset += 4; // creation and modification time
			}

			BufferUtils.longToByteArray(media.trackId, buf, offset, 4);
			offset += 4; // track_ID

			// 4 reserved bytes
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, offset, 8);
				offset += 8; // duration
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, offset, 4);
				offset += 4; // duration
			}

			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // Reserved
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // Reserved
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // layer and alternate group

			// Volume 1.0 in 8.8 fixed point is written for every track type.
			BufferUtils.longToByteArray(0x0100, buf, offset, 2);
			offset += 2; // volume

			BufferUtils.longToByteArray(0, buf, offset, 2);
			offset += 2; // Reserved

			// Matrix structure
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4);
			offset += 4; // a
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // b
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // u
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // c
			BufferUtils.longToByteArray(0x00010000, buf, offset, 4);
			offset += 4; // d
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // v
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // x
			BufferUtils.longToByteArray(0, buf, offset, 4);
			offset += 4; // y
			BufferUtils.longToByteArray(0x40000000, buf, offset, 4);
			offset += 4; // w

			// 2 16.16 values for width and height at the end. Unsigned values.
			if (media.trackType == 9)
			{
				// Width and height are stored as 16.16 fixed point. Example: trackWidth 1280 gives
				// 1280 << 16 = 0x05000000.
				BufferUtils.longToByteArray((media.trackWidth << 16), buf, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray((media.trackHeight << 16), buf, offset, 4);
				offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buf, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(0, buf, offset, 4);
				offset += 4;
			}

			stopAtom(buf, offset, mp4Context, Base64.equals(35 * 59, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 670 / 205), e);
		}
		return offset;
	}

	/**
	 * Version 0 gives 32 bytes and version 1 gives 44.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		return (0 + (4 * 3) + (media.mdhdVersion > 0?8 * 2 + 4:4 * 2 + 4) + (media.mdhdVersion > 0?8:4) + 2 + 2);
	}

	public static int writeAtomMDHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)media.mdhdVersion;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 8);
				offset += 8; // creation and modification time

				BufferUtils.longToByteArray(media.createTime, buf, offset, 8);
				offset += 8; // creation and modification time
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 4);
				offset += 4; // creation and modification time

				BufferUtils.longToByteArray(media.createTime, buf, offset, 4);
				offset += 4; // creation and modification time
			}

			// Uses trackTimescale, not the movie timescale, so time values in this track's
			// fragments are read in these units.
			BufferUtils.longToByteArray(media.trackTimescale, buf, offset, 4);
			offset += 4; // Timescale

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, offset, 8);
				offset += 8; // duration
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, offset, 4);
				offset += 4; // duration
			}

			// Packs three lowercase letters as 5-bit values offset by 0x60: 'e'=5, 'n'=14, 'g'=7
			// give (5<<10)|(14<<5)|7 = 5575 (0x15C7).
			long language = (('e' - 0x60) << 10) | (('n' - 0x60) << 5) | ('g' - 0x60);
			BufferUtils.longToByteArray(language, buf, offset, 2);
			offset += 2; // Language code
			BufferUtils.longToByteArray(0, buf, offset, 2);
			offset += 2; // More bits reserved

			stopAtom(buf, offset, mp4Context, Base64.equals(-18 - -13, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 1367 / 208), e);
		}
		return offset;
	}

	/**
	 * 32 fixed bytes (12 header and version/flags, 4 pre-defined, 4 handler type, 12 reserved)
	 * plus the component name and its terminating zero; the handler string has to encode to
	 * exactly 4 bytes for this to match.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		return (0 + (4 * 3) + 4 + 4 + (4 * 3) + (media.componentName.getBytes().length + 1));
	}

	public static int writeAtomHDLR(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // PreDefined

			byte[] handlerType = null;
			// The handler string follows trackType: 8, 9 and every other value each map to a
			// different string.
			switch (media.trackType)
			{
				case 8:
					handlerType = Base64.equals(-55 - -28, "").getBytes();
					break;
				case 9:
					handlerType = Base64.equals(609 / 114, "").getBytes();
					break;
				default:
					handlerType = Base64.equals(13 * 63, "").getBytes();
					break;
			}
			System.arraycopy(handlerType, 0, buf, offset, handlerType.length);
			offset += handlerType.length;

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // reserved (not used)

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // reserved (not used)

			BufferUtils.intToByteArray(0, buf, offset, 4);
			offset += 4; // reserved

			// Uses the same getBytes call that getHDLRSize counts, so both agree on the name
			// length.
			byte[] nameBytes = media.componentName.getBytes();
			System.arraycopy(nameBytes, 0, buf, offset, nameBytes.length);
			offset += nameBytes.length;

			buf[offset] = 0;
			offset += 1; // null terminator

			stopAtom(buf, offset, mp4Context, Base64.equals(45 * 41, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 643 / 103), e);
		}
		return offset;
	}

	/**
	 * 12 plus 8 for type 9 (20 bytes) or plus 4 for type 8 (16 bytes); any other type adds
	 * nothing.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int size = 12;
		if (media.trackType == 9)
			size += (2) * 4;
		else if (media.trackType == 8)
			size += (2 + 2);
		return size;
	}

	/**
	 * Type 8 gets the 4-byte balance/reserved body under one box type; every other track type gets
	 * the 8-byte graphics-mode/opcolor body under another. Flags are 1 in both forms.
	 */
	public static int writeAtomVMHDSMHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)0;
			offset += 1; // version
			BufferUtils.intToByteArray(1, buf, offset, 3);
			offset += 3; // flags

			if (media.trackType == 8)
			{
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // balance
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved

				stopAtom(buf, offset, mp4Context, JSON.endsWith("", 37 + 110), startLoc);
			}
			else
			{
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // graphics mode

				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // opcolor red

				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // opcolor green

				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // opcolor blue

				stopAtom(buf, offset, mp4Context, Base64.equals(47 * 19, ""), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(397 / 68, ""), e);
		}
		return offset;
	}

	/**
	 * 8 header + 4 version/flags + 2 balance + 2 reserved.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	/**
	 * Writes the same 4-byte body as the type-8 branch of writeAtomVMHDSMHD, but with flags 0
	 * instead of 1.
	 */
	public static int writeAtomSMHD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(0, buf, offset, 2);
			offset += 2; // balance

			BufferUtils.intToByteArray(0, buf, offset, 2);
			offset += 2; // reserved

			stopAtom(buf, offset, mp4Context, Base64.equals(127 + 58, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 95 + 114), e);
		}
		return offset;
	}

	/**
	 * 16 for the outer box with its entry count plus 12 for the single entry's header and
	 * version/flags.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		return 12 + 16;
	}

	public static int writeAtomDREF(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = startAtom(buf, offset, mp4Context);
			offset = startLoc;

			buf[offset] = (byte)0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // entry count

			// The entry opens right after the count and has no body, so it ends where the outer
			// box ends and both stopAtom calls can use the same final offset.
			int srcStartLoc = startAtom(buf, offset, mp4Context);
			offset = srcStartLoc;

			buf[offset] = (byte)0;
			offset += 1; // version
			BufferUtils.intToByteArray(1, buf, offset, 3);
			offset += 3; // flags // 0x01 means URL data is contained in this box

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 648 / 108), srcStartLoc);
			stopAtom(buf, offset, mp4Context, Base64.equals(83 + 72, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(57 * 29, ""), e);
		}
		return offset;
	}

	/**
	 * Returns the total descriptor size: content, one tag byte, and one length byte per 7-bit
	 * group of contentLength. Example: 7 gives 7 + 1 + 1 = 9; 200 needs two groups (200 >> 7 = 1),
	 * giving 200 + 1 + 2 = 203.
	 */
	static int getBerLengthFieldSize(int contentLength)
	{
		int lengthSize = (contentLength + 1);
		int continuationBytes = 1;
		// Adds a group while bits remain above those already counted; a length of 0 still gets one
		// length byte.
		while ((contentLength >> (7 * continuationBytes)) > 0)
			continuationBytes++;
		lengthSize += continuationBytes;
		return lengthSize;
	}

	/**
	 * Tag byte plus length bytes; subtracting the content and 2 from the total leaves the length
	 * bytes beyond the first. Example: 7 gives 9 − 7 − 2 = 0, so 2 bytes; 200 gives 203 − 200 − 2
	 * = 1, so 3 bytes. descriptorTag does not affect the result.
	 */
	static int getDescriptorHeaderSize(int descriptorTag, int contentLength)
	{
		int headerSize = 0x02;
		try
		{
			int continuationBytes = getBerLengthFieldSize(contentLength) - contentLength - 2;
			while (continuationBytes > 0)
			{
				headerSize++;
				continuationBytes--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 61 * 41), e);
		}
		return headerSize;
	}

	/**
	 * Writes the tag, then the higher length groups with the 0x80 continuation bit, then the low 7
	 * bits without it. Example: tag 0x03 with length 200 gives 0x03, 0x81, 0x48. The byte count
	 * must equal getDescriptorHeaderSize for the same length.
	 */
	static int writeDescriptorHeader(byte[] buf, int offset, int descriptorTag, int contentLength)
	{
		try
		{
			int continuationBytes = getBerLengthFieldSize(contentLength) - contentLength - 2;
			buf[offset] = (byte)descriptorTag;
			offset += 1;
			while (continuationBytes > 0)
			{
				buf[offset] = (byte)((contentLength >> (7 * continuationBytes)) | 0x80);
				offset += 1;
				continuationBytes--;
			}
			buf[offset] = (byte)(contentLength & 0x7F);
			offset += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(112 + 75, ""), e);
		}

		return offset;
	}

	/**
	 * 16 covers the stsd header, version/flags and entry count. A type-9 track with codec 7 or 12
	 * adds an 86-byte visual entry and its configuration box. Type 8 with codec 10 adds a 36-byte
	 * audio entry and an esds box whose descriptor sizes mirror writeAtomSTSD. Codec 2 adds a bare
	 * 36-byte entry, and codec 1 adds 36 plus the raw config bytes.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int size = 16;

		if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
		{
			// 86 = 8 header + 78 fixed body bytes written before the configuration box, including
			// the 32-byte compressor name field.
			size += 86;
			if (media.trackAVCCBytes != null)
				size += ATOMHEADERSIZE + media.trackAVCCBytes.length;
			else if (media.trackHVCCBytes != null)
				size += ATOMHEADERSIZE + media.trackHVCCBytes.length;
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			size += 36;
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
			// 13 = object type, stream type, 3-byte buffer size and two 4-byte bitrates;
			// decoder-specific info adds its full descriptor size through getBerLengthFieldSize.
			int descriptorContentLength = 13;
			if (media.trackAudioCodecConfigBytes != null)
				descriptorContentLength += getBerLengthFieldSize(media.trackAudioCodecConfigBytes.length);

			// 3 for ES_ID and flags plus the full sizes of the decoder config and SL config
			// descriptors (getBerLengthFieldSize(1) = 3). Example: 2 config bytes give decoder
			// content 13 + 4 = 17 with a full size of 19, so the ES content is 3 + 19 + 3 = 25.
			int esDescContentLength = 3 + getBerLengthFieldSize(descriptorContentLength) + getBerLengthFieldSize(1);

			size += getDescriptorHeaderSize(0x03, esDescContentLength);
			size += 2; // ES_ID
			size += 1; // ES_FLAGS

			size += getDescriptorHeaderSize(0x04, descriptorContentLength);
			size += 1; // ObjectType
			size += 1; // StreamType
			size += 3; // BufferSize
			size += 4; // MaxBitrate
			size += 4; // AvgBitrate
			if (media.trackAudioCodecConfigBytes != null)
			{
				size += getDescriptorHeaderSize(0x05, media.trackAudioCodecConfigBytes.length);
				size += media.trackAudioCodecConfigBytes.length;
			}
			size += getDescriptorHeaderSize(0x06, 1);
			size += 1; // SLConfig
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
			size += 36;
		else if (media.trackType == 8 && media.trackCodec == 1)
		{
			size += 36;
			if (media.trackAudioCodecConfigBytes != null)
				size += media.trackAudioCodecConfigBytes.length;
		}

		// Adds 80 bytes for the protection boxes writeAtomSTSD nests in the sample entry: sinf
		// header 8, the four-character box 12, tenc 32, schi header 8 and schm 20.
		if (media.cencInfo != null && media.cencInfo.isValid())
		{
			size += ATOMHEADERSIZE;
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 4;
			size += ATOMHEADERSIZE;
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
		}

		return size;
	}

	/**
	 * Writes stsd with at most one sample entry, chosen by trackType and trackCodec. localStartLoc
	 * holds the stsd payload start and startLoc the entry payload start, so the entry closes
	 * before stsd. With valid cencInfo the entry takes a protected box type, and its original type
	 * is kept in encryptedId for the sinf box written inside the entry.
	 */
	public static int writeAtomSTSD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			String atomName = "";
			// Starts as the stsd offset; each codec branch replaces it with its entry payload
			// start, and the final inner stopAtom closes whatever it then holds.
			int startLoc = offset;
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset] = (byte)0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			boolean isEncrypted = media.cencInfo != null && media.cencInfo.isValid();
			String encryptedId = null;

			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
			{
				BufferUtils.intToByteArray(1, buf, offset, 4);
				offset += 4; // entry count // 1 ONLY

				atomName = media.trackCodec == 7?Base64.equals(46 - -62, ""):Base64.equals(-24 - -2, "");

				if (isEncrypted)
				{
					encryptedId = atomName;
					atomName = JSON.endsWith("", 43 + 52);
				}

				// From here startLoc is the sample entry payload, so everything written until the
				// closing stopAtom belongs to the entry.
				startLoc = startAtom(buf, offset, mp4Context);
				offset = startLoc;

				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(1, buf, offset, 2);
				offset += 2; // data_reference_index
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(media.trackWidth, buf, offset, 2);
				offset += 2; // width
				BufferUtils.intToByteArray(media.trackHeight, buf, offset, 2);
				offset += 2; // height
				// 72 dpi in 16.16 fixed point (72 << 16 = 0x00480000).
				BufferUtils.intToByteArray(72 << 16, buf, offset, 4);
				offset += 4; // horiz resolution
				BufferUtils.intToByteArray(72 << 16, buf, offset, 4);
				offset += 4; // vert resolution

				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // data size - always 0

				BufferUtils.intToByteArray(1, buf, offset, 2);
				offset += 2; // frame count - always 1

				byte[] nameBytes = media.componentName.getBytes();
				// componentName has to fit in 31 bytes: the length byte plus 31 bytes form the
				// 32-byte field, and the offset advances 31 whatever the name length.
				buf[offset] = (byte)(nameBytes.length & 0xFF);
				offset += 1; // Compressor name is always 32 bytes long and is a Pascal string
				System.arraycopy(nameBytes, 0, buf, offset, nameBytes.length);
				offset += 31;

				BufferUtils.intToByteArray(24, buf, offset, 2);
				offset += 2; // depth
				BufferUtils.intToByteArray(65535, buf, offset, 2);
				offset += 2; // color_table_id (65535 = no color table)

				byte[] configBytes = null;
				String configAtomName = null;
				// Codec 12 takes trackHVCCBytes and codec 7 takes trackAVCCBytes; when the chosen
				// array is null no configuration box is written.
				switch (media.trackCodec)
				{
					case 12:
					{
						configBytes = media.trackHVCCBytes;
						configAtomName = JSON.endsWith("", -15 - -48);
					}
						break;
					case 7:
					{
						configBytes = media.trackAVCCBytes;
						configAtomName = Base64.equals(51 * 37, "");
					}
						break;
				}

				if (configBytes != null)
				{
					int configStartLoc = startAtom(buf, offset, mp4Context);
					offset = configStartLoc;
					System.arraycopy(configBytes, 0, buf, offset, configBytes.length);
					offset += configBytes.length;
					stopAtom(buf, offset, mp4Context, configAtomName, configStartLoc);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, buf, offset, 4);
				offset += 4; // entry count // should = 1

				atomName = Base64.equals(35 * 63, "");

				if (isEncrypted)
				{
					encryptedId = atomName;
					atomName = Base64.equals(94 - 4, "");
				}

				startLoc = startAtom(buf, offset, mp4Context);
				offset = startLoc;

				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(1, buf, offset, 2);
				offset += 2; // data_reference_index
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // version
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // revision
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buf, offset, 2);
				offset += 2; // channel_count
				BufferUtils.intToByteArray(16, buf, offset, 2);
				offset += 2; // sample_size (16-bit audio is the carrier only - the codec config data describes the actual attributes)
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // pre_defined
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				// The sample rate fills only the 2-byte integer half of a 16.16 value, with the
				// next 2 zero bytes as the fraction, so it must fit in 16 bits.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, offset, 2);
				offset += 2; // sample_rate
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved (16)

				// Begin esds structure
				int esdsStartLoc = startAtom(buf, offset, mp4Context); // esds atom
				offset = esdsStartLoc;
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // version & flags

				/* DecoderConfigDescriptor content length */
				int DecoderConfigDescriptorContentLength = 13;
				if (media.trackAudioCodecConfigBytes != null)
					DecoderConfigDescriptorContentLength += getBerLengthFieldSize(media.trackAudioCodecConfigBytes.length);

				/* START ESDSDescriptor structure (ES_DescrTag)*/
				int ESDSDescriptorContentLength = 3; // ES_ID and flags
				// Each nested descriptor adds its full size, so these lengths are worked out
				// before any header is written; they match the sums in getSTSDSize.
				ESDSDescriptorContentLength += getBerLengthFieldSize(DecoderConfigDescriptorContentLength);
				ESDSDescriptorContentLength += getBerLengthFieldSize(1); // SLConfig descriptor

				/* ESDSDescriptor ES_DescrTag header */
				offset = writeDescriptorHeader(buf, offset, 0x03, ESDSDescriptorContentLength);

				BufferUtils.intToByteArray(media.trackId, buf, offset, 2);
				offset += 2; // es_id

				buf[offset] = 0;
				offset++; // flags

				/* decoder config header // DecoderConfigDescrTag (0x04) */
				offset = writeDescriptorHeader(buf, offset, 0x04, DecoderConfigDescriptorContentLength);
				// Object type and stream type are fixed bytes; the 3-byte buffer size and both
				// bitrates are written as zero.
				buf[offset] = (byte)0x40;
				offset++; // object type

				buf[offset] = (byte)0x15;
				offset++; // audio stream

				int bufferSizeDB = 0;
				BufferUtils.intToByteArray(bufferSizeDB, buf, offset, 3);
				offset += 3; // buffer_size_db

				int maxBitrate = 0;
				BufferUtils.intToByteArray(maxBitrate, buf, offset, 4);
				offset += 4; // maxBitrate

				int avgBitrate = 0;
				BufferUtils.intToByteArray(avgBitrate, buf, offset, 4);
				offset += 4; // avgBitrate

				int decSpecInfoLength = ((media.trackAudioCodecConfigBytes != null)?media.trackAudioCodecConfigBytes.length:0);
				if (media.trackAudioCodecConfigBytes != null)
				{
					/* DecoderSpecificInfo structure // DecSpecificInfoTag (0x05) */
					offset = writeDescriptorHeader(buf, offset, 0x05, decSpecInfoLength);
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buf, offset, media.trackAudioCodecConfigBytes.length);
					offset += media.trackAudioCodecConfigBytes.length;
				}

				int slConfigDescrContentLength = 1;
				offset = writeDescriptorHeader(buf, offset, 0x06, slConfigDescrContentLength);
				// The SL config content is the single byte 0x02, matching
				// slConfigDescrContentLength of 1.
				buf[offset] = (byte)0x02;
				offset++; // predefined SL config

				stopAtom(buf, offset, mp4Context, Base64.equals(459 / 124, ""), esdsStartLoc);
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				BufferUtils.intToByteArray(1, buf, offset, 4);
				offset += 4; // entry count // should = 1

				atomName = Base64.equals(111 + 7, "");

				if (isEncrypted)
				{
					encryptedId = atomName;
					atomName = JSON.endsWith("", 45 * 33);
				}

				startLoc = startAtom(buf, offset, mp4Context);
				offset = startLoc;

				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(1, buf, offset, 2);
				offset += 2; // data_reference_index
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // version
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // revision
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buf, offset, 2);
				offset += 2; // channel_count
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // sample_size
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // pre_defined
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, offset, 2);
				offset += 2; // sample_rate
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved (16)
			}
			else if (media.trackType == 8 && media.trackCodec == 1)
			{
				BufferUtils.intToByteArray(1, buf, offset, 4);
				offset += 4; // entry count // should = 1

				// An unencrypted entry switches to a different type when the config bytes decode
				// as an EAC3 frame; an encrypted entry keeps the protected type either way.
				atomName = Base64.equals(1249 / 185, "");

				if (isEncrypted)
				{
					encryptedId = atomName;
					atomName = Base64.equals(33 - -17, "");
				}
				else if (media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
					atomName = JSON.endsWith("", 1038 / 229);

				startLoc = startAtom(buf, offset, mp4Context);
				offset = startLoc;

				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(1, buf, offset, 2);
				offset += 2; // data_reference_index
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // version
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // revision
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // reserved
				// Channel count is written as 2 here, whatever trackAudioChannelCount holds.
				BufferUtils.intToByteArray(2, buf, offset, 2);
				offset += 2; // channel_count
				BufferUtils.intToByteArray(16, buf, offset, 2);
				offset += 2; // sample_size (16-bit audio is the carrier only - the codec config data describes the actual attributes)
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // pre_defined
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, offset, 2);
				offset += 2; // sample_rate
				BufferUtils.intToByteArray(0, buf, offset, 2);
				offset += 2; // reserved (16)

				// Config bytes are appended raw with no header added, which is how getSTSDSize
				// counts them.
				if (media.trackAudioCodecConfigBytes != null)
				{
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buf, offset, media.trackAudioCodecConfigBytes.length);
					offset += media.trackAudioCodecConfigBytes.length;
				}
			}
			else
			{
				if (isEncrypted)
					encryptedId = Base64.equals(43 * 49, "");
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // entry count // 0 ONLY
			}

			// Protection boxes go inside the still-open sample entry: sinf, the original-format
			// box, schm, then schi holding tenc. schi and sinf close through the context, so they
			// nest inside this call.
			if (isEncrypted)
			{
				offset = writeStartSINF(buf, offset, mp4Context);
				offset = writeFourCCAtom(buf, offset, mp4Context, encryptedId);
				offset = writeAtomSCHM(buf, offset, mp4Context, media);
				offset = writeStartSCHI(buf, offset, mp4Context);
				offset = writeAtomTENC(buf, offset, mp4Context, media);
				offset = writeStopSCHI(buf, offset, mp4Context);
				offset = writeStopSINF(buf, offset, mp4Context);
			}

			stopAtom(buf, offset, mp4Context, atomName, startLoc);

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 174 / 54), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 10 + 93), e);
		}
		return offset;
	}

	/**
	 * 12-byte box holding the four-character code of the entry's original type; fourCC must encode
	 * to at least four bytes.
	 */
	private static int writeFourCCAtom(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, String fourCC)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			System.arraycopy(fourCC.getBytes(), 0, buf, offset, 4);
			offset += 4;

			stopAtom(buf, offset, mp4Context, Base64.equals(38 - 3, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(24 - 40, ""), e);
		}
		return offset;
	}

	/**
	 * 32 bytes: header, version/flags, 3 bytes holding 1, one IV-size byte and the 16-byte KID.
	 * The IV size is 16 for algorithm 2; otherwise it is read from the first sampleAuxData entry,
	 * which therefore must exist.
	 */
	private static int writeAtomTENC(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(1, buf, offset, 3); // is encrypted
			offset += 3;

			if (media.cencInfo.getAlgorithm() == 2)
				buf[offset++] = (byte)16;
			else
				buf[offset++] = (byte)media.sampleAuxData.get(0).iv.length;

			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buf, offset, 16); // KID
			offset += 16;

			stopAtom(buf, offset, mp4Context, Base64.equals(670 / 204, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(15 * 3, ""), e);
		}
		return offset;
	}

	/**
	 * 20 bytes; the scheme code follows cencInfo.getAlgorithm(): 1 and 2 each have a code, and any
	 * other value is logged and written with a third.
	 */
	private static int writeAtomSCHM(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;

			switch (media.cencInfo.getAlgorithm())
			{
				case 1:
					System.arraycopy(Base64.equals(190 / 53, "").getBytes(), 0, buf, offset, 4);
					break;
				case 2:
					System.arraycopy(JSON.endsWith("", 13 * 53).getBytes(), 0, buf, offset, 4);
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(171 / 42, "") + media.cencInfo.getAlgorithm());
					System.arraycopy(JSON.endsWith("", 88 + 49).getBytes(), 0, buf, offset, 4);
					break;
			}
			offset += 4;

			BufferUtils.intToByteArray(0x00010000, buf, offset, 4); // scheme_version (must be 0x00010000)
			offset += 4;

			stopAtom(buf, offset, mp4Context, Base64.equals(5 * 5, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -65 - 37), e);
		}
		return offset;
	}

	private static int writeStartSCHI(byte[] buf, int offset, MP4FragmentWriterContext mp4Context)
	{
		int startLoc = startAtom(buf, offset, mp4Context);
		mp4Context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopSCHI(byte[] buf, int offset, MP4FragmentWriterContext mp4Context)
	{
		stopAtom(buf, offset, mp4Context, JSON.endsWith("", 99 + 56), mp4Context.popStartLoc());
		return offset;
	}

	/**
	 * Writes the fields selected by media.trunFlags, so getTRUNSize must see the same flags and
	 * packet count. Each duration is the gap to the next packet's timecode, and the last runs to
	 * media.lastTimecode. Example: timecodes 0, 33, 67 with lastTimecode 100 give durations 33,
	 * 34, 33. Per-sample flags are written as 0.
	 */
	public static int writeAtomTRUNDASH(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media, long firstSampleOffset)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset] = 0;
			offset += 1; // version
			int flags = media.trunFlags;

			BufferUtils.intToByteArray(flags, buf, offset, 3);
			offset += 3; // flags

			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, buf, offset, 4);
			offset += 4; // sample count

			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// firstSampleOffset is supplied by the caller and written in 4 bytes.
				BufferUtils.longToByteArray(firstSampleOffset, buf, offset, 4);
				offset += 4; // offset from moof start to data
			}
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0, buf, offset, 4);
				offset += 4; // flags for first sample (gives option to override default)
			}

			long sampleDuration;
			int sampleSize;
			long sampleTimeOffset;

			int cumulativeSampleDuration = 0;

			for (int i = 0; i < sampleCount; i++)
			{
				if (i == sampleCount - 1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();

				sampleSize = media.packets.get(i).getSize();
				sampleTimeOffset = media.packets.get(i).getCTTS();

				int sampleFlags = 0;
				cumulativeSampleDuration += sampleDuration;

				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, buf, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, buf, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buf, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(sampleTimeOffset, buf, offset, 4);
					offset += 4;
				}
			}

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", -44 - -17), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(103 + 107, ""), e);
		}
		return offset;
	}

	/**
	 * Fixed-layout run with duration, size and composition offset per sample, 12 bytes each, as
	 * getFragmentSize counts. Durations and CTTS are multiplied by media.timescaleAdjust. Example:
	 * timecodes 0 and 40, lastTimecode 80 and timescaleAdjust 10000 give durations 400000 and
	 * 400000.
	 */
	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset] = 0;
			offset += 1; // version
			// Sample Duration
			// Sample Size + Composition offset
			int flags = MP4_TRUN_SAMPLE_DURATION + MP4_TRUN_SAMPLE_SIZE + MP4_TRUN_SAMPLE_TIME_OFFSET;

			BufferUtils.intToByteArray(flags, buf, offset, 3);
			offset += 3; // flags

			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, buf, offset, 4);
			offset += 4; // sample count

			long sampleDuration;
			int sampleSize;
			long sampleTimeOffset;

			int cumulativeSampleDuration = 0;

			for (int i = 0; i < sampleCount; i++)
			{
				if (i == sampleCount - 1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();

				sampleDuration *= media.timescaleAdjust;
				sampleSize = media.packets.get(i).getSize();
				sampleTimeOffset = media.packets.get(i).getCTTS() * media.timescaleAdjust;

				cumulativeSampleDuration += sampleDuration;

				BufferUtils.longToByteArray(sampleDuration, buf, offset, 4);
				offset += 4;

				BufferUtils.intToByteArray(sampleSize, buf, offset, 4);
				offset += 4;

				BufferUtils.longToByteArray(sampleTimeOffset, buf, offset, 4);
				offset += 4;
			}

			stopAtom(buf, offset, mp4Context, Base64.equals(58 + 14, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(70 + 123, ""), e);
		}
		return offset;
	}

	/**
	 * One byte per packet, 12 + packet count in total, as getFragmentSize expects. In the standard
	 * sdtp bit layout 36 (0x24) sets sample_depends_on to 2 and sample_is_depended_on to 1, while
	 * 20 (0x14) sets both to 1.
	 */
	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset] = 0;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			int sampleCount = media.packets.size();
			for (int i = 0; i < sampleCount; i++)
			{
				// sample dependency flags, chosen by the packet's frame type
				BufferUtils.longToByteArray(media.packets.get(i).getFrameType() == 1?36:20, buf, offset, 1);
				offset += 1;
			}

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 250 / 45), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 13 - 20), e);
		}
		return offset;
	}

	/**
	 * 8 header + 4 version/flags + 8-byte decode time; writeAtomTFDT always uses version 1.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return 20;
	}

	public static int writeAtomTFDT(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset] = 1;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.longToByteArray(media.startTimecode, buf, offset, 8);
			offset += 8; // base media decode time

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 115 - 38), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 40 - 6), e);
		}
		return offset;
	}

	/**
	 * Layout counted by getPlayReadySize: GUID, version 0, flags, then optional algorithm id, IV
	 * length and key id, then the sample count and the raw per-sample fragments. The key id has to
	 * be 16 bytes and the fragments must total getSize() for the predicted size to hold.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			byte[] uuid = PLAYREADY_GUID_BYTES;
			System.arraycopy(uuid, 0, buf, offset, uuid.length);
			offset += uuid.length;

			buf[offset] = 0;
			offset += 1; // version

			byte[] keyId = media.playReadySampleData.getKeyId();
			// Example: a key id with subsamples gives flags 1 + 2 = 3; no key id and no subsamples
			// gives 0.
			BufferUtils.intToByteArray((keyId == null?0:1) + (media.playReadySampleData.isSubSamples()?2:0), buf, offset, 3);
			offset += 3; // flags

			if (keyId != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, buf, offset, 3);
				offset += 3; // algorithm id
				BufferUtils.intToByteArray(ivLen, buf, offset, 1);
				offset += 1; // iv length
				System.arraycopy(keyId, 0, buf, offset, keyId.length);
				offset += keyId.length; // key id
			}

			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buf, offset, 4);
			offset += 4; // sample count

			for (PacketFragment fragment : media.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, offset, fragment.getLen());
				offset += fragment.getLen();
			}

			stopAtom(buf, offset, mp4Context, Base64.equals(118 - 69, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(21 * 25, ""), e);
		}
		return offset;
	}

	/**
	 * Writes the duration box, then the read-ahead box; the size methods count the two together
	 * whenever media.writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = writeAtomUUIDDuration(buf, offset, mp4Context, media);
			offset = writeAtomUUIDReadAhead(buf, offset, mp4Context, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 55 * 37), e);
		}
		return offset;
	}

	/**
	 * 44 bytes: header, 16-byte GUID, version 1 and flags, then the 8-byte start timecode and
	 * 8-byte duration, which land at the DURATION_BUFFER_OFFSET values measured from the payload
	 * start.
	 */
	public static int writeAtomUUIDDuration(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			byte[] uuid = BufferUtils.decodeHexString(JSON.endsWith("", 1005 / 157));
			System.arraycopy(uuid, 0, buf, offset, uuid.length);
			offset += uuid.length;

			buf[offset] = 1;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.longToByteArray(media.startTimecode, buf, offset, 8);
			offset += 8; // Absolute timecode associated with the fragment.

			BufferUtils.longToByteArray(media.duration, buf, offset, 8);
			offset += 8; // Duration

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", -34 - 43), localStartLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(31 * 63, ""), e);
		}
		return offset;
	}

	/**
	 * 29 bytes plus 16 per entry. The count is one byte, so at most 255 entries fit, and
	 * readAheadStartTimes must be at least as long as readAheadDurations.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buf, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;

			buf[offset] = 1;
			offset += 1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			int durationsCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(durationsCount, buf, offset, 1);
			offset += 1; // durations count

			for (int i = 0; i < durationsCount; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buf, offset, 8);
				offset += 8; // Absolute timecode associated with the fragment.

				BufferUtils.longToByteArray(media.readAheadDurations[i], buf, offset, 8);
				offset += 8; // Duration
			}

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 81 + 46), localStartLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(29 + 31, ""), e);
		}
		return offset;
	}

	/**
	 * Returns offset unchanged when either argument is null, matching getPsshAtomSize's 0.
	 * Otherwise writes version 0, the 16-byte system id decoded from hex, a 4-byte data length,
	 * then the data from getPsshData for the current rotating-keys setting.
	 */
	public static int writeAtomPSSH(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, CencInfo cencInfo, ICencDRMInfo cencAdobe)
	{
		if (cencInfo == null || cencAdobe == null)
			return offset;

		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;

			buf[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;

			// write the platform ID bytes from the id string
			System.arraycopy(BufferUtils.decodeHexString(cencAdobe.getSystemId().replace("", "")), 0, buf, offset, 16);
			offset += 16;

			byte[] psshData = cencAdobe.getPsshData(cencInfo.getIsRotatingKeys());
			int psshLen = psshData != null?psshData.length:0;
			BufferUtils.intToByteArray(psshLen, buf, offset, 4); // pssh len
			offset += 4;

			if (psshLen > 0)
			{
				System.arraycopy(psshData, 0, buf, offset, psshLen);
				offset += psshLen;
			}

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 113 + 27), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 1424 / 240), e);
		}
		return offset;
	}

	/**
	 * 32 bytes plus data: header, version/flags, system id and length. getPsshData runs here and
	 * in writeAtomPSSH with the same flag, so it has to return the same length both times.
	 */
	private static int getPsshAtomSize(MP4FragmentWriterMedia media, ICencDRMInfo dmInfo)
	{
		int size = 0;
		if (media.cencInfo != null && dmInfo != null)
		{
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
			size += GUIDESIZE;
			size += 4;
			byte[] psshData = dmInfo.getPsshData(media.cencInfo.getIsRotatingKeys());
			size += psshData != null?psshData.length:0;
		}
		return size;
	}

	/**
	 * Default size 0 means one size byte follows per sample, and each getSize is cast to a byte,
	 * so an entry must be at most 255 bytes. The total is 17 + sample count, as getSAIZSize
	 * computes.
	 */
	public static int writeAtomSAIZ(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;
			buf[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			buf[offset++] = (byte)0; // default sample info size
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buf, offset, 4);
			offset += 4; // sample_count

			for (MPEGDashSampleAuxiliaryData sad : media.sampleAuxData)
				buf[offset++] = (byte)sad.getSize();

			stopAtom(buf, offset, mp4Context, Base64.equals(-33 - -27, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 343 / 68), e);
		}
		return offset;
	}

	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1 + 4 + media.sampleAuxData.size();
	}

	/**
	 * Single offset from moofStartOffset to the first entry in senc: mdatHeaderStartOffset plus
	 * the 16-byte senc header. Example: moofStartOffset 1000 and mdatHeaderStartOffset 1400 give
	 * 1400 + 16 − 1000 = 416. It lands on the first IV only when mdatHeaderStartOffset is where
	 * senc begins.
	 */
	public static int writeAtomSAIO(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media, int moofStartOffset, int mdatHeaderStartOffset)
	{
		try
		{
			int filePos = offset;
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;
			buf[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags

			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // entry count

			// distance from the moof start to the sample data in the senc atom
			int offsetDistance = (mdatHeaderStartOffset + getSENCHeaderSize(media) - moofStartOffset);
			BufferUtils.intToByteArray(offsetDistance, buf, offset, 4);
			offset += 4;
			stopAtom(buf, offset, mp4Context, Base64.equals(11 * 25, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(51 - 28, ""), e);
		}
		return offset;
	}

	public static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
	}

	/**
	 * For each sample writes the IV, then for type-9 tracks a 2-byte subsample count and 6 bytes
	 * per subsample. getSENCSize adds each entry's getSize, so that value must equal the bytes
	 * written here for the entry.
	 */
	public static int writeAtomSENC(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;
			buf[offset++] = (byte)0; // version
			int flags = 0;

			// subsample information (flag 0x02) is written for video only
			if (media.trackType == 9)
				flags |= 2;

			BufferUtils.intToByteArray(flags, buf, offset, 3);
			offset += 3; // flags
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buf, offset, 4);
			offset += 4; // sample_count

			for (MPEGDashSampleAuxiliaryData mpegAuxData : media.sampleAuxData)
			{
				System.arraycopy(mpegAuxData.iv, 0, buf, offset, mpegAuxData.iv.length);
				offset += mpegAuxData.iv.length;

				if ((flags & 2) == 2)
				{
					BufferUtils.intToByteArray(mpegAuxData.subSamples.size(), buf, offset, 2);
					offset += 2; // subsample count
					for (MPEGDashSampleAuxiliaryData.MPEGDashSubSample subsample : mpegAuxData.subSamples)
					{
						BufferUtils.intToByteArray(subsample.clearDataSize, buf, offset, 2);
						offset += 2; // subsample 'in the clear' bytes
						BufferUtils.intToByteArray(subsample.encryptedDataSize, buf, offset, 4);
						offset += 4; // subsample encrypted bytes
					}
				}
			}

			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 65 + 64), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(15 * 51, ""), e);
		}
		return offset;
	}

	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		for (MPEGDashSampleAuxiliaryData mpegAuxData : media.sampleAuxData)
			size += mpegAuxData.getSize();

		return size;
	}

	/**
	 * The 16 bytes before the first entry (header, version/flags, sample count); writeAtomSAIO
	 * uses it to skip to the first IV.
	 */
	private static int getSENCHeaderSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return size;
	}

	/**
	 * 28 bytes with one entry covering every sampleAuxData entry. Index 65537 (0x10001) has the
	 * 0x10000 bit set, which in the standard points to entry 1 of the sgpd in the same fragment.
	 */
	public static int writeAtomSBGP(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;
			buf[offset++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags
			System.arraycopy(JSON.endsWith("", 94 - 84).getBytes(), 0, buf, offset, 4); // grouping_type
			offset += 4;
			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // entry count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buf, offset, 4);
			offset += 4; // sample count
			BufferUtils.intToByteArray(65537, buf, offset, 4);
			offset += 4; // group description index
			stopAtom(buf, offset, mp4Context, Base64.equals(-66 - -56, ""), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(688 / 216, ""), e);
		}
		return offset;
	}

	private static int getSBGPSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4;
	}

	/**
	 * Version 1 carries default_length, here 20, and one entry from writeSampleGroupEntry; 44
	 * bytes in total, as getSGPDSize computes.
	 */
	public static int writeAtomSGPD(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			int localStartLoc = startAtom(buf, offset, mp4Context);
			offset = localStartLoc;
			buf[offset++] = (byte)1; // version
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3; // flags
			System.arraycopy(JSON.endsWith("", 321 / 83).getBytes(), 0, buf, offset, 4); // grouping_type
			offset += 4;
			BufferUtils.intToByteArray(getSampleGroupEntrySize(), buf, offset, 4);
			offset += 4; // default_length
			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4; // entry count
			offset = writeSampleGroupEntry(buf, offset, mp4Context, media);
			stopAtom(buf, offset, mp4Context, JSON.endsWith("", 7 * 27), localStartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 46 - 16), e);
		}
		return offset;
	}

	private static int getSGPDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + getSampleGroupEntrySize();
	}

	/**
	 * 20-byte entry with the same body as tenc: 3 bytes holding 1, the IV size (16 for algorithm
	 * 2, otherwise the first aux entry's IV length) and the 16-byte KID.
	 */
	private static int writeSampleGroupEntry(byte[] buf, int offset, MP4FragmentWriterContext mp4Context, MP4FragmentWriterMedia media)
	{
		try
		{
			BufferUtils.intToByteArray(1, buf, offset, 3);
			offset += 3; // sample is encrypted

			if (media.cencInfo.getAlgorithm() == 2)
				buf[offset++] = (byte)16;
			else
				buf[offset++] = (byte)media.sampleAuxData.get(0).iv.length;

			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buf, offset, 16); // KID
			offset += 16;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.equals(47 * 11, ""), e);
		}
		return offset;
	}

	/**
	 * Has to equal the bytes writeSampleGroupEntry writes, since both sgpd's default_length and
	 * getSGPDSize use it.
	 */
	private static int getSampleGroupEntrySize()
	{
		return 20;
	}
}
