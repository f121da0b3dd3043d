/*
 * Holds a track's encryption settings (algorithm id, data type, IV size and key id), each with a
 * getter and setter.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyTrackInfo
{
	/**
	 * The fields have no initializers, so numbers read 0 and references null until set.
	 */
	private int algorithmID;
	private String dataType;
	private int ivSize;
	private byte[] keyID;

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public String getDataType()
	{
		return dataType;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
