package com.lanteza.wms.mediacaster;

// the bytes of one read of a mediacaster socket
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * The array reference is stored as given; no copy is made.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
