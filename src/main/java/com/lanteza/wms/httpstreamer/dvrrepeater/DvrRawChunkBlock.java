/*
 * Wraps one DVR chunk with its index and type in a versioned binary block whose chunk bytes pass
 * through a LiveRepeaterKey transform. When the shared secret is non-empty, the transform is keyed
 * by it; otherwise it uses the algo and extra arguments. Serialization writes the version,
 * encryption flag, index, type and the transformed chunk length and bytes. Deserialization reads
 * the same layout, also accepts version 1 blocks that lack the flag byte, and undoes the transform
 * before rebuilding the chunk.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * Both stay -1 until set by the constructor or deserialize, and serialize refuses to write a
	 * block while either is negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public DvrRawChunkBlock()
	{
	}
	
	public DvrRawChunkBlock(int chunkType, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = chunkType;
		this.chunk = chunk;
	}
	
	/**
	 * Reverses toRepeaterKey on received chunk bytes, choosing the keyed or the algo/extra variant
	 * by the same empty-secret test, so both sides must agree on the secret.
	 */
	private static byte[] toEncryptionKey(byte[] buf, String repeaterEncryptionKey, String algo, String extra)
	{
		byte[] ret = null;
		
		if (!StringUtils.isEmpty(repeaterEncryptionKey))
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKey(buf, repeaterEncryptionKey);
		else
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(buf, algo, extra);
			
		return ret;
	}
	
	private static byte[] toRepeaterKey(byte[] data, String repeaterEncryptionKey, String algo, String extra)
	{
		byte[] ret = null;
		
		if (!StringUtils.isEmpty(repeaterEncryptionKey))
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, repeaterEncryptionKey);
		else
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, algo, extra);
			
		return ret;
		
	}
	
	/*
	 * Block Header metadata fields
	 * BYTE - VERSION
	 * BYTE - EXTRAVALUE (0 = DEFAULT ENCRYPTION, 1 = CUSTOM ENCRYPTION)
	 * INT - INDEX
	 * INT - TYPE
	 * INT - Block size
	 */
	public void serialize(DataOutputStream dos, String repeaterEncryptionKey, String algo, String extra)
	{
		try
		{
			// A block that is incomplete writes nothing and only logs a warning, so the byte-array
			// serialize returns an empty array for it.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte(2);
				dos.writeByte( (byte) (StringUtils.isEmpty(repeaterEncryptionKey) ? 0 : 1) ); // Extra value
				dos.writeInt(index);
				dos.writeInt(type);
				byte[] chunkData = chunk.serialize(false);
				if (chunkData != null && chunkData.length > 0)
				{
					// The length is written after the transform, because the transformed bytes
					// need not have the same size as the raw chunk.
					chunkData = toRepeaterKey(chunkData, repeaterEncryptionKey, algo, extra);
					dos.writeInt(chunkData.length);
					dos.write(chunkData);
				}
				else
				{
					// An empty chunk is written as size 0, and deserialize then leaves chunk null.
					dos.writeInt(0);
				}
			}
			
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 42 - 21)+index+Base64.equals(-61 - -7, "")+type+Base64.equals(19+45, "")+chunk);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, so a partly written block can remain in the stream.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(109 - 79, ""), e);
		}
	}

	public byte[] serialize(String repeaterEncryptionKey, String algo, String extra)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), repeaterEncryptionKey, algo, extra);
		return baos.toByteArray();
	}

	public void deserialize(byte[] buf, String repeaterEncryptionKey, String algo, String extra)
	{
		deserialize(ByteBuffer.wrap(buf), repeaterEncryptionKey, algo, extra);
	}

	public void deserialize(ByteBuffer data, String repeaterEncryptionKey, String algo, String extra)
	{
		try
		{
			boolean isEncryptionInUse = false;
			
			// Version 1 has no flag byte; version 2 and later read one and use only bit 0.
			int version = data.get();
			if (version > 1) // version 2
				isEncryptionInUse = (data.get()&1) == 1;
			
			index = data.getInt();
			type = data.getInt();
			int chunkSize = data.getInt();
			
			if (chunkSize > 0)
			{
				// A declared size larger than the remaining bytes raises BufferUnderflowException,
				// which the catch below logs, leaving chunk null.
				if (chunkSize > data.remaining())
					throw new BufferUnderflowException();
				byte[] chunkData = new byte[chunkSize];
				data.get(chunkData, 0, chunkSize);
				
				// A mismatch between the local secret and the sender's flag is only logged, and
				// decoding still goes ahead.
				if (!StringUtils.isEmpty(repeaterEncryptionKey) && !isEncryptionInUse)
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 512/154));
				else if (StringUtils.isEmpty(repeaterEncryptionKey) && isEncryptionInUse)
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(37*35, ""));

				chunkData = toEncryptionKey(chunkData, repeaterEncryptionKey, algo, extra);
				chunk = new DvrChunk();
				chunk.deserialize(chunkData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 11 - -11)+data.capacity()+""+data.position()+"", e);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals(127/38, ""), index, type, chunk);
	}
	

}
