package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

// the sample encryption records of a fragment: the encrypted samples are added in order, flush() builds the
// records that the PIFF sample encryption box holds
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = null;
	private boolean subSamples = false;

	public void add(PlayReadyEncryptionResult result)
	{
		// A null result is ignored, so it never adds a record.
		if (result == null)
			return;
		results.add(result);
		// A single subsample result is enough to write every record with subsample ranges, because
		// the box has one flag for all of them.
		if (result.isSubSamples())
			subSamples = true;
		// Any cached records are now stale, so getFragments rebuilds them on the next call.
		fragments = null;
	}

	public void flush()
	{
		List<PacketFragment> list = new ArrayList<PacketFragment>();
		for (PlayReadyEncryptionResult result : results)
			list.add(new PacketFragment(result.getSampleRecord(subSamples)));
		fragments = list;
	}

	public List<PacketFragment> getFragments()
	{
		if (fragments == null)
			flush();
		return fragments;
	}

	public int getCount()
	{
		return results.size();
	}

	public int getSize()
	{
		int size = 0;
		for (PacketFragment fragment : getFragments())
			size += fragment.getLen();
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	// key id of the samples (UUID byte order), written with algorithm and IV size into the box so that the box overrides the track defaults
	public byte[] getKeyId()
	{
		// Only the first result's key is used, so all samples of a fragment are expected to share
		// it. With no results the key id is null.
		PlayReadyKeyInfo keyInfo = results.isEmpty() ? null : results.get(0).getKeyInfo();
		return keyInfo == null || keyInfo.getKeyId() == null ? null : keyInfo.getKeyIdSwapped();
	}

	public int getAlgorithmId()
	{
		// With no results or no key info, the algorithm is CTR.
		PlayReadyKeyInfo keyInfo = results.isEmpty() ? null : results.get(0).getKeyInfo();
		return keyInfo == null ? PlayReadyKeyInfo.ALGORITHMID_CTR : keyInfo.getAlgorithmId();
	}

	public int getIvLen()
	{
		// With no results or no IV, the length falls back to PlayReadyEncryptor.IV_SIZE.
		return results.isEmpty() || results.get(0).getIV() == null ? PlayReadyEncryptor.IV_SIZE : results.get(0).getIV().length;
	}
}
