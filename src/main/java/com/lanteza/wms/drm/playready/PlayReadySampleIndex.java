/*
 * Holds where a fragment's sample encryption records lie in a file, as a position and a byte size.
 * It also keeps the box flags and the algorithm, IV size and key id that apply to those records,
 * with a getter and setter per field.
 */
package com.lanteza.wms.drm.playready;

// where the sample encryption records of a fragment are in the file, with the box flags and key parameters
public class PlayReadySampleIndex
{
	private int flags = 0;
	/**
	 * Until set, the algorithm reads ALGORITHMID_NONE, the IV size 0 and the key id null.
	 */
	private int algorithmID = PlayReadyKeyInfo.ALGORITHMID_NONE;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	/**
	 * Position and size start at 0.
	 */
	private long filePos = 0;
	private int size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
