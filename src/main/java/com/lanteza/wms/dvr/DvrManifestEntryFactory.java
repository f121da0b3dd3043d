/*
 * Rebuilds a manifest entry from the bytes a subclass's serialize wrote. It reads the version byte
 * and the type, then switches: types 8, 9 and 18 give a DvrManifestChunkEntry, 0 gives a
 * DvrManifestOnMetadataEntry, 998 a DvrManifestTimeMapEntry and 999 a DvrManifestCodecEntry.
 * Packet and UTC time are read only when the version exceeds 1, so version 1 records still parse
 * and keep 0 for both. Unknown types, a missing metadata payload and any read error give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

/**
 * <p>
 * DvrManifestEntryFactory builds manifest entries of the known types from
 * their serialized binary form.
 *
 * @see DvrManifestEntry
 * @see DvrManifestCodecEntry
 * @see DvrManifestChunkEntry
 * @see DvrManifestOnMetadataEntry
 * @see DvrManifestTimeMapEntry
 */
public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] buff)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
		return deserialize(byteBuffer);
	}

	public static DvrManifestEntry deserialize(ByteBuffer byteBuffer)
	{
		// Defaults kept for version 1 records, which have no packet time, UTC time or chunk index.
		long packetTime = 0L;
		long utcTime = 0L;
		String container = null;
		String artifactname = null;
		int size = 0;
		int chunkIndex = 0;
		try
		{
			int curVer = byteBuffer.get();
			int type = byteBuffer.getInt();
			switch (type)
			{
				case 8:
				case 9:
				case 18:
					int index = byteBuffer.getInt();
					long dvrStart = byteBuffer.getLong();
					long dvrStop = byteBuffer.getLong();
					// Version 1 records go straight from the stop time to the container length.
					if (curVer > 1)
					{
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					container = null;
					// A length of 0 or less leaves the container null.
					int containerLength = byteBuffer.getInt();
					if (containerLength > 0)
					{
						byte[] containerBuff = new byte[containerLength];
						byteBuffer.get(containerBuff, 0, containerLength);
						// Builds the string with the platform default charset from bytes the
						// writer emitted one per char.
						container = new String(containerBuff);
					}
					artifactname = null;
					int artifactLength = byteBuffer.getInt();
					if (artifactLength > 0)
					{
						byte[] artifactBuff = new byte[artifactLength];
						byteBuffer.get(artifactBuff, 0, artifactLength);
						artifactname = new String(artifactBuff);
					}
					size = byteBuffer.getInt();
					DvrChunkArtifact artifact = null;
					// The artifact is built only when both strings are present, so if either is
					// missing there is no artifact, even when size is nonzero.
					if (container != null && artifactname != null)
					{
						artifact = new DvrChunkArtifact(container, artifactname, size);
					}
					DvrEncryptionInfoHolder encryptions = null;
					// The encryption block carries its own length; it is copied out and decoded by
					// DvrEncryptionInfoHolder, which logs its own errors instead of failing this
					// entry.
					int encryptionsLength = byteBuffer.getInt();
					if (encryptionsLength > 0)
					{
						byte[] encryptionsBuff = new byte[encryptionsLength];
						byteBuffer.get(encryptionsBuff, 0, encryptionsLength);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encryptionsBuff);
					}
					return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, encryptions);
				case 0:
					// Metadata entries carry no stop time; otherwise the layout matches the chunk
					// case up to the size field.
					index = byteBuffer.getInt();
					dvrStart = byteBuffer.getLong();
					if (curVer > 1)
					{
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					container = null;
					containerLength = byteBuffer.getInt();
					if (containerLength > 0)
					{
						byte[] containerBuff = new byte[containerLength];
						byteBuffer.get(containerBuff, 0, containerLength);
						container = new String(containerBuff);
					}
					artifactname = null;
					artifactLength = byteBuffer.getInt();
					if (artifactLength > 0)
					{
						byte[] artifactBuff = new byte[artifactLength];
						byteBuffer.get(artifactBuff, 0, artifactLength);
						artifactname = new String(artifactBuff);
					}
					size = byteBuffer.getInt();
					artifact = null;
					if (container != null && artifactname != null)
					{
						artifact = new DvrChunkArtifact(container, artifactname, size);
					}
					// The metadata payload is required: without it the entry is dropped and null
					// is returned.
					int prolLength = byteBuffer.getInt();
					if (prolLength > 0)
					{
						byte[] prolBuff = new byte[prolLength];
						byteBuffer.get(prolBuff, 0, prolLength);
						return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, prolBuff);
					}
					return null;
				case 998:
					index = byteBuffer.getInt();
					dvrStart = byteBuffer.getLong();
					if (curVer > 1)
					{
						// In version 2 records the chunk index comes before packet and UTC time.
						chunkIndex = byteBuffer.getInt();
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					TimeMapRecord timeMapRecStruct = null;
					int tmRecLength = byteBuffer.getInt();
					// A zero length leaves the time map record null, but the entry is still built.
					if (tmRecLength > 0)
					{
						byte[] tmRecBuff = new byte[tmRecLength];
						byteBuffer.get(tmRecBuff, 0, tmRecLength);
						timeMapRecStruct = new TimeMapRecord();
						timeMapRecStruct.deserialize(tmRecBuff, 0, tmRecLength);
					}
					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, timeMapRecStruct);
				case 999:
					index = byteBuffer.getInt();
					dvrStart = byteBuffer.getLong();
					if (curVer > 1)
					{
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					MediaCodecInfoVideo mediaCodecInfoVideo = null;
					// Video is read before audio, matching DvrManifestCodecEntry.serialize.
					int mci_vLength = byteBuffer.getInt();
					if (mci_vLength > 0)
					{
						byte[] mci_vBuff = new byte[mci_vLength];
						byteBuffer.get(mci_vBuff, 0, mci_vLength);
						mediaCodecInfoVideo = new MediaCodecInfoVideo();
						mediaCodecInfoVideo.deserialize(mci_vBuff, 0, mci_vLength);
					}
					MediaCodecInfoAudio mediaCodecInfoAudio = null;
					int mci_aLength = byteBuffer.getInt();
					if (mci_aLength > 0)
					{
						byte[] mci_aBuff = new byte[mci_aLength];
						byteBuffer.get(mci_aBuff, 0, mci_aLength);
						mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.deserialize(mci_aBuff, 0, mci_aLength);
					}
					return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, mediaCodecInfoAudio, mediaCodecInfoVideo);
				default:
					return null;
			}
		} catch (Exception e)
		{
			// Buffer underflow from truncated input, like any other error, is logged and ends in
			// the null return below.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -10 - -28), e);
		}
		return null;
	}
}
