/*
 * Gathers what encrypting one sample produces. Its output is an ordered list of fragments made of
 * clear input slices and encrypted buffers. It also keeps the IV and key used and, for subsample
 * encryption, the clear/encrypted size pairs. getSampleRecord turns the IV and the size pairs into
 * the bytes of the sample's encryption record.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// one encrypted sample: its data (clear and encrypted fragments), its IV and, for subsample encryption, its ranges
public class PlayReadyEncryptionResult
{
	private PacketFragmentList fragments = new PacketFragmentList();
	private byte[] iv = null;
	/**
	 * Stays null until the first addSubSample, so isSubSamples tells whether any pair was added.
	 */
	private List<PlayReadySubSampleInfo> subSamples = null;
	private PlayReadyKeyInfo keyInfo = null;

	public PlayReadyEncryptionResult(byte[] iv, PlayReadyKeyInfo keyInfo)
	{
		this.iv = iv;
		this.keyInfo = keyInfo;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIV()
	{
		return iv;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public boolean isSubSamples()
	{
		return subSamples != null;
	}

	public List<PlayReadySubSampleInfo> getSubSamples()
	{
		return subSamples;
	}

	public void addClear(byte[] data, int offset, int len)
	{
		// A zero-length clear range adds no fragment, but callers still record its size in the
		// subsample pairs separately.
		if (len > 0)
			fragments.addPacketFragment(new PacketFragment(data, offset, len));
	}

	public void addEncrypted(byte[] data)
	{
		if (data != null && data.length > 0)
			fragments.addPacketFragment(new PacketFragment(data, 0, data.length));
	}

	public void addSubSample(int bytesClear, int bytesEncrypted)
	{
		if (subSamples == null)
			subSamples = new ArrayList<PlayReadySubSampleInfo>();
		PlayReadySubSampleInfo info = new PlayReadySubSampleInfo();
		info.bytesClear = bytesClear;
		info.bytesEncrypted = bytesEncrypted;
		subSamples.add(info);
	}

	// the sample's record in the sample encryption box: IV, then (with subsamples) a 16 bit count and per entry 16 bit clear and 32 bit encrypted sizes
	public byte[] getSampleRecord(boolean withSubSamples)
	{
		int count = subSamples == null ? 0 : subSamples.size();
		// The buffer is sized exactly: an 8-byte IV with 3 subsamples and withSubSamples true
		// gives 8 + 2 + 3 * 6 = 28 bytes.
		ByteBuffer buffer = ByteBuffer.allocate((iv == null ? 0 : iv.length) + (withSubSamples ? 2 + 6 * count : 0));
		if (iv != null)
			buffer.put(iv);
		if (withSubSamples)
		{
			// The count and the clear sizes are cast to 16 bits, so callers keep each clear size
			// at or below 0xFFFF.
			buffer.putShort((short)count);
			for (int i = 0; i < count; i++)
			{
				buffer.putShort((short)subSamples.get(i).bytesClear);
				buffer.putInt(subSamples.get(i).bytesEncrypted);
			}
		}
		return buffer.array();
	}
}
