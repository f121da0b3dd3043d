/*
 * Reads the track metadata of EBML data from a WebMRandomAccessReaderBuffer and reports it to the
 * context's parser listener. parseTracks scans a byte range and descends into Segment and Tracks,
 * passing each TrackEntry range to parseTrackEntry, which passes Video and Audio ranges to
 * parseVideo and parseAudio. Every level reads an element id and size, decodes only the ids it
 * knows, then moves the reader to the element's end, clamped to the enclosing range, so unknown or
 * partly read elements are skipped. The listener gets onTrackVideo or onTrackAudio before the
 * onTrack of the same entry.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

// parses the track entries (Tracks/TrackEntry with their Video and Audio elements) of EBML data
public class WebMReaderParser
{
	/**
	 * Element ids, compared with the values readElementId returns.
	 */
	public static final long ID_SEGMENT = 0x18538067L;
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_LANGUAGE = 0x22B59CL;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_DISPLAYWIDTH = 0x54B0L;
	public static final long ID_DISPLAYHEIGHT = 0x54BAL;
	public static final long ID_COLOURSPACE = 0x2EB524L;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_STEREOMODE = 0x53B8L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	// walks the elements of len bytes from the reader position; Segment and Tracks are entered, each TrackEntry is reported
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int len)
	{
		// The scan never passes the buffer end: position 100, len 500 and buffer end 400 give end
		// 400.
		int end = Math.min(reader.getEnd(), reader.getPosition() + len);
		while (reader.getPosition() < end)
		{
			long id = reader.readElementId();
			long size = reader.readElementSize();
			// A negative size is treated as running to the enclosing end. Other sizes are clamped
			// to it, so a child cannot extend past its parent.
			int dataEnd = (size < 0) ? end : (int)Math.min(end, reader.getPosition() + size);

			// Skipping setPosition leaves the reader at the start of the payload, so the next pass
			// reads the first child: entering the container without recursion.
			if (id == ID_SEGMENT || id == ID_TRACKS)
				continue;

			if (id == ID_TRACKENTRY)
				parseTrackEntry(reader, context, dataEnd);

			// Moves past the whole element whether it was a parsed TrackEntry or an unknown id.
			reader.setPosition(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int end)
	{
		// These defaults are reported for any element the entry lacks.
		long trackType = 0;
		long trackNumber = 0;
		byte[] trackUID = null;
		long defaultDuration = 0;
		String codecId = null;
		String language = null;
		byte[] codecPrivate = null;

		while (reader.getPosition() < end)
		{
			long id = reader.readElementId();
			long size = reader.readElementSize();
			int dataEnd = (size < 0) ? end : (int)Math.min(end, reader.getPosition() + size);
			// Each value reader gets exactly the element's payload length.
			int dataLen = dataEnd - reader.getPosition();

			if (id == ID_TRACKNUMBER)
				trackNumber = reader.readUnsigned(dataLen);
			else if (id == ID_TRACKUID)
				trackUID = reader.readBytes(dataLen);
			else if (id == ID_TRACKTYPE)
				trackType = reader.readUnsigned(dataLen);
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = reader.readUnsigned(dataLen);
			else if (id == ID_CODECID)
				codecId = reader.readString(dataLen);
			else if (id == ID_LANGUAGE)
				language = reader.readString(dataLen);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = reader.readBytes(dataLen);
			else if (id == ID_VIDEO)
				parseVideo(reader, context, dataEnd);
			else if (id == ID_AUDIO)
				parseAudio(reader, context, dataEnd);

			// Puts the reader at the element end even if the value read consumed fewer bytes or a
			// nested parse stopped early.
			reader.setPosition(dataEnd);
		}

		// Called after the loop, so any Video or Audio callback of this entry has already fired.
		context.getParserListener().onTrack(trackType, trackNumber, trackUID, defaultDuration, codecId, language, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int end)
	{
		long pixelWidth = 0;
		long pixelHeight = 0;
		// -1 marks an absent display size, so it can be told apart from an explicit 0.
		long displayWidth = -1;
		long displayHeight = -1;
		long[] colorSpace = null;
		double frameRate = 0.0;
		boolean stereoMode = false;

		while (reader.getPosition() < end)
		{
			long id = reader.readElementId();
			long size = reader.readElementSize();
			int dataEnd = (size < 0) ? end : (int)Math.min(end, reader.getPosition() + size);
			int dataLen = dataEnd - reader.getPosition();

			if (id == ID_PIXELWIDTH)
				pixelWidth = reader.readUnsigned(dataLen);
			else if (id == ID_PIXELHEIGHT)
				pixelHeight = reader.readUnsigned(dataLen);
			else if (id == ID_DISPLAYWIDTH)
				displayWidth = reader.readUnsigned(dataLen);
			else if (id == ID_DISPLAYHEIGHT)
				displayHeight = reader.readUnsigned(dataLen);
			else if (id == ID_COLOURSPACE)
			{
				// One byte per array slot, for as many bytes as the element holds.
				colorSpace = new long[dataLen];
				for (int i = 0; i < dataLen; i++)
					colorSpace[i] = reader.readByte();
			}
			else if (id == ID_FRAMERATE)
				frameRate = reader.readFloat(dataLen);
			else if (id == ID_STEREOMODE)
				stereoMode = reader.readUnsigned(dataLen) != 0;

			reader.setPosition(dataEnd);
		}

		// display size defaults to the pixel size
		if (displayWidth < 0)
			displayWidth = pixelWidth;
		if (displayHeight < 0)
			displayHeight = pixelHeight;

		context.getParserListener().onTrackVideo(pixelWidth, pixelHeight, displayWidth, displayHeight, colorSpace, frameRate, stereoMode);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int end)
	{
		// Reported unchanged when the Audio element omits them: 8000 Hz and one channel.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = -1.0;
		long channels = 1;
		long bitDepth = 0;

		while (reader.getPosition() < end)
		{
			long id = reader.readElementId();
			long size = reader.readElementSize();
			int dataEnd = (size < 0) ? end : (int)Math.min(end, reader.getPosition() + size);
			int dataLen = dataEnd - reader.getPosition();

			if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = reader.readFloat(dataLen);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = reader.readFloat(dataLen);
			else if (id == ID_CHANNELS)
				channels = reader.readUnsigned(dataLen);
			else if (id == ID_BITDEPTH)
				bitDepth = reader.readUnsigned(dataLen);

			reader.setPosition(dataEnd);
		}

		// Without an output sampling frequency, the sampling frequency is reported for both.
		if (outputSamplingFrequency < 0)
			outputSamplingFrequency = samplingFrequency;

		context.getParserListener().onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}
}
