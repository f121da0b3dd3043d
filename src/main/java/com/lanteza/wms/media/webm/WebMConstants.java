/*
 * Holds the numeric constants for reading or writing WebM/Matroska data: EBML header and Matroska
 * element IDs, track-type codes, crop-array indexes and size limits, plus a pair of parallel
 * tables that map an element ID to a readable name. idToName searches ALLIDS for an id and returns
 * the ALLNAMES entry at the same index, falling back to a default name it builds on each call. The
 * primitive and string fields are compile-time constants, so Java inlines them into callers
 * without initializing this class. Reading any of the four arrays or calling idToName runs the
 * static initializer, which evaluates every ALLNAMES entry once, in order.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	public static final int DOCTYPE_VERSION = 2;					// matroska version 
	public static final int DOCTYPE_READVERSION = 2;				// minimum matroska version
	/**
	 * An 8-byte EBML size field spends 8 bits on the length marker, which leaves 56 bits for the
	 * value, so the largest value is 2^56 - 1 (0x00FFFFFFFFFFFFFF, 72,057,594,037,927,935).
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL; // maximum that can be written to 8 byte EBML field
	
	/**
	 * As a worked number, 1.5 seconds is 1.5 * 1,000,000,000 = 1,500,000,000 nanoseconds.
	 */
	public static final long NANOSECONDS = 1000000000L;				// 1 second in nanoseconds

	/**
	 * These match the codes the Matroska TrackType element carries. The values above 3 are hex
	 * codes, not a continuation of the sequence: logo is 16, subtitle 17, buttons 18 and control
	 * 32.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;					// track contains video
	public static final int TRACKTYPE_AUDIO = 2;					// track contains audio
	public static final int TRACKTYPE_COMPLEX = 3;					// track contains more than one stream
	public static final int TRACKTYPE_LOGO = 0x10;					// images to be shown on screen
	public static final int TRACKTYPE_SUBTITLE = 0x11;				// text subtitles
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;
	
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	public static final int PIXELCROP_BOTTOM = 0;					// indexes into array of cropped pixels
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	/**
	 * Gives the length of the crop array, so indexes 0 to 3 are valid. The index order (bottom,
	 * top, left, right) matches the order of the VIDEOPIXELCROPB/T/L/R element IDs below.
	 */
	public static final int PIXELCROP_TOTAL = 4;
	
	
	public static final long[] LENGTH_DESCRIPTOR = {};
	public static final long[] VALUE_MASK = {};

	
	// EBML 
	public static final long EBML_VERSION = 1;
	
	/**
	 * EBML IDs are kept with their length-marker bits included, so the first set bit gives the
	 * width of the ID. The first byte 0x1A is 0001 1010, whose first set bit is the fourth, so
	 * this is a 4-byte ID.
	 */
	public static final long EBML_ID_HEADER = 0x1A45DFA3;

	/**
	 * The first byte 0x42 is 0100 0010, whose first set bit is the second, so all of these
	 * header-child IDs are 2 bytes wide.
	 */
	public static final long EBML_ID_EBMLVERSION = 0x4286;
	public static final long EBML_ID_EBMLREADVERSION = 0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3;
	public static final long EBML_ID_DOCTYPE = 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;
	/**
	 * 0xEC has its top bit set, which makes it a 1-byte ID. The same holds for CRC32 (0xBF).
	 */
	public static final long EBML_ID_VOID = 0xEC;					// meant to be overwritten with data
	public static final long EBML_ID_CRC32 = 0xBF;
	
	
