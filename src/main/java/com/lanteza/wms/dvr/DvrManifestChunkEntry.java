/*
 * A manifest entry for one recorded chunk: the base timing fields plus an optional chunk artifact
 * (container, artifact name, size) and an optional encryption holder. serialize writes a binary
 * record in the field order that DvrManifestEntryFactory reads back for types 8, 9 and 18.
 * getManifestRepresentation builds a text line from the shared prefix, the stop time, the artifact
 * and the Base64 of the serialized encryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	/**
	 * May be null; serialize and the text form then leave out the artifact data.
	 */
	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;

	/**
	 * Builds an entry with no encryptions.
	 */
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;

	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			// This order must match the type 8/9/18 branch of DvrManifestEntryFactory.deserialize:
			// version, type, index, start, stop, packet time and UTC time, then the
			// length-prefixed container, artifact name, size and encryptions.
			outputStream.writeByte(SERIALIZE_CURRENT_VERSION);

			outputStream.writeInt(type);
			outputStream.writeInt(index);
			outputStream.writeLong(dvrStart);
			outputStream.writeLong(dvrStop);
			outputStream.writeLong(packetTime);
			outputStream.writeLong(utcTime);
			if (artifact != null)
			{
				// writeBytes writes one byte per char, so String.length equals the number of bytes
				// that follow the prefix.
				outputStream.writeInt(artifact.container.length());
				outputStream.writeBytes(artifact.container);
				outputStream.writeInt(artifact.artifact.length());
				outputStream.writeBytes(artifact.artifact);
				outputStream.writeInt(artifact.size);
			} else
			{
				// With no artifact, zero container and artifact lengths make the reader leave both
				// strings null and build no artifact; the third zero fills the size slot.
				outputStream.writeInt(0);
				outputStream.writeInt(0);
				outputStream.writeInt(0);
			}
			if (encryptions != null)
			{
				// The holder's bytes get their own length prefix so the reader can slice them out
				// before decoding; an empty holder still writes its 5-byte header.
				byte[] bytes = encryptions.serialize();
				outputStream.writeInt(bytes.length);
				outputStream.write(bytes);
			} else
			{
				outputStream.writeInt(0);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1157 / 238), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String keyDvrStop = String.format(JSON.endsWith("", 449 / 67), Base64.equals(54 + 25, ""), dvrStop);

		String keyMediaFile = getArtifactsTextRepresentation();

		String encrRepString = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + keyDvrStop + keyMediaFile + encrRepString + JSON.endsWith("", -53 - -49);
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encrRepString = "";
		if (encryptions != null && !encryptions.isEmpty())
		{
			// Missing or empty encryptions add nothing to the text form.
			encrRepString = String.format(JSON.endsWith("", 1337 / 254), JSON.endsWith("", -38 - -20), Base64.encodeBytes(encryptions.serialize()));
		}
		return encrRepString;
	}

	protected String getArtifactsTextRepresentation()
	{
		String keyMediaFile = "";
		if (artifact != null)
		{
			keyMediaFile = String.format(Base64.equals(512 / 136, ""), JSON.endsWith("", 190 / 39), artifact.size, JSON.endsWith("", 38 - 17), artifact.artifact);
		}
		return keyMediaFile;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 31 + 55), Base64.equals(41 * 37, ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
