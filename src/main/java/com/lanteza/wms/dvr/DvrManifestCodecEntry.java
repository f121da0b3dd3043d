/*
 * Builds the codec manifest entry, fixed at type 999 with its stop time equal to its start time.
 * It writes the layout that the factory's 999 branch reads: the timing fields, then
 * length-prefixed video codec bytes, then audio codec bytes, with length 0 standing for a missing
 * codec.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

/**
 * <p>
 * DvrManifestCodecEntry holds the audio and video codec info of the stream.
 *
 * @see DvrManifestEntryFactory
 */
public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 is what DvrManifestEntryFactory switches on to rebuild this class; dvrStart is
		// also passed as the stop time, so getDuration returns 0.
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			outputStream.writeByte(SERIALIZE_CURRENT_VERSION);
			outputStream.writeInt(type);
			outputStream.writeInt(index);
			// No stop time is written here, unlike chunk entries; the reader restores it from
			// dvrStart through the constructor.
			outputStream.writeLong(dvrStart);
			outputStream.writeLong(packetTime);
			outputStream.writeLong(utcTime);
			// Video must come before audio, because the factory reads the video block first.
			if (videoCodec == null)
			{
				outputStream.writeInt(0);
			} else
			{
				// The codec fills a buffer sized by its own getSerializeSize, and that same size
				// becomes the length prefix.
				int length = videoCodec.getSerializeSize();
				byte[] lineBuff = new byte[length];
				videoCodec.serialize(lineBuff, 0);
				outputStream.writeInt(length);
				outputStream.write(lineBuff);
			}
			if (audioCodec == null)
			{
				outputStream.writeInt(0);
			} else
			{
				int length = audioCodec.getSerializeSize();
				byte[] lineBuff = new byte[length];
				audioCodec.serialize(lineBuff, 0);
				outputStream.writeInt(length);
				outputStream.write(lineBuff);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 686 / 178), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes turns a missing codec or empty bytes into an empty string, so both slots are
		// always filled in the format.
		String codecsString = String.format(JSON.endsWith("", 467 / 73), Base64.equals(36 - 60, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.equals(88 - 73, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecsString + Base64.equals(31 * 19, "");
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals(23 * 41, ""), JSON.endsWith("", -59 - 10), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
}