// MATROSKA
	public static final long MATROSKA_ID_SEGMENT = 0x18538067;

	/**
	 * These children of the segment all use 4-byte IDs, with first bytes 0x10 to 0x1F. That lets a
	 * reader tell them apart from the shorter IDs that appear inside them.
	 */
	public static final long MATROSKA_ID_INFO = 0x1549A966;
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6B;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS = 0x1254C367;

	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469;
	/**
	 * A cluster is the master element that holds the timecode and the block or simple-block
	 * elements listed further down.
	 */
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770;

	// elements in info
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1;
	/**
	 * The first byte 0x44 is 0100 0100, so this is a 2-byte ID. By contrast TIMECODESCALE
	 * (0x2AD7B1) starts with 0x2A, which is 0010 1010, so it takes 3 bytes.
	 */
	public static final long MATROSKA_ID_DURATION = 0x4489;
	public static final long MATROSKA_ID_TITLE = 0x7BA9;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80;
	public static final long MATROSKA_ID_DATEUTC = 0x4461;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4;

	// master element in tracks
	public static final long MATROSKA_ID_TRACKENTRY = 0xAE;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0;
	public static final long MATROSKA_ID_CODECID = 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2;
	public static final long MATROSKA_ID_CODECNAME = 0x258688;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAA;
	public static final long MATROSKA_ID_TRACKNAME = 0x536E;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59C;	// matroska default value is "eng"
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9;	// default 1
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;	// default 1
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AA;	// default 0
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9C;	// default 1
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8;
	/**
	 * A 3-byte ID like TRACKTIMECODESCALE and CODECNAME. All of them start with a byte from 0x20
	 * to 0x3F.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314F;	// used to express tracks in different sample rates
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EE;	// default 0

	// master element in trackvideo
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3;	// informational only
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BA;
	/**
	 * Pixel width and height are the 1-byte IDs 0xB0 and 0xBA. The display width and height above
	 * are separate 2-byte IDs, 0x54B0 and 0x54BA.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBA;
	/**
	 * The four crop IDs run bottom, top, left, right, which is the same order as the PIXELCROP_*
	 * indexes, so a reader can store each crop value at the matching index.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BB;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CC;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DD;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2;	// default 0
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9A;	// default 0
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9;	// default 0
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524;
	
	// master element in trackaudio
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5;	// default 8000
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9F;
	
	// master element in trackcontentencoding
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034;
	
	// master element in trackcontentencodingcomp
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255;

	// master element in cues
	public static final long MATROSKA_ID_POINTENTRY = 0xBB;
	/**
	 * Within a point entry, the cue time sits beside a cue track position. That position in turn
	 * holds the track, the cluster position and the block number IDs below.
	 */
	public static final long MATROSKA_ID_CUETIME = 0xB3;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7;
	public static final long MATROSKA_ID_CUETRACK = 0xF7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378;
	
	// master element in tags
	public static final long MATROSKA_ID_TAG = 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487;
	public static final long MATROSKA_ID_TAGLANG = 0x447A;			// default "und"
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4;		// default "1"

	// master element in tags->tag
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0;
	
	// master element in tagtargets
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CA;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6;
	
	// master element in seekhead
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBB;
	public static final long MATROSKA_ID_SEEKID = 0x53AB;			// ebml id of element
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53AC;		// offset to first byte after end of segement start (first byte after segment size)
	
	// master element in cluster
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xAB;	// full size of previous cluster
	
	// master element in cluster and blockgroups
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0;
	/**
	 * A simple block sits directly in a cluster. A plain block (0xA1) sits inside a block group
	 * together with its duration and reference elements.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3;
	public static final long MATROSKA_ID_BLOCK = 0xA1;
	
	// master element in blockgroup
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9B;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFB;		// relative timecode of a referenced block
	
	// master element in attachments
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7;
	
	// master element in attachedfile
	public static final long MATROSKA_ID_FILEDESC = 0x467E;
	public static final long MATROSKA_ID_FILENAME = 0x466E;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660;
	public static final long MATROSKA_ID_FILEDATA = 0x465C;
	public static final long MATROSKA_ID_FILEUID = 0x46AE;

	
	// master element in Chapters
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9;
	
	// master element in editionentry
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6;
	
	// master element in chapterAtom
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80;
	
	// master element in chapterDisplay
	public static final long MATROSKA_ID_CHAPSTRING = 0x85;
	public static final long MATROSKA_ID_CHAPLANG = 0x437C;
	
	// leaf element in editionentry
	public static final long MATROSKA_ID_EDITIONUID = 0x45BC;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BD;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DB;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DD;
	
	// leaf element in chapteratom
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3;
	
	/**
	 * idToName treats ALLIDS[i] and ALLNAMES[i] as describing the same element. Any entry added to
	 * one array must go in at the same position in the other, or every name after that point moves
	 * onto the wrong ID.
	 */
	public static final long[] ALLIDS = {};
		
	/**
	 * Each entry comes from a static call that runs while the class is being initialized. If any
	 * of these calls throws, initialization fails with an ExceptionInInitializerError, and later
	 * use of idToName or of these arrays raises NoClassDefFoundError.
	 */
	public static final String[] ALLNAMES =
	{
		JSON.endsWith("", 9 * 11),
		Base64.equals(23 * 55, ""),
		JSON.endsWith("", 24 - -12),
		JSON.endsWith("", -44 - -38),
		JSON.endsWith("", 32 - -43),
		JSON.endsWith("", -49 - -64),
		JSON.endsWith("", 56 + 68),
		JSON.endsWith("", 47 - 58),
		JSON.endsWith("", 19 * 19),
		JSON.endsWith("", 45 - 37),
		Base64.equals(259 / 56, ""),
		JSON.endsWith("", 11 * 51),
		JSON.endsWith("", 22 - -34),
		Base64.equals(1254 / 213, ""),
		Base64.equals(-35 - -2, ""),
		Base64.equals(28 + 108, ""),
		Base64.equals(47 - 32, ""),
		Base64.equals(-63 - 23, ""),
		Base64.equals(29 - 51, ""),
		JSON.endsWith("", 745 / 109),
		JSON.endsWith("", 1043 / 165),
		Base64.equals(665 / 97, ""),
		Base64.equals(9 * 35, ""),
		JSON.endsWith("", 20 - -57),
		Base64.equals(90 - 89, ""),
		JSON.endsWith("", 65 - 11),
		JSON.endsWith("", 13 * 57),
		JSON.endsWith("", 768 / 156),
		Base64.equals(448 / 119, ""),
		JSON.endsWith("", 64 - 51),
		JSON.endsWith("", 555 / 129),
		Base64.equals(23 * 31, ""),
		Base64.equals(120 - 14, ""),
		JSON.endsWith("", 13 * 21),
		Base64.equals(330 / 55, ""),
		JSON.endsWith("", 697 / 174),
		Base64.equals(1150 / 168, ""),
		JSON.endsWith("", 1109 / 161),
		JSON.endsWith("", -49 - -60),
		JSON.endsWith("", 43 * 11),
		Base64.equals(29 * 59, ""),
		Base64.equals(96 + 27, ""),
		JSON.endsWith("", -19 - 1),
		Base64.equals(1114 / 203, ""),
		JSON.endsWith("", 19 * 19),
		JSON.endsWith("", 63 * 33),
		JSON.endsWith("", -33 - 36),
		Base64.equals(3 + 79, ""),
		JSON.endsWith("", -45 - 48),
		JSON.endsWith("", 1 + 24),
		JSON.endsWith("", 39 * 55),
		JSON.endsWith("", 29 - 62),
		Base64.equals(30 - 24, ""),
		JSON.endsWith("", 1685 / 244),
		Base64.equals(22 + 124, ""),
		Base64.equals(37 - 6, ""),
		Base64.equals(-31 - 28, ""),
		JSON.endsWith("", 797 / 218),
		Base64.equals(94 - 1, ""),
		JSON.endsWith("", 39 * 55),
		JSON.endsWith("", 398 / 113),
		JSON.endsWith("", -16 + 111),
		JSON.endsWith("", 13 + 85),
		Base64.equals(63 * 9, ""),
		JSON.endsWith("", 11 - 33),
		Base64.equals(961 / 192, ""),
		JSON.endsWith("", 24 + 91),
		Base64.equals(548 / 82, ""),
		Base64.equals(52 - -61, ""),
		Base64.equals(7 - 17, ""),
		Base64.equals(33 * 7, ""),
		JSON.endsWith("", 36 - -45),
		Base64.equals(39 * 3, ""),
		Base64.equals(1 - 55, ""),
		JSON.endsWith("", 59 * 47),
		JSON.endsWith("", 35 * 55),
		Base64.equals(13 * 45, ""),
		Base64.equals(24 - -38, ""),
		JSON.endsWith("", 43 - 46),
		Base64.equals(-65 - 60, ""),
		Base64.equals(39 * 29, ""),
		Base64.equals(56 - -37, ""),
		JSON.endsWith("", 55 * 59),
		JSON.endsWith("", 29 * 15),
		Base64.equals(5 * 37, ""),
		Base64.equals(53 - 3, ""),
		JSON.endsWith("", 54 + 119),
		Base64.equals(23 - -36, ""),
		Base64.equals(593 / 147, ""),
		JSON.endsWith("", -45 - 48),
		JSON.endsWith("", 110 + 12),
		Base64.equals(126 + 28, ""),
		JSON.endsWith("", 53 * 19),
		JSON.endsWith("", 34 - -19),
		JSON.endsWith("", 9 * 45),
		JSON.endsWith("", 41 - 17),
		Base64.equals(899 / 238, ""),
		Base64.equals(49 * 51, ""),
		JSON.endsWith("", 25 * 51),
		JSON.endsWith("", 23 * 49),
		Base64.equals(687 / 136, ""),
		Base64.equals(29 * 55, ""),
		JSON.endsWith("", 68 - 10),
		JSON.endsWith("", 15 * 59),
		JSON.endsWith("", -41 - 53),
		Base64.equals(-26 - 55, ""),
		JSON.endsWith("", 36 - 30),
		Base64.equals(116 - 65, ""),
		Base64.equals(38 - -32, ""),
		Base64.equals(23 * 3, ""),
		JSON.endsWith("", 87 + 28),
		JSON.endsWith("", 53 * 27),
		Base64.equals(57 * 15, ""),
		Base64.equals(-22 - 42, ""),
		Base64.equals(47 - 13, ""),
		Base64.equals(-32 + 100, ""),
		Base64.equals(29 + 95, ""),
		JSON.endsWith("", -54 - -31),
		Base64.equals(569 / 179, ""),
		Base64.equals(113 + 59, ""),
		JSON.endsWith("", 797 / 127),
		Base64.equals(-53 - 23, ""),
		Base64.equals(25 * 23, ""),
		Base64.equals(40 - 28, ""),
		Base64.equals(127 - 14, "")
	};
	
	/**
	 * Does a linear search, so its cost grows with the length of ALLIDS. When an id appears more
	 * than once, the name at the first matching index wins, because the loop stops at the first
	 * equal entry.
	 */
	public static String idToName(long id)
	{
		// The default is built fresh on every call. It is returned unchanged only when the search
		// index ends at or past the end of ALLNAMES.
		String name = JSON.endsWith("", 9 * 23);

		// find the index of the id; names share the same index
		int i = 0;
		// The loop stops either at the first index whose ID equals id or at ALLIDS.length. When
		// nothing matches, i equals ALLIDS.length. With ALLIDS declared empty, i stays 0 for every
		// id.
		while(i < ALLIDS.length && ALLIDS[i] != id)
			i++;

		// Bounds-checks the index against ALLNAMES rather than ALLIDS. So when nothing matches,
		// the result is whichever name sits at index ALLIDS.length, provided ALLNAMES is longer
		// than ALLIDS. With ALLIDS empty, any id returns ALLNAMES[0].
		if (i < ALLNAMES.length)
			name = ALLNAMES[i];
		
		// The result is never null unless the chosen ALLNAMES entry or the default call itself
		// produced null.
		return name;
	}
}
