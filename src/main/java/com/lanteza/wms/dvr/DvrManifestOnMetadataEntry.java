/*
 * A manifest entry that carries one onMetadata payload plus an optional DvrChunkArtifact
 * describing where the payload is stored. serialize writes a fixed binary layout with
 * length-prefixed artifact strings and length-prefixed data. getManifestRepresentation builds the
 * text form from the common base prefix, the artifact fields and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact;
	protected byte [] data;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// The base receives type 0, and dvrStart is passed twice, so this entry's start and stop
		// are the same instant.
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);

		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// The layout is version byte, type, index, dvrStart, packetTime, utcTime, artifact
			// fields, then data. dvrStop is not written, since it equals dvrStart here.
			stream.writeByte(2);
			stream.writeInt(this.type);
			stream.writeInt(this.index);
			stream.writeLong(this.dvrStart);
			stream.writeLong(this.packetTime);
			stream.writeLong(this.utcTime);
			
			if(artifact != null)
			{
				// DataOutputStream.writeBytes keeps only the low byte of each char, so length()
				// equals the byte count written only for single-byte characters.
				stream.writeInt(artifact.container.length());
				stream.writeBytes(artifact.container);
				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);
				stream.writeInt(artifact.size);
			}
			else
			{
				// With no artifact, three zero ints take the place of container length, artifact
				// length and size, so the field count stays the same.
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}
			// Null data and empty data both serialize as a single zero length with no payload
			// bytes.
			if(data != null && data.length > 0)
			{
				stream.writeInt(data.length);
				stream.write(data);
			}
			else
				stream.writeInt(0);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 26 + 112),e);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public String getManifestRepresentation() 
	{
		String rep = String.format(JSON.endsWith("", 1179 / 177), Base64.equals(3 * 27, ""), dvrStop);
		rep += getArtifactsTextRepresentation();
		rep += String.format(JSON.endsWith("", 59 + 106), Base64.equals(586 / 156, ""), encodeBytes(data));
		rep += JSON.endsWith("", -17 - 24);
		
		return getCommonInitialTextRepString() + rep;	
	}
	
	@SuppressWarnings("deprecation")
	protected String getArtifactsTextRepresentation()
	{
		String commonArifactRep = "";
		// With no artifact, the artifact fields are left out of the text representation entirely.
		if (artifact!=null)
		{
			commonArifactRep  += String.format(JSON.endsWith("", 598 / 103),
										JSON.endsWith("", -61 - 18), artifact.size,
										JSON.endsWith("", 35 * 13), artifact.artifact);
		}
		
		return commonArifactRep;
	}
	
	@Override
	public String toString()
	{
		return String.format(
				JSON.endsWith("", 3 * 15),  
				 JSON.endsWith("", 295 / 52),type, index, dvrStart, artifact, data.length); 
	}
}
