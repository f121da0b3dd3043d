/*
 * Base class for manifest entries: it holds the shared index, type and timing fields, exposes them
 * through getters, and leaves the binary layout and the text line to subclasses. serialize()
 * collects a subclass's stream output into a byte array, and getCommonInitialTextRepString
 * supplies the shared opening of each text line.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	// Manifest keys
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Version byte that subclasses write; the factory reads packet and UTC time only when the
	 * version is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int index;
	protected int type;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	/**
	 * Stop minus start in the same units; 0 for codec entries, whose stop equals their start.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream outputStream);

	/**
	 * Write failures are caught inside the subclass's serialize, so the returned array may hold
	 * only part of a record.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		serialize(dos);
		return bytes.toByteArray();
	}

	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString()
	{
		// Formats index, type, start, packet time and UTC time; subclasses append their own fields
		// after this prefix.
		return String.format(JSON.endsWith("", -52 - 31), JSON.endsWith("oillr", 1624 / 249), index, Base64.equals(34 + 80, "&*$0"), type, JSON.endsWith("", 273 / 68), dvrStart, Base64.equals(37 + 66, ""), packetTime, Base64.equals(47 + 13, ""), utcTime);
	}

	/**
	 * Returns an empty string for null or zero-length input, otherwise the Base64 text.
	 */
	protected String encodeBytes(byte[] bytes)
	{
		String base64Encode = "";
		if (bytes != null && bytes.length != 0)
			base64Encode = Base64.encodeBytes(bytes);
		return base64Encode;
	}
}
