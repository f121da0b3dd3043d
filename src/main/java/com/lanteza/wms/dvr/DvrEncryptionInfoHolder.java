/*
 * Keeps an ordered list of IDvrEncryptionInfo objects and converts it to and from a
 * length-prefixed binary form. serialize writes a version byte, an int count, then for each entry
 * an int length followed by that entry's bytes, with length 0 when an entry yields null.
 * deserialize reads the same layout, skips the version byte and zero-length entries, and appends
 * each entry decoded by DvrEncryptionInfoFactory to the current list. getSerializeSize predicts
 * the byte count of that layout for a non-empty list, and deserializeBase64 is the entry point for
 * the text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionInfos);
	}

	/**
	 * Scans the list in order and returns the first entry whose type matches, or null when nothing
	 * matches or the list is empty; when types repeat, the later entries are never returned.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if (encryptionInfos != null && size() > 0)
		{
			for (IDvrEncryptionInfo i : encryptionInfos)
			{
				if (i.getEncryptionType() == encryptionType)
					return i;
			}
		}
		return null;
	}

	/**
	 * Replaces the list with a fresh copy, so later changes to the caller's list do not reach this
	 * holder; a null argument makes addAll throw.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encryptionInfos)
	{
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encryptionInfos);
	}

	public void addEncryption(IDvrEncryptionInfo dvrEncryption)
	{
		encryptionInfos.add(dvrEncryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> dvrEncryptions)
	{
		encryptionInfos.addAll(dvrEncryptions);
	}

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptionInfos;
	}

	/**
	 * For a non-empty list this is 1 version byte plus 4 count bytes, then 4 length bytes plus the
	 * entry's own size for each entry: entries of 10 and 20 bytes give 5 + 14 + 24 = 43. An empty
	 * list reports 0.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		if (CollectionUtils.size(encryptionInfos) > 0)
		{
			size = 5; // current version + number of elements in collection
			for (IDvrEncryptionInfo encryption : encryptionInfos)
			{
				size = size + 4 + encryption.getSerializeSize(); // size + object byte[]
			}
		}
		return size;
	}

	/**
	 * Stream exceptions are logged and swallowed, so a failed write can leave a partly written
	 * record in the stream.
	 */
	public void serialize(DataOutputStream out)
	{
		try
		{
			// write version number of serialization functions
			out.writeByte(1);

			int iEncryptionsSize = CollectionUtils.size(encryptionInfos);
			out.writeInt(iEncryptionsSize);
			if (iEncryptionsSize > 0)
			{
				for (IDvrEncryptionInfo info : encryptionInfos)
				{
					byte[] bytes = info.serialize();
					if (bytes != null)
					{
						out.writeInt(bytes.length);
						out.write(bytes);
					} else
					{
						// A zero length marks a null entry, and deserialize skips it, so fewer
						// entries can be read back than the count written.
						out.writeInt(0);
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 31 * 49), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		serialize(dos);
		return bytes.toByteArray();
	}

	/**
	 * Null or empty text, or an empty decoded array, leaves the list unchanged; decode errors are
	 * logged, not thrown.
	 */
	public void deserializeBase64(String serializedValue)
	{
		try
		{
			if (StringUtils.isEmpty(serializedValue))
				return;
			byte[] buff = Base64.decode(serializedValue);
			if (ArrayUtils.isEmpty(buff))
				return;
			deserialize(buff);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 7 - 44), e);
		}
	}

	public void deserialize(byte[] buff)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(buff);
		deserialize(byteBuffer);
	}

	/**
	 * Appends to the existing entries rather than replacing them, so calling it twice on one
	 * holder duplicates them. A truncated buffer throws inside the loop: entries already added
	 * stay, and the failure is only logged with the buffer's capacity and position.
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			byteBuffer.get(); // toss versioning
			int iEncryptionsSize = byteBuffer.getInt();
			if (iEncryptionsSize > 0)
			{
				for (int i = 0; i < iEncryptionsSize; i++)
				{
					int iEncryptionSize = byteBuffer.getInt();
					if (iEncryptionSize > 0)
					{
						byte[] encryptionBytes = new byte[iEncryptionSize];
						byteBuffer.get(encryptionBytes, 0, iEncryptionSize);
						addEncryption(DvrEncryptionInfoFactory.deserialize(encryptionBytes));
					}
				}
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(46 + 89, "") + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.equals(83 + 87, ""), e);
		}
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 9 - 7), Base64.equals(37 + 25, ""), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}
}
